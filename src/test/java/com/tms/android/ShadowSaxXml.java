package com.tms.android;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Robolectric's host lacks the native Expat parser behind android.util.Xml.parse, so the app's
 * android.sax parsers run on the JDK's SAX parser here (namespace aware, as android.sax needs).
 */
@Implements(android.util.Xml.class)
public class ShadowSaxXml {
	@Implementation
	public static void parse(String xml, ContentHandler contentHandler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		reader.parse(new InputSource(new StringReader(xml)));
	}
}
