/*
 * Stand-in for Crashlytics (com.crashlytics.android, served by no registry), written from the
 * app's calls (LoadMaster, DriverMenuActivity). No crash reports are sent, so a custom key is
 * only logged.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void setString(String key, String value) {
		Log.d(TAG, key + "=" + value);
	}
}
