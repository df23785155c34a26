/*
 * Turns XML into RowTrailer copies, one per trailer element, with the query type setting where
 * that element sits. For TRAILER_DETAIL, comments inside the trailer are also read, by parsing the
 * string again with CommentParser before the trailer closes and is copied.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowTrailer;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class TrailerParser implements XmlParseable{
	public static final int TRAILER_LIST = 0;
	public static final int TRAILER_DETAIL = 1;
	public static final int MOVEMENT_DETAIL = 2;
	public static final int TRACKING_LIST = 3;
	
	
	RootElement root;
	Element trailerNode;
	int queryType;
	
	public TrailerParser(int queryType) {
		// The one-argument form passes an empty child name, which only MOVEMENT_DETAIL reads.
		this(queryType, "");
	}
	
	public TrailerParser(int queryType, String childElementName) {
		this.queryType = queryType;
		
		switch(queryType) {
		case TRAILER_LIST:
			root = new RootElement("list");
			trailerNode = root.getChild("trailer");
			break;
			
		case TRAILER_DETAIL:
			root = new RootElement("trailer");
			trailerNode = root;
			break;
			
		case MOVEMENT_DETAIL:
			root = new RootElement("movement");
			// Under a movement the caller names the trailer element, so one movement document can
			// be read for differently named trailer children.
			trailerNode = root.getChild(childElementName);
			break;
			
		case TRACKING_LIST:
			root = new RootElement("list");
			trailerNode = root.getChild("orders").getChild("trailer");
			break;
		}
	}
	
	@Override
	public List<RowTrailer> parseDataSet(final String xml) {
		// One row is reused for all trailer elements, cleared at each, and each entry in the list
		// is a copy.
		final RowTrailer trailer = new RowTrailer();
		final List<RowTrailer> trailers = new ArrayList<RowTrailer>();
		
		final Element commentNode = trailerNode.getChild("comments");
		
		trailerNode.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				trailer.clear();
				for (int i = 0; i < attributes.getLength(); i++) {
					trailer.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		});
		
		trailerNode.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				trailers.add((RowTrailer) trailer.clone());
			}
		});
		
		if (queryType == TrailerParser.TRAILER_DETAIL) {
			// The comment element ends inside the trailer, so the comments are set on the shared
			// row before the trailer end listener copies it.
			commentNode.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					CommentParser comParser = new CommentParser("trailer");
					trailer.setComments(comParser.parseDataSet(xml));
				}
			});
		}
		
		
		try {
			// Parse errors are only printed, and the partial list is returned.
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return trailers;
	}

}
