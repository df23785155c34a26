package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.UserParser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class AlertMessageParser
{
	RootElement root;
	Element messageNode;
	
	public static final int ALERT_MESSAGE_LIST = 0;
	public static final int ALERT_MESSAGE_DETAIL = 1;
	
	public AlertMessageParser(int queryType)
	{
		// Picks the document shape: a "list" of rapid_alert_msg elements, or a single
		// rapid_alert_msg as the root. Any other value leaves root and messageNode null, and
		// parseDataSet then fails on messageNode.
		switch(queryType)
		{
		case ALERT_MESSAGE_LIST:
			this.root = new RootElement("list");
			this.messageNode = root.getChild("rapid_alert_msg");
			break;
		case ALERT_MESSAGE_DETAIL:
			this.root = new RootElement("rapid_alert_msg");
			this.messageNode = this.root;
			break;
		default:
			break;
		}
	}
	
	public List<TableRow> parseDataSet(final String xml)
	{
		final TableRow message = new TableRow();
		final List<TableRow> messages = new ArrayList<TableRow>();
		// The same TableRow is reused for every message, cleared at each start tag and cloned at
		// each end tag.
		Element userNode = messageNode.getChild("users");
		// How many users elements have ended so far, so each alert gets its own entering user.
		final int[] usersSeen = { 0 };
		
		// Rapid Alert Message attributes
		messageNode.setStartElementListener(new StartElementListener(){
			public void start(Attributes att) {
				message.clear();
				for (int i = 0; i < att.getLength(); i++) {
					message.put(att.getQName(i), att.getValue(i));
				}	        	
			}
		});
		messageNode.setEndElementListener(new EndElementListener(){
			public void end() {
				messages.add((TableRow)message.clone());
			}
		});
		
		userNode.setEndElementListener(new EndElementListener()
		{
			public void end() 
			{
				// Re-parses the whole xml string with a UserParser; the user at this users
				// element's position becomes the entering user.
				UserParser uParser = new UserParser(UserParser.ALERT_MESSAGE_LIST);
				List<RowUsers> users = uParser.parseDataSet(xml);
				int n = usersSeen[0]++;
				if(users.size() > n )
				{
					message.getChildRows().put("enteredByUser", users.get(n));
				}
			}
		});

		try 
		{
			// Parse errors are only printed, so a partial list is returned rather than an
			// exception.
			Xml.parse(xml, root.getContentHandler());
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		} 
		return messages;
	}
}
