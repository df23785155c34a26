package com.tms.android.lib.models;

import com.tms.android.lib.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * RowTractor is a wrapper for XML row objects of type "T" (Tractor)
 *
 */
public class RowTractor extends TableRow implements Commentable {

	/**
	 * Tractor comments are tagged with this code.
	 */
	public static final String ROW_TYPE = "T";
	
	/**
	 * Sets the table and key at construction, so a new tractor's update XML already carries the
	 * "tractor" element name.
	 */
	public RowTractor() {
		super();
		setDefaultValues();
	}
	
	private void setDefaultValues() {
		setTableName("tractor");
		setPrimaryKeyField("id");
	}

    public String getCommentRowType() { return ROW_TYPE; }

    public String getId() { return getString("id"); }
    
    public List<RowComment> getComments() {
        // Returns null until comments are set. addComment creates the list when none exists.
        return (List<RowComment>)getChildRows().get("comments");
    }

    public void setComments(List<RowComment> comments) {
        // A list that is not an ArrayList fails the cast; the list is stored as it is, not copied.
        getChildRows().put("comments", (ArrayList)comments);
    }

    public void addComment(RowComment comment) {
        if (getComments() == null) {
            setComments(new ArrayList<RowComment>());
        }
        getComments().add(comment);
    }

    public RowUsers getDispatcherUser() {
        RowUsers dispatcher = null;

        if (getChildRows().containsKey("dispatcherUser")) {
            dispatcher = (RowUsers)getChildRows().get("dispatcherUser");
        }

        return dispatcher;
    }

    /**
     * Drivers are told apart by their "__name" of "driver1" or "driver2"; null means no child
     * drivers exist or none carries that name.
     */
    public RowDriver getDriver1() {
        if (getChildRows().containsKey("drivers")) {
            List<RowDriver> drivers = (List<RowDriver>) getChildRows().get("drivers");

            for (RowDriver d : drivers) {
                if ("driver1".equals(d.getString("__name"))) {
                    return d;
                }
            }
        }
        return null;
    }

    public RowDriver getDriver2() {
        if (getChildRows().containsKey("drivers")) {
            List<RowDriver> drivers = (List<RowDriver>) getChildRows().get("drivers");

            for (RowDriver d : drivers) {
                if ("driver2".equals(d.getString("__name"))) {
                    return d;
                }
            }
        }
        return null;
    }

    public static HashMap<String, String> buildSearchXml(HashMap<String, String> params) {
        // Values are replaced in place while iterating over the keys; this does not change the key
        // set, so the iteration stays valid.
        for (String key : params.keySet()) {
            String value = null;
            // Empty values skip the mapping below and are encoded as they are. A null value would
            // reach URLEncoder.encode unchanged.
            if (!Util.isEmptyString(params.get(key))) { // ignore empty strings
                switch (key) {
                    case "service_status":
                    /* Use first character of the service status as the code */
                        value = params.get(key).substring(0,1);
                        break;
                    case "pay_owner" :
                        if (params.get(key).equals("Driver")) {
                            value = "D";
                        } else if (params.get(key).equals("Owner")) {
                            value = "O";
                        } else {
                            // Any text other than "Driver" or "Owner" is sent as "B".
                            value = "B";
                        }
                        break;
                    case "liability_insured" :
                        if (params.get(key).equals("Yes")) {
                            value = "Y";
                        } else if (params.get(key).equals("No")) {
                            // Text other than "Yes" or "No" is passed through, encoded but not
                            // mapped.
                            value = "N";
                        }
                        break;
                }
            }
            // The single-argument encode uses the platform default charset, so a space becomes
            // "+".
            params.put(key, URLEncoder.encode(value != null ? value : params.get(key)));
        }

        return params;
    }

    /**
     * Maps position in the "who pays" controls to the actual field values
     * @param whichIndex Index into Who Pays control, 1 = Driver, 2 = Owner, 3 = Both
     * @return String code value of "who pays" selected, or null for any other index
     */
    public static String getWhoToPayValueFromIndex(int whichIndex) {
        String payOwnerValue = null;

        switch (whichIndex) {
            case 1: payOwnerValue = "D"; break;
            case 2: payOwnerValue = "O"; break;
            case 3: payOwnerValue = "B"; break;
        }

        return payOwnerValue;
    }

    public Object clone()
    {
        TableRow newCopy = new RowTractor();

        if (formatter != null)
        {
            newCopy.formatter = this.formatter;
        }

        if (!Util.isEmptyString(this.getTableName()))
        {
            newCopy.setTableName(this.getTableName());
        }

        if (!Util.isEmptyString(this.getPrimaryKeyField()))
        {
            newCopy.setPrimaryKeyField(this.getPrimaryKeyField());
        }

        if (!Util.isEmptyString(this.getDescriptionField()))
        {
            newCopy.setDescriptionField(this.getDescriptionField());
        }

        newCopy.getvalues().putAll(this.getvalues());

        if (this.getChildRows().size() > 0)
        {
            newCopy.getChildRows().putAll(this.getChildRows());
        }

        return newCopy;
    }
}
