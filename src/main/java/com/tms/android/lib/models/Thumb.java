package com.tms.android.lib.models;

import android.util.Log;

import com.tms.android.lib.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * One code list ("thumb") sent by GET /thumbs/{kind}: its column definitions, its rows keyed by
 * column name, and the column whose value a picked row returns.
 */
public class Thumb implements Cloneable, Serializable {
	private static final long serialVersionUID = 4619532027398745117L;

	private String kind;
	private int minSearchChars;
	private String resultField;
	private List<Column> columns;
	private List<Row> rows;

	public String getKind() { return kind; }
	public void setKind(String kind) { this.kind = kind; }

	public int getMinSearchChars() { return minSearchChars; }
	public void setMinSearchChars(int minSearchChars) { this.minSearchChars = minSearchChars; }

	public String getResultField() { return resultField; }
	public void setResultField(String resultField) { this.resultField = resultField; }

	public List<Column> getColumns() { return columns; }
	public void setColumns(List<Column> columns) { this.columns = columns; }

	public List<Row> getRows() { return rows; }
	public void setRows(List<Row> rows) { this.rows = rows; }

	/**
	 * Shallow copy: the clone shares the column and row lists with the original.
	 */
	@Override
	public Object clone() {
		Object obj = null;

		try { obj = super.clone(); }
		catch (CloneNotSupportedException e) { Log.e(Util.getTag(), "Unable to clone thumb record."); }

		return obj;
	}

	/**
	 * A column of the list, as described by a col element.
	 */
	public class Column implements Serializable {
		private static final long serialVersionUID = -1828361180447386044L;

		private String name;
		private String title;
		private boolean upshifted;
		private int width;

		public Column(String name, String title, boolean upshifted, int width) {
			this.name = name;
			this.title = title;
			this.upshifted = upshifted;
			this.width = width;
		}

		public String getName() { return name; }
	}

	/**
	 * A row of the list: column name to value, plus the check state used by multi-select lists.
	 * It belongs to its Thumb, which names the result column.
	 */
	public class Row implements Serializable {
		private static final long serialVersionUID = 7392466813064523591L;

		private HashMap<String, String> rowData;
		private boolean checked;

		public Row(HashMap<String, String> rowData) {
			this.rowData = rowData;
		}

		public HashMap<String, String> getRowData() { return rowData; }

		public boolean isChecked() { return checked; }
		public void setChecked(boolean checked) { this.checked = checked; }

		/**
		 * The value of the thumb's result column, which is what a picked row returns.
		 */
		public String getResultField() {
			return rowData.get(resultField);
		}

		@Override
		public String toString() {
			String value = getResultField();
			return value != null ? value : "";
		}
	}
}
