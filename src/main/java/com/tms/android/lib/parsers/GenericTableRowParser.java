/*
 * Reads the attributes of a document's root element into a single TableRow; the element's name is
 * set at construction. It uses the same start and end listeners as the list parser but on the root
 * itself, so the list can hold at most one row.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class GenericTableRowParser {
	RootElement root;
	Element node;
	TableRow row;
	
	public GenericTableRowParser(String elementName) {
		root = new RootElement(elementName);
		// The root is the only element listened to; nested elements are ignored.
		node = root;
	}
	
	public TableRow parseDataSet(final String xml) {
		final List<TableRow> rows = new ArrayList<TableRow>();
		node.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes at) {
				row = new TableRow();
				for (int i=0; i<at.getLength(); i++) {
					row.put(at.getQName(i), at.getValue(i));
				}
			}
		});
		node.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				rows.add(row);
			}
		});
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returns null if parsing failed before the root element closed,
		// because the list is then empty.
		return rows.isEmpty() ? null : rows.get(0);
	}

}
