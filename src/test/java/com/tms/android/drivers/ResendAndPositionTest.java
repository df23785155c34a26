/*
 * Covers the offline resend queue and the periodic position cycle. Sends that fail while offline
 * are stored as unsent database rows and enable NetworkAvailableReceiver. A connectivity broadcast
 * then starts AttemptResendService, which empties the queues and disables the receiver again. The
 * periodic path runs LocationUpdateReceiver and then PositionTrackerService, and expects a new
 * alarm plus a wake lock that stays held until the position reaches the server. Robolectric only
 * records service starts, so runStartedService builds and runs the service the app asked for.
 */
package com.tms.android.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;

import com.tms.android.R;
import com.tms.android.lib.activities.DriverWarningActivity;
import com.tms.android.lib.io.DBHelper;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.services.AttemptResendService;
import com.tms.android.lib.services.LocationUpdateReceiver;
import com.tms.android.lib.services.NetworkAvailableReceiver;
import com.tms.android.lib.services.PositionTrackerService;

/** D10 resend queue and D11 periodic position. */
public class ResendAndPositionTest extends DriverTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String get(String path) {
		return TmsHttpRequest.get(app(), path, null).body();
	}

	/**
	 * Counts the rows DBHelper returns as unsent for the given table, such as position or
	 * not_driving.
	 */
	private static int unsent(String table) {
		return new DBHelper(app()).getUnsentRecords(table).getCount();
	}

	/**
	 * Returns the PackageManager enabled state of NetworkAvailableReceiver. The tests read it as
	 * the sign that a resend is pending.
	 */
	private static int receiverState() {
		return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), NetworkAvailableReceiver.class));
	}

	/** Runs the service the app started last, as the system would. */
	private static void runStartedService(Class<? extends android.app.Service> type) {
		// Each getNextStartedService call takes one intent off the recorded queue, so any intents
		// for other services ahead of the wanted one are dropped. The found intent is then used to
		// create the service and deliver one start with start id 1.
		Intent started = shadowOf(app()).getNextStartedService();
		while (started != null && !started.getComponent().getClassName().equals(type.getName())) {
			started = shadowOf(app()).getNextStartedService();
		}
		assertTrue("no " + type.getSimpleName() + " started", started != null);
		Robolectric.buildService(type, started).create().startCommand(0, 1);
	}

	@Test
	public void updatesMadeOfflineAreResentWhenTheNetworkIsBack() {
		Activity menu = driverMenu();
		Location fix = gpsFix(36.5, -95.5, 20.5f);
		menu.findViewById(R.id.btnCurrentMovement).performClick();
		assertTrue(waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null));
		MoveDetailsActivity move = (MoveDetailsActivity) next(menu);
		// The network goes off only after the move screen has opened, so both the position update
		// and the passenger confirmation below fail and are queued.
		offline(true);

		move.findViewById(R.id.btnPositionUpdate).performClick();
		assertTrue(waitFor(() -> "Could not send position update. The system will attempt to resend later.".equals(ShadowToast.getTextOfLatestToast())));
		Activity warning = open(new Intent(app(), DriverWarningActivity.class));
		warning.findViewById(R.id.btnImThePassenger).performClick();
		assertTrue(waitFor(() -> warning.isFinishing()));
		assertEquals("Could not send confirmation update. The system will attempt to resend later.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, unsent("position"));
		assertEquals(1, unsent("not_driving"));
		// One queued row in each table and an enabled receiver are the state the resend path
		// starts from.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

		offline(false);
		// The receiver is called directly with a connectivity intent. It must start
		// AttemptResendService, which runStartedService then runs.
		new NetworkAvailableReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runStartedService(AttemptResendService.class);
		assertTrue(waitFor(() -> unsent("position") == 0 && unsent("not_driving") == 0
				&& receiverState() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
		assertTrue(get("/mcmessages/positions").contains("latitude=\"36.5\" longitude=\"-95.5\" mc_unit_no=\"DRV1\""));
		// The resent confirmation must carry the fix's own time, formatted as yyyyMMddHHmmss in
		// the default time zone.
		String sentAt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(fix.getTime()));
		assertTrue(get("/drivers/notDriving").contains("position_date=\"" + sentAt + "\""));
		// the speed resent as the live confirmation sends it, decimals kept
		assertTrue(get("/drivers/notDriving").contains("speed=\"" + (20.5f * PositionTrackerService.MPS2MPH) + "\""));
	}

	@Test
	public void aSecondStartWhileResendingStillReleasesTheWakeLock() {
		// Two starts, with ids 1 and 2, reach one service instance. Both the latest wake lock and
		// the one taken at the first start must end up released.
		ServiceController<AttemptResendService> service = Robolectric.buildService(AttemptResendService.class).create().startCommand(0, 1);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		service.startCommand(0, 2);
		assertTrue(waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()));
		assertTrue(!first.isHeld());
	}

	@Test
	public void periodicPositionIsSentAndScheduledAgain() {
		driverMenu();
		gpsFix(36.7, -95.9, 25f);
		// The receiver is given its own update action, which is the same action the scheduled
		// alarm is checked to carry below.
		new LocationUpdateReceiver().onReceive(app(), new Intent(LocationUpdateReceiver.ACTION_UPDATE_LOCATION));
		runStartedService(PositionTrackerService.class);
		assertTrue(waitFor(() -> get("/mcmessages/positions").contains("latitude=\"36.7\" longitude=\"-95.9\" mc_unit_no=\"DRV1\"")));
		// The next cycle must be scheduled as an alarm whose PendingIntent is a broadcast with
		// ACTION_UPDATE_LOCATION.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		assertTrue(waitFor(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> a.operation != null
				&& shadowOf(a.operation).isBroadcastIntent()
				&& LocationUpdateReceiver.ACTION_UPDATE_LOCATION.equals(shadowOf(a.operation).getSavedIntent().getAction()))));
	}

	@Test
	public void periodicPositionHoldsAWakeLockUntilSent() {
		driverMenu();
		gpsFix(36.7, -95.9, 25f);
		shadowOf(Looper.getMainLooper()).idle(); // the menu's location broadcast
		// The lock must already be held before the service runs. It must be released only once the
		// position is on the server, and both conditions are checked in a single wait.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue("no wake lock held", lock != null && lock.isHeld());
		runStartedService(PositionTrackerService.class);
		assertTrue(waitFor(() -> get("/mcmessages/positions").contains("latitude=\"36.7\" longitude=\"-95.9\"") && !lock.isHeld()));
	}
}
