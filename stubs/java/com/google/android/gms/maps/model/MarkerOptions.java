/*
 * Stand-in for MarkerOptions from the Google Maps Android API (play-services-maps, not used by
 * this build), written from the app's calls (McPositionsMapActivity): the position, image and
 * title of a marker to add to a map. A null image draws the stand-in's default marker.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	private String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}
}
