/*
 * Builds one route TableRow from the list root's attributes, with a legs child list. Each legGroup
 * start creates a row from its attributes and appends it at once. Each nested leg creates a row at
 * its start and appends it at its end. Groups and legs end up in one flat list in document order.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class RouteParser {
	RootElement root = new RootElement("list");
	Element legGroupNode = root.getChild("legGroup");
	Element legNode = legGroupNode.getChild("leg");
	/**
	 * Shared between the legGroup and leg listeners, and kept across calls.
	 */
	TableRow legRow;
	public TableRow parseDataSet(final String xml){
		final TableRow route = new TableRow();
		final List<TableRow> legs = new ArrayList<TableRow>();
		root.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes at) {
				for (int i = 0; i < at.getLength(); i++) {
					route.put(at.getQName(i), at.getValue(i));
				}
			}
		});
		
		legGroupNode.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes at) {
				legRow = new TableRow();
				for (int i = 0; i < at.getLength(); i++) {
					legRow.put(at.getQName(i), at.getValue(i));
				}
				// For example, a legGroup holding two legs yields three entries: the group, then
				// leg one, then leg two.
				legs.add(legRow);
			}
			
		});
		
		legNode.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes at) {
				legRow = new TableRow();
				for (int i = 0; i < at.getLength(); i++) {
					legRow.put(at.getQName(i), at.getValue(i));
				}
			}
			
		});
		
		legNode.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				legs.add(legRow);
			}
			
		});
		
		root.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				// If parsing fails before the root closes, the route is returned without a legs
				// entry.
				route.getChildRows().put("legs", legs);
			}
			
		});
		
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return route;
	}
}
