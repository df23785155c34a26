package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowMcMessage;
import com.tms.android.lib.models.RowUsers;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Parses "mc_message" tags
 *
 */
public class McMessageParser {
	/**
	 * List mode reads "mc_message" under "list"; detail mode treats the root as the message.
	 */
	public static final int MCMESSAGE_LIST = 0;
	public static final int MCMESSAGE_DETAIL = 1;
	
	RootElement root;
	Element messageNode;
	int queryType;
	
	public McMessageParser(int queryType) {
		this.queryType = queryType;
		switch(queryType) {
		case MCMESSAGE_LIST:
			root = new RootElement("list");
			messageNode = root.getChild("mc_message");
			break;
		case MCMESSAGE_DETAIL:
			root = new RootElement("mc_message");
			messageNode = root;
			break;
		}
	}
	
	public List<RowMcMessage> parseDataSet(final String xml) {
		final List<RowMcMessage> messages = new ArrayList<RowMcMessage>();
		// One message is cleared and filled at each start tag and cloned at each end tag.
		final RowMcMessage message = new RowMcMessage();
		Element userNode = messageNode.getChild("users");
		// How many users elements have ended so far, so each message gets its own user.
		final int[] usersSeen = { 0 };
		
		messageNode.setStartElementListener(new StartElementListener(){
			public void start(Attributes at) {
				message.clear();
				for (int i=0; i<at.getLength(); i++) {
					message.put(at.getQName(i), at.getValue(i));
				}
			}
		});
		
		messageNode.setEndElementListener(new EndElementListener() {
			public void end() {
				messages.add((RowMcMessage) message.clone());
			}
		});
		
		userNode.setEndElementListener(new EndElementListener() {
			public void end() {
				UserParser uParser;
				// The user parser's list mode is used for lists and its detail mode otherwise; the
				// user at this users element's position is attached.
				if (queryType == MCMESSAGE_LIST) {
					uParser = new UserParser(UserParser.MCMESSAGE_LIST);
				} else {
					uParser = new UserParser(UserParser.MCMESSAGE_DETAIL);
				}
				List<RowUsers> users = uParser.parseDataSet(xml);
				int n = usersSeen[0]++;
				if (users.size() > n) {
					message.getChildRows().put("user", users.get(n));
				}
			}
		});
		
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Exceptions are swallowed and the messages parsed so far are returned.
		return messages;
	}

}
