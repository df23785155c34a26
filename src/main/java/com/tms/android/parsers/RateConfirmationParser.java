/*
 * Reads a single rateConfirmation root element into a RateConfirmation. Its attributes become
 * strings, an integer template number and three boolean flags. Because the root occurs once per
 * document, the returned list holds one item, or none if parsing fails before the root closes.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.dsp.report.RateConfirmation;
import com.tms.android.lib.parsers.XmlParseable;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class RateConfirmationParser implements XmlParseable {
	RootElement root = new RootElement("rateConfirmation");
	Element node = root;
	@Override
	public List<RateConfirmation> parseDataSet(final String xml){
		List<RateConfirmation> confirmations = new ArrayList<RateConfirmation>();
		final RateConfirmation conf = new RateConfirmation();
		node.setStartElementListener(new StartElementListener(){

			@Override
			public void start(Attributes at) {
				conf.setCompanyId(at.getValue("companyId"));
				// Integer.parseInt throws on a missing or non-numeric templateNumber, which ends
				// the parse and leaves the list empty.
				conf.setTemplateNumber(Integer.parseInt(at.getValue("templateNumber")));
				conf.setMovementId(at.getValue("movementId"));
				conf.setCarrierId(at.getValue("carrierId"));
				conf.setContactName(at.getValue("contactName"));
				conf.setContactEmail(at.getValue("contactEmail"));
				conf.setContactFax(at.getValue("contactFax"));
				conf.setContactId(at.getValue("contactId"));
				conf.setMemo(at.getValue("memo"));
				// Boolean.parseBoolean gives true only for "true", ignoring case. A missing
				// attribute gives null and therefore false.
				conf.setSendFax(Boolean.parseBoolean(at.getValue("sendFax")));
				conf.setSendEmail(Boolean.parseBoolean(at.getValue("sendEmail")));
				conf.setPrint(Boolean.parseBoolean(at.getValue("print")));
			}
			
		});
		
		node.setEndElementListener(new EndElementListener(){

			@Override
			public void end() {
				confirmations.add((RateConfirmation) conf.clone());
			}
			
		});
		
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return confirmations;
	}
}
