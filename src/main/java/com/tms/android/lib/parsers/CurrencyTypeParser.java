package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.tms.android.lib.models.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Reads currency_type children of a list root into TableRow objects, cloning one cleared and
 * refilled shared row per element; no key or description field is set.
 */
public class CurrencyTypeParser {
	RootElement root = new RootElement("list");
	Element node = root.getChild("currency_type");
	
	public List<TableRow> parseDataSet(final String xml) {
		final List<TableRow> types = new ArrayList<TableRow>();
        final TableRow t = new TableRow();
    
        node.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				t.clear();
				for (int i = 0; i < at.getLength(); i++) {
					t.put(at.getQName(i), at.getValue(i));
				}
			}
		});

        node.setEndElementListener(new EndElementListener() {
			public void end() {
				types.add((TableRow)t.clone());
			}
		});
    
        // Errors are printed and swallowed, and the types cloned before the failure are returned.
        try {
			android.util.Xml.parse(xml, root.getContentHandler());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return types;   
    }
}
