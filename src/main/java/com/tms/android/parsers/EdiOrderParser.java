/*
 * Turns EDI order XML into RowEdiOrder rows, each holding the order element's attributes plus
 * child rows for its stops and customer. The query type picks the document shape: a list root of
 * edi_order elements for list and express queries, or a single edi_order root for detail. Detail
 * queries also attach other charges, users, map errors and the order profile. For the first three
 * of these, the whole XML string is handed to a separate parser when the matching element closes.
 * Scratch rows are reused across elements and copied into the results at end tags.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowOtherCharge;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.OtherChargeParser;
import com.tms.android.lib.parsers.UserParser;
import com.tms.android.lib.parsers.XmlParseable;
import com.tms.android.models.RowEdiOrder;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class EdiOrderParser implements XmlParseable {
	public static final int EDI_ORDER_EXPRESS = 0;
	public static final int EDI_ORDER_LIST = 1;
	public static final int EDI_ORDER_DETAIL = 2;
	
	int queryType;
	RootElement root;
	Element orderNode;
	/**
	 * For EDI_ORDER_DETAIL the order node is the root itself, so the returned list holds at most
	 * one order. The list and express types expect a list root and can yield many orders.
	 */
	public EdiOrderParser(int inQueryType) {
		queryType = inQueryType;
		
		if (queryType == EDI_ORDER_LIST || queryType == EDI_ORDER_EXPRESS){
			root = new RootElement("list");
			orderNode = root.getChild("edi_order");
		} else if (queryType == EDI_ORDER_DETAIL) {
			root = new RootElement("edi_order");
			orderNode = root;
		}
	}
	
	@Override
	public List<RowEdiOrder> parseDataSet(final String xml){
		final RowEdiOrder order = new RowEdiOrder();
		final List<RowEdiOrder> orders = new ArrayList<RowEdiOrder>();
		final RowStop stop = new RowStop();
		final ArrayList<RowStop> stops = new ArrayList<RowStop>();
		final RowCustomer customer = new RowCustomer();
		// Each child is looked up beneath the order node, so it matches only when nested directly
		// inside an edi_order element.
		final Element stopNode = orderNode.getChild("edi_stop");
		final Element enteredUserNode = orderNode.getChild("users");
		final Element otherChargeNode = orderNode.getChild("edi_other_charge");
		final Element customerNode = orderNode.getChild("customer");
		final Element ediMapErrorNode = orderNode.getChild("edi_map_error");
		final Element profileNode = orderNode.getChild("ediorder_profile");
		final TableRow profile = new TableRow();
		orderNode.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes attributes) {
				// stops is cleared once per order, not per stop, so it gathers every edi_stop
				// inside the current order. order.clear() runs before this element's attributes
				// are copied in.
				stops.clear();
				order.clear();
				for (int i = 0; i < attributes.getLength(); i++) {
					order.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
			
		});
		
		orderNode.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				// A new ArrayList copy is stored because stops is cleared at the next order's
				// start. Without the copy, every order would share one list that keeps being
				// emptied.
				order.getChildRows().put("stops", new ArrayList<RowStop>(stops));
				orders.add((RowEdiOrder) order.clone());
			}
			
		});
		
		customerNode.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes attributes) {
				customer.clear();
				for (int i = 0; i < attributes.getLength(); i++) {
					customer.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
			
		});
		
		customerNode.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				// A copy is stored because the same customer instance is reused for every
				// customer element.
				order.getChildRows().put("customer", customer.clone());
			}
			
		});
		
		stopNode.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes attributes) {
				stop.clear();
				for (int i = 0; i < attributes.getLength(); i++) {
					stop.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
			
		});
		
		stopNode.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				// Each stop is cloned because the scratch stop is cleared at the next edi_stop
				// start.
				stops.add((RowStop) stop.clone());
			}
			
		});
		
		if (queryType == EDI_ORDER_DETAIL) {
			otherChargeNode.setEndElementListener(new EndElementListener(){

				@Override
				public void end() {
					// The nested parser reads the entire xml string again, not only this element,
					// so it sees every other charge in the document. For a detail document, that
					// is the single order's charges.
					OtherChargeParser parser = new OtherChargeParser(OtherChargeParser.EDI_ORDER_DETAIL);
					List<RowOtherCharge> charges = parser.parseDataSet(xml);
					if (charges.size() > 0){
						// Only added when non-empty, so callers see no otherCharges key rather
						// than an empty list.
						order.getChildRows().put("otherCharges", charges);
					}
				}
				
			});
			
			enteredUserNode.setEndElementListener(new EndElementListener(){

				@Override
				public void end() {
					UserParser uParser = new UserParser(UserParser.EDI_ORDER_DETAIL);
					List<RowUsers> users = uParser.parseDataSet(xml);
					if (users.size() > 0) {
						order.getChildRows().put("users", users);
					}
				}
				
			});
			
			ediMapErrorNode.setEndElementListener(new EndElementListener(){

				@Override
				public void end() {
					EdiMapErrorParser parser = new EdiMapErrorParser();
					List<TableRow> errors = parser.parseDataSet(xml);
					if (errors.size() > 0) {
						order.getChildRows().put("ediMapErrors", errors);
					}
				}
				
			});
			
			// The profile row is never cleared, so the attributes of repeated ediorder_profile
			// elements merge. A later value replaces an earlier one with the same name.
			profileNode.setStartElementListener(new StartElementListener(){

				@Override
				public void start(Attributes attributes) {
					for (int i = 0; i < attributes.getLength(); i++) {
						profile.put(attributes.getQName(i), attributes.getValue(i));
					}
				}
				
			});
			
			profileNode.setEndElementListener(new EndElementListener(){

				@Override
				public void end() {
					order.getChildRows().put("ediOrderProfile", profile.clone());
				}
				
			});
		}
		// Exceptions are printed and swallowed, including ones thrown inside the listeners. The
		// orders completed before the failure are still returned.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orders;
	}
}
