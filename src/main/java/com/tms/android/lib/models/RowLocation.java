package com.tms.android.lib.models;

import com.tms.android.lib.Util;
import com.tms.android.lib.parsers.AddressStringParser;
import com.tms.android.lib.parsers.AddressStringParser.AddressComponent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class RowLocation represents a record entry in the Location screen
 */
public class RowLocation extends TableRow implements Commentable, Contactable, Geocodable
{
    /** Location row (entry) type */
    private static final String ROW_TYPE = "L";

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Commentable#getCommentRowType()
     */
    @Override
    public String getCommentRowType()
    {
        return ROW_TYPE;
    }

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Contactable#getContactRowType()
     */
    @Override
    public String getContactRowType()
    {
        return ROW_TYPE;
    }

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Commentable#getId()
     */
    @Override
    public String getId()
    {
        return getString("id");
    }

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Commentable#getComments()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<RowComment> getComments()
    {
        // This can return null when no "comments" child list was loaded, and addComment would then
        // fail.
        return (List) getChildRows().get("comments");
    }
    
    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Commentable#setComments(java.util.List)
     */
    @Override
    public void setComments(List<RowComment> comments)
    {
        getChildRows().put("comments", comments);
    }
    
    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Commentable#addComment(com.tms.android.lib.models.RowComment)
     */
    @Override
    public void addComment(RowComment comment)
    {
        getComments().add(comment);
    }
    
    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Contactable#getContacts
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<TableRow> getContacts()
    {
        return (List) getChildRows().get("contacts");
    }

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Geocodable#getAddr1()
     */
    @Override
    public String getAddr1()
    {
    	return getString("address1");
    }

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Geocodable#getAddr2()
     */
    @Override
    public String getAddr2()
    {
    	return getString("address2");
    }

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Geocodable#getCity()
     */
    @Override
    public String getCity()
    {
    	return getString("city_name");
    }

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Geocodable#getState()
     */
    @Override
    public String getState()
    {
    	return getString("state");
    }

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Geocodable#getZip()
     */
    @Override
    public String getZip()
    {
    	return getString("zip_code");
    }

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Geocodable#getLatitude()
     */
    @Override
    public String getLatitude()
    {
    	return getString("latitude");
    }

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Geocodable#getLongitude()
     */
    @Override
    public String getLongitude()
    {
    	return getString("longitude");
    }
    
    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Geocodable#setLatitude(java.lang.String)
     */
    @Override
    public void setLatitude(String latitude)
    {
        put("latitude", latitude);
    }

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.Geocodable#setLongitude(java.lang.String)
     */
    @Override
    public void setLongitude(String longitude)
    {
        put("longitude", longitude);
    }

	/**
	 * Gets the category display text.
     *
     * @return a String of the category code and its description
	 */
	public String getCategoryDisplayText()
	{
		// The result is "code : description". If there is no code, the result starts with " : ".
		StringBuilder categoryText = new StringBuilder();
		if (!Util.isEmptyString(this.getString("category")))
			categoryText.append(this.getString("category"));
		if (!Util.isEmptyString(this.getString("__categoryDescr")))
			categoryText.append(" : ").append(this.getString("__categoryDescr"));
		
		return categoryText.toString();
	}

	/**
	 * Gets the commodity text for display only.
     *
     * @return a String of the default commodity's code and description
	 */
	public String getCommodityDisplayText()
	{
		StringBuilder commText = new StringBuilder();
		if (!Util.isEmptyString(this.getString("def_commodity_id")))
			commText.append(this.getString("def_commodity_id"));
		if (!Util.isEmptyString(this.getString("__defCommodityDescr")))
			commText.append(" : ").append(this.getString("__defCommodityDescr"));
		
		return commText.toString();
	}

	/**
	 * Gets the CSZ (City, State, Zip) formatted string
	 * 
	 * @return a String of the location's CSZ
	 */
	public String getCSZ()
	{
		// If the city is empty, the state is left out too, so the result is only the zip. With a
		// city, the state is appended even when empty, e.g. "Dayton, OH 45402".
		StringBuilder builder = new StringBuilder();
		
		if (!Util.isEmptyString(getCity()))
			builder.append(getCity()).append(", ").append(getState()).append(" ");
		if (!Util.isEmptyString(getZip()))
			builder.append(getZip());
		
		return builder.toString();
	}

	/**
	 * Builds the search params.
     *
     * @param params the search params
     * @param fuelRegions the fuel regions list
     *
	 * @return the hash map
	 */
	public static HashMap<String, String> buildSearchParams(HashMap<String, String> params, List<String> fuelRegions)
	{
		// A copy of the key set is iterated, because "csz" is removed and city, state and zip are
		// added to the map during the loop.
		for (String key : new ArrayList<String>(params.keySet()))
		{
			String value = null;
			if (key.equals("csz"))
			{
				// A "csz" entry is split into city_name, state and zip_code. Only the parts the
				// parser finds are written, and the combined key is then dropped.
				Map<AddressComponent,String> addrComps = AddressStringParser.parseAddress(params.get(key));
				if (addrComps != null)
				{
					if (addrComps.containsKey(AddressComponent.CITY))
						params.put("city_name", URLEncoder.encode(addrComps.get(AddressComponent.CITY)));
					if (addrComps.containsKey(AddressComponent.STATE))
						params.put("state", URLEncoder.encode(addrComps.get(AddressComponent.STATE)));
					if (addrComps.containsKey(AddressComponent.ZIP))
						params.put("zip_code", URLEncoder.encode(addrComps.get(AddressComponent.ZIP)));
				}
				params.remove("csz");
				continue;
			}

			switch (key)
			{
				case "isShipper":
				case "isConsignee":
				case "isTerminal":
				case "isDistCenter":
				case "isDropYard":
				case "isCustomer": 
				case "isApptRequired":
				case "isTripStarter":
				case "isSteamship":
				case "isPalletsRequired":
				case "loadUnloadExcl":
					// The checkbox filter keys are converted into search values by
					// Util.getBooleanSearchValue.
					value = Util.getBooleanSearchValue(params.get(key));
					break;

				case "fuelPriceRegion":
					// Index 0 of fuelRegions is skipped and later entries shift down by one, so
					// the second entry sends "0" and the third sends "1". If the region is not
					// found or is the first entry, no value is set and the raw text is encoded
					// instead.
					int index = fuelRegions.indexOf(params.get(key));
					if (index > 0)
						value = String.valueOf(--index);
					break;

				case "load_unload_param":
					String load_unload_param = params.get(key);
					// Only these three display labels are mapped to codes. Any other text, or a
					// null value, falls through to encoding the raw value.
					if (load_unload_param.equals("All stop records"))
						value = "A";
					else if (load_unload_param.equals("Number of days"))
						value = "D";
					else if (load_unload_param.equals("Number of stops"))
						value = "S";
					break;
			}
			// If we didn't find a more specific field/value match, just use the original value
			if (value == null)
				value = params.get(key);
			// Every value is URL-encoded with the platform default charset, so a null value here
			// would fail.
			params.put(key, URLEncoder.encode(value));
		} // /foreach

		return params;
	}
	
	public int getLoadUnloadParamIndex()
	{
		// The codes map to list positions A=1, D=2 and S=3. Index 0 means no value or an unknown
		// code, which lines up with getLoadUnloadParamFromIndex.
		int index = 0;
		String param = getString("load_unload_param");
		if (!Util.isEmptyString(param))
		{
			switch (param)
			{
				case "A": index = 1; break;
				case "D": index = 2; break;
				case "S": index = 3; break;
			}
		}
		return index;
	}
	
	public String getLoadUnloadParamFromIndex(int index)
	{
		// This is the inverse of getLoadUnloadParamIndex. Any index other than 1 to 3 returns an
		// empty string.
		String param = "";
		switch (index)
		{
			case 1: param = "A"; break;
			case 2: param = "D"; break;
			case 3: param = "S"; break;
		}
		return param;
	}

    /* (non-Javadoc)
     * @see com.tms.android.lib.models.TableRow#clone()
     */
    @Override
    public Object clone()
    {
        // The values map is copied entry by entry, but the child row lists are shared with the
        // original, not copied.
        RowLocation obj = new RowLocation();
        if (this.formatter != null)    obj.formatter = this.formatter;
        if (!Util.isEmptyString(this.getTableName()))    obj.setTableName(this.getTableName());
        if (!Util.isEmptyString(this.getPrimaryKeyField()))    obj.setPrimaryKeyField(this.getPrimaryKeyField());
        if (!Util.isEmptyString(this.getDescriptionField()))    obj.setDescriptionField(this.getDescriptionField());
        obj.getvalues().putAll(this.getvalues());
        if (this.getChildRows().size() > 0)    obj.getChildRows().putAll(this.getChildRows());
        return obj;
    }

    /**
     * @return a string containing the Location's ID and name
     */
    @Override
    public String toString()
    {
        // Each part is added only when its key is present, e.g. "123 : Main Depot".
        StringBuilder locDescr = new StringBuilder();
        if (getvalues().containsKey("id"))
            locDescr.append(getString("id"));
        if (getvalues().containsKey("name"))
            locDescr.append(" : ").append(getString("name"));

        return locDescr.toString();
    }
}
