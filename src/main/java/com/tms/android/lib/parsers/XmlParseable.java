package com.tms.android.lib.parsers;

import java.util.List;

/**
 * Common contract for parsers that turn an XML string into a list of rows. Each call builds a new
 * list.
 */
public interface XmlParseable {
	
	/**
	 * Gathers a List of data from a given XML string. 
	 * @param xml Represents an XML string from which a List of data is gathered.
	 * @return List Returns a List of data gathered from the given XML string.
	 */
	List<?> parseDataSet(final String xml);

}
