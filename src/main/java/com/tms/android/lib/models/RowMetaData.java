package com.tms.android.lib.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing an instance of session metadata
 */
public class RowMetaData extends TableRow
{
	private static final long serialVersionUID = 3499373892771939585L;

	/**
	 * @return list of security permission row objects
	 */
	@SuppressWarnings("unchecked")
	public List<TableRow> getPerms()
	{
		return (List<TableRow>)this.getChildRows().get("perms");
	}

	/**
	 * Check if a screen is allowed
     *
     * @param screen screen name
	 *
	 * @return "true" if allowed, "false" otherwise
	 */
	public boolean isScreenAllowed(String screen)
	{
		return isAllowed(screen, "Entire screen");
	}

	/**
	 * Check if an item is allowed to be shown in a certain screen
	 * 
	 * @param screen screen name
	 * @param item item name
	 *
	 * @return "true" if allowed, false otherwise
	 */
	public boolean isAllowed(String screen, String item)
	{
		// Permissions are a deny list: a matching class and item pair blocks the item, and having
		// no perms at all allows everything.
		List<TableRow> perms = this.getPerms();
		// Allowed if no denials
		if (perms != null)
		{
			for (TableRow perm : perms)
			{
				// A perm row without "class" or "item" would throw a NullPointerException here.
				if (perm.getString("class").equals(screen) && perm.getString("item").equals(item))
					return false;
			}
		}
		
		return true;
	}

	private List<TableRow> getImagingTables()
	{
		if (!this.getChildRows().containsKey("imagingTables"))
			return null;
		
		@SuppressWarnings("unchecked")
		List<TableRow> imagingTables = (List<TableRow>)this.getChildRows().get("imagingTables");
		return imagingTables;
	}

	/**
	 * Check if user has imaging permissions
	 * 
	 * @param tableType type of table
	 *
	 * @return "true" if allowed, "false" otherwise
	 */
	public boolean hasImagingPerms(String tableType)
	{
		List<TableRow> imagingTables = this.getImagingTables();
		// When no imaging table list was sent, imaging is denied by default.
		if (imagingTables == null)
			return false;

		for (TableRow row : imagingTables)
		{
			if (row.getString("name").equals(tableType))
				return true;
		}
		
		return false;
	}

	/**
	 * Get view permission rows for the specified table
	 * 
	 * @param tableClass class of table
	 *
	 * @return a List of permission rows
	 */
	public List<TableRow> getTableViewDenies(String tableClass)
	{
		List<TableRow> results = new ArrayList<TableRow>();
		// As in isAllowed, an absent "perms" list means no denials.
		if (this.getPerms() == null)
			return results;
		for (TableRow row : this.getPerms())
		{
			// Type "V" marks view denials and "E" marks edit denials. The constant is placed first
			// so a missing type does not throw.
			if (tableClass.equals(row.getString("class")) && "V".equals(row.getString("type")))
				results.add(row);
		}
		
		return results;
	}
	
	/**
	 * Get edit permission rows for the specified table
	 * 
	 * @param tableClass class of table
	 *
	 * @return a List of permission rows
	 */
	public List<TableRow> getTableEditDenies(String tableClass)
	{
		List<TableRow> results = new ArrayList<TableRow>();
		if (this.getPerms() == null)
			return results;
		for (TableRow row : this.getPerms())
		{
			if (tableClass.equals(row.getString("class")) && "E".equals(row.getString("type")))
				results.add(row);
		}
		
		return results;
	}
	
}
