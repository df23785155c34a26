/*
 * Reads a list document into Preassignment objects, one per preassignment element, by mapping
 * fixed attribute names onto setters in a single SAX pass.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.Preassignment;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class PreassignmentParser {
	RootElement root;
	Element elem;
	
	public PreassignmentParser() {
		root = new RootElement("list");
		elem = root.getChild("preassignment");
	}
	
	public List<Preassignment> parseDataSet(String xml) {
		// One object is filled per element and cloned at its end; it is never cleared, but every
		// setter below runs for each element, and a missing attribute gives null.
		final Preassignment preassignment = new Preassignment();
		final List<Preassignment> preassignments = new ArrayList<Preassignment>();
		
		elem.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes at) {
				// A missing or non-numeric sequence makes parseInt throw inside the callback; that
				// ends the parse, and only the preassignments finished before it are returned.
				preassignment.setSequence(Integer.parseInt(at.getValue("sequence")));
				preassignment.setOrderId(at.getValue("orderId"));
				preassignment.setMoveId(at.getValue("moveId"));
				preassignment.setScheduledArrival(at.getValue("scheduledArrival"));
				preassignment.setOriginCityStateZip(at.getValue("originCityStateZip"));
				preassignment.setScheduledDelivery(at.getValue("scheduledDelivery"));
				preassignment.setDestCityStateZip(at.getValue("destCityStateZip"));
				preassignment.setDriverId(at.getValue("driverId"));
				preassignment.setTractorId(at.getValue("tractorId"));
				preassignment.setTrailerId(at.getValue("trailerId"));
				preassignment.setLoadedDistance(at.getValue("loadedDistance"));
				preassignment.setEmptyDistance(at.getValue("emptyDistance"));
				preassignment.setAccepted(at.getValue("isAccepted"));
				preassignment.setZmitted(at.getValue("isZmitted"));
			}
		});
		
		elem.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				preassignments.add((Preassignment) preassignment.clone());
			}
		});
		
		try {
			// Parse failures are only printed, so callers get the partial list instead of an
			// exception.
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return preassignments;
	}
}
