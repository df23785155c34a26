/*
 * Stand-in for BitmapDescriptor from the Google Maps Android API (play-services-maps, not used by
 * this build), written from the app's calls (McPositionsMapActivity): a marker image, here a
 * drawable resource decoded when the stand-in map first draws it.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
	private final int resourceId;
	private Bitmap bitmap;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Stand-in only (the real class is opaque): the image, for the stand-in map view to draw.
	 */
	public Bitmap toBitmap(Resources resources) {
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(resources, resourceId);
		return bitmap;
	}
}
