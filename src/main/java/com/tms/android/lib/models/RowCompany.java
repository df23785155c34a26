package com.tms.android.lib.models;

import com.tms.android.lib.Util;

/**
 * Company row; every address and coordinate field is read through get() rather than getString().
 */
public class RowCompany extends TableRow implements Geocodable {

	@Override
	public String getAddr1() {
		return get("address1");
	}

	@Override
	public String getAddr2() {
		return get("address2");
	}

	@Override
	public String getCity() {
		return get("city");
	}

	@Override
	public String getState() {
		return get("state");
	}

	@Override
	public String getZip() {
		return get("zip");
	}

	@Override
	public String getLatitude() {
		return get("latitude");
	}

	@Override
	public String getLongitude() {
		return get("longitude");
	}

	@Override
	public void setLatitude(String lat) {
		put("latitude",lat);
	}

	@Override
	public void setLongitude(String lon) {
		put("longitude",lon);
	}
	
	/**
	 * Returns a descriptive string related to the company type
	 * Expecting a single character 'A', 'B' or anything else
	 */
	public static String getTypeDescription(String type)
	{
		// Any value other than "A" or "B" is treated as "Both".
		String descrType = "Both";
		// A switch on a String throws NullPointerException when type is null.
		switch (type)
		{
			case "A":
				descrType = "Asset";
				break;
			case "B":
				descrType = "Brokerage";
				break;
		}
		return descrType;
	}
	
	@Override
	public Object clone() {
		//create the new object
		RowCompany o = new RowCompany();
		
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
