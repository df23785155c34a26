package com.tms.android.lib.models;

import com.tms.android.lib.Util;

/**
 * City row used for geocoding; street address lines are always null.
 */
public class RowCity extends TableRow implements Geocodable 
{

	@Override
	public String getAddr1() {
		return null;
	}

	@Override
	public String getAddr2() {
		return null;
	}

	@Override
	public String getCity() {
		return getString("name");
	}

	@Override
	public String getState() {
		return getString("state_id");
	}

	@Override
	public String getZip() {
		return getString("zip_code");
	}
	
	@Override
	public String getLatitude() {
		return getString("latitude");
	}

	/**
	 * Returns the stored longitude with its sign flipped,
	 * or null if the stored value can't be parsed.
	 */
	@Override
	public String getLongitude() {
		// Stays null when the stored longitude is missing or not numeric, so callers must handle a
		// null result.
		String longitude = null;
		try {
			Double dLongitude = Double.parseDouble(getLongitudeActualValue());
			// The stored value is kept with the opposite sign; a stored 97.5 is returned as
			// "-97.5".
			dLongitude *= -1;
			longitude = String.valueOf(dLongitude);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return longitude;
	}

	/**
	 * Returns the longitude exactly as stored.
	 */
	public String getLongitudeActualValue() {
		return getString("longitude");
	}

	/**
	 * Stores latitude as given, with no sign change.
	 */
	@Override
	public void setLatitude(String lat) {
		put("latitude",lat);
	}

	/**
	 * Stores the value as is, so the next getLongitude call returns it negated.
	 */
	@Override
	public void setLongitude(String lon) {
		put("longitude",lon);
	}
	
	//string representation of the object
	@Override
	public String toString() {
		// Name comes first; state and zip are added only when present, e.g. "Austin, TX 78701".
		StringBuilder s = new StringBuilder(getString("name"));
		if(!Util.isEmptyString(getString("state_id"))) {
			s.append(", ").append(getString("state_id"));
		}
		if(!Util.isEmptyString(getString("zip_code"))){
			s.append(" ").append(getString("zip_code"));
		}
		return s.toString();
	}
	
	@Override
	public Object clone() {
		//create the new object
		RowCity o = new RowCity();
		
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
