/*
 * One document designer template (template number and description) from /movements/customTemplates.
 * DocumentDesignerTemplateParser fills one object and clones it per element; the template spinner
 * of RateConfirmationSendActivity shows each one through toString.
 */
package com.tms.android.general;

import android.util.Log;

import com.tms.android.lib.Util;

public class DocumentDesignerTemplate implements Cloneable {

	private String id;
	private String descr;

	public void setId(String id) {
		this.id = id;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	/**
	 * Shallow copy of the two strings; if cloning fails, it logs and returns null.
	 */
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch(CloneNotSupportedException e) {
			Log.e(Util.getTag(), "Unable to clone document template.");
		}
		return o;
	}

	/**
	 * The spinner text: the description, or the template number when there is none.
	 */
	@Override
	public String toString() {
		return (descr == null || descr.isEmpty()) ? id : descr;
	}
}
