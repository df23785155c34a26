/*
 * Keeps the device's GCM registration in the default shared preferences. Signing out
 * (LoadMaster, DriverMenuActivity) clears it, so the next user of the device registers afresh.
 */
package com.tms.android.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GcmUtil {
	/**
	 * Preference keys of the stored registration id and of the app version it was made with.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";

	@SuppressLint("CommitPrefEdits")
	public void clearRegistrationId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PROPERTY_REG_ID);
		editor.remove(PROPERTY_APP_VERSION);
		editor.commit();
	}
}
