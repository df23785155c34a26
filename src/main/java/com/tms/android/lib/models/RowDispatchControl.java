/*
 * Process-wide holder for one dispatch control row; getInstance returns null until setInstance
 * stores one.
 */
package com.tms.android.lib.models;

public class RowDispatchControl extends TableRow {

	static TableRow ROW;
	private RowDispatchControl(){};
	private static final long serialVersionUID = -2167376358391350233L;
	
	public static TableRow getInstance() { return ROW; } 
	public static void setInstance(TableRow r) { ROW = r; }
}
