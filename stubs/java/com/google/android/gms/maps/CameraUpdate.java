/*
 * Stand-in for CameraUpdate from the Google Maps Android API (play-services-maps, not used by this
 * build), written from the app's calls (McPositionsMapActivity): where to point the camera and at
 * which zoom level.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
