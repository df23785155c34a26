/*
 * Stand-in for GoogleMap from the Google Maps Android API (play-services-maps, not used by this
 * build), written from the app's calls (McPositionsMapActivity). It renders nothing itself: it keeps
 * the camera and the markers it is given, redraws the plain view of its MapFragment when they
 * change, and calls the app's marker click listener when a marker is tapped.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	public interface OnMarkerClickListener {
		/**
		 * Returns true when the click is handled; otherwise the map centres on the marker.
		 */
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMarkerClickListener markerClickListener;
	LatLng cameraTarget = new LatLng(0, 0);
	float cameraZoom = 0;
	/**
	 * The view showing this map while its fragment has one.
	 */
	View view;

	GoogleMap() {
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
		redraw();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markers.size(), options);
		markers.add(marker);
		redraw();
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/**
	 * Stand-in only: the markers added so far, in the order added.
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/**
	 * Stand-in only: what a tap on the marker does (the stand-in view calls it). The listener gets
	 * the marker first; if there is none or it returns false, the camera centres on the marker.
	 * Returns whether the listener handled the click.
	 */
	public boolean clickMarker(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
			return true;
		cameraTarget = marker.getPosition();
		redraw();
		return false;
	}

	private void redraw() {
		if (view != null)
			view.postInvalidate();
	}
}
