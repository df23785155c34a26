/*
 * Parses the daily_snap_profile children of a list root into RowDailySnapProfile objects. Each
 * holds its attributes and, under imageFileNames, the text of every imageFileName child in order.
 * The start tag resets one working profile and one name list, each imageFileName end adds its
 * body, and the profile end stores a clone with its own copy of the names.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.models.RowDailySnapProfile;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class DailySnapshotProfileParser 
{
	RootElement root;
	Element profileNode;
	Element imageNode;
	
	public DailySnapshotProfileParser()
	{
		this.root = new RootElement("list");	
		this.profileNode = root.getChild("daily_snap_profile");
		this.imageNode = profileNode.getChild("imageFileName");
	}
	
	public List<RowDailySnapProfile> parseDataSet(String xml)
	{
		final RowDailySnapProfile p 			 = new RowDailySnapProfile();
		final List<RowDailySnapProfile> profiles = new ArrayList<RowDailySnapProfile>();
		final List<String> imageFileNames 		 = new ArrayList<String>();
		
		// Profile
		profileNode.setStartElementListener(new StartElementListener(){
			public void start(Attributes at)
			{
				// Resetting both here keeps one profile's image names and attributes out of the
				// next.
				imageFileNames.clear();
				p.clear();
				
				for (int i = 0; i < at.getLength(); i++) 
					p.put(at.getQName(i), at.getValue(i));	
			}
		});
		
		// Runs when close element encountered
		profileNode.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				// Place a copy in the profile
				List<String> tmpFileNames = new ArrayList<String>();
				for(String s: imageFileNames)
					tmpFileNames.add(s);
				
				// The copied list is what the profile keeps; the working list is emptied again at
				// the next profile start.
				p.getChildRows().put("imageFileNames", tmpFileNames);
				profiles.add((RowDailySnapProfile)p.clone());
			}
		});
		
		imageNode.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) 
			{
				imageFileNames.add(body);				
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
		
		return profiles;
	}
}
