/*
 * Driver row bound to the driver table and keyed by id. It exposes its address for geocoding,
 * comments and contacts from its child-row map, and display helpers for names, address lines and
 * spinner positions. buildSearchXml turns a search form's display values into URL-encoded codes
 * and splits a combined csz entry. convertToHours formats decimal driver hours according to the
 * driverhours_format setting held by RowDispatchControl, which must be set before it is called.
 */
package com.tms.android.lib.models;

import android.util.Log;

import com.tms.android.lib.Util;
import com.tms.android.lib.parsers.AddressStringParser;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RowDriver extends TableRow implements Commentable, Contactable, Geocodable
{
	private static final long serialVersionUID = -5026277791918740141L;
	public static final String ROW_TYPE = "D";

	public RowDriver()
	{
		super();
		// No description field is set here, unlike the customer row.
		setPrimaryKeyField("id");
		setTableName("driver");
	}

	@Override
	public String getCommentRowType()
	{
		return ROW_TYPE;
	}

	@Override
	public String getContactRowType()
	{
		return ROW_TYPE;
	}
	
	@Override
	public String getId() {
		return getString("id");
	}
	
	@Override
	public List<RowComment> getComments()
	{
		return (List<RowComment>) getChildRows().get("comments");
	}
	
	@Override
	public void setComments(List<RowComment> comments)
	{
		getChildRows().put("comments", comments);
	}
	
	@Override
	public void addComment(RowComment comment)
	{
		// Needs a comments list already stored under "comments"; otherwise getComments returns
		// null and the add fails.
		getComments().add(comment);
	}
	
	@Override
	public List<TableRow> getContacts()
	{
		return (List<TableRow>) getChildRows().get("contacts");
	}
	
	@Override
	public String getAddr1() {
		return getString("address");
	}

	@Override
	public String getAddr2() 
	{
		return "";
	}

	@Override
	public String getCity() {
		return getString("city");
	}

	@Override
	public String getState() 
	{
		return getString("state");
	}

	@Override
	public String getZip() 
	{
		return getString("zip");
	}

	@Override
	public String getLatitude() 
	{
		return getString("latitude");
	}

	@Override
	public String getLongitude() {
		return getString("longitude");
	}
	
	@Override
	public void setLatitude(String lat)
	{
		setString("latitude", lat);
	}
	
	@Override
	public void setLongitude(String lon)
	{
		setString("longitude", lon);
	}
	
	/**
	 * Gets the index for the sex of the driver
	 * used for spinner index
	 */
	public int getSexIndex()
	{
		int sexIndex = 0;
		String sex = getString("sex");
		
		if(!Util.isEmptyString(sex))
		{
			// "M" maps to 1 and "F" to 2; an empty value or any other value stays 0.
			if("M".equals(sex)) sexIndex = 1;
			else if("F".equals(sex)) sexIndex = 2;
		}
		
		return sexIndex;
	}

	/**
	 * Type of index
	 * used for spinner index
	 */
	public int getTypeIndex()
	{
		int typeIndex = 0;
		String type = getString("type_of");

		if(!Util.isEmptyString(type))
		{
			// "O" maps to 1 and "C" to 2; anything else stays 0.
			if("O".equals(type)) typeIndex = 1;
			else if("C".equals(type)) typeIndex = 2;
		}

		return typeIndex;
	}
	
	@Override
	public String toString() {
		// With id "42", first name "John" and name "Smith" this gives "42 : John Smith".
		return getString("id") + " : " + getFullName();
	}
	
	public String getFullName()
	{
		StringBuilder retval = new StringBuilder();
		if (!Util.isEmptyString(getString("first_name")))
		{
			// A first name with no last name leaves a trailing space, as in "John ".
			retval.append(getString("first_name")).append(" ");
		}

		if (!Util.isEmptyString(getString("name")))
		{
			retval.append(getString("name"));
		}

		return retval.toString();
	}
	
	public String getCSZ()
	{
		StringBuilder cityState = new StringBuilder();
		if(!Util.isEmptyString(getString("city"))) {
			cityState.append(getString("city")).append(", ").append(getString("state")).append(" ");
		}
		if(!Util.isEmptyString(getString("zip"))) {
			cityState.append(getString("zip"));
		}
		
		return cityState.toString();
	}
	
	public static HashMap<String, String> buildSearchXml(
			HashMap<String,String> searchData)
	{
		// Walks a copy of the keys, since csz below adds and removes keys.
		Iterator<String> outerIt = new java.util.ArrayList<String>(searchData.keySet()).iterator();
		while(outerIt.hasNext()) {
			String s = outerIt.next();
			// Entries with empty values are skipped and left unchanged.
			if (!Util.isEmptyString(searchData.get(s))) {
				//translate requested data
				String tString = null;
				// "Yes" becomes Y and "No" becomes N; any other value leaves tString null, so the
				// original text is encoded instead.
				if (s.equals("is_active") || s.equals("doubles_certified") || s.equals("hazmat_date")) {
					if (searchData.get(s).equals("Yes")) tString="Y";
					else if (searchData.get(s).equals("No")) tString="N";
				}
				else if (s.equals("sex")){
					// Any value other than "Male" becomes F, and any type other than "Owner"
					// becomes C.
					if (searchData.get(s).equals("Male")) tString = "M";
					else tString = "F";
				}
				else if (s.equals("type_of")) {
					if(searchData.get(s).equals("Owner")) tString = "O";
					else tString = "C";
				}
				// Adds city, state and zip (not visited, so encoded here) and removes csz.
				if (s.equals("csz")) {
					Map<AddressStringParser.AddressComponent, String> pieces = 
								AddressStringParser.parseAddress(searchData.get(s));
					// When parsing gives null, nothing is added and csz is kept as given.
					if (pieces != null) {
						if (pieces.containsKey(AddressStringParser.AddressComponent.CITY))
							searchData.put("city", URLEncoder.encode(pieces.get(AddressStringParser.AddressComponent.CITY)));
						if (pieces.containsKey(AddressStringParser.AddressComponent.STATE))
							searchData.put("state", URLEncoder.encode(pieces.get(AddressStringParser.AddressComponent.STATE)));
						if (pieces.containsKey(AddressStringParser.AddressComponent.ZIP))
							searchData.put("zip", URLEncoder.encode(pieces.get(AddressStringParser.AddressComponent.ZIP)));
						searchData.remove("csz");
					}
				}
				else
					searchData.put(s, URLEncoder.encode(((tString==null)?searchData.get(s):tString)));
			}
		}
		return searchData;
	}
	
	@Override
	public Object clone() {
		super.clone();
		//create the new object
		RowDriver o = new RowDriver();
		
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
			// The clone shares the same child list objects with the original.
			o.getChildRows().putAll(getChildRows());
		}
		return o;
	}
	/**
	 * static method for conversion to hours based on Dispatcher Control
	 */

	public static String convertToHours(String hoursIn)
	{
		String stringIn = hoursIn;

		// Under the default "D" format, or when the setting is missing, the input comes back
		// unchanged; getInstance must already hold a row, and an empty input stays empty.
		if (!RowDispatchControl.getInstance().getString("driverhours_format", "D").equals("D")) {
			if (stringIn.equals("")) {
				stringIn = "";
			} else {
				double temp = 0;
				try {
					// A value that can't be parsed logs an error and counts as 0, giving "00:00".
					temp = Double.parseDouble(stringIn);
				} catch (Throwable x) {
					Log.e(Util.getTag(), "Exception on getFormatedHoursMinutesString [" + x + "]");
				}
				BigDecimal hours = new BigDecimal((int) temp);

				// The fractional hour is scaled by 0.6 to get minutes as hundredths: for "7.5",
				// 0.5 × 6 / 10 = 0.3, rounded to two places as 0.30.
				BigDecimal minutes = new BigDecimal(((temp - (int) temp) * 6) / 10);
				minutes = minutes.divide(new BigDecimal(1), 2, BigDecimal.ROUND_HALF_UP);

				String h = String.valueOf(hours.intValue());
				// The digits after the point become the minutes, "30" here, so 7.5 hours gives
				// "07:30" and 8.25 gives "08:15".
				String m = minutes.toString().substring(minutes.toString().indexOf(".") + 1);

				StringBuilder tmpBuff = new StringBuilder();

				// Single-digit hours get a leading zero; hours with two or more digits are used as
				// they are.
				if (h.length() == 1) {
					tmpBuff.append("0");
				}
				tmpBuff.append(h);

				tmpBuff.append(":");

				if (m.length() == 1) {
					tmpBuff.append("0");
				}
				tmpBuff.append(m);


				stringIn = tmpBuff.toString();
			}
		}
		return stringIn;

	}

}
