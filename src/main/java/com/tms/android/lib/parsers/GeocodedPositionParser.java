/*
 * Reads the latitude and longitude attributes of a "position" root element into a
 * GeocodedPosition. A missing attribute is passed to the setter as null. A parse failure is
 * logged, and the object is returned with whatever was set before the failure.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.tms.android.lib.Util;
import com.tms.android.lib.models.GeocodedPosition;

import org.xml.sax.Attributes;

public class GeocodedPositionParser {
	RootElement root = new RootElement("position");
	Element positionNode = root;
	
	public GeocodedPosition parseDataSet(final String xml) {
		final GeocodedPosition pos = new GeocodedPosition();
		positionNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				pos.setLatitude(at.getValue("latitude"));
				pos.setLongitude(at.getValue("longitude"));
			}
		});
		
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (final Exception e) {
			Log.e(Util.getTag(), "Unable to parse positions.");
		}
		
		return pos;
	}

}
