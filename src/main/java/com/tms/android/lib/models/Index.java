package com.tms.android.lib.models;

import android.util.Log;

import com.tms.android.lib.Util;

import java.io.Serializable;

/**
 * One index entry of an imaged document: an index type number and the value filed under it.
 */
public class Index implements Cloneable, Serializable {
	private static final long serialVersionUID = -3160479251874626412L;

	private int type;
	private String value;

	public void setType(int type) { this.type = type; }

	public void setValue(String value) { this.value = value; }

	@Override
	public Object clone() {
		Object obj = null;

		try { obj = super.clone(); }
		catch (CloneNotSupportedException e) { Log.e(Util.getTag(), "Unable to clone index record."); }

		return obj;
	}

	@Override
	public String toString() {
		return value != null ? value : "";
	}
}
