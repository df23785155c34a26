/*
 * Builds RowCity objects from city elements, either a lone city root or city children of list.
 * Each element's attributes are copied into a shared row, which is cloned when the element ends.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.tms.android.lib.models.RowCity;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class CityParser {
	public static final int CITY_LIST = 0;
	public static final int CITY_DETAIL = 1;
	
	RootElement root;
	Element node;
	
	/**
	 * Only CITY_LIST expects a list root; any other value expects city as the root, and so does
	 * the no-argument constructor.
	 */
	public CityParser(int queryType) {
		if (queryType == CITY_LIST) {
			root = new RootElement("list");
			node = root.getChild("city");
		}
		else {
			root = new RootElement("city");
			node = root;
		}
	}
	
	public CityParser() {
		this(CITY_DETAIL);
	}
	
	public List<RowCity> parseDataSet(final String xml) {
		final List<RowCity> cities = new ArrayList<RowCity>();
        final RowCity city = new RowCity();
    
        node.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				// The row is cleared at each element, so every city holds only its own attributes.
				city.clear();
				for (int i = 0; i < at.getLength(); i++) {
					city.put(at.getQName(i), at.getValue(i));
				}
			}
		});

        node.setEndElementListener(new EndElementListener() {
			public void end() {
				cities.add((RowCity)city.clone());
			}
		});
    
        // Parse failures are printed, not thrown, and the cities cloned before the failure are
        // returned, so a bad document can yield a partial or empty list.
        try {
			android.util.Xml.parse(xml, root.getContentHandler());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return cities;   
    }
}
