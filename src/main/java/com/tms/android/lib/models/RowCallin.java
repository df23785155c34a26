/*
 * A table row for call-in records that formats its city, state and zip fields for display and
 * returns the related entering user, driver and tractor rows kept in its child-row map under fixed
 * keys. Its clone copies the formatter, table settings, values and child rows into a new instance.
 */
package com.tms.android.lib.models;

import com.tms.android.lib.Util;

public class RowCallin extends TableRow
{
	public String getCityStateZip()
	{
		StringBuilder s = new StringBuilder();
		if(!Util.isEmptyString(getString("city_name"))) {
			// With city "Dallas", state "TX" and zip "75201" this gives "Dallas, TX 75201"; with
			// no city only the zip remains, and with no zip a trailing space is left.
			s.append(getString("city_name")).append(", ")
					.append(getString("state")).append(" ");
		}
		if (!Util.isEmptyString(getString("zip_code"))) {
			s.append(getString("zip_code"));
		}
		return s.toString();
	}

	public String getCityState()
	{
		StringBuilder s = new StringBuilder();
		if(!Util.isEmptyString(getString("city_name"))) {
			s.append(getString("city_name")).append(", ")
					.append(getString("state"));
		} else {
			s.append(" ");
		}
		return s.toString();
	}
	
	public RowUsers getEnteredByUser() {
		return (RowUsers) getChildRows().get("enteredByUser");
	}
	
	public RowDriver getDriver() {
		return (RowDriver) getChildRows().get("driver");
	}
	
	public RowTractor getTractor() {
		return (RowTractor) getChildRows().get("tractor");
	}
	
	@Override
	public Object clone() {
		//create the new object
		RowCallin o = new RowCallin();
		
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
			// Only references are copied, so the clone and the original share the same child row
			// objects.
			o.getChildRows().putAll(getChildRows());
		}
		return o;
	}
}
