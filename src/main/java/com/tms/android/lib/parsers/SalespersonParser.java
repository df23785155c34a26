/*
 * Collects RowSalesperson copies from XML whose shape depends on the query type chosen at
 * construction. The salesperson element can be the root itself, a child of a location, customer or
 * prospect action, or, for any other type, an entry in a list. parseDataSet hooks listeners onto
 * that element and parses once. Only SALESPERSON_DETAIL also reads contacts, through a second
 * parse with ContactParser.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowSalesperson;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class SalespersonParser {
	public static final int SALESPERSON_DETAIL = 0;
	public static final int LOCATION_DETAILS = 1;
	public static final int CUSTOMER_DETAIL = 2;
	public static final int ACTION_DETAIL = 3;
	
	RootElement root;
	Element salespersonNode;
	int queryType;
	
	public SalespersonParser(int queryType) {
		this(queryType, null);
	}
	
	/**
	 * childName is read only for CUSTOMER_DETAIL, where it names the element under customer that
	 * holds the salesperson data.
	 */
	public SalespersonParser(int queryType, String childName) {
		this.queryType = queryType;
		
		switch(queryType) {
		case LOCATION_DETAILS:
			root = new RootElement("location");
			salespersonNode = root.getChild("salesperson");
			break;
			
		case SALESPERSON_DETAIL:
			root = new RootElement("salesperson");
			salespersonNode = root;
			break;
				
		case CUSTOMER_DETAIL:
			root = new RootElement("customer");
			salespersonNode = root.getChild(childName);
			break;
		
		case ACTION_DETAIL:
			root = new RootElement("prospect_action");
			salespersonNode = root.getChild("salesperson");
			break;
			
		// Any type not matched above, including an unknown value, falls back to a list of
		// salesperson elements.
		default:
			root = new RootElement("list");
			salespersonNode = root.getChild("salesperson");
			break;
		}
	}
	
	
	public List<RowSalesperson> parseDataSet(final String xml) {
		final RowSalesperson salesperson = new RowSalesperson();
		final List<RowSalesperson> salespersons = new ArrayList<RowSalesperson>();
		
		final Element contactNode = salespersonNode.getChild("contact");
		
		salespersonNode.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				salesperson.clear();
				
				for (int i = 0; i < attributes.getLength(); i++) {
					salesperson.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		});
		
		salespersonNode.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				salespersons.add((RowSalesperson) salesperson.clone());
			}
		});
		
		if (queryType == SalespersonParser.SALESPERSON_DETAIL) {
			// The contact element closes inside the salesperson, so the contacts are put on the
			// shared row before its end listener takes the copy.
			contactNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					ContactParser cParser = new ContactParser(true, "salesperson");
					salesperson.getChildRows().put("contacts", cParser.parseDataSet(xml));
				}
			});
		}
		
		
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return salespersons;
	}
}
