/*
 * Reads a "list" XML document and returns one DocumentType per "documentType" child, taking its id
 * and description attributes. A single shared object is filled at each start tag, and a clone of
 * it is appended at each end tag. A parse error is printed, and the rows finished before it are
 * still returned.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.DocumentType;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class DocumentTypeParser {
	RootElement root = new RootElement("list");
	Element node = root.getChild("documentType");
	
	public List<DocumentType> parseDataSet(final String xml) {
		final List<DocumentType> types = new ArrayList<DocumentType>();
		final DocumentType doc = new DocumentType();
		node.setStartElementListener(new StartElementListener(){
			public void start(Attributes at) {
				doc.setId(at.getValue("id"));
				doc.setDescription(at.getValue("description"));
			}
		});
		node.setEndElementListener(new EndElementListener(){
			public void end() {
				types.add((DocumentType) doc.clone());
			}
		});
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return types;
	}
}
