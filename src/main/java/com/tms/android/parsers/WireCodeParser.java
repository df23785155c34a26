/*
 * Parses a list of wirecode elements into TableRow objects, one per element, with every attribute
 * stored under its qualified name. The listeners share one row that each start tag resets and each
 * end tag clones into the result.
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

public class WireCodeParser
{
	RootElement root;
	Element node;
	
	public WireCodeParser()
	{
		root = new RootElement("list");
		node = root.getChild("wirecode");
	}
	
	public List<TableRow> parseDataSet(String xml)
	{
        final List<TableRow> codes = new ArrayList<TableRow>();
        final TableRow code = new TableRow();
		
		
		// The same TableRow is reused for every element and cleared at each start tag.
		node.setStartElementListener(new StartElementListener(){
		      
	        @Override
            public void start(Attributes at)
	        {
	        	// Clearing first means each row holds only its own element's attributes; for
	        	// example, <wirecode id="7" descr="Bank"/> adds put("id","7") and
	        	// put("descr","Bank").
	        	code.clear();
	        	code.setTableName("wirecode");
	        	code.setPrimaryKeyField("id");
	        	code.setDescriptionField("descr");
	        	
	        	for(int i=0; i<at.getLength(); i++)
	        		code.put(at.getQName(i), at.getValue(i));
	        }
		});
		
		node.setEndElementListener(new EndElementListener(){
		      public void end(){
		        codes.add((TableRow) code.clone());
		      }
		});

		try
		{
		    Xml.parse(xml, root.getContentHandler());
		}
		  
		catch (Exception ex){
		    ex.printStackTrace();
		}

		return codes;
	}
}
