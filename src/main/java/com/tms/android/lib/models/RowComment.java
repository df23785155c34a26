/*
 * Models a comment row and loads the comments attached to another record. getCommentsForRecord
 * sends a GET to a comments path built from the owning table and record id, and passes any
 * non-empty body to CommentParser. The single-letter constants are record-type codes; the customer
 * and driver rows return "C" and "D" as their comment row type.
 */
package com.tms.android.lib.models;

import android.content.Context;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.parsers.CommentParser;

import java.util.List;

public class RowComment extends TableRow {
	public static final String PROSPECT_ACTION = "3";
	public static final String DRIVER = "D";
	public static final String LOCATION = "L";
	public static final String CUSTOMER = "C";
	public static final String CARRIER = "P";
	public static final String TRACTOR = "T";
	public static final String TRAILER = "E";
	public static final String USER = "U";
	
	public static List<RowComment> getCommentsForRecord(Context c, 
			String forTable, String forRecord) {
		
		//get the comments
		HttpRequest r = TmsHttpRequest.get(c, "/comments/"+forTable+"/"+forRecord, null);
		
		// Stays null when the response body is empty, so callers get null rather than an empty
		// list.
		List<RowComment> comments = null;
		if (!r.isBodyEmpty()) {
			//parse the response
			CommentParser parser = new CommentParser();
			comments = parser.parseDataSet(r.body());
		}
		
		return comments;
	}

	// get comment type id_descr for display
	public String getCommentTypeIdAndDescription()
	{
		StringBuilder s = new StringBuilder();
		if(!Util.isEmptyString(getString("comment_type_id"))) {
			// With id "5" and description "Late" the result is "5: Late"; a missing id leaves ":
			// Late", and with both missing the result is "".
			s.append(getString("comment_type_id"));
		}
		if(!Util.isEmptyString(getString("__CommentTypeDescr"))) {
			s.append(": ").append(getString("__CommentTypeDescr"));
		}
		return s.toString();
	}

	@Override
	public Object clone() {
		//create the new object
		RowComment o = new RowComment();
		
		//transfor the formatter over
		if (formatter != null)
			o.formatter = formatter;
		
		//copy the information
		if(!Util.isEmptyString(getTableName()))
			o.setTableName(getTableName());
		if(!Util.isEmptyString(getPrimaryKeyField()))
			o.setPrimaryKeyField(getPrimaryKeyField());
		if(!Util.isEmptyString(getDescriptionField()))
			o.setDescriptionField(getDescriptionField());
		
		//copy all the values and any child rows
		o.getvalues().putAll(getvalues());
		if (getChildRows().size() > 0) {
			// The clone shares the same child row objects with the original.
			o.getChildRows().putAll(getChildRows());
		}
		return o;
	}
}
