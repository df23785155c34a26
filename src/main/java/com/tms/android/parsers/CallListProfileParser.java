/*
 * Reads the call_list_profile children of a list root into TableRows, one row for each element,
 * with every attribute copied under its own name.
 */
package com.tms.android.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class CallListProfileParser 
{
	RootElement root;
	Context mContext;
	
	Element node;
	
	public CallListProfileParser(Context c)
	{
		this.root = new RootElement("list");
		this.node = root.getChild("call_list_profile");
		this.mContext = c;
	}
	
	public List<TableRow> parseDataSet(final String xml) 
	{
		List<TableRow> profiles 	= new ArrayList<TableRow>();
		final TableRow p 			= new TableRow();
		
		// The table name is set once, on the working row, before any listener runs.
		p.setTableName("call_list_profile");
		
		node.setStartElementListener(new StartElementListener(){
			public void start(Attributes at) {
				
				p.clear();
				for (int i = 0; i < at.getLength(); i++) {
					p.put(at.getQName(i), at.getValue(i));
				}	        	
			}
		});
		
		node.setEndElementListener(new EndElementListener(){
			public void end() 
			{
				// A clone is stored because p is cleared and refilled at the next profile's start
				// tag.
				profiles.add((TableRow)p.clone());
			}
		});
		
		// Start the parse process
		try 
		{
			Xml.parse(xml, root.getContentHandler());
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		} 

		
		return profiles;
	}

}
