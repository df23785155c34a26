/*
 * Turns an XML string with a collection root into a list of Announcement objects, one for each
 * direct announcement child, read from its url, iconUrl and caption attributes. parseDataSet
 * attaches listeners to the elements built in the constructor and then runs one SAX pass.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.models.Announcement;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class AnnouncementParser 
{
	RootElement root;
	Element announcementNode;
	
	public AnnouncementParser()
	{
		this.root = new RootElement("collection");	
		announcementNode = root.getChild("announcement");
	}
	
	public List<Announcement> parseDataSet(String xml)
	{
		final Announcement announcement = new Announcement();
		final List<Announcement> announcements = new ArrayList<Announcement>();
		
		// Announcement attributes
		announcementNode.setStartElementListener(new StartElementListener(){
			// A missing attribute reads as null, so all three fields are rewritten on each start
			// tag and nothing carries over from the previous announcement.
			public void start(Attributes a) 
			{
				announcement.setUrl(a.getValue("url"));
				announcement.setIconUrl(a.getValue("iconUrl"));
				announcement.setCaption(a.getValue("caption"));
			}
		});
		
		// Runs when close element encountered
		announcementNode.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				// A clone is kept because the next start tag overwrites the one working object.
				announcements.add((Announcement)announcement.clone());
			}
		});

		// Start the parse process
		try 
		{
			Xml.parse(xml, root.getContentHandler());
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}

		return announcements;
	}

}
