/*
 * Turns driver XML into RowDriver rows; the query type picks the root element and where the driver
 * elements sit under it, for example list/driver for lists or list/orders/driver for tracking.
 * Each driver element's attributes become the row's keys. In driver detail mode, the ends of the
 * contact, users, comments and location children each start a separate parser over the whole XML
 * string and attach its result to the current row.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.models.RowUsers;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class DriverParser implements XmlParseable {
	/**
	 * Query types for the constructor; each one fixes the root element name and the path down to
	 * the driver elements.
	 */
	public static final int DRIVER_LIST = 0;
	public static final int DRIVER_DETAIL = 1;
	public static final int MOVEMENT_DETAIL = 2;
	public static final int CALLIN = 3;
	public static final int DRIVER_EXTRA_PAY_DETAIL = 4;
	public static final int TRACTOR_DETAIL = 5;
	public static final int TRACKING_LIST = 6;
	public static final int METADATA = 7;
	
	RootElement root;
	Element driverNode;
	int queryType;
	
	public DriverParser(int queryType) {
		// Passes an empty child name, which only the movement detail type reads.
		this(queryType, "");
	}
	
	public DriverParser(int queryType, String childName) {
		this.queryType = queryType;
		switch(queryType) {
		case DRIVER_LIST:
			root = new RootElement("list"); driverNode = root.getChild("driver");
			break;
		case DRIVER_DETAIL:
			// Here the root itself is the driver element, so at most one row results.
			root = new RootElement("driver"); driverNode = root;
			break;
		case CALLIN:
			root = new RootElement("callin"); driverNode = root.getChild("driver");
			break;
		case MOVEMENT_DETAIL:
			// Movement detail is the only type whose driver element name comes from the caller.
			root = new RootElement("movement"); driverNode = root.getChild(childName);
			break;
		case DRIVER_EXTRA_PAY_DETAIL:
			root = new RootElement("driver_extra_pay"); driverNode = root.getChild("driver");
			break;
		case TRACTOR_DETAIL:
			root = new RootElement("tractor"); driverNode = root.getChild("driver");
			break;
		case TRACKING_LIST:
			root = new RootElement("list"); driverNode = root.getChild("orders").getChild("driver");
			break;
		case METADATA:
			root = new RootElement("metadata"); driverNode = root.getChild("users").getChild("driver");
			break;
		}
	}

	@Override
	public List<RowDriver> parseDataSet(final String xml) {
		// A single row is cleared at each start tag, filled, and cloned at each end tag.
		final RowDriver driver = new RowDriver();
		final List<RowDriver> drivers = new ArrayList<RowDriver>();
		// These children are looked up in every mode, but listeners are attached to them only for
		// driver detail below.
		Element contactNode = driverNode.getChild("contact");
		Element userNode = driverNode.getChild("users");
		Element commentNode = driverNode.getChild("comments");
		Element locationNode = driverNode.getChild("location");
		
		driverNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				// Without this clear, an attribute absent on this driver would keep the previous
				// driver's value.
				driver.clear();
				for (int i=0; i<at.getLength(); i++) {
					driver.put(at.getQName(i), at.getValue(i));
				}
			}
		});
		
		driverNode.setEndElementListener(new EndElementListener() {
			public void end() {
				drivers.add((RowDriver) driver.clone());
			}
		});
		
		if (queryType == DRIVER_DETAIL) {
			contactNode.setEndElementListener(new EndElementListener() {
				public void end() {
					ContactParser cParser = new ContactParser(true, "driver");
					// The contact parser reads the whole XML again rather than only this child,
					// and its list is stored under "contacts".
					driver.getChildRows().put("contacts", cParser.parseDataSet(xml));
				}
			});
			
			userNode.setEndElementListener(new EndElementListener() {
				public void end() {
					UserParser uParser = new UserParser(UserParser.DRIVER_DETAIL);
					List<RowUsers> users = uParser.parseDataSet(xml);
					// Only the first user found becomes the fleet manager; an empty result leaves
					// the key unset.
					if (users.size() > 0) {
						driver.getChildRows().put("fleetManager", users.get(0));
					}
				}
			});
			
			commentNode.setEndElementListener(new EndElementListener() {
				public void end() {
					CommentParser comParser = new CommentParser("driver");
					driver.setComments(comParser.parseDataSet(xml));
				}
			});
			
			locationNode.setEndElementListener(new EndElementListener() {
				public void end() {
					LocationParser locParser = new LocationParser(LocationParser.DRIVER_DETAILS);
					List<RowLocation> locs = locParser.parseDataSet(xml);
					if (locs.size() > 0) {
						// Likewise, only the first location becomes "homeLocation".
						driver.getChildRows().put("homeLocation", locs.get(0));
					}
				}
			});
		}
		
			try {
				// A parse error is printed, and the drivers closed before it are still returned.
				Xml.parse(xml, root.getContentHandler());
			} catch (Exception ex) {
				ex.printStackTrace();
		}
			
		
		return drivers;
	}

}
