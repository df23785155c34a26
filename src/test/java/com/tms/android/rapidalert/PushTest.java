/*
 * Checks what a push message does: push builds a RECEIVE broadcast for this app's package, checks
 * that it starts GcmIntentService, runs that service by hand and returns the single notification
 * it posted. Each test then reads the notification's title or text and the activity its content
 * intent names. The cases are an office user, no current user, and a current user cleared as a
 * fresh process would have it.
 */
package com.tms.android.rapidalert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tms.android.gcm.GcmIntentService;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.mc.DriverMessageListActivity;
import com.tms.android.mc.McTestBase;

/** M9: a push message reaches GcmBroadcastReceiver; GcmIntentService's notification opens the list it picks. */
public class PushTest extends McTestBase {

	/** Delivers a push broadcast and runs the service it starts; answers the notification posted. */
	private static Notification push(String type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		// A null type leaves the extra out. For the office user such a push gives "Rapid Alert",
		// and for dan it gives "Mobile Comm Message".
		if (type != null) {
			received.putExtra("type", type);
		}
		received.putExtra("payload", "New mobile comm message");
		app.sendBroadcast(received);
		// Waits for the started service to be recorded instead of reading it straight after
		// sendBroadcast.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the test builds it from the
		// recorded intent and drives create, handleIntent and destroy in turn.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().destroy();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first test pushes twice and still expects one notification here, because the second
		// is posted under the same NOTIFICATION_ID.
		assertEquals(1, shadowOf(manager).size());
		return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	@Test
	public void pushOpensTheAlertListForOfficeUsersAndMessagesWhenTyped() {
		signIn("office", "office1");
		Notification alert = push(null);
		assertEquals("Rapid Alert", shadowOf(alert).getContentTitle().toString());
		// getSavedIntent reads the intent the PendingIntent wraps without sending it.
		Intent open = shadowOf(alert.contentIntent).getSavedIntent();
		assertEquals(RapidAlertListActivity.class.getName(), open.getComponent().getClassName());
		Activity list = open(open);
		loaded(list, 2);

		// Typed "M", the same office user now gets the driver message list instead of the alerts.
		Notification message = push("M");
		assertEquals("New mobile comm message received.", shadowOf(message).getContentText().toString());
		assertEquals(DriverMessageListActivity.class.getName(),
				shadowOf(message.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushWithNoOneSignedInStillNotifies() {
		RowUsers.setCurrentUser(null);
		assertEquals("Mobile Comm Message", shadowOf(push("M")).getContentTitle().toString());
	}

	@Test
	public void pushThatStartsTheProcessLoadsTheSignedInUser() {
		signIn("dan", "driver1");
		// Drains the services queued by the driver's sign-in. Without this, push would take one of
		// them as its started service and the class check would fail.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// the driver menu's own services
		}
		RowUsers.setCurrentUser(null); // a new process keeps only the saved sign-in
		Notification message = push(null);
		assertEquals("Mobile Comm Message", shadowOf(message).getContentTitle().toString());
		// Cleared again after the service ran, so the list opened next has to load dan's three
		// rows without a current user set by the service.
		RowUsers.setCurrentUser(null);
		loaded(open(shadowOf(message.contentIntent).getSavedIntent()), 3);
	}
}
