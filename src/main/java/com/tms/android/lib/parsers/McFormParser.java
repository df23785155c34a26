/*
 * Reads each "mc_form" child of a "list" root into a TableRow keyed by attribute name, with "id"
 * as the primary key field and "title" as the description field.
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
 * Parses "mc_form" tags
 *
 */
public class McFormParser {
	RootElement root = new RootElement("list");
	Element formNode = root.getChild("mc_form");
	
	public List<TableRow> parseDataSet(final String xml) {
		final List<TableRow> forms = new ArrayList<TableRow>();
		final TableRow form = new TableRow();
		formNode.setStartElementListener(new StartElementListener(){
			public void start(Attributes at) {
				form.setPrimaryKeyField("id");
				form.setDescriptionField("title");
				for (int i=0; i<at.getLength(); i++) {
					form.put(at.getQName(i), at.getValue(i));
				}
			}
		});
		formNode.setEndElementListener(new EndElementListener() {
			public void end() {
				forms.add((TableRow) form.clone());
				// Clearing after the clone leaves the shared row empty for the next form's
				// attributes.
				form.clear();
			}
		});
		// A parse error is printed; the forms finished before it are kept.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return forms;
		
	}
	
}
