/*
 * Extends the daily profile row with a non-revenue basis reader and overrides clone so the copy is
 * built as this subclass rather than as the parent class.
 */
package com.tms.android.models;

import com.tms.android.lib.Util;

public class RowDailySnapProfile extends RowDailyBrokProfile {
	private static final long serialVersionUID = 6357983250223424517L;

	@Override
	public Object clone() {
		// Only the hand-built copy below is returned; empty table, key and description names stay
		// unset on it.
		super.clone();
		
		RowDailySnapProfile copy = new RowDailySnapProfile();
        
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
	
	/**
	 * Same pattern as the parent's basis readers: "R" or "r" gives "Revenue code", while an
	 * unknown or null code passes through unchanged.
	 */
	public String getNonRevenueBasis() {
		String basis = getString("nonrevenue_basis");
		
		if ("R".equalsIgnoreCase(basis)) {
			basis = "Revenue code";
		} else if ("T".equalsIgnoreCase(basis)) {
			basis = "Tractor fleet";
		} else if ("D".equalsIgnoreCase(basis)) {
			basis = "Driver group";
		}
		
		return basis;
	}
}
