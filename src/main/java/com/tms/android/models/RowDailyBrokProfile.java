/*
 * Wraps a daily profile row whose stored one-letter basis codes are turned into readable labels,
 * and whose clone builds a fresh row of the same class by hand. Each basis reader pulls the raw
 * code through getString and returns either the matching label or the raw value unchanged.
 */
package com.tms.android.models;

import com.tms.android.lib.Util;
import com.tms.android.lib.models.TableRow;

public class RowDailyBrokProfile extends TableRow {
	private static final long serialVersionUID = 6948527549860093633L;

	@Override
	public Object clone() {
		// The returned object is not used; the copy below is built by hand so its runtime type is
		// this class, and empty table, key and description names are left unset on it.
		super.clone();
		
		RowDailyBrokProfile copy = new RowDailyBrokProfile();
        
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
	 * Matching ignores case, so "d" gives "Delivery date"; any other code, null included, is
	 * returned as read.
	 */
	public String getRevenueDateBasis() {
		String basis = getString("revenue_date_basis");
		
		if ("B".equalsIgnoreCase(basis)) {
			basis = "Bill date";
		} else if ("D".equalsIgnoreCase(basis)) {
			basis = "Delivery date";
		} else if ("S".equalsIgnoreCase(basis)) {
			basis = "Ship date";
		}
		
		return basis;
	}
	
	public String getRevenueGoalBasis() {
		String basis = getString("revenue_goal_basis");
		
		if ("L".equalsIgnoreCase(basis)) {
			basis = "Linehaul";
		} else if ("F".equalsIgnoreCase(basis)) {
			basis = "Linehaul and fuel surcharge";
		} else if ("T".equalsIgnoreCase(basis)) {
			basis = "Total charges";
		}
		
		return basis;
	}
}
