/*
 * Tests movement locks as the office user. Locking movement 3004 schedules an alarm that releases
 * the lock, and unlocking clears both the lock and the alarm. A movement locked by another user
 * offers a lock request from the dialog shown on dispatch. Lock state is read from the
 * lockedUserId field on screen and from the stored row after reopening.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.tms.android.R;

/** V10: locking a brokerage movement, unlocking it, the lock's expiry, and asking for another user's lock. */
public class MovementLockTest extends MovementTestBase {

	private static String lockedUser(Activity movement) {
		return ((EditText) movement.findViewById(R.id.lockedUserId)).getText().toString();
	}

	/**
	 * Reads the next alarm the shadow AlarmManager holds without removing it. It returns null when
	 * none is scheduled.
	 */
	private static ShadowAlarmManager.ScheduledAlarm alarm(Activity activity) {
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		return shadowOf(alarms).peekNextScheduledAlarm();
	}

	@Test
	public void lockIsReleasedWhenItsAlarmFires() throws Exception {
		Activity home = signIn("office", "office1");
		MovementActivity movement = openMovement(home, "3004");
		menu(movement, R.id.lockMovement);
		assertTrue(waitLong(() -> "office".equals(lockedUser(movement))));
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(movement);
		// The alarm's PendingIntent wraps an intent to the unlock receiver that carries the
		// movement id.
		Intent expiry = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MovementUnlockReceiver.class.getName(), expiry.getComponent().getClassName());
		assertEquals("3004", expiry.getStringExtra("movementId"));
		// The lock is stored while the alarm is still pending.
		assertEquals("office", movementOf(openMovement(home, "3004")).getString("locked_user_id"));

		// Sends the alarm's PendingIntent at once instead of waiting for its time. The receiver
		// then releases the lock and shows a toast.
		alarm.operation.send();
		assertToast("Your lock on movement 3004 has expired and was released.");
		assertEquals("", movementOf(openMovement(home, "3004")).getString("locked_user_id"));
	}

	@Test
	public void unlockReleasesTheLockAndItsAlarm() {
		MovementActivity movement = openMovement("3004");
		menu(movement, R.id.lockMovement);
		assertTrue(waitLong(() -> "office".equals(lockedUser(movement))));
		menu(movement, R.id.unlockMovement);
		assertTrue(waitLong(() -> lockedUser(movement).isEmpty()));
		// No alarm is left once the lock is released.
		assertEquals(null, alarm(movement));
		assertEquals("", movementOf(movement).getString("locked_user_id"));
	}

	@Test
	public void movementLockedByAnotherUserOffersALockRequest() {
		MovementActivity movement = openMovement("3002");
		// 3002 is already locked by a different user in the test data.
		assertEquals("sam", lockedUser(movement));
		// Dispatch on a movement locked by someone else shows a dialog.
		AlertDialog dialog = dialogFrom(() -> menu(movement, R.id.menu_dispatch));
		// Tapping the request link in that dialog sends the lock request.
		dialog.findViewById(R.id.pendingLockEmail).performClick();
		assertToast("Lock request successful.");
	}
}
