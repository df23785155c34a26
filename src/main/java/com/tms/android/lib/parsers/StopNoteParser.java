/*
 * Extracts stop notes as generic TableRow copies, either from a list document or from stop
 * elements inside a movement, optionally keeping only the notes of one stop. Each row is tagged
 * with table name, key and description fields before its attributes are copied.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class StopNoteParser{
	public static final int STOPNOTE_LIST = 0;
	public static final int MOVEMENT_STOP_NOTES = 1;
	
	RootElement root;
	Element stopNoteNode;
	/**
	 * Set only for MOVEMENT_STOP_NOTES, as the parent of the note elements.
	 */
	Element stopNode;
	
	public StopNoteParser() {
		this(STOPNOTE_LIST);
	}
	
	public StopNoteParser(int callType) {
		switch(callType) {
		case STOPNOTE_LIST:
			root = new RootElement("list");
			stopNoteNode = root.getChild("stop_note");
			break;

		case MOVEMENT_STOP_NOTES:
			root = new RootElement("movement");
			stopNode = root.getChild("stop");
			stopNoteNode = stopNode.getChild("stop_note");
			break;
		}
	}

	public List<TableRow> parseDataSet(String xml) {
		return parseDataSet(xml, null);
	}
	
	public List<TableRow> parseDataSet(String xml, final String parentStopID) {
		final TableRow note = new TableRow();
		final List<TableRow> notes = new ArrayList<TableRow>();
		
		stopNoteNode.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// The shared row is reused, so it is cleared and its table metadata set again on
				// every element.
				note.clear();
				note.setTableName("stop_note");
				note.setPrimaryKeyField("__commentTypeDescr");
				note.setDescriptionField("comments");
				
				for (int i = 0; i < attributes.getLength(); i++) {
					note.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		});
		
		stopNoteNode.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// With no stop id every note is kept; otherwise only notes whose stop_id attribute
				// equals it are kept, so a parentStopID of 12 keeps a note with stop_id 12 and
				// drops one with 13.
				if (parentStopID == null || (parentStopID != null && parentStopID.equals(note.getString("stop_id")))) {
					notes.add((TableRow) note.clone());
				}
			}
		});
		
		try {
			// Errors are printed, and the notes gathered so far are returned.
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return notes;
	}
}
