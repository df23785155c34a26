/*
 * Customer row bound to the customer table, keyed by id and described by name. It exposes its
 * address fields for geocoding and keeps comments, contacts, salespersons and users as child
 * lists. Related people are found by matching ids held in its own fields against those lists. The
 * static helpers turn a screen's search map into request parameters: buildSearchParams rewrites
 * values in place and hands a combined city/state/zip entry to setCSZSearchParams, which splits it
 * with AddressStringParser.
 */
package com.tms.android.lib.models;

import com.tms.android.lib.Util;
import com.tms.android.lib.parsers.AddressStringParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RowCustomer extends TableRow implements Commentable, Contactable, Geocodable
{
	/**
	 * Same code as RowComment.CUSTOMER; returned as both the comment row type and the contact row
	 * type.
	 */
	public static final String ROW_TYPE = "C";
	
	public RowCustomer()
	{
		super();
		setTableName("customer");
		setPrimaryKeyField("id");
		setDescriptionField("name");
	}

	@Override
	public String getCommentRowType() {
		return ROW_TYPE;
	}

	@Override
	public String getContactRowType() {
		return ROW_TYPE;
	}

	@Override
	public String getId()
	{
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
		// Precondition: a comments list must already be stored, for example through setComments;
		// with none, get returns null and the add fails.
		List<RowComment> comments = (List<RowComment>) getChildRows().get("comments");
		comments.add(comment);
	}

	@Override
	public String getAddr1()
	{
		return getString("address1");
	}

	@Override
	public String getAddr2()
	{
		return getString("address2");
	}

	@Override
	public String getCity()
	{
		return getString("city");
	}

	@Override
	public String getState()
	{
		return getString("state_id");
	}

	@Override
	public String getZip()
	{
		return getString("zip_code");
	}

	@Override
	public String getLatitude()
	{
		return getString("latitude");
	}

	@Override
	public String getLongitude()
	{
		return getString("longitude");
	}
	
	@Override
	public void setLatitude(String lat)
	{
		put("latitude", lat);
	}
	
	@Override
	public void setLongitude(String lon)
	{
		put("longitude", lon);
	}
	
	@Override
	public List<TableRow> getContacts()
	{
		return (List<TableRow>) getChildRows().get("contacts");
	}
		
	public int getCreditStatusIndex()
	{
		int statusIndex = 0;
		String status = getString("credit_status");
		
		if(!Util.isEmptyString(status))
		{
			// "A" maps to 1, "D" to 2 and "T" to 3; an empty status or any other code stays 0.
			if("A".equals(status)) statusIndex = 1;
			else if("D".equals(status)) statusIndex = 2;
			else if("T".equals(status)) statusIndex = 3;
		}
		
		return statusIndex;
	}
	
	public String getCSZ()
	{
		StringBuilder cityState = new StringBuilder();
		if(!Util.isEmptyString(getCity())) {
			// City "Austin", state "TX" and zip "78701" give "Austin, TX 78701"; without a city
			// only the zip appears.
			cityState.append(getCity()).append(", ").append(getState()).append(" ");
		}
		if(!Util.isEmptyString(getZip())) {
			cityState.append(getZip());
		}
		
		return cityState.toString();
	}
	
	/**
	 * Create a complete TableRow city object from a table Row customer
	 * 
	 * @return rowCity
	 */
	public RowCity getRowCity() {
		RowCity rowCity = new RowCity();
		rowCity.setString("name", getCity());
		rowCity.setString("state_id", getState());
		rowCity.setString("zip_code", getZip());
		rowCity.setString("city_id", getString("city_id"));
		rowCity.setString("latitude", getLatitude());
		// Copied as stored; RowCity.getLongitude reads it back with its sign flipped.
		rowCity.setString("longitude", getLongitude());
		return rowCity;
	}
	
	public TableRow getSalesPerson()
	{
		if(getChildRows().get("salespersons") != null 
				&& !Util.isEmptyString(getString("salesperson_id"))) 
		{
			List<TableRow>sp = (List<TableRow>) getChildRows().get("salespersons");
			for(TableRow row : sp) 
			{
				// Ids are compared as exact strings and the first match wins; null comes back when
				// the list or salesperson_id is missing or no row matches.
				if(row.getString("id").equals(getString("salesperson_id")))
				{
					return row;
				}
			}
		}
		return null;		
	}
	
	public RowUsers getSalesManager()
	{
		if(getChildRows().get("users") != null 
				&& !Util.isEmptyString(getString("sales_manager_id")) ) 
		{
			@SuppressWarnings("unchecked")
			List<RowUsers>sp = (List<RowUsers>) getChildRows().get("users");
			for(RowUsers row : sp) 
			{
				// Same lookup as getSalesPerson, but against the users child list and
				// sales_manager_id.
				if(row.getString("id").equals(getString("sales_manager_id")))
				{
					return row;
				}
			}
		}
		return null;		
	}
	
	public RowUsers getOperationsUser()
	{
		if(getChildRows().get("users") != null 
				&& !Util.isEmptyString(getString("operations_user")) ) 
		{
			@SuppressWarnings("unchecked")
			List<RowUsers>ou = (List<RowUsers>) getChildRows().get("users");
			for(RowUsers row : ou) 
			{
				// Searches the same users list, matched against the operations_user field.
				if(row.getString("id").equals(getString("operations_user")))
				{
					return row;
				}
			}
		}
		return null;		
	}
	
	public static HashMap<String, String> buildSearchParams(HashMap<String,String> searchData)
	{
		//check for existence of multi-field data elements
		HashMap<String, String> parsedSearchData = searchData;
		
		// The keys are copied into a list first so the map can change while they are walked; the
		// map passed in is changed and returned, not a copy.
		Iterator<String> searchKeys = new ArrayList<String>(parsedSearchData.keySet()).iterator();
		while(searchKeys.hasNext()) {
			String key = searchKeys.next();
			
			switch(key) {
				case "csz":
					// Adds city_name, state_id and zip_code entries; the loop walks a copy of
					// the original keys, so newly added keys are not visited.
					setCSZSearchParams(parsedSearchData,null,parsedSearchData.get(key));
					break;

				//force search on exact match for spinner values
				case "credit_status":
					// Keeps only the first character, so "Active" becomes "A"; the value must be
					// non-empty, or charAt throws.
					parsedSearchData.put(key, String.valueOf(parsedSearchData.get(key).charAt(0)));
					break;
				case "type_of":
					parsedSearchData.put(key, String.valueOf(parsedSearchData.get(key).charAt(0)));
					break;
				default:
					try {
						// All other values are URL-encoded as UTF-8, so "Main St" becomes
						// "Main+St".
						parsedSearchData.put(key, URLEncoder.encode(parsedSearchData.get(key), "UTF-8"));
					}
					catch(UnsupportedEncodingException ex) {
						parsedSearchData.put(key, parsedSearchData.get(key));
					}
					break;
			}			
		}
		return parsedSearchData;
	}
	
	public static HashMap<String, String> setCSZSearchParams(HashMap<String,String> searchData,
					String prefix, String cszData)
	{
		Map<AddressStringParser.AddressComponent, String> pieces = AddressStringParser.parseAddress(cszData);
		if(pieces != null) {
			if(pieces.containsKey(AddressStringParser.AddressComponent.CITY)) {
				// With no prefix the keys are city_name, state_id and zip_code; with prefix "pu_"
				// they are pu_city, pu_state_id and pu_zip_code. Components the parser did not
				// find, or a null parse result, add nothing.
				searchData.put((!Util.isEmptyString(prefix)? prefix+"city" : "city_name"), 
						pieces.get(AddressStringParser.AddressComponent.CITY));
			}
			if(pieces.containsKey(AddressStringParser.AddressComponent.STATE)) {
				searchData.put((!Util.isEmptyString(prefix)? prefix+"state_id" : "state_id"), 
						pieces.get(AddressStringParser.AddressComponent.STATE));
			}
			if(pieces.containsKey(AddressStringParser.AddressComponent.ZIP)) {
				searchData.put((!Util.isEmptyString(prefix)? prefix+"zip_code" : "zip_code"), 
						pieces.get(AddressStringParser.AddressComponent.ZIP));
			}
		}
		return searchData;
	}

	@Override
	public Object clone()
	{
		//create the new object
		RowCustomer o = new RowCustomer();
		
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
			// Child lists are copied by reference, so the clone and the original share the same
			// list objects.
			o.getChildRows().putAll(getChildRows());
		}
		return o;
	}

}
