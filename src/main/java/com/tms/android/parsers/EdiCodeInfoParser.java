/*
 * Reads the row children of a list root into TableRows whose primary key field is standard_code
 * and description field is description. Every attribute is copied under its own name.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.XmlParseable;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class EdiCodeInfoParser implements XmlParseable 
{
	RootElement root;
	Element node;	
	Element node2;
	
	public EdiCodeInfoParser()
	{
		this.root = new RootElement("list");
	
		this.node = root.getChild("row");
	}
	
	public List<TableRow> parseDataSet(String xml)
	{
		List<TableRow> codes 	= new ArrayList<TableRow>();
		final TableRow code	 	= new TableRow();

		// EDI codes
		node.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes at) 
			{
				code.clear();
				// The key and description field names are set on every start tag, after clear()
				// has emptied the working row.
				code.setPrimaryKeyField("standard_code");
				code.setDescriptionField("description");
				for (int i = 0; i < at.getLength(); i++) 
				{
					code.put(at.getQName(i), at.getValue(i));
				}	        	
			}
		});
		
		// Runs when close element encountered
		node.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				// The working row is shared by all tags, so a clone is stored.
				codes.add((TableRow)code.clone());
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
