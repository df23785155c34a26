/*
 * Wraps a trailer table row, adding comment handling and a helper that turns search form values
 * into URL-encoded query parameters. The constructor fixes the table name and key field, comments
 * live in the child row map under "comments", and clone copies the whole row into a new
 * RowTrailer.
 */
package com.tms.android.lib.models;

import com.tms.android.lib.Util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * RowTrailer is a wrapper for XML row objects of the trailer table
 *
 */
public class RowTrailer extends TableRow implements Commentable {

	/* Row type used for trailer comments */
	public static final String COMMENT_ROW_TYPE = "E";
	
	public RowTrailer() {
		super();
		setTableName("trailer");
		setPrimaryKeyField("id");
	}

    public String getCommentRowType() { return COMMENT_ROW_TYPE; }

    public String getId() { return getString("id"); }

    public List<RowComment> getComments() {
        return (List<RowComment>)getChildRows().get("comments");
    }

    public void setComments(List<RowComment> comments) {
        getChildRows().put("comments", comments);
    }

    /**
     * Only appends when a list was stored with setComments first; otherwise the comment is dropped
     * without error.
     */
    public void addComment(RowComment newComment) {
        if (getChildRows().containsKey("comments")) {
            getComments().add(newComment);
        }
    }

    /**
     * Rewrites the given map in place and returns it: isEmpty "Yes" becomes "Y" and "No" becomes
     * "N", any other value stays, and every value is then URL-encoded. Replacing values of
     * existing keys during the keySet loop does not change the map's structure, so iteration
     * continues.
     */
    public static HashMap<String, String> buildSearchXml(HashMap<String, String> params) {
        for (String key : params.keySet()) {
            String value = null;
            if (!Util.isEmptyString(params.get(key))) { // ignore empty strings
                if (key.equals("isEmpty")) {
                    if (params.get(key).equals("Yes")) {
                        value = "Y";
                    } else if (params.get(key).equals("No")) {
                        value = "N";
                    }
                }
            }
            params.put(key, URLEncoder.encode(value != null ? value : params.get(key)));
        }

        return params;
    }

    public Object clone()
    {
        TableRow newCopy = new RowTrailer();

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
