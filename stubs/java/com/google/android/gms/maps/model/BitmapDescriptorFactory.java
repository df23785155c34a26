/*
 * Stand-in for BitmapDescriptorFactory from the Google Maps Android API (play-services-maps, not
 * used by this build), written from the app's calls (McPositionsMapActivity).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	/**
	 * A marker image from a drawable resource of the app.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
