/*
 * Holds a latitude and longitude as strings, plus static helpers that geocode an address and show
 * it on a map. getGeocodedPosition sends the address fields of a Geocodable to the server's
 * /geocode endpoint and parses the body into a position. callGeocodeService runs that lookup on a
 * new thread, copies the coordinates back onto the Geocodable, then posts launchMap to the main
 * looper. launchMap opens a geo: URI in a map app.
 */
package com.tms.android.lib.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.parsers.GeocodedPositionParser;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class GeocodedPosition implements Cloneable, Serializable {
	private static final long serialVersionUID = 2269927403909788734L;

	String latitude;
	String longitude;	
	
	public GeocodedPosition() {}

	public String getLatitude() { return latitude; }
	public void setLatitude(String latitude) { this.latitude = latitude; }
	
	public String getLongitude() { return longitude; }
	public void setLongitude(String longitude) { this.longitude = longitude; }
	
	/**
	 * Shallow copy through Object.clone, in which the two strings are shared. The null return in
	 * the catch path cannot happen, because the class implements Cloneable.
	 */
	@Override
	public Object clone() {
		Object obj = null;

		try { obj = super.clone(); } 
		catch (CloneNotSupportedException e) { Log.e(Util.getTag(), "Unable to clone customer record."); }

		return obj;
	}
	
	@Override
	public String toString() {
		return "lat:" + latitude + ", long:" + longitude;
	}
	
	/**
	 * Blocks on a network request, so it must run off the UI thread, as callGeocodeService does.
	 * Returns null when the response body is empty, and addr2 is sent only when it is non-null and
	 * non-empty.
	 */
	public static GeocodedPosition getGeocodedPosition(Context context, Geocodable geo) {
		GeocodedPosition pos = null;
		
		Map<String,String> params = new HashMap<String, String>();
		
		try {
			params.put("addr1", URLEncoder.encode(geo.getAddr1(),"UTF-8"));
			if (geo.getAddr2() != null && !geo.getAddr2().equals("")){
				params.put("addr2", URLEncoder.encode(geo.getAddr2(),"UTF-8"));
			}
			params.put("city", URLEncoder.encode(geo.getCity(),"UTF-8"));
			params.put("state",URLEncoder.encode(geo.getState(),"UTF-8"));
			params.put("zip",  URLEncoder.encode(geo.getZip(),"UTF-8"));
		} catch (Exception ex) {		
			Log.e(Util.getTag(), "Could not encode address information");
			params.put("addr1", geo.getAddr1());
			if (geo.getAddr2() != null && !geo.getAddr2().equals("")){
				params.put("addr2", geo.getAddr2());
			}
			params.put("city", geo.getCity());
			params.put("state", geo.getState());
			params.put("zip", geo.getZip());
		}
		
		// The application context is used so that the request does not hold the caller's context.
		HttpRequest request = TmsHttpRequest.get(context.getApplicationContext(), "/geocode", params);
		
		if (!request.isBodyEmpty()) {
			GeocodedPositionParser parser = new GeocodedPositionParser();	
			pos = parser.parseDataSet(request.body());		
		}
				
		return pos;
	}
	
	/**
	 * getApplicationInfo throws when the maps package is not installed, which sends control to the
	 * toast. Coordinates 41.88 and -87.63 give the URI "geo:0,0?q=41.88,-87.63".
	 */
	public static void launchMap(Context context, Geocodable geo) {
		try {
			context.getPackageManager().
					getApplicationInfo("com.google.android.apps.maps",0);
			
			Uri uri = Uri.parse("geo:0,0?q="+geo.getLatitude()+","+geo.getLongitude());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
			
		} catch (Exception e) {
			Toast.makeText(context.getApplicationContext(), 
					"Google maps are not available on this device.",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns at once, with the result delivered only through the map launch. Only
	 * HttpRequestException is caught inside the thread, and a null position ends the thread
	 * quietly without showing a map.
	 */
	public static void callGeocodeService(final Context context, 
			final Geocodable geo) throws Exception{
		//run on separate thread, create handler for posting map intent on UI thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				GeocodedPosition pos;
				try {
					pos = getGeocodedPosition(context, geo);
				} catch (HttpRequest.HttpRequestException e) {
					Log.e(Util.getTag(), "Could not geocode address", e);
					return;
				}
				if(pos != null) {					 
					geo.setLatitude(pos.getLatitude());
					geo.setLongitude(pos.getLongitude());	
					
					// The Handler is bound to the main looper so that startActivity and the toast
					// in launchMap run on the UI thread, not the worker thread.
					Handler handler = new Handler(context.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							launchMap(context, geo);				
						}
					});
				}
			}
        });
		
		t.start();
	}
}
