/*
 * Collects the comments child elements of a root element into RowComment objects, adding one clone
 * of a shared, cleared row per element.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.tms.android.lib.models.RowComment;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class CommentParser {
	RootElement root;
	Element node;
	
	public CommentParser() {
		root = new RootElement("list");
		node = root.getChild("comments");
	}
	
	/**
	 * The root name is supplied by the caller, so comments nested directly under another element,
	 * such as customer, can be read; the default constructor expects list.
	 */
	public CommentParser(String rootElementName) {
		root = new RootElement(rootElementName);
		node = root.getChild("comments");
	}
	
	public List<RowComment> parseDataSet(final String xml) {
		final List<RowComment> comments = new ArrayList<RowComment>();
        final RowComment c = new RowComment();
    
        node.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				c.clear();
				for (int i = 0; i < at.getLength(); i++) {
					c.put(at.getQName(i), at.getValue(i));
				}
			}
		});

        node.setEndElementListener(new EndElementListener() {
			public void end() {
				comments.add((RowComment)c.clone());
			}
		});
    
        // Errors are printed and swallowed, and the list holds whatever was cloned before the
        // failure.
        try {
			android.util.Xml.parse(xml, root.getContentHandler());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return comments;   
    }
}
