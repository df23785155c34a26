/*
 * Models a prospect action row that carries comments, contacts, a customer, a salesperson and an
 * operations user as child entries, each read from getChildRows by name. Its one-letter priority,
 * status and next-action codes are turned into list positions and labels, and getStatusForIndex
 * turns a status position back into its code. Clone rebuilds the row by hand so the copy keeps
 * this class.
 */
package com.tms.android.models;

import com.tms.android.lib.Util;
import com.tms.android.lib.models.Commentable;
import com.tms.android.lib.models.Contactable;
import com.tms.android.lib.models.RowComment;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;

import java.util.List;

public class RowProspectAction extends TableRow implements Commentable, Contactable {
    private static final long serialVersionUID = 6162321469919878436L;
    /**
     * Shared by getCommentRowType and getContactRowType, so comments and contacts for this row are
     * tagged alike.
     */
    private static final String ROW_TYPE = "3";
    public static final int METHOD_MANUAL = 0;
    public static final int METHOD_RECURRING_CUSTOMER = 1;
    public static final int METHOD_RECURRING_CONTACT = 2;

    @Override
    public String getCommentRowType() {
        return ROW_TYPE;
    }

    @Override
    public String getId() {
        return getString("id");
    }

    @Override
    public List<RowComment> getComments() {
        return (List<RowComment>)getChildRows().get("comments");
    }

    @Override
    public void setComments(List<RowComment> comments) {
        getChildRows().put("comments", comments);
    }

    @Override
    public void addComment(RowComment newComment) {
        getComments().add(newComment);
    }

    @Override
    public String getContactRowType() {
        return ROW_TYPE;
    }

    @Override
    public List<TableRow> getContacts() {
        return (List<TableRow>)getChildRows().get("contacts");

    }

    public RowCustomer getCustomer() {
        return (RowCustomer)getChildRows().get("customer");
    }

    public TableRow getSalesperson() {
        return (TableRow)getChildRows().get("salesperson");
    }

    public RowUsers getOperationsUser() {
        return (RowUsers)getChildRows().get("operationsUser");
    }

    /**
     * Positions follow L, M, H: "M" gives 1, "H" gives 2, and "L" or any other code gives 0.
     */
    public int getPriorityIndex() {
        String priority = getString("priority");
        int index = 0;

        switch (priority) {
            case "M":
                ++index;
                break;
            case "H":
                index += 2;
                break;
        }

        return index;
    }

    /**
     * Unknown codes give an empty string rather than a label.
     */
    public String getPriorityDescription() {
        String priority = getString("priority");
        String description = "";

        switch (priority) {
            case "L":
                description = "Low";
                break;
            case "M":
                description = "Medium";
                break;
            case "H":
                description = "High";
                break;
        }

        return description;
    }

    /**
     * Positions follow C, X, P, R, N; "C" and any unlisted code both give 0, so a status of "Z"
     * reads back through getStatusForIndex as "C".
     */
    public int getStatusIndex() {
        String status = getString("status");
        int index = 0;

        switch (status) {
            case "X":
                ++index;
                break;
            case "P":
                index += 2;
                break;
            case "R":
                index += 3;
                break;
            case "N":
                index += 4;
                break;
        }

        return index;
    }

    /**
     * An index outside 0 to 4 returns the four-letter text "NULL", not a null reference.
     */
    public static String getStatusForIndex(int index) {
        switch (index) {
            case 0: return "C";
            case 1: return  "X";
            case 2: return  "P";
            case 3: return "R";
            case 4: return "N";
        }

        return "NULL";
    }

    /**
     * "U" gives 1 and anything else, null included, gives 0, since the comparison is called on the
     * literal.
     */
    public int getNextActionIndex() {
        String nextAction = getString("next_action");
        int index = 0;

        if("U".equals(nextAction))
            index += 1;

        return index;
    }

    /**
     * Yields "id : name"; when only the name is present the result starts with " : ", and with
     * neither it is empty.
     */
    public String getOpportunityWithDescr() {
        StringBuilder descr = new StringBuilder();

        if(!Util.isEmptyString(getString("opportunity_id"))) {
            descr.append(getString("opportunity_id"));
        }

        if(!Util.isEmptyString(getString("__oppName"))) {
            descr.append(" : ").append(getString("__oppName"));
        }

        return descr.toString();
    }

    @Override
    public Object clone() {
        // The superclass copy is not kept; empty table, key and description names stay unset on
        // the hand-built copy.
        super.clone();
        RowProspectAction copy = new RowProspectAction();

        if (formatter != null) {
            copy.formatter = formatter;
        }

        if (!Util.isEmptyString(getTableName())) {
            copy.setTableName(getTableName());
        }

        if (!Util.isEmptyString(getPrimaryKeyField())) {
            copy.setPrimaryKeyField(getPrimaryKeyField());
        }

        if (!Util.isEmptyString(getDescriptionField())) {
            copy.setDescriptionField(getDescriptionField());
        }

        copy.getvalues().putAll(getvalues());

        if (getChildRows().size() > 0) {
            copy.getChildRows().putAll(getChildRows());
        }

        return copy;
    }
}
