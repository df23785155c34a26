/*
 * Stand-in for MapFragment from the Google Maps Android API (play-services-maps, not used by this
 * build), written from the app's calls (McPositionsMapActivity, which finds it with
 * getFragmentManager().findFragmentById): a framework Fragment holding one GoogleMap, shown by a
 * plain view that draws the markers over a latitude/longitude grid (no map tiles, no network).
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	/**
	 * The map of this fragment; the same object for the fragment's whole life.
	 */
	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapCanvasView view = new MapCanvasView(getActivity(), map);
		map.view = view;
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map.view = null;
	}
}
