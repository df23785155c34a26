/*
 * Represents a driver application whose employment records live as a child list under
 * "employments". Its update XML nests each record's own update XML inside the application's
 * element.
 */
package com.tms.android.models;

import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.models.TableRow;

import java.util.List;

public class RowDriverApplication extends TableRow {
	private static final long serialVersionUID = 7509431406190689334L;

	public List<TableRow> getEmploymentRecords() {
		return (List<TableRow>)getChildRows().get("employments");
	}
	
	public void setEmploymentRecords(List<TableRow> employmentRecords) {
		getChildRows().put("employments", employmentRecords);
	}
	
	@Override
	public String getUpdateXml() {
		StringBuilder base = new StringBuilder();
		base.append("<").append(tableName).append(" ");
		
		// This writes into the row's own values, so the default name stays on the row after the
		// call.
		if (!values.containsKey("__name")) {
			values.put("__name", "driver_application");
		}
		
		// Internal keys beginning with "_" are skipped except "__name"; each value is escaped, and
		// attributes follow the map's iteration order.
		for (String key : values.keySet()) {
			if (key.startsWith("_") && !key.equals("__name")) {
				continue;
			}
			
			base.append(key).append("=\"").append(XmlHelper.protectSpecialCharacters(values.get(key))).append("\" ");
		}
		
		base.append("> ");
		
		for (TableRow e : getEmploymentRecords()) {
			base.append(e.getUpdateXml());
		}
		
		base.append("</").append(tableName).append(">");
		return base.toString();
	}
}
