/*
 * Parses one avail_tract_detail document into a single TableRow holding the root's attributes,
 * plus a contacts child filled by passing the same string through ContactParser. The row is
 * created at the root's start tag, gains contacts at each contact end tag, and is kept at the
 * root's end tag.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.ContactParser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class AvailableTractorParser 
{
	TableRow row;
	RootElement root;

	Element node;
	
	public AvailableTractorParser()
	{
		root = new RootElement("avail_tract_detail");
		node = root;
	}
	
	public TableRow parseDataSet(final String xml)
	{
		List<TableRow> rows = new ArrayList<TableRow>();
		Element contactNode = node.getChild("contact");
		
		// Available Tractor (with empty child table rows)
		node.setStartElementListener(new StartElementListener(){
			public void start(Attributes at) {		
				row = new TableRow();
				for (int i = 0; i < at.getLength(); i++) {
					row.put(at.getQName(i), at.getValue(i));
				}	        	
			}
		});	
		
		// Contacts
		contactNode.setEndElementListener(new EndElementListener()
		{
			public void end() 
			{
				// Each contact end tag re-parses the whole xml string, not only this element.
				ContactParser cParser = new ContactParser(true, "avail_tract_detail");				
				row.getChildRows().put("contacts", cParser.parseDataSet(xml));
			}
		});

		// Runs when close element encountered
		node.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				// A document has one root element, so rows ends up with at most one row.
				rows.add(row);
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
		
		// Null when nothing was parsed, for example on malformed or empty xml.
		return rows.isEmpty() ? null : rows.get(0);
	}
}
