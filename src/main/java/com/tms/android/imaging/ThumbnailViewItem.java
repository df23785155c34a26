/*
 * One page in CreateImageActivity's grid: the scaled thumbnail bitmap it shows and the path of
 * the source photo, which a tap on the cell hands to the preview screen.
 */
package com.tms.android.imaging;

import android.graphics.Bitmap;

public class ThumbnailViewItem {
	public Bitmap thumbnail;
	public String path;

	public ThumbnailViewItem(Bitmap thumbnail, String path) {
		this.thumbnail = thumbnail;
		this.path = path;
	}
}
