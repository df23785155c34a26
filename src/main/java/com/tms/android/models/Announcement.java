package com.tms.android.models;

import android.util.Log;

import com.tms.android.lib.Util;

import java.io.Serializable;

/**
 * One announcement from the server: a caption, the page it links to and the url of its icon.
 */
public class Announcement implements Cloneable, Serializable {
	private static final long serialVersionUID = 8120554391873006261L;

	private String url;
	private String iconUrl;
	private String caption;

	public void setUrl(String url) { this.url = url; }

	public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }

	public void setCaption(String caption) { this.caption = caption; }

	@Override
	public Object clone() {
		Object obj = null;

		try { obj = super.clone(); }
		catch (CloneNotSupportedException e) { Log.e(Util.getTag(), "Unable to clone announcement record."); }

		return obj;
	}
}
