/*
 * Turns incoming GCM intents into status-bar notifications, running on the IntentService worker
 * thread. Send-error and deleted-message events become a plain text notification with no tap
 * action. Regular messages choose a mobile comm or rapid alert notification from the "type" extra,
 * or from the current user's web user type when the type is blank, each opening its own list
 * activity. Both paths end in performNotification. Because every notification uses
 * NOTIFICATION_ID, a new one replaces the previous one. The wake lock is released at the end of
 * onHandleIntent, whatever the message type.
 */
package com.tms.android.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tms.android.R;
import com.tms.android.WelcomeScreenActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.mc.DriverMessageListActivity;
import com.tms.android.rapidalert.RapidAlertListActivity;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Compared with the "type" extra of a regular message to choose which notification to post.
	 */
	public static final String TYPE_MC_MESSAGE = "M";
	public static final String TYPE_RAPID_ALERT = "R";
	/**
	 * Posting under one fixed id means only the latest notification stays in the status bar.
	 */
	public static final int NOTIFICATION_ID = 1;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Logs that a message has been received. Remove this line if too noisy.
		Log.d(Util.getTag(getApplicationContext()), "Received push notification.");

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// When the extras are empty, no notification is posted, but the wake lock below is still
		// released.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 *
			 **/

			switch (messageType) {
			// Message types not listed here match no case and are ignored.
			case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
				sendNotification("Send error: " + extras.toString());
			break;
			case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
				sendNotification("Deleted messages on server: "
								+ extras.toString());
			break;
			case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
				// If it's a regular GCM message, we can post a notification.
				sendNotification(extras);

				// For our sake of our logs
				Log.i(Util.getTag(getApplicationContext()),
						"Received: " + extras.toString());
			break;
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	// This is just one simple example of what you might choose to do with
	// a GCM message.
	private void sendNotification(String msg) {
		NotificationManagerCompat mNotificationManager = NotificationManagerCompat
				.from(ContextWrapper.CONTEXT);
		// With no content intent, tapping this notification opens nothing; it only dismisses it
		// through auto-cancel.
		PendingIntent contentIntent = null;
		String messageText = msg;
		String messageTitle = getApplicationContext().getString(
				R.string.app_name) + " Notification";
		performNotification(mNotificationManager, contentIntent, messageText,
				messageTitle);
	}

	// Distinguishes which kind of message to send
	private void sendNotification(Bundle extras) {
		NotificationManagerCompat mNotificationManager = NotificationManagerCompat
				.from(ContextWrapper.CONTEXT);
		PendingIntent contentIntent = null;

		// A missing "type" or "payload" becomes "", so the checks below never meet null.
		String type = extras.getString("type", "");
		String msg = extras.getString("payload", "");
		String messageTitle = null;
		String messageText = null;
		// A push can start the app's process: the signed-in user is loaded as the welcome screen does.
		if (RowUsers.getCurrentUser() == null) {
			WelcomeScreenActivity.loadMetaData(getApplicationContext(), null);
		}
		String curUserType = RowUsers.getCurrentUser() == null ? null
				: RowUsers.getCurrentUser().getWebUserType();

		// A blank type falls back to user type: "U" skips this branch and gets a rapid alert, "D"
		// gets mobile comm, and any other type gets mobile comm because this branch is tested
		// first. A non-blank type other than "M" or "R" matches neither branch.
		if (type.equals(TYPE_MC_MESSAGE)
				|| (type.isEmpty() && !"U".equals(curUserType))) {
			// Mobile comm message
			messageTitle = "Mobile Comm Message";
			// A payload containing this phrase is replaced with fixed text; any other payload is
			// shown as it is.
			if (msg.contains("New mobile comm message")) {
				// Just use default message
				messageText = "New mobile comm message received.";
			} else {
				messageText = msg;
			}

			contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					DriverMessageListActivity.class), 0);
		} else if (type.equals(TYPE_RAPID_ALERT)
				|| (type.isEmpty() && !"D".equals(curUserType))) {
			// Rapid alert
			messageText = "New rapid alert notification received.";
			messageTitle = "Rapid Alert";

			// Opens the rapid alert list
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					RapidAlertListActivity.class), 0);
		}

		// Only a matched branch sets all three values, so unmatched types post nothing.
		if (messageTitle != null && messageText != null && contentIntent != null) {
			// If all sections are specified, send it
			performNotification(mNotificationManager, contentIntent,
					messageText, messageTitle);
		}
	}

	private void performNotification(
			NotificationManagerCompat mNotificationManager,
			PendingIntent contentIntent, String messageText, String messageTitle) {
		// Notification sound is tried first; the default ringtone is used only when no
		// notification sound is set.
		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Default back to ringtones if fail
		if (alarmSound == null) {
			alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}

		// The vibrate pattern waits 500 ms, vibrates 500 ms, then pauses 500 ms; auto-cancel
		// removes the notification when it is tapped.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
		.setSmallIcon(R.drawable.notification_icon)
		.setContentTitle(messageTitle)
		.setStyle(
				new NotificationCompat.BigTextStyle().bigText(messageText))
		.setContentText(messageText)
		.setVibrate(new long[] { 500, 500, 500 })
		.setSound(alarmSound).setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
