package com.tms.android.lib;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message to the user as a long toast, prefixed by its title when there is one.
 * Must be called on a thread with a Looper, usually the main thread.
 */
public class Alert {

	public static void showAlert(String title, String message, Context context) {
		String text = Util.isEmptyString(title) ? message : title + ": " + message;
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
