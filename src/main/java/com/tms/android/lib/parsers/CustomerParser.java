/*
 * Extracts customer elements from many response shapes, among them customer lists, a customer
 * detail, orders, EDI orders, other charges, locations, prospect actions and metadata, into
 * RowCustomer rows. The constructor chooses the root element and the path to customer from
 * queryType. parseDataSet refills one shared row from each customer's attributes and clones it
 * when the element ends. Child elements get listeners only in detail and metadata modes: detail
 * hands contacts, comments, salespersons and users to their own parsers, while metadata builds
 * contact rows inline.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowSalesperson;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class CustomerParser implements XmlParseable {
	public static final int CUSTOMER_LIST = 0;
	public static final int CUSTOMER_DETAIL = 1;
	public static final int ORDER_DETAIL = 2;
	public static final int ORDER_LIST = 3;
	public static final int EDI_ORDER_EXPRESS = 4;
	public static final int EDI_ORDER_LIST = 5;
	public static final int EDI_ORDER_DETAIL = 6;
	public static final int OTHER_CHARGE_LIST = 7;
	public static final int LOCATION_LIST = 8;
	public static final int LOCATION_DETAILS = 9;
	public static final int ACTION_DETAILS = 10;
	public static final int METADATA = 11;
	
	RootElement root;
	Element customerNode;
	/**
	 * Kept because parseDataSet decides from it which child elements get listeners.
	 */
	int queryType = 0;
	/**
	 * Each constant maps to one root name and one path, e.g. ORDER_LIST expects list > orders >
	 * customer and METADATA expects metadata > users > customer. queryType must be one of the
	 * twelve constants; for any other value root and customerNode both stay null.
	 */
	public CustomerParser(int queryType) {
		this.queryType = queryType;
		switch (queryType) {
		case CUSTOMER_LIST:
			root = new RootElement("list");
			customerNode = root.getChild("customer");
			break;
		case CUSTOMER_DETAIL:
			root = new RootElement("customer");
			customerNode = root;
			break;
		case ORDER_DETAIL:
			root = new RootElement("orders");
			customerNode = root.getChild("customer");
			break;
		case ORDER_LIST:
			root = new RootElement("list");
			customerNode = root.getChild("orders").getChild("customer");
			break;
		case EDI_ORDER_EXPRESS:
		// EDI_ORDER_EXPRESS falls through to share the list > edi_order > customer path with
		// EDI_ORDER_LIST.
		case EDI_ORDER_LIST:
			root = new RootElement("list");
			customerNode = root.getChild("edi_order").getChild("customer");
			break;
		case EDI_ORDER_DETAIL:
			root = new RootElement("edi_order");
			customerNode = root.getChild("customer");
			break;
		case OTHER_CHARGE_LIST:
			root = new RootElement("orders");
			customerNode = root.getChild("other_charge").getChild("customer");
			break;
		case LOCATION_LIST:
			root = new RootElement("list");
			customerNode = root.getChild("location").getChild("customer");
			break;
		case LOCATION_DETAILS:
			root = new RootElement("location");
			customerNode = root.getChild("customer");
			break;
		case ACTION_DETAILS:
			root = new RootElement("prospect_action");
			customerNode = root.getChild("customer");
			break;
		case METADATA:
			root = new RootElement("metadata");
			customerNode = root.getChild("users").getChild("customer");
			break;
		}
	}
	public List<RowCustomer> parseDataSet(final String xml) {
		final RowCustomer customer = new RowCustomer();
		final List<RowCustomer> customers = new ArrayList<RowCustomer>();
        final TableRow pastDue = new TableRow();
    
        //Child Nodes
        Element pastDueNode = customerNode.getChild("pastDue");
        // These child elements are looked up for every query type, but they only get listeners in
        // the CUSTOMER_DETAIL and METADATA blocks below.
        Element contactNode = customerNode.getChild("contact");
        Element commentNode = customerNode.getChild("comments");
        Element salespersonNode = customerNode.getChild("salesperson");
        Element usersNode = customerNode.getChild("users");
        
        customerNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				customer.clear();
				// The table name, key and description are set on every start, after clear(), so
				// each clone is tagged as a customer keyed by id and described by name.
				customer.setTableName("customer");
				customer.setPrimaryKeyField("id");
				customer.setDescriptionField("name");
				for (int i = 0; i < attributes.getLength(); i++) {
					customer.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		});

        customerNode.setEndElementListener(new EndElementListener() {
			public void end() {
				customers.add((RowCustomer)customer.clone());
			}
		});
        
        // In detail mode customer is the document root, so the nested parsers, each handed the
        // full xml, find the same children again.
        if (queryType == CUSTOMER_DETAIL) {
        	//Past Due Node
        	pastDueNode.setStartElementListener(new StartElementListener() {
    			public void start(Attributes attributes) {
    				pastDue.clear();
    				for (int i = 0; i < attributes.getLength(); i++) {
    					customer.put(attributes.getQName(i), attributes.getValue(i));
    				}
    			}
    		});
        	
        	//Contact Node
        	contactNode.setEndElementListener(new EndElementListener() {
    			public void end() {
    				// This runs at the end of every contact element and each time replaces the
    				// "contacts" entry with the full list; with three contacts the whole document
    				// is parsed for contacts three times, and the last result stands.
    				ContactParser cParser = new ContactParser(true, "customer");
    				customer.getChildRows().put("contacts", cParser.parseDataSet(xml));
    			}
    		});
        	
        	//Comment Node
    		commentNode.setEndElementListener(new EndElementListener() {
    			public void end() {
    				// Comments go through setComments instead of the child-row map.
    				CommentParser comParser = new CommentParser("customer");
    				customer.setComments(comParser.parseDataSet(xml));
    			}
    		});
    	
    		//Salesperson Node
            salespersonNode.setEndElementListener(new EndElementListener() {
    			public void end() {
    				SalespersonParser sParser = new SalespersonParser(SalespersonParser.CUSTOMER_DETAIL, "salesperson");
    				List<RowSalesperson> persons = sParser.parseDataSet(xml);
    				// Salespersons and users are stored as whole lists, not as single rows, and an
    				// empty result leaves the key absent.
    				if (persons.size() > 0) {
    					customer.getChildRows().put("salespersons", persons);
    				}
    			}
    		});
    		
    		//User Node
            usersNode.setEndElementListener(new EndElementListener() {
    			public void end() {
    				UserParser uParser = new UserParser(UserParser.CUSTOMER_DETAIL);
    				List<RowUsers> users = uParser.parseDataSet(xml);
    				if (users.size() > 0) {
    					customer.getChildRows().put("users", users);
    				}
    			}
    		});
        }

        // In metadata mode contacts are built here, not by a nested parser. Each contact start
        // creates a row keyed by name and appends it to the current customer's contacts, and the
        // first one creates the list under "contacts". Contact elements start after their
        // customer's start listener has run, so they land on that customer.
        if (queryType == METADATA) {
        	// The signed-in customer's contacts, for the rate request's contact picker.
        	contactNode.setStartElementListener(new StartElementListener() {
    			public void start(Attributes attributes) {
    				if (customer.getContacts() == null) {
    					customer.getChildRows().put("contacts", new ArrayList<TableRow>());
    				}
    				// A new row is needed for each contact, since these rows are kept in the list
    				// directly rather than cloned.
    				TableRow contact = new TableRow();
    				contact.setPrimaryKeyField("name");
    				for (int i = 0; i < attributes.getLength(); i++) {
    					contact.put(attributes.getQName(i), attributes.getValue(i));
    				}
    				customer.getContacts().add(contact);
    			}
    		});
        }
        
        // Errors are printed and swallowed, and the customers cloned before the failure are
        // returned.
        try {
			android.util.Xml.parse(xml, root.getContentHandler());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return customers;   
    }
}
