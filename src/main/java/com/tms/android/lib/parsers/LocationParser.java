/*
 * Turns location XML into RowLocation rows; the query type chooses whether locations sit under a
 * "list" root, are the root, or sit under a "driver" root. Each location element's attributes
 * become its keys, and the end of a customer child reparses the whole XML with a customer parser
 * to attach one customer. In location details mode, the ends of the contact, comments and
 * salesperson children also run their own parsers over the whole string and attach the results.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.models.RowSalesperson;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class LocationParser implements XmlParseable{
	public static final int LOCATION_LIST = 0;
	public static final int LOCATION_DETAILS = 1;
	public static final int DRIVER_DETAILS = 2;

	RootElement root;
	Element locationNode;
	int queryType;
	
	public LocationParser(final int queryType) {
		this.queryType = queryType;
		switch(queryType) {
		case LOCATION_LIST:
			root = new RootElement("list");
			locationNode = root.getChild("location");
			break;
		case LOCATION_DETAILS:
			root = new RootElement("location");
			locationNode = root;
			break;
		case DRIVER_DETAILS:
			// The driver parser uses this mode to pick up a driver's home location.
			root = new RootElement("driver"); locationNode = root.getChild("location");
			break;
		}
	}

	@Override
	public List<RowLocation> parseDataSet(final String xml) {
		// One row is cleared at each start tag, filled and cloned at each end tag.
		final RowLocation location = new RowLocation();
		final List<RowLocation> locations = new ArrayList<RowLocation>();
		// Held in an array so the listener below can advance it; it counts customer end tags
		// across all locations in one parse.
		final int[] customerIndex = {0};
		Element contactNode = locationNode.getChild("contact");
		Element commentNode = locationNode.getChild("comments");
		Element customerNode = locationNode.getChild("customer");
		Element salespersonNode = locationNode.getChild("salesperson");
		
		locationNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				// Clearing keeps the keys of one location from carrying into the next.
				location.clear();
				for (int i=0; i<at.getLength(); i++) {
					location.put(at.getQName(i), at.getValue(i));
				}
			}
		});
		
		locationNode.setEndElementListener(new EndElementListener() {
			public void end() {
				locations.add((RowLocation) location.clone());
			}
		});
		
		customerNode.setEndElementListener(new EndElementListener() {
			public void end() {
				CustomerParser cParser;
				if (queryType == LOCATION_LIST) {
					// List mode asks the customer parser for its list layout; both other modes use
					// its details layout.
					cParser = new CustomerParser(CustomerParser.LOCATION_LIST);
				} else {
					cParser = new CustomerParser(CustomerParser.LOCATION_DETAILS);
				}
				List<RowCustomer> customer = cParser.parseDataSet(xml);
				// For example, the second customer element seen takes index 1, which is the second
				// customer the parser returned.
				int index = customerIndex[0]++;
				// The customer matching this element's position is attached; none leaves the key unset.
				if (customer.size() > index) {
					location.getChildRows().put("customer", customer.get(index));
				}
			}
		});
		
		if (queryType == LOCATION_DETAILS) {
			contactNode.setEndElementListener(new EndElementListener() {
				public void end() {
					ContactParser cParser = new ContactParser(true, "location");
					location.getChildRows().put("contacts", cParser.parseDataSet(xml));
				}
			});
		
			commentNode.setEndElementListener(new EndElementListener() {
				public void end() {
					CommentParser comParser = new CommentParser("location");
					location.setComments(comParser.parseDataSet(xml));
				}
			});
		
			salespersonNode.setEndElementListener(new EndElementListener() {
				public void end() {
					SalespersonParser uParser = new SalespersonParser(SalespersonParser.LOCATION_DETAILS);
					List<RowSalesperson> salepersons = uParser.parseDataSet(xml);
					// Only the first salesperson is attached; an empty result leaves the key
					// unset.
					if (salepersons.size() > 0) {
						location.getChildRows().put("salesperson", salepersons.get(0));
					}
				}
			});
		}
		
		try {
			// A parse error is printed, and the locations closed before it are returned.
			Xml.parse(xml, root.getContentHandler());
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return locations;
	}

}
