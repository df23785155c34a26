/*
 * Represents a user row, with type codes for the kinds of web user it may stand for, comment
 * storage in the child rows, and process-wide static slots for a current user and a parent row.
 * The constructor sets table, key and description fields, so the inherited toString reads as id
 * then name. Search parameters are only URL-encoded, and clone rebuilds a RowUsers from this row's
 * settings and values.
 */
package com.tms.android.lib.models;

import com.tms.android.lib.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * RowUsers is a wrapper for XML row objects of type "U" (Users)
 * Also supports agent, carrier, customer, location and driver users.
 *
 */
public class RowUsers extends TableRow implements Commentable {

    public static final String LMEUSER_TYPE = "U";
    public static final String CARRIER_TYPE = "R";
    public static final String LOCATION_TYPE = "L";
    public static final String CUSTOMER_TYPE = "C";
    public static final String AGENT_TYPE = "A";
    public static final String DRIVER_TYPE = "D";

	/**
	 * Comment row type; it equals LMEUSER_TYPE.
	 */
	public static final String ROW_TYPE = "U";

    /**
     * Static, so one current user and one parent row are shared by every RowUsers in the process
     * until replaced.
     */
    private static RowUsers currentUser;
    private static TableRow parentRow;

    public static RowUsers getCurrentUser() { return currentUser; }
    public static void setCurrentUser(RowUsers current) { currentUser = current; }

	public RowUsers() {
		super();
		setDefaultValues();
	}
	
	private void setDefaultValues() {
		setTableName("users");
		setPrimaryKeyField("id");
        // With this, toString on a row with id 7 and name Dispatch returns "7 : Dispatch".
        setDescriptionField("name");
	}

    public String getCommentRowType() { return ROW_TYPE; }

    public String getId() { return getString("id"); }

    public List<RowComment> getComments() {
        return (List<RowComment>)getChildRows().get("comments");
    }

    public void setComments(List<RowComment> comments) {
        getChildRows().put("comments", comments);
    }

    public void addComment(RowComment comment) {
        // Creates the comment list when none has been set.
        if (getComments() == null) {
            setComments(new ArrayList<RowComment>());
        }
        getComments().add(comment);
    }

    public static HashMap<String, String> buildSearchXml(HashMap<String, String> params) {
        for (String key : params.keySet()) {
            // Each value is URL-encoded in place with no code mapping; the same map is returned.
            params.put(key, URLEncoder.encode(params.get(key)));
        }

        return params;
    }

    public Object clone()
    {
        TableRow newCopy = new RowUsers();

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

        // Child lists such as comments are shared with the original, since only the map entries
        // are copied.
        newCopy.getvalues().putAll(this.getvalues());

        if (this.getChildRows().size() > 0)
        {
            newCopy.getChildRows().putAll(this.getChildRows());
        }

        return newCopy;
    }

    public String getWebUserType() {
        return getString("web_user_type");
    }

    public String getTypeMasterCode() { return getString("type_number"); }

    /**
     * Stores a reference to a parent record from which this
     * user record was derived.
     * @param parent Non-user row
     */
    public static void setParentRow(TableRow parent) {
        parentRow = parent;
    }

    public static TableRow getParentRow() { return parentRow; }

}
