package com.tms.android.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.tms.android.R;
import com.tms.android.lib.activities.DriverWarningActivity;
import com.tms.android.lib.activities.LmeDriverActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.services.ActivityRecognitionIntentService;

/** D9 driving guard: the phone reports driving, the screen gives way to the warning, "I'm the passenger". */
public class DrivingGuardTest extends DriverTestBase {

	/** Screens of earlier tests in this JVM were never paused, so a fresh bus keeps them out. */
	@Before
	public void freshBus() throws Exception {
		Field bus = LmeDriverActivity.class.getDeclaredField("bus");
		// setAccessible lets the reflective write succeed whatever the field's access modifier.
		bus.setAccessible(true);
		// A null receiver is accepted because the field is static.
		bus.set(null, null);
	}

	/** Runs the app's recognition service on a result of the phone: in a vehicle at 80 %, moving at the speed (m/s). */
	private static void phoneReportsVehicle(float speed) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The fix goes to the passive provider and carries the speed that decides whether a
		// vehicle result counts as driving.
		shadowOf(manager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
		Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
		fix.setLatitude(36.5);
		fix.setLongitude(-95.5);
		fix.setSpeed(speed);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
				new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
		// Robolectric builds the intent service and handles the intent on this thread, so the
		// result is processed before the call returns.
		Robolectric.buildIntentService(ActivityRecognitionIntentService.class, result).create().handleIntent();
		// Runs what the service posted to the main looper, such as finishing the screen and
		// starting the warning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MoveDetailsActivity currentMove() {
		Activity menu = driverMenu();
		gpsFix(36.5, -95.5, 20f);
		menu.findViewById(R.id.btnCurrentMovement).performClick();
		assertTrue(waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null));
		return (MoveDetailsActivity) next(menu);
	}

	@Test
	public void drivingOpensTheWarningAndThePassengerConfirms() {
		MoveDetailsActivity move = currentMove();
		phoneReportsVehicle(20f);
		assertTrue(move.isFinishing());
		// The warning is the screen the finishing move screen started.
		Activity warning = next(move);
		assertEquals(DriverWarningActivity.class, warning.getClass());
		warning.findViewById(R.id.btnImThePassenger).performClick();
		assertTrue(waitFor(() -> warning.isFinishing()));
		assertEquals("Confirmation update sent successfully.", ShadowToast.getTextOfLatestToast());
		String stored = TmsHttpRequest.get(RuntimeEnvironment.getApplication(), "/drivers/notDriving", null).body();
		// The confirmation stored on the server carries driver DRV1 and the reported position.
		assertTrue(stored, stored.contains("driver_id=\"DRV1\" id=") && stored.contains("latitude=\"36.5\" longitude=\"95.5\""));

		// For ten minutes a passenger is not warned again.
		MoveDetailsActivity again = (MoveDetailsActivity) open(move.getIntent());
		phoneReportsVehicle(20f);
		// A second in-vehicle report right after the confirmation leaves the reopened move screen
		// open.
		assertFalse(again.isFinishing());
	}

	@Test
	public void drivingAlsoGuardsTheLoadsList() {
		Activity loads = tap(driverMenu(), R.id.btnPreassignedMovements);
		assertTrue(waitFor(() -> ((ListView) loads.findViewById(R.id.listView)).getAdapter() != null));
		phoneReportsVehicle(20f);
		assertTrue(loads.isFinishing());
		// The loads list is guarded too; it finishes and starts the warning.
		assertEquals(DriverWarningActivity.class.getName(), shadowOf(loads).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void slowVehicleIsNotDriving() {
		MoveDetailsActivity move = currentMove();
		phoneReportsVehicle(3f);
		// At 3 m/s the in-vehicle result is not treated as driving, whereas 20 m/s is, so the
		// screen stays and nothing is started.
		assertFalse(move.isFinishing());
		assertNull(shadowOf(move).getNextStartedActivity());
	}
}
