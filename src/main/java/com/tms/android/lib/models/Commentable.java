/*
 * Contract for records that hold comments, identified by id and comment row type.
 */
package com.tms.android.lib.models;

import java.util.List;

public interface Commentable {
	String getId();
	String getCommentRowType();
	void setComments(List<RowComment> comments);
	void addComment(RowComment comment);
	List<RowComment> getComments();
}
