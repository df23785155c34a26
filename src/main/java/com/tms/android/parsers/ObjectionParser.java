/*
 * Reads objection elements under a list root into TableRows, one per element, copying all
 * attributes and setting no primary key field. A single scratch row is refilled at each start and
 * cloned at each end. The list is returned even when parsing fails partway.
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

public class ObjectionParser {
	RootElement root = new RootElement("list");
	Element node = root.getChild("objection");
	
	public List<TableRow> parseDataSet(final String xml){
		List<TableRow> objs = new ArrayList<TableRow>();
		final TableRow o = new TableRow();
		node.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes attributes) {
				o.clear();
				for (int i = 0; i < attributes.getLength(); i++) {
					o.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
			
		});
		
		node.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				// One scratch row is reused and cleared at each start, so each is cloned.
				objs.add((TableRow) o.clone());
			}
			
		});
		
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return objs;
	}
}
