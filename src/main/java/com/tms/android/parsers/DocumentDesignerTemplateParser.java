/*
 * Reads the documentTemplate children of a list root into DocumentDesignerTemplate objects. The id
 * comes from the templateNumber attribute and the description from descr.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.general.DocumentDesignerTemplate;
import com.tms.android.lib.parsers.XmlParseable;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class DocumentDesignerTemplateParser implements XmlParseable
{
	RootElement root;
	Element node;
	
	public DocumentDesignerTemplateParser()
	{
		this.root = new RootElement("list");
		node = root.getChild("documentTemplate");
	}
	
	public List<DocumentDesignerTemplate> parseDataSet(String xml)
	{
		List<DocumentDesignerTemplate> templates 	= new ArrayList<DocumentDesignerTemplate>();
		final DocumentDesignerTemplate t 			= new DocumentDesignerTemplate();

		// Templates
		node.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes at) 
			{
				// Both setters run on every start tag; a missing attribute reads as null, so no
				// value carries over from the previous template.
				t.setId(at.getValue("templateNumber"));
				t.setDescr(at.getValue("descr"));
			}
		});
		
		// Runs when close element encountered
		node.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				// The clone is what is kept, since t itself is reused for every template.
				templates.add((DocumentDesignerTemplate)t.clone());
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

		return templates;
	}
	
}
