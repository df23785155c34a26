package com.tms.android.drivers;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.tms.android.AreaTestBase;

/**
 * Steps shared by the drivers' tests: sign in as the driver dan (home DriverMenuActivity) and give
 * the phone a GPS fix through Robolectric's location shadow.
 */
public abstract class DriverTestBase extends AreaTestBase {

	/** Signs in as dan and returns his home screen. */
	protected Activity driverMenu() {
		return signIn("dan", "driver1");
	}

	/** Cuts the app off from the server (its address then names a closed port) or connects it again. */
	protected void offline(boolean off) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("url", off ? "http://127.0.0.1:1" : url).commit();
	}

	/** Turns GPS on and reports a fix now at the position, moving at the speed (m/s). */
	protected static Location gpsFix(double latitude, double longitude, float speed) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setSpeed(speed);
		fix.setBearing(45f);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		return fix;
	}
}
