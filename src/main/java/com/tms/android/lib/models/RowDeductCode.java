package com.tms.android.lib.models;

import com.tms.android.lib.Util;

/**
 * Deduction code row; the constants are the deduction type codes.
 */
public class RowDeductCode extends TableRow {
	public static final String DEDUCT_TYPE_AFTERTAX = "D";
	public static final String DEDUCT_TYPE_BEFORETAX = "B";
	public static final String DEDUCT_TYPE_PERDIEM = "P";
	public static final String DEDUCT_TYPE_REIMBURSE = "R";
	public static final String DEDUCT_TYPE_EARNING = "E";
	
	public String toString() {
		// Missing fields print as empty text, since getString gives "" for them.
		return getString("id") + " " + getString("short_desc");
	}
	
	@Override
	public Object clone() {
		//create the new object
		RowDeductCode o = new RowDeductCode();
		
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
			o.getChildRows().putAll(getChildRows());
		}
		return o;
	}
}
