/*
 * Stand-in for CameraUpdateFactory from the Google Maps Android API (play-services-maps, not used
 * by this build), written from the app's calls (McPositionsMapActivity).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/**
	 * Centres the camera on latLng at the given zoom level (0 shows the whole world, each step
	 * doubles the scale).
	 */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
