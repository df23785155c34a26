/*
 * Reads motor accident XML into RowMotorAccident rows. Each row holds an accident element's
 * attributes and the comments nested in it. ACCIDENT_LIST expects a list root with motoraccident
 * children; any other query type treats the root itself as the single accident. Scratch accident
 * and comment rows are refilled at start tags and cloned into the results at end tags.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowComment;
import com.tms.android.lib.parsers.XmlParseable;
import com.tms.android.models.RowMotorAccident;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class MotorAccidentParser implements XmlParseable {
	public static final int ACCIDENT_LIST = 0;
	public static final int ACCIDENT_DETAIL = 1;

	RootElement root;
	Element node;
	int queryType;

	public MotorAccidentParser(int inQueryType) {
		queryType = inQueryType;

		// Any value other than ACCIDENT_LIST takes the single-root branch, not only
		// ACCIDENT_DETAIL. For example, 5 behaves as a detail query.
		if (queryType == ACCIDENT_LIST) {
			root = new RootElement("list");
			node = root.getChild("motoraccident");
		} else {
			root = new RootElement("motoraccident");
			node = root;
		}
	}

	@Override
	public List<RowMotorAccident> parseDataSet(final String xml) {
		final RowMotorAccident accident = new RowMotorAccident();
		List<RowMotorAccident> accidents = new ArrayList<RowMotorAccident>();
		final RowComment comment = new RowComment();
		// A comments element is matched only as a direct child of the accident node.
		final Element commentNode = node.getChild("comments");
		node.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				// Each accident starts empty, so it keeps no value of the previous one.
				accident.clear();
				for (int i = 0; i < attributes.getLength(); i++) {
					accident.put(attributes.getQName(i), attributes.getValue(i));
				}
			}

		});

		node.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				accidents.add((RowMotorAccident) accident.clone());
			}

		});

		// Comments are read for both query types; each accident gets the comments inside it.
		commentNode.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				comment.clear();
				for (int i = 0; i < attributes.getLength(); i++) {
					comment.put(attributes.getQName(i), attributes.getValue(i));
				}
			}

		});

		commentNode.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// The list is created when a comment arrives and none exists yet, so addComment
				// always has a list to append to.
				if (accident.getComments() == null) {
					accident.setComments(new ArrayList<RowComment>());
				}
				accident.addComment((RowComment) comment.clone());
			}

		});

		// Failures are printed, and the accidents closed before them are returned.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return accidents;
	}
}
