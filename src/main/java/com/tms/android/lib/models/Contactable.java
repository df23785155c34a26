/*
 * Contract for records that expose an id, a contact row type and contact rows.
 */
package com.tms.android.lib.models;

import java.util.List;

public interface Contactable {
	String getId();
	String getContactRowType();
	List<TableRow> getContacts();
}
