package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.tms.android.lib.models.TableRow;

import org.xml.sax.Attributes;

/**
 * Reads the attributes of a single currency_control root element into one TableRow and returns it.
 */
public class CurrencyControlParser {
	RootElement root = new RootElement("currency_control");
	Element node = root;
	public TableRow parseDataSet(final String xml) {
        final TableRow control = new TableRow();
    
        // There is no end listener and no clear(); a fresh row is made per call and filled once,
        // so a failed or mismatched parse returns a row with no attributes rather than null.
        node.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				for (int i = 0; i < at.getLength(); i++) {
					control.put(at.getQName(i), at.getValue(i));
				}
			}
		});
    
        try {
			android.util.Xml.parse(xml, root.getContentHandler());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return control;   
    }
}
