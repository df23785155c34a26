package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.sysadmin.LockInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Builds LockInfo objects from lockInfo elements, each gathering the text of its lockList
 * children.
 */
public class LockInfoParser {
	RootElement root = new RootElement("list");
	Element lockNode = root.getChild("lockInfo");
	Element listNode = lockNode.getChild("lockList");
	
	public List<LockInfo> parseDataSet(final String xml){
		List<LockInfo> locks = new ArrayList<LockInfo>();
		final LockInfo lock = new LockInfo();
		lockNode.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes at) {
				lock.setLockDate(at.getValue("lockDate"));
				lock.setLockType(at.getValue("lockType"));
				lock.setUserId(at.getValue("userId"));
				lock.setLockId(at.getValue("lockId"));
				// A new list for each lock, so one lock's ids do not pile onto the next one's.
				lock.setLockList(new ArrayList<String>());
			}
			
		});
		
		lockNode.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				// Cloned because the scratch lock is reused; each lock starts a list of its own.
				locks.add((LockInfo) lock.clone());
			}
			
		});
		
		listNode.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// Each lockList element contributes its text body as one entry.
				lock.getLockList().add(body);
			}
			
		});
		
		// Failures are only logged; locks completed before the error are returned.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return locks;
	}
}
