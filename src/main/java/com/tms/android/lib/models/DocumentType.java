package com.tms.android.lib.models;

import android.util.Log;

import com.tms.android.lib.Util;

import java.io.Serializable;

/**
 * An imaging document type (id and description) offered when a new image is filed.
 */
public class DocumentType implements Cloneable, Serializable {
	private static final long serialVersionUID = 5871043921160773215L;

	private String id;
	private String description;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public void setDescription(String description) { this.description = description; }

	@Override
	public Object clone() {
		Object obj = null;

		try { obj = super.clone(); }
		catch (CloneNotSupportedException e) { Log.e(Util.getTag(), "Unable to clone document type record."); }

		return obj;
	}

	/**
	 * The spinner shows the description; a blank type shows nothing.
	 */
	@Override
	public String toString() {
		return description != null ? description : "";
	}
}
