/*
 * Turns prospect action XML into RowProspectAction rows holding each action element's attributes.
 * List and upcoming queries expect a list root of prospect_action children and read attributes
 * only. The detail query expects a single prospect_action root and also fills in the customer,
 * operations user, salesperson, comments and contacts. Each of these comes from giving the whole
 * XML string to another parser when the matching child element closes. The result is stored on the
 * scratch action before that action is cloned.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowSalesperson;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.parsers.CommentParser;
import com.tms.android.lib.parsers.ContactParser;
import com.tms.android.lib.parsers.CustomerParser;
import com.tms.android.lib.parsers.SalespersonParser;
import com.tms.android.lib.parsers.UserParser;
import com.tms.android.models.RowProspectAction;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class ProspectActionParser {
	public static final int ACTION_LIST = 0;
	public static final int ACTION_DETAIL = 1;
	public static final int UPCOMING_LIST = 2;
	
	RootElement root;
	Element node;
	int type;
	public ProspectActionParser(int inType){
		type = inType;
		// Any type other than ACTION_LIST or UPCOMING_LIST takes the single-root branch, not only
		// ACTION_DETAIL.
		if (type == ACTION_LIST || type == UPCOMING_LIST) {
			root = new RootElement("list");
			node = root.getChild("prospect_action");
		} else {
			root = new RootElement("prospect_action");
			node = root;
		}
	}
	
	public List<RowProspectAction> parseDataSet(final String xml){
		List<RowProspectAction> actions = new ArrayList<RowProspectAction>();
		final RowProspectAction act = new RowProspectAction();
		final Element customerNode = node.getChild("customer");
		final Element operationsUserNode = node.getChild("users");
		final Element salespersonNode = node.getChild("salesperson");
		final Element commentNode = node.getChild("comments");
		final Element contactNode = node.getChild("contact");
		node.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes at) {
				// clear() empties the scratch action before this element's attributes are copied
				// in.
				act.clear();
				for (int i = 0; i < at.getLength(); i++) {
					act.put(at.getQName(i), at.getValue(i));
				}
				
			}
			
		});
		
		node.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				actions.add((RowProspectAction) act.clone());
			}
			
		});
		
		// These listeners are registered only for ACTION_DETAIL, so list and upcoming queries
		// ignore all child elements.
		if (type == ACTION_DETAIL) {
			customerNode.setEndElementListener(new EndElementListener(){
	
				@Override
				public void end() {
					CustomerParser cParser = new CustomerParser(CustomerParser.ACTION_DETAILS);
					List<RowCustomer> customers = cParser.parseDataSet(xml);
					if (customers.size() > 0){
						// Only the first customer returned is kept. If the nested parse finds
						// none, no customer key is added.
						act.getChildRows().put("customer", customers.get(0));
					}
				}
				
			});
			
			operationsUserNode.setEndElementListener(new EndElementListener(){
	
				@Override
				public void end() {
					UserParser uParser = new UserParser(UserParser.ACTION_DETAIL);
					List<RowUsers> users = uParser.parseDataSet(xml);
					if (users.size() > 0){
						// The user from the users element is stored under the operationsUser key.
						act.getChildRows().put("operationsUser", users.get(0));
					}
				}
				
			});
			
			salespersonNode.setEndElementListener(new EndElementListener(){
	
				@Override
				public void end() {
					SalespersonParser sParser = new SalespersonParser(SalespersonParser.ACTION_DETAIL);
					List<RowSalesperson> persons = sParser.parseDataSet(xml);
					if (persons.size() > 0) {
						act.getChildRows().put("salesperson", persons.get(0));
					}
				}
				
			});
			
			commentNode.setEndElementListener(new EndElementListener(){
	
				@Override
				public void end() {
					CommentParser comParser = new CommentParser("prospect_action");
					// Comments and contacts are stored even when their parsers return empty lists.
					// The customer, user and salesperson above are skipped when nothing is found.
					act.setComments(comParser.parseDataSet(xml));
				}
				
			});
			
			contactNode.setEndElementListener(new EndElementListener(){
	
				@Override
				public void end() {
					ContactParser conParser = new ContactParser(true, "prospect_action");
					act.getChildRows().put("contacts", conParser.parseDataSet(xml));
				}
				
			});

		}
		// Errors are printed and swallowed, and the actions finished so far are returned.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return actions;
	}
	
}
