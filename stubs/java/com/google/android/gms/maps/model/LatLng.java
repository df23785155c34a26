/*
 * Stand-in for LatLng from the Google Maps Android API (play-services-maps, not used by this
 * build), written from the app's calls (McPositionsMapActivity): a latitude and longitude in
 * degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
