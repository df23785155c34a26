/*
 * Reads brokerage_status elements into TableRows keyed by id and described by descr. With isList
 * true they are the children of a list root; otherwise they are the children of a movement root.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class BrokerageStatusParser
{
	RootElement root;
	Element node;
	
	public BrokerageStatusParser(boolean isList)
	{
		if(isList)
			this.root = new RootElement("list");
		else
			this.root = new RootElement("movement");
		
		node = root.getChild("brokerage_status");
	}
	
	public List<TableRow> parseDataSet(final String xml)
	{
		List<TableRow> codes	= new ArrayList<TableRow>();
		// Reused for every status, cleared at each start tag and cloned at each end tag.
		final TableRow c 		= new TableRow();

		// Brokerage statuses
		node.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes at) 
			{
				// One TableRow is reused, so clear() drops the previous status's values before
				// this tag's attributes are copied.
				c.clear();
				for (int i = 0; i < at.getLength(); i++) 
				{
					c.setPrimaryKeyField("id");
					c.setDescriptionField("descr");
					c.put(at.getQName(i), at.getValue(i));
				}	        	
			}
		});
		
		// Runs when close element encountered
		node.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				// Cloning gives each list entry its own copy, since c is refilled at the next
				// start tag.
				codes.add((TableRow)c.clone());
			}
		});
		
	
		try 
		{
			Xml.parse(xml, root.getContentHandler());
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		} 

		return codes;
	}

}
