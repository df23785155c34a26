/*
 * Copies the attributes of the dispatch_control root element into one TableRow and returns it.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.tms.android.lib.models.TableRow;

import org.xml.sax.Attributes;

public class DispatchControlParser {
	RootElement root = new RootElement("dispatch_control");
	Element controlNode = root;
	public TableRow parseDataSet(final String xml) {
        final TableRow control = new TableRow();
    
        controlNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				for (int i = 0; i < at.getLength(); i++) {
					control.put(at.getQName(i), at.getValue(i));
				}
			}
		});
    
        // On a parse error or a different root element, the row comes back with no attributes
        // rather than null.
        try {
			android.util.Xml.parse(xml, root.getContentHandler());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return control;   
    }
}
