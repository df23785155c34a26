/*
 * Part of the Google Maps stand-in (play-services-maps, not used by this build): the view a
 * MapFragment shows. It draws a latitude/longitude grid and the map's markers in the Web Mercator
 * projection around the camera, and passes a tap on a marker to GoogleMap.clickMarker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

class MapCanvasView extends View {
	/**
	 * Width of the whole world at zoom 0, in dp, as for 256-pixel map tiles.
	 */
	private static final float WORLD_DP = 256f;
	private static final float DEFAULT_MARKER_RADIUS_DP = 8f;

	private final GoogleMap map;
	private final float density;
	private final Paint gridPaint = new Paint();
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	MapCanvasView(Context context, GoogleMap map) {
		super(context);
		this.map = map;
		this.density = context.getResources().getDisplayMetrics().density;
		setBackgroundColor(Color.rgb(0xE8, 0xEC, 0xF0));
		gridPaint.setColor(Color.rgb(0xB0, 0xB8, 0xC0));
		markerPaint.setColor(Color.RED);
	}

	private double worldSize() {
		return WORLD_DP * density * Math.pow(2, map.cameraZoom);
	}

	private double worldX(double longitude) {
		return (longitude + 180) / 360 * worldSize();
	}

	private double worldY(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	private float screenX(double longitude) {
		return (float) (worldX(longitude) - worldX(map.cameraTarget.longitude) + getWidth() / 2.0);
	}

	private float screenY(double latitude) {
		return (float) (worldY(latitude) - worldY(map.cameraTarget.latitude) + getHeight() / 2.0);
	}

	/**
	 * Where the marker is drawn: its image stands on its position, centred; the default marker is
	 * a dot centred on it.
	 */
	private RectF markerBounds(Marker marker) {
		LatLng position = marker.getPosition();
		float x = screenX(position.longitude);
		float y = screenY(position.latitude);
		Bitmap icon = marker.getIcon() != null ? marker.getIcon().toBitmap(getResources()) : null;
		if (icon != null)
			return new RectF(x - icon.getWidth() / 2f, y - icon.getHeight(), x + icon.getWidth() / 2f, y);
		float r = DEFAULT_MARKER_RADIUS_DP * density;
		return new RectF(x - r, y - r, x + r, y + r);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int longitude = -180; longitude <= 180; longitude += 10) {
			float x = screenX(longitude);
			canvas.drawLine(x, 0, x, getHeight(), gridPaint);
		}
		for (int latitude = -80; latitude <= 80; latitude += 10) {
			float y = screenY(latitude);
			canvas.drawLine(0, y, getWidth(), y, gridPaint);
		}
		for (Marker marker : map.getMarkers()) {
			RectF bounds = markerBounds(marker);
			Bitmap icon = marker.getIcon() != null ? marker.getIcon().toBitmap(getResources()) : null;
			if (icon != null)
				canvas.drawBitmap(icon, bounds.left, bounds.top, null);
			else
				canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, markerPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The marker drawn last lies on top, so it gets the tap.
			List<Marker> markers = map.getMarkers();
			for (int i = markers.size() - 1; i >= 0; i--) {
				if (markerBounds(markers.get(i)).contains(event.getX(), event.getY())) {
					map.clickMarker(markers.get(i));
					break;
				}
			}
			performClick();
		}
		return true;
	}
}
