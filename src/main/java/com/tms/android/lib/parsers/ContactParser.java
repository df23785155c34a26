/*
 * Turns contact elements into TableRow objects keyed by name, from either a lone contact root or
 * contact children of a root named by the caller. One shared row is refilled and cloned per
 * element.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.tms.android.lib.models.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class ContactParser {
	RootElement root;
	Element contactNode;
	
	/**
	 * rootElementName is used only when isList is true; otherwise the document root must be
	 * contact itself.
	 */
	public ContactParser(boolean isList, String rootElementName) {
		if (isList) {
			root = new RootElement(rootElementName);
			contactNode = root.getChild("contact");
		}
		else {
			root = new RootElement("contact");
			contactNode = root;
		}
	}
	
	public List<TableRow> parseDataSet(final String xml) {
		final List<TableRow> contacts = new ArrayList<TableRow>();
        final TableRow c = new TableRow();
    
        contactNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				c.setPrimaryKeyField("name");
				c.clear();
				for (int i = 0; i < attributes.getLength(); i++) {
					c.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		});

        contactNode.setEndElementListener(new EndElementListener() {
			public void end() {
				contacts.add((TableRow)c.clone());
			}
		});
    
        // Errors are printed and swallowed, so a failed parse returns only the contacts cloned
        // before it, possibly none.
        try {
			android.util.Xml.parse(xml, root.getContentHandler());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return contacts;   
    }
}
