/*
 * Parses hierarchy_level elements inside a list root into TableRows. Each row copies all of its
 * element's attributes and marks description as its primary key field. One scratch row is refilled
 * per element and cloned when the element ends.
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

public class HierarchyLevelParser {
	RootElement root = new RootElement("list");
	Element levelNode = root.getChild("hierarchy_level");

	public List<TableRow> parseDataSet(final String xml) {
		List<TableRow> levels = new ArrayList<TableRow>();
		final TableRow level = new TableRow();
		levelNode.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes at) {
				level.clear();
				level.setPrimaryKeyField("description");
				for (int i = 0; i < at.getLength(); i++) {
					level.put(at.getQName(i), at.getValue(i));
				}
			}
			
		});
		
		levelNode.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				// Cloned because one scratch row is shared by all levels and cleared at each start.
				levels.add((TableRow) level.clone());
			}
			
		});
		
		// On malformed XML the exception is printed, and the levels completed before it stay in
		// the result.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return levels;
	}
}
