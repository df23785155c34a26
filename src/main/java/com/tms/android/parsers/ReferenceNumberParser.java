/*
 * Reads reference_number elements from a list root into TableRows. Each row carries the table name
 * reference_number, primary key field reference_qual, description field reference_number and every
 * attribute of its element. A shared scratch row is reset at each start and cloned into the list
 * at each end.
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

public class ReferenceNumberParser {
	RootElement root = new RootElement("list");
	Element refNode = root.getChild("reference_number");
	
	public List<TableRow> parseDataSet(final String xml) {
		final TableRow refno = new TableRow();
		final List<TableRow> refnos = new ArrayList<TableRow>();
		refNode.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes attributes) {
				// The order is clear() first, then the table settings, then the attributes, so
				// each clone carries all three.
				refno.clear();
				refno.setTableName("reference_number");
				refno.setPrimaryKeyField("reference_qual");
				refno.setDescriptionField("reference_number");
				
				for (int i = 0; i < attributes.getLength(); i++) {
					refno.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
			
		});
		
		refNode.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				// Cloned because one scratch row serves every element.
				refnos.add((TableRow) refno.clone());
			}
			
		});
		
		// A parse error is printed, and the reference numbers closed before it are returned.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return refnos;
	}
}
