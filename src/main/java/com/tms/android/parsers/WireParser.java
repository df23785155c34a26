/*
 * Parses wire XML into TableRow objects, one per wire element, each holding that element's
 * attributes keyed by qualified name. The query type chosen at construction decides the tree. In
 * detail mode the document root is itself the single unposted wire. In list mode posted and
 * unposted wires are children of a list root and come back interleaved in document order.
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

public class WireParser
{
	public static final int WIRE_DETAIL = 0;
	public static final int WIRE_LIST   = 1;
	
	RootElement root;
	Element unpostedWireNode;
	Element postedWireNode;
	
	int queryType;
	
	public WireParser()
	{
		this(WIRE_LIST);
	}
	
	/**
	 * queryType must be WIRE_DETAIL or WIRE_LIST; the switch has no other case, so any other value
	 * leaves root and unpostedWireNode null.
	 */
	public WireParser(int queryType)
	{
		this.queryType = queryType;
		
		switch(queryType)
		{
			case WIRE_DETAIL:
				root = new RootElement("unposted_wire");
				unpostedWireNode = root;
				break;
			case WIRE_LIST:
				root = new RootElement("list");
				unpostedWireNode = root.getChild("unposted_wire");
				postedWireNode = root.getChild("posted_wire");
				break;
		}
	}
	
	public List<TableRow> parseDataSet(String xml)
	{
        // Posted and unposted wires share this one row, cleared as each wire starts.
        final TableRow wire = new TableRow();
        final List<TableRow> wires = new ArrayList<TableRow>();
		
		unpostedWireNode.setStartElementListener(new StartElementListener(){
		      
	        @Override
            public void start(Attributes at)
	        {
	        	wire.clear();
	        	for(int i=0; i<at.getLength(); i++)
	        		wire.put(at.getQName(i), at.getValue(i));
	        }
		});
		
		unpostedWireNode.setEndElementListener(new EndElementListener(){      
		      public void end(){
		        wires.add((TableRow) wire.clone());
		      }
		});
		
		// Only list mode creates postedWireNode, so in detail mode listeners are registered on the
		// unposted element alone.
		if(postedWireNode != null)
		{		
			postedWireNode.setStartElementListener(new StartElementListener(){
			      
		        @Override
	            public void start(Attributes at)
		        {
		        	wire.clear();
		        	for(int i=0; i<at.getLength(); i++)
		        		wire.put(at.getQName(i), at.getValue(i));
		        }
			});
			
			postedWireNode.setEndElementListener(new EndElementListener(){
			      public void end(){
			        wires.add((TableRow) wire.clone());
			      }
			});
		}
		
		try
		{
		    Xml.parse(xml, root.getContentHandler());
		}	 
		catch (Exception ex)
		{
		    ex.printStackTrace();
		}

		return wires;
	}
}
