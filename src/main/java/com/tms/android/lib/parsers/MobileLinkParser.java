/*
 * Turns mobile_link elements into TableRows of their attributes. The constructor mode chooses
 * between every mobile_link inside a list root and a single mobile_link root.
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

public class MobileLinkParser {

	RootElement root;
	Element linkNode;
	public static final int MOBILELINK_LIST = 0;
	public static final int MOBILELINK_DETAIL = 1;

	/**
	 * Only the two constants set root. Any other value leaves root and linkNode null, and
	 * parseDataSet fails on the first listener it sets.
	 */
	public MobileLinkParser(int listOrDetail) {
		switch (listOrDetail) {
		case MOBILELINK_LIST:
			root = new RootElement("list");
			linkNode = root.getChild("mobile_link");
			break;
		case MOBILELINK_DETAIL:
			root = new RootElement("mobile_link");
			linkNode = root;
			break;
		}
	}

	public List<TableRow> parseDataSet(final String xml) {

		final List<TableRow> links = new ArrayList<TableRow>();
		// One shared row receives every link's attributes and is cleared at each link's start.
		final TableRow link = new TableRow();

		linkNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				link.clear();
				for (int i = 0; i < at.getLength(); i++) {
					link.put(at.getQName(i), at.getValue(i));
				}
			}
		});

		linkNode.setEndElementListener(new EndElementListener() {
			public void end() {
				// Cloning keeps each saved row apart from the shared row that is cleared at the
				// next start. A document with no link gives an empty list.
				links.add((TableRow) link.clone());
			}
		});

		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return links;
	}
}
