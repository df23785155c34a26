/*
 * Stand-in for Marker from the Google Maps Android API (play-services-maps, not used by this
 * build), written from the app's calls (McPositionsMapActivity): a marker placed on a map, with
 * the id the map gave it ("m0", "m1", ... in the order added).
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final String id;
	private final MarkerOptions options;

	/**
	 * Made by GoogleMap.addMarker.
	 */
	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.options = options;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	/**
	 * Stand-in only: the image the stand-in map view draws, or null for the default marker.
	 */
	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}
}
