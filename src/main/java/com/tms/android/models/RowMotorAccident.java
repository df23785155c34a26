/*
 * Models a motor accident row that can carry comments and converts day-of-week names to and from
 * the one-digit codes stored with it. Comments live as a child list under "comments", tagged with
 * row type "O", and the row is identified by its "report_no" field. The two day methods are
 * inverses for the seven known values, with Sunday as 1 through Saturday as 7.
 */
package com.tms.android.models;

import com.tms.android.lib.Util;
import com.tms.android.lib.models.Commentable;
import com.tms.android.lib.models.RowComment;
import com.tms.android.lib.models.TableRow;

import java.util.List;

public class RowMotorAccident extends TableRow implements Commentable {
    public static final String ROW_TYPE = "O";

    @Override
    public String getCommentRowType() {
        return ROW_TYPE;
    }

    @Override
    public String getId() {
        return getString("report_no");
    }

    @Override
    public List<RowComment> getComments() {
        return (List<RowComment>)getChildRows().get("comments");
    }

    @Override
    public void setComments(List<RowComment> rows) {
        getChildRows().put("comments",  rows);
    }

    /**
     * The comment list must already be set through setComments or loaded with the row, since this
     * appends to the list returned by getComments.
     */
    @Override
    public void addComment(RowComment row) {
        getComments().add(row);
    }

    /**
     * Matching is exact and case-sensitive; an empty or null name gives "", and any unrecognised
     * name, such as "monday", falls to the default and gives "1".
     */
    public String getDayOfWeekDBValue(String dayOfWeekDescr) {
        if (Util.isEmptyString(dayOfWeekDescr))
            return "";

        switch (dayOfWeekDescr) {
            case "Monday":
                return "2";
            case "Tuesday":
                return "3";
            case "Wednesday":
                return "4";
            case "Thursday":
                return "5";
            case "Friday":
                return "6";
            case "Saturday":
                return "7";
            case "Sunday":
            default:
                return "1";
        }
    }

    /**
     * Reverse of getDayOfWeekDBValue: "6" gives "Friday", while any code outside "1" to "7" reads
     * as "Sunday".
     */
    public String getDayOfWeekDescr(String dayOfWeekDBValue) {
        if (Util.isEmptyString(dayOfWeekDBValue))
            return "";

        switch (dayOfWeekDBValue) {
            case "2":
                return "Monday";
            case "3":
                return "Tuesday";
            case "4":
                return "Wednesday";
            case "5":
                return "Thursday";
            case "6":
                return "Friday";
            case "7":
                return "Saturday";
            case "1":
            default:
                return "Sunday";
        }
    }

    @Override
    public Object clone() {
        super.clone();
        RowMotorAccident copy = new RowMotorAccident();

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
