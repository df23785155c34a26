/*
 * Receives the alarm that MovementActivity.lockMovement sets for the end of the user's lock on a
 * brokerage movement (lock_clock_minutes after locking; unlockMovement cancels it when the user
 * unlocks first). When it fires, the lock is released on the server with the same request as the
 * unlock menu item, and the user is told with a toast.
 */
package com.tms.android.dsp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;

public class MovementUnlockReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String movementId = intent.getStringExtra("movementId");
		if (Util.isEmptyString(movementId)) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		// The request may not run on the main thread, so the broadcast is kept open until the
		// worker thread has finished with it.
		final PendingResult result = goAsync();
		Thread t = new Thread() {
			public void run() {
				String message;
				try {
					HttpRequest request = TmsHttpRequest.post(appContext, "/carrierDispatch/unlock/" + movementId, null);
					if (request.code() < 400) {
						message = "Your lock on movement " + movementId + " has expired and was released.";
					} else {
						message = "Your lock on movement " + movementId + " has expired. Unable to unlock movement.";
					}
				} catch (Exception e) {
					Log.e(Util.getTag(appContext), "Unable to unlock movement " + movementId + ". " + e.toString());
					message = "Your lock on movement " + movementId + " has expired. Unable to unlock movement.";
				}

				final String toastMessage = message;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(appContext, toastMessage, Toast.LENGTH_LONG).show();
					}
				});
				result.finish();
			}
		};
		t.start();
	}
}
