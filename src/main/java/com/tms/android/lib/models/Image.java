package com.tms.android.lib.models;

import android.util.Log;

import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One imaged document filed against a record, with its index entries, as listed by
 * GET /images/{type}/{id}.
 */
public class Image implements Cloneable, Serializable {
	private static final long serialVersionUID = -6254071388154922736L;

	private String id;
	private String database;
	private String appId;
	private int imageCount;
	private String description;
	private String scanDate;
	private int categoryId;
	private List<Index> indexes = new ArrayList<Index>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public void setDatabase(String database) { this.database = database; }

	public void setAppId(String appId) { this.appId = appId; }

	public void setImageCount(int imageCount) { this.imageCount = imageCount; }

	public void setDescription(String description) { this.description = description; }

	/**
	 * @param scanDate as sent by the service, yyyyMMddHHmmss
	 */
	public void setScanDate(String scanDate) { this.scanDate = scanDate; }

	public void setCategoryId(int categoryId) { this.categoryId = categoryId; }

	public List<Index> getIndexes() { return indexes; }

	/**
	 * The clone gets its own copy of the index list, so later additions to the original do not
	 * reach it.
	 */
	@Override
	public Object clone() {
		Image obj = null;

		try {
			obj = (Image) super.clone();
			obj.indexes = new ArrayList<Index>(indexes);
		}
		catch (CloneNotSupportedException e) { Log.e(Util.getTag(), "Unable to clone image record."); }

		return obj;
	}

	/**
	 * List text: description, scan date and the index values, e.g. "Bill of lading 01/02/2026
	 * (1234, ABC)".
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		if (!Util.isEmptyString(description)) {
			b.append(description);
		}
		if (!Util.isEmptyString(scanDate)) {
			Date date = DataFormatter.getInstance().dateConvert(scanDate);
			b.append(b.length() > 0 ? " " : "").append(date != null ? DataFormatter.getInstance().dateOutConvert(date, true) : scanDate);
		}
		if (!indexes.isEmpty()) {
			b.append(b.length() > 0 ? " " : "").append("(");
			for (int i = 0; i < indexes.size(); i++) {
				b.append(i > 0 ? ", " : "").append(indexes.get(i).toString());
			}
			b.append(")");
		}
		return b.toString();
	}
}
