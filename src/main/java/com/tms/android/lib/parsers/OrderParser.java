/*
 * Parses order XML into RowOrders rows holding the order element's attributes plus its stops and
 * customer, with more children depending on the query type. Working rows are reused and cleared at
 * each element start, and clones are saved at each end so that later elements do not overwrite
 * them. For order detail, movements, other charges and users are filled by running other parsers
 * over the whole xml string. For tracking lists, the nested tractor, trailer and driver are copied
 * in directly. Parse errors are printed, and the orders read so far are returned.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowOtherCharge;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.RowTractor;
import com.tms.android.lib.models.RowTrailer;
import com.tms.android.lib.models.RowUsers;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * queryType picks the root element and which extra listeners are added; detail mode fills
 * children by parsing the whole xml again.
 */
public class OrderParser implements XmlParseable {

	
	public static final int ORDER_LIST = 0;
	public static final int ORDER_DETAIL = 1;
	public static final int MOVEMENT_DETAIL = 2;
	public static final int TRACKING_LIST = 3;
	
	int queryType;
	RootElement root;
	Element orderNode;
	
	/**
	 * ORDER_LIST and TRACKING_LIST read every orders element under a list root. ORDER_DETAIL reads
	 * a single orders root, and MOVEMENT_DETAIL reads orders nested in a movement root. Any other
	 * value leaves root and orderNode null.
	 */
	public OrderParser(int listOrDetails) {
		queryType = listOrDetails;
		if(listOrDetails == ORDER_LIST || listOrDetails == TRACKING_LIST){
			root = new RootElement("list");
			orderNode = root.getChild("orders");
		}else if(listOrDetails == ORDER_DETAIL){
			root = new RootElement("orders");
			orderNode = root;
		}else if(listOrDetails == MOVEMENT_DETAIL){
			root = new RootElement("movement");
			orderNode = root.getChild("orders");;
		}
	}


	/**
	 * Each call sets new listeners on the elements built by the constructor, so one instance
	 * serves a single parse.
	 */
	public List<RowOrders> parseDataSet(final String xml) {
		
		//Create a variable to hold each individual order passed in
		final RowOrders order = new RowOrders();
		
		//the list of returned orders
		final List<RowOrders> orders = new ArrayList<RowOrders>();
		
		final RowStop stop = new RowStop();
		final List<RowStop> stops = new ArrayList<RowStop>();
		
		// One customer object is reused for every order; a copy of it is stored with each order.
		final RowCustomer customer = new RowCustomer();
		final RowTractor tractor = new RowTractor();
		final RowTrailer trailer = new RowTrailer();
		final RowDriver driver = new RowDriver();
		
		//Child elements of each order
		final Element stopNode = orderNode.getChild("stop");
		final Element userNode = orderNode.getChild("users");
		final Element otherChargeNode = orderNode.getChild("other_charge");
		final Element customerNode = orderNode.getChild("customer");
		final Element movementNode = orderNode.getChild("movement");
		final Element tractorNode = orderNode.getChild("tractor");
		final Element trailerNode = orderNode.getChild("trailer");
		final Element driverNode = orderNode.getChild("driver");
		
		
		//Save the properties now; the child rows are attached when the element ends
		orderNode.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				//Clear out the old orders if any
				stops.clear();
				// order.clear() drops the previous order's values before this order's attributes
				// are copied in. The stops were cleared just above, so the new order starts with
				// none.
				order.clear();
				for (int i = 0; i < attributes.getLength(); i++) {
					order.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		});
		
		//Attach the child stops before saving a copy of the order
		orderNode.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				//Save the stops before saving the order
				order.getChildRows().put("stops", new ArrayList<RowStop>(stops));
							
				//Save the temporary order to the list of orders
				orders.add((RowOrders)order.clone());
			}
		});
				
		customerNode.setStartElementListener(new StartElementListener() {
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
				// The customer end fires before its order ends, so the clone lands on the order
				// being read. Storing a clone keeps the shared customer row free to be cleared for
				// the next order.
				order.getChildRows().put("customer", (RowCustomer)customer.clone());
			}
		});
		
		stopNode.setStartElementListener(new StartElementListener() {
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
				// Cloning is needed because stop is cleared and refilled at the next stop start.
				// Without it, every entry in stops would be the same object.
				stops.add((RowStop)stop.clone());
			}
		});
		if(queryType == ORDER_DETAIL){
			// Reparses the whole document with MovementParser in ORDER_DETAIL mode, which reads
			// movement elements under an orders root. That mode adds no order listener, so this
			// does not loop back here.
			movementNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					MovementParser parser = new MovementParser(
							MovementParser.ORDER_DETAIL);
					List<RowMovement> movements = parser.parseDataSet(xml);
					// If no movement is found, the key is left unset rather than stored as an
					// empty list. The same holds for charges and users below.
					if (movements.size() > 0)
						order.getChildRows().put(
								"movements", movements);
				}
			});

			otherChargeNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					OtherChargeParser parser = new OtherChargeParser(
							OtherChargeParser.ORDER_DETAIL);
					List<RowOtherCharge> charges = parser.parseDataSet(xml);
					if (charges.size() > 0)
						order.getChildRows()
								.put("otherCharges",
										charges);
				}
			});

			userNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					UserParser uParser = new UserParser(
							UserParser.ORDER_DETAIL);
					List<RowUsers> users = uParser.parseDataSet(xml);
					if (users.size() > 0) {
						order.getChildRows().put(
								"users", users);
					}
				}
			});	
		}
		
		// Tracking lists attach a copy of the tractor, trailer and driver inside each order.
		if(queryType == TRACKING_LIST){
			// In tracking lists, tractor, trailer and driver each hold one working row. If an
			// order has two of the same element, the second end replaces the first under the same
			// key.
			tractorNode.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					tractor.clear();
					for (int i = 0; i < attributes.getLength(); i++) {
						tractor.put(attributes.getQName(i), attributes.getValue(i));
					}
				}
			});

			tractorNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					order.getChildRows().put(
							"tractor",
							(RowTractor)tractor.clone());
				}
			});

			trailerNode.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					trailer.clear();
					for (int i = 0; i < attributes.getLength(); i++) {
						trailer.put(attributes.getQName(i), attributes.getValue(i));
					}
				}
			});

			trailerNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					order.getChildRows().put(
							"trailer",
							(RowTrailer)trailer.clone());
				}
			});

			driverNode.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					driver.clear();
					for (int i = 0; i < attributes.getLength(); i++) {
						driver.put(attributes.getQName(i), attributes.getValue(i));
					}
				}
			});

			driverNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					order.getChildRows().put(
							"driver",
							(RowDriver)driver.clone());
				}
			});
		}
		
		
		try {
			// Exceptions are printed and swallowed, so a malformed document yields the orders
			// completed before the error, possibly none.
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return orders;
		
	}
}
