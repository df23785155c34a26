/*
 * Turns charge_code XML, either a single root element or children of list, into TableRow objects
 * keyed by id and described by descr. One shared row is refilled for each element and cloned when
 * the element ends.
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

public class ChargeCodeParser {
	public static int LIST = 0;
	public static int DETAIL = 1;
	
	RootElement root;
	Element codeNode;
	/**
	 * Only DETAIL selects the single-element shape; any other queryType, LIST included, expects a
	 * list root.
	 */
	public ChargeCodeParser(int queryType) {
		if (queryType == DETAIL) {
			root = new RootElement("charge_code");
			codeNode = root;
		}
		else {
			root = new RootElement("list");
			codeNode = root.getChild("charge_code");
		}
	}
	public List<TableRow> parseDataSet(final String xml) {
		final List<TableRow> codes = new ArrayList<TableRow>();
        final TableRow c = new TableRow();
    
        codeNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				c.setPrimaryKeyField("id");
				c.setDescriptionField("descr");
				c.clear();
				for (int i = 0; i < attributes.getLength(); i++) {
					c.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		});

        codeNode.setEndElementListener(new EndElementListener() {
			public void end() {
				codes.add((TableRow)c.clone());
			}
		});
    
        try {
			android.util.Xml.parse(xml, root.getContentHandler());
		}
		catch(Exception ex) {
			// Unlike most of the other parsers here, a failure also discards the rows already
			// collected, so the caller gets either every code or none.
			ex.printStackTrace();
			codes.clear();
		}
		
		return codes;   
    }
}
