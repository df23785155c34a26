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
 * Reads comment_type children of a list root into TableRow objects keyed by id and described by
 * descr, cloning one refilled shared row per element.
 */
public class CommentTypeParser {
	RootElement root = new RootElement("list");
	Element node = root.getChild("comment_type");
	public List<TableRow> parseDataSet(final String xml) {
		final List<TableRow> types = new ArrayList<TableRow>();
        final TableRow type = new TableRow();
    
        node.setStartElementListener(new StartElementListener() {
			public void start(Attributes at) {
				// The key and description fields are set after clear() on every element, so each
				// clone carries them whatever clear() resets.
				type.clear();
				type.setPrimaryKeyField("id");
				type.setDescriptionField("descr");
				for (int i = 0; i < at.getLength(); i++) {
					type.put(at.getQName(i), at.getValue(i));
				}
			}
		});

        node.setEndElementListener(new EndElementListener() {
			public void end() {
				types.add((TableRow)type.clone());
			}
		});
    
        // A document with a different root, or a parse error, yields an empty or partial list,
        // never an exception.
        try {
			android.util.Xml.parse(xml, root.getContentHandler());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return types;   
    }
}
