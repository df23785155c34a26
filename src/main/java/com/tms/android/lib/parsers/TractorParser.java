/*
 * Reads tractor rows from XML in one of several shapes, picked by the query type: a tractor root,
 * a tractor under movement or callin, list entries, or tractors nested in orders in a tracking
 * list. parseDataSet copies each tractor's attributes into a shared row and clones it at the
 * element's end. For TRACTOR_DETAIL it also attaches the dispatcher user, comments and drivers.
 * Each is found by parsing the whole string again with UserParser, CommentParser or DriverParser
 * while the tractor element is still open.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowTractor;
import com.tms.android.lib.models.RowUsers;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class TractorParser implements XmlParseable{
	public static final int MOVEMENT_DETAIL = 0;
	public static final int TRACTOR_DETAIL = 1;
	public static final int TRACTOR_LIST = 2;
	public static final int CALLIN = 3;
	public static final int TRACKING_LIST = 4;
	
	RootElement root;
	Element tractorNode;
	int queryType;
	
	public TractorParser(int queryType) {
		this.queryType = queryType;
		
		switch(queryType) {
		case MOVEMENT_DETAIL:
			root = new RootElement("movement");
			tractorNode = root.getChild("tractor");
			break;
			
		case TRACTOR_DETAIL:
			root = new RootElement("tractor");
			tractorNode = root;
			break;
			
		case TRACTOR_LIST:
			root = new RootElement("list");
			tractorNode = root.getChild("tractor");
			break;
			
		case CALLIN:
			root = new RootElement("callin");
			tractorNode = root.getChild("tractor");
			break;
			
		case TRACKING_LIST:
			root = new RootElement("list");
			tractorNode = root.getChild("orders").getChild("tractor");
			break;
		}
	}
	
	@Override
	public List<RowTractor> parseDataSet(final String xml) {
		// The shared row is cleared at each tractor element.
		final RowTractor tractor = new RowTractor();
		final List<RowTractor> tractors = new ArrayList<RowTractor>();
		
		// These children are looked up for every type, but get listeners only for TRACTOR_DETAIL.
		final Element userNode = tractorNode.getChild("users");
		final Element commentNode = tractorNode.getChild("comments");
		final Element driverNode = tractorNode.getChild("driver");
		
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
				// The clone is taken after all child elements have closed, so the detail additions
				// below are included in it.
				tractors.add((RowTractor) tractor.clone());
			}
		});
		
		if (queryType == TractorParser.TRACTOR_DETAIL) {
			userNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					UserParser uParser = new UserParser(UserParser.TRACTOR_DETAIL);
					List<RowUsers> users = uParser.parseDataSet(xml);
					// Only the first user found is kept, as dispatcherUser; with none the key is
					// left unset.
					if (users.size() > 0) {
						tractor.getChildRows().put("dispatcherUser", users.get(0));
					}
				}
			});
			
			commentNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					CommentParser comParser = new CommentParser("tractor");
					tractor.setComments(comParser.parseDataSet(xml));
				}
			});	
			
			driverNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					DriverParser dParser = new DriverParser(DriverParser.TRACTOR_DETAIL);
					List<RowDriver> drivers = dParser.parseDataSet(xml);
					if (drivers.size() > 0) {
						tractor.getChildRows().put("drivers", drivers);
					}
				}
			});
		}
		
		try {
			// A failed parse is printed, and the tractors completed so far are returned.
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return tractors;
	}

}
