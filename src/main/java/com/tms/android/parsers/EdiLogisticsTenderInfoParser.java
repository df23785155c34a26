/*
 * Reads an ediLogisticsTenderInfo root element's attributes into an EdiLogisticsTenderInfo. A
 * document has one root, so the list holds at most one entry. It is empty when the root name does
 * not match or parsing fails before the root ends.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.edi.EdiLogisticsTenderInfo;
import com.tms.android.lib.Util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class EdiLogisticsTenderInfoParser
{
	Element node;
	RootElement root;

	public EdiLogisticsTenderInfoParser()
	{
		this.root = new RootElement("ediLogisticsTenderInfo");
		this.node = root;
	}
	
	public List<EdiLogisticsTenderInfo> parseDataSet(final String xml)
	{
		List<EdiLogisticsTenderInfo> info 	= new ArrayList<EdiLogisticsTenderInfo>();
		final EdiLogisticsTenderInfo lt 	= new EdiLogisticsTenderInfo();
		
		node.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes at)
			{
				// The two flags are set only when Util.isEmptyString reports their attribute as
				// not empty; otherwise the object's starting values stay. Boolean.parseBoolean
				// gives true only for "true" in any letter case, so "yes" becomes false.
				if(!Util.isEmptyString(at.getValue("autoSendTender")))
					lt.setAutoSendTender(Boolean.parseBoolean(at.getValue("autoSendTender")));
				if(!Util.isEmptyString(at.getValue("sendsCarrierPay")))
					lt.setSendsCarrierPay(Boolean.parseBoolean(at.getValue("sendsCarrierPay")));
				
				lt.setMustRespondByDate(at.getValue("mustRespondByDate"));
				lt.setPurposeDescr(at.getValue("purposeDescr"));
				lt.setError(at.getValue("error"));
			}
		});
		
		node.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				info.add((EdiLogisticsTenderInfo)lt.clone());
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
		
		return info;
	}

}
