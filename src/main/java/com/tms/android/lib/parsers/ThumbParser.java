/*
 * Builds one Thumb from a thumb document. The root attributes set kind, minimum search length and
 * result field, each col element appends a column, and each row element becomes a map of that
 * row's values for the known columns. The finished Thumb is copied when the root closes.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.Thumb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;

public class ThumbParser{
	RootElement root;
	Element columnNode;
	Element rowNode;
	
	public ThumbParser() {
		root = new RootElement("thumb");
		columnNode = root.getChild("col");
		rowNode = root.getChild("row");
	}

	public List<Thumb> parseDataSet(String xml) {
		final List<Thumb> thumbs = new ArrayList<Thumb>();
		final Thumb thumb = new Thumb();
		thumb.setColumns(new ArrayList<Thumb.Column>());
		thumb.setRows(new ArrayList<Thumb.Row>());
		
		
		root.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes at) {
				thumb.setKind(at.getValue("kind"));
				// parseInt throws on a missing or non-numeric minSearchChars, which stops the
				// parse before any column is read.
				thumb.setMinSearchChars(Integer.parseInt(at.getValue("minSearchChars")));
				thumb.setResultField(at.getValue("resultField"));
			}
		});
		
		columnNode.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes at) {
				thumb.getColumns().add(
					thumb.new Column(
						at.getValue("name"), 
						at.getValue("title"), 
						Boolean.parseBoolean(at.getValue("upshifted")), 
						Integer.parseInt(at.getValue("width"))
					)
				);
			}
		});
		
		rowNode.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes at) {
				HashMap<String, String> map = new HashMap<String, String>();
				
				// Only columns already read are used, so col elements must come before rows: with
				// columns id and name, a row with id=7 name=X extra=y maps to id=7 and name=X, and
				// extra is dropped.
				for (Thumb.Column col: thumb.getColumns()) {
					map.put(col.getName(), at.getValue(col.getName()));
				}
				
				thumb.getRows().add(thumb.new Row(map));
			}
		});
		
		root.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				thumbs.add((Thumb) thumb.clone());
			}
		});
		
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return thumbs;
	}
}
