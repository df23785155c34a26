/*
 * Collects RowUsers copies from users elements found in many document kinds. The query type passed
 * to the constructor fixes the root name and the path to the users element. That element is always
 * a direct child of the root, except in USER_DETAIL, where users is the root, and in the alert and
 * message lists, where it sits one level deeper. parseDataSet copies each element's attributes
 * into a shared row, sets id and name as key and description, and clones the row when the element
 * ends. Only USER_DETAIL also reads comments, through a second parse with CommentParser.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowUsers;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class UserParser implements XmlParseable{
	public static final int USER_LIST = 0;
	public static final int USER_DETAIL = 1;
	public static final int DRIVER_DETAIL = 2;
	public static final int METADATA = 3;
	public static final int MOVEMENT_DETAIL = 4;
	public static final int ORDER_DETAIL = 5;
	/**
	 * TRACTOR_DETAIL is the type TractorParser uses to pull the dispatcher user out of a tractor
	 * document.
	 */
	public static final int TRACTOR_DETAIL = 6;
	public static final int ALERT_MESSAGE_LIST = 7;
	public static final int MCMESSAGE_LIST = 8;
	public static final int MCMESSAGE_DETAIL = 9;
	public static final int CALLIN = 10;
	public static final int DRIVER_EXTRA_PAY_DETAIL = 11;
	
	public static final int EDI_ORDER_DETAIL = 12;
	public static final int CUSTOMER_DETAIL = 13;
	public static final int ACTION_DETAIL = 14;
	
	RootElement root;
	Element userNode;
	int queryType;
	
	public UserParser(int queryType) {
		this.queryType = queryType;
		
		switch(queryType) {
		case USER_LIST:
			root = new RootElement("list");
			// Lists hold users elements directly under the root, so each one becomes a row.
			userNode = root.getChild("users");
			break;
			
		case EDI_ORDER_DETAIL:
			root = new RootElement("edi_order");
			userNode = root.getChild("users");
			break;
			
		case USER_DETAIL:
			root = new RootElement("users");
			userNode = root;
			break;
			
		case DRIVER_DETAIL:
			root = new RootElement("driver");
			userNode = root.getChild("users");
			break;
			
		case MOVEMENT_DETAIL:
			root = new RootElement("movement");
			userNode = root.getChild("users");
			break;
			
		case METADATA:
			root = new RootElement("metadata");
			userNode = root.getChild("users");
			break;
		
		case ORDER_DETAIL:
			root = new RootElement("orders");
			userNode = root.getChild("users");
			break;
		
		case TRACTOR_DETAIL:
			root = new RootElement("tractor");
			userNode = root.getChild("users");
			break;
			
		case CUSTOMER_DETAIL:
			root = new RootElement("customer");
			userNode = root.getChild("users");
			break;
			
		case ALERT_MESSAGE_LIST:
			root = new RootElement("list");
			// In the alert and message lists each users element sits inside an entry, giving one
			// row per users element across all entries.
			userNode = root.getChild("rapid_alert_msg").getChild("users");
			break;
			
		case MCMESSAGE_LIST:
			root = new RootElement("list");
			userNode = root.getChild("mc_message").getChild("users");
			break;
			
		case MCMESSAGE_DETAIL:
			root = new RootElement("mc_message");
			userNode = root.getChild("users");
			break;
			
		case ACTION_DETAIL:
			root = new RootElement("prospect_action");
			userNode = root.getChild("users");
			break;
		
		case CALLIN:
			root = new RootElement("callin");
			userNode = root.getChild("users");
			break;
			
		case DRIVER_EXTRA_PAY_DETAIL:
			root = new RootElement("driver_extra_pay");
			userNode = root.getChild("users");
			break;
		}
	}
	
	@Override
	public List<RowUsers> parseDataSet(final String xml) {
		final List<RowUsers> users = new ArrayList<RowUsers>();
		// A single RowUsers is cleared and refilled for each users element and copied when it ends.
		final RowUsers user = new RowUsers();
		
		final Element commentNode = userNode.getChild("comments");
		
		userNode.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				user.clear();
				// Key and description are set right after clear() for each element, so every
				// copied row reports id as its key and name as its description.
				user.setPrimaryKeyField("id");
				user.setDescriptionField("name");
				
				for (int i = 0; i < attributes.getLength(); i++) {
					user.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		});
		
		userNode.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				users.add((RowUsers) user.clone());
			}
		});
		
		if (queryType == UserParser.USER_DETAIL) {
			// Comments end before their users element, so they are already in the row's child
			// rows, under comments, when it is copied.
			commentNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					CommentParser comParser = new CommentParser("users");
					user.getChildRows().put("comments", comParser.parseDataSet(xml));
				}
			});
		}
		
		
		try {
			// Errors are printed, not thrown, and the users read so far are returned.
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return users;
	}
}
