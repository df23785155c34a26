/*
 * Reads fuel_card elements under a list root into TableRows, one per card, holding every attribute
 * and marking id as the primary key field. A single scratch row is refilled at each start tag and
 * cloned at each end tag.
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

public class FuelCardParser {
	RootElement root = new RootElement("list");
	Element node = root.getChild("fuel_card");
	
	public List<TableRow> parseDataSet(final String xml){
		List<TableRow> cards = new ArrayList<TableRow>();
		final TableRow c = new TableRow();
		node.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes at) {
				c.clear();
				c.setPrimaryKeyField("id");
				for (int i = 0; i < at.getLength(); i++) {
					c.put(at.getQName(i), at.getValue(i));
				}
			}
			
		});
		
		node.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				// The reused row is cleared at each start and cloned per card.
				cards.add((TableRow) c.clone());
			}
			
		});
		
		// Any parse failure is printed, and the cards built before it are returned.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return cards;
	}
}
