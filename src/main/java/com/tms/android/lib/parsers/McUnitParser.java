/*
 * Reads "mc_unit" elements into TableRows of their attributes. The list type looks for them under
 * a "list" root, and the detail type takes the root itself as the unit. A parse error is printed,
 * and only the units already closed are returned.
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

/**
 * Parses "mc_unit" tags
 *
 */
public class McUnitParser {
	public static final int MCUNIT_LIST = 0;
	public static final int MCUNIT_DETAIL = 1;
	
	RootElement root;
	Element unitNode;
	
	public McUnitParser(int queryType) {
		switch(queryType) {
		case MCUNIT_LIST:
			root = new RootElement("list");
			unitNode = root.getChild("mc_unit");
			break;
		case MCUNIT_DETAIL:
			root = new RootElement("mc_unit");
			// In detail mode, at most one unit can be returned.
			unitNode = root;
			break;
		}
	}
	
	public List<TableRow> parseDataSet(final String xml) {
		final List<TableRow> units = new ArrayList<TableRow>();
		// One row is reused, cleared at each start tag and cloned per end tag.
		final TableRow unit = new TableRow();
		
		unitNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				// Without clearing, an attribute missing on this unit would keep the previous
				// unit's value.
				unit.clear();
				for (int i=0; i<at.getLength(); i++) {
					unit.put(at.getQName(i), at.getValue(i));
				}
			}
		});
		
		unitNode.setEndElementListener(new EndElementListener() {
			public void end() {
				units.add((TableRow) unit.clone());
			}
		});
		
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return units;
	}

}
