/*
 * Collects into TableRows every child of a "list" root that has the name given at construction,
 * one row per element, each holding that element's attributes by qualified name. The row field
 * holds the element being read between its start and end tags.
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

public class GenericListParser {
	RootElement root = new RootElement("list");
	Element node;
	TableRow row;
	
	public GenericListParser(String childName) {
		node = root.getChild(childName);
	}
	
	public List<TableRow> parseDataSet(final String xml) {
		final List<TableRow> rows = new ArrayList<TableRow>();
		node.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes at) {
				// A fresh row for each element means the list entries need no cloning.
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
		return rows;
	}

}
