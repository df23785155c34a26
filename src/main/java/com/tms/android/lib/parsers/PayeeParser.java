/*
 * Turns an XML payload into a list of RowPayee copies, one per payee element. The constructor uses
 * the query type to choose which document root to expect and where the payee elements sit under
 * it. parseDataSet then attaches SAX listeners to that element and parses the string once.
 * Attributes of each payee go into one shared row, which is copied into the list when the element
 * closes. Only the two detail types also collect off_payee and drs_payee attributes, contacts and
 * comments; contacts and comments are read by parsing the same string again with ContactParser and
 * CommentParser.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowPayee;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class PayeeParser implements XmlParseable{
	public static final int MOVEMENT_DETAIL = 0;
	public static final int CARRIER_DETAIL = 1;
	public static final int CARRIER_LIST = 2;
	public static final int CALLIN = 3;
	public static final int DRIVER_EXTRA_PAY_DETAIL = 4;
	public static final int METADATA = 5;
	public static final int PAYEE_DETAIL = 6;
	public static final int PAYEE_LIST = 7;
	
	/**
	 * Expected document root; listeners fire only under a top element with this name.
	 */
	RootElement root;
	/**
	 * Element whose start and end bound one payee row; for the two detail types it is the root
	 * itself, so at most one row results.
	 */
	Element payeeNode;
	int queryType;
	
	public PayeeParser(int queryType) {
		this.queryType = queryType;
		
		switch(queryType) {
		case MOVEMENT_DETAIL:
			root = new RootElement("movement");
			payeeNode = root.getChild("payee");
			break;
					
		case CARRIER_DETAIL:
			root = new RootElement("payee");
			payeeNode = root;
			break;
			
		case CARRIER_LIST:
			root = new RootElement("list");
			payeeNode = root.getChild("payee");
			break;
			
		case CALLIN:
			root = new RootElement("callin");
			payeeNode = root.getChild("payee");
			break;
			
		case DRIVER_EXTRA_PAY_DETAIL:
			root = new RootElement("driver_extra_pay");
			payeeNode = root.getChild("payee");
			break;
			
		case METADATA:
			root = new RootElement("metadata");
			payeeNode = root.getChild("users").getChild("payee");
			break;
			
		case PAYEE_DETAIL:
			root = new RootElement("payee");
			payeeNode = root;
			break;
			
		case PAYEE_LIST:
			root = new RootElement("list");
			payeeNode = root.getChild("payee");
			break;
		}
	}

	@Override
	public List<RowPayee> parseDataSet(final String xml) {
		// One mutable row is reused for every payee element, cleared at its start and copied at
		// its end.
		final RowPayee payee = new RowPayee();
		final List<RowPayee> payees = new ArrayList<RowPayee>();
		
		// Child elements are looked up before the parse, but their listeners are attached only for
		// the detail types below.
		final Element offPayeeNode = payeeNode.getChild("off_payee");
		final Element drsPayeeNode = payeeNode.getChild("drs_payee");
		final Element commentNode = payeeNode.getChild("comments");
		final Element contactNode = payeeNode.getChild("contact");
		
		payeeNode.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				payee.clear();
				payee.setDescriptionField("name");
				
				for (int i = 0; i < attributes.getLength(); i++) {
					payee.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		});
		
		payeeNode.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Child elements end before their parent, so contacts and comments gathered below
				// are already on the row when this copy is taken.
				payees.add((RowPayee) payee.clone());
			}
		});
		
		if (queryType == PayeeParser.CARRIER_DETAIL || queryType == PayeeParser.PAYEE_DETAIL) {	
			offPayeeNode.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					for (int i = 0; i < attributes.getLength(); i++) {
						// Keys are prefixed so off_payee attributes don't overwrite the payee's
						// own: an id attribute on off_payee is stored as off_payee.id, and
						// drs_payee works the same way.
						payee.put("off_payee."+attributes.getQName(i), attributes.getValue(i));
					}
				}
			});
			
			drsPayeeNode.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					for (int i = 0; i < attributes.getLength(); i++) {
						payee.put("drs_payee."+attributes.getQName(i), attributes.getValue(i));
					}
				}
			});
			
			contactNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					// The whole string is parsed a second time by ContactParser, and the list it
					// returns goes into the current row's child rows under contacts.
					ContactParser cParser = new ContactParser(true, "payee");
					payee.getChildRows().put("contacts", cParser.parseDataSet(xml));
				}
			});
			
			commentNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					CommentParser comParser = new CommentParser("payee");
					payee.setComments(comParser.parseDataSet(xml));
				}
			});
		}
		
		
		try {
			// A parse error is only printed; the rows completed before it are still returned, so a
			// malformed or mismatched document yields a short or empty list rather than an
			// exception.
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return payees;
	}
}
