/*
 * Parses callin XML into RowCallin rows, from either one callin root element or callin children of
 * a list element. A single shared row is refilled from each callin's attributes and cloned into
 * the result when the element ends. In single-callin mode, the end of a users, driver, tractor or
 * payee child element starts a fresh parse of the whole XML string with the matching child parser,
 * and the first row found is attached to the shared row before the callin element ends.
 */
package com.tms.android.lib.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.tms.android.lib.models.RowCallin;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowPayee;
import com.tms.android.lib.models.RowTractor;
import com.tms.android.lib.models.RowUsers;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class CallinParser {
	boolean isList = false;
	Context mContext;
	RootElement root;
	Element callinNode;
	
	/**
	 * isList picks the document shape: true expects a list root with callin children, and false
	 * expects callin as the root itself, so root and callinNode are then the same element.
	 */
	public CallinParser(boolean isList) {
		this.isList = isList;
		if (isList) {
			root = new RootElement("list");
			callinNode = root.getChild("callin");
		}
		else {
			root = new RootElement("callin");
			callinNode = root;
		}
	}
	public List<RowCallin> parseDataSet(final String xml) {
		final List<RowCallin> callins = new ArrayList<RowCallin>();
		// A single row object is reused for every element and cloned at each element end.
		// Its attributes are cleared at the start of each element.
		final RowCallin callin = new RowCallin();
		
        //Child Objects
        Element userNode = root.getChild("users");
        // The child elements are looked up under root, but they only get listeners when callin is
        // the root, so in list mode they receive none.
        Element driverNode = root.getChild("driver");
        Element tractorNode = root.getChild("tractor");
		Element carrierNode = root.getChild("payee");
		
		callinNode.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes at) {
				callin.clear();
				for (int i = 0; i < at.getLength(); i++)
				{
					callin.put(at.getQName(i), at.getValue(i));
				}
			}
		});
		
		callinNode.setEndElementListener(new EndElementListener()
		{
			public void end() {
				callins.add((RowCallin)callin.clone());
			}
		});

        // Child end events fire before the enclosing callin ends, so every attached child row is
        // already in the shared row when it is cloned. Each nested parser gets the complete xml,
        // not just the child fragment, and only its first row is kept; an empty result leaves that
        // key unset.
        if (!isList) {
        	userNode.setEndElementListener(new EndElementListener() {
    			public void end() {
    				UserParser uParser = new UserParser(UserParser.CALLIN);
    				List<RowUsers> users = uParser.parseDataSet(xml);
    				if (users.size() > 0) {
    					callin.getChildRows().put("enteredByUser", users.get(0));
    				}
    			}
    		});

        	driverNode.setEndElementListener(new EndElementListener() {
        		public void end() {
        			DriverParser dParser = new DriverParser(DriverParser.CALLIN);
        			List<RowDriver> drivers = dParser.parseDataSet(xml);
        			if (drivers.size() > 0) {
        				callin.getChildRows().put("driver", drivers.get(0));
    				}
        		}
        	});
        	
        	tractorNode.setEndElementListener(new EndElementListener() {
        		public void end() {
        			TractorParser tParser = new TractorParser(TractorParser.CALLIN);
        			List<RowTractor> tractors = tParser.parseDataSet(xml);
        			if (tractors.size() > 0) {
        				callin.getChildRows().put("tractor", tractors.get(0));
    				}
        		}
        	});
        	
        	// Payee rows are stored under the key "carrier", not "payee".
        	carrierNode.setEndElementListener(new EndElementListener() {
    			public void end() {
    				PayeeParser cParser = new PayeeParser(PayeeParser.CALLIN);
    				List<RowPayee> carriers = cParser.parseDataSet(xml);
    				if (carriers.size() > 0) {
    					callin.getChildRows().put("carrier", carriers.get(0));
    				}
    			}
    		});
        }
        
        // A parse error is printed and swallowed, and callins cloned before the failure are still
        // returned. A document whose root has a different name ends parsing at once, so the list
        // comes back empty.
        try {
			android.util.Xml.parse(xml, root.getContentHandler());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return callins;	
    }
}
