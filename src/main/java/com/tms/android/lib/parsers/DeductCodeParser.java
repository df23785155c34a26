/*
 * Reads deduct_code elements into RowDeductCode objects, either as children of a list root or as
 * the deduct_code child of a driver_extra_pay root. Each element's attributes refill a shared row,
 * which is cloned when the element ends.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.tms.android.lib.models.RowDeductCode;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class DeductCodeParser {
	public static final int DRIVER_EXTRA_PAY_LIST = 0;
	public static final int DRIVER_EXTRA_PAY_DETAIL = 1;
	int queryType = 0;
	RootElement root;
	Element node;
	/**
	 * Only DRIVER_EXTRA_PAY_LIST selects the list shape; any other value, DRIVER_EXTRA_PAY_DETAIL
	 * included, expects driver_extra_pay as the root with deduct_code nested under it.
	 */
	public DeductCodeParser(int queryType) {
		if (queryType == DRIVER_EXTRA_PAY_LIST) {
			root = new RootElement("list");
			node = root.getChild("deduct_code");
		}
		else {
			root = new RootElement("driver_extra_pay");
			node = root.getChild("deduct_code");
		}
	}
	
	public List<RowDeductCode> parseDataSet(final String xml) {
		final List<RowDeductCode> codes = new ArrayList<RowDeductCode>();
        final RowDeductCode c = new RowDeductCode();
    
        node.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				c.clear();
				for (int i = 0; i < at.getLength(); i++) {
					// The row is cleared first, so each code holds only its own attributes.
					c.put(at.getQName(i), at.getValue(i));
				}
			}
		});

        node.setEndElementListener(new EndElementListener() {
			public void end() {
				codes.add((RowDeductCode)c.clone());
			}
		});
    
        // Errors are printed and swallowed, so the caller gets the codes cloned before the
        // failure, possibly none.
        try {
			android.util.Xml.parse(xml, root.getContentHandler());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return codes;   
    }
}
