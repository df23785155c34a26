/*
 * Collects each edi_map_error element nested directly under an edi_order root as a TableRow of
 * that element's attributes, with error_descr set as its primary key field. SAX listeners fill one
 * scratch row at each start tag and copy it into the result at each end tag.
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

public class EdiMapErrorParser {
	RootElement root = new RootElement("edi_order");
	Element errorNode = root.getChild("edi_map_error");
	
	public List<TableRow> parseDataSet(final String xml){
		final TableRow error = new TableRow();
		final List<TableRow> errors = new ArrayList<TableRow>();
		errorNode.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes at) {
				error.clear();
				error.setPrimaryKeyField("error_descr");
				for (int i = 0; i < at.getLength(); i++) {
					error.put(at.getQName(i), at.getValue(i));
				}
			}
			
		});
		
		errorNode.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				// One scratch row is reused for every element and cleared at each start, so each
				// is cloned before adding.
				errors.add((TableRow) error.clone());
			}
			
		});
		
		// A parse error is printed and swallowed, so malformed input gives an empty list or only
		// the rows finished before the failure.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return errors;
	}
}
