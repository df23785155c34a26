/*
 * Reads "mc_position" elements, either under a "list" root or as the root, into TableRows of their
 * attributes. A nested driver element adds a "driverName" key built from its first_name and name
 * attributes. Each finished position is logged by its mc_unit_no and stored as a clone of the
 * shared row.
 */
package com.tms.android.lib.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.tms.android.lib.Util;
import com.tms.android.lib.models.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class McPositionParser {
	public static final int MC_POSITIONS_LIST = 0;
	public static final int MC_POSITIONS_DETAIL = 1;

	RootElement root;
	Element positionNode;
	Context context;

	public McPositionParser(int queryType) {
		switch (queryType) {
		case MC_POSITIONS_LIST:
			root = new RootElement("list");
			positionNode = root.getChild("mc_position");
			break;
		case MC_POSITIONS_DETAIL:
			root = new RootElement("mc_position");
			positionNode = root;
			break;
		}
	}

	public List<TableRow> parseDataSet(final String xml) {
		final List<TableRow> positions = new ArrayList<TableRow>();
		final TableRow pos = new TableRow();
		Element driverNode = positionNode.getChild("driver");

		positionNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				pos.clear();
				for (int i = 0; i < at.getLength(); i++) {
					pos.put(at.getQName(i), at.getValue(i));
				}
			}
		});

		// The driver start tag fires after the position's own start tag, so the name is added
		// after the clear.
		driverNode.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				pos.put("driverName", formatDriveName(
						attributes.getValue("first_name"),
						attributes.getValue("name")));
			}

		});

		positionNode.setEndElementListener(new EndElementListener() {
			public void end() {
				Log.d(Util.getTag(), "mc_unit_no: " + pos.getString("mc_unit_no"));
				positions.add((TableRow) pos.clone());
			}
		});

		try {
			// A parse error is printed, and the positions already ended are returned.
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return positions;
	}

	/**
	 * Formats a driver name as "last, first".
	 */
	private String formatDriveName(String firstName, String lastName) {
		StringBuilder s = new StringBuilder();
		if (lastName != null && !lastName.equals("")) {
			s.append(lastName);
		}
		// With only a first name, the result begins with a comma, for example ", Ann". With both
		// names, "Lee" and "Ann" give "Lee, Ann". With neither, the result is empty.
		if (firstName != null && !firstName.equals("")) {
			s.append(", ").append(firstName);
		}
		return s.toString();
	}

}
