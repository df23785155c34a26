/*
 * Exercises the asset dispatch screen reached from a movement's dispatch menu. It covers
 * preassigning tractor, driver and trailer, and taking over a trailer held by another movement
 * once the user confirms. It also covers refusing an unknown tractor and clearing a late stop
 * through the service-failure screen. Each success is checked twice: first by its toast, then by
 * reopening the movement through search and reading its stored row. So a change must have reached
 * the server, not just the screen.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.tms.android.R;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.ThumbEdit;

/** V3: asset dispatch from a movement's menu: preassign equipment, clear a stop, cancel. */
public class DispatchAssetTest extends MovementTestBase {

	/**
	 * Picks Dispatch from the movement's menu and casts the started screen to the asset dispatch
	 * screen.
	 */
	private static AssetDispatchActivity dispatch(MovementActivity movement) {
		menu(movement, R.id.menu_dispatch);
		return (AssetDispatchActivity) next(movement);
	}

	/**
	 * Sets the id field's text directly, without going through its lookup button.
	 */
	private static void type(Activity a, int id, String text) {
		((ThumbEdit) a.findViewById(id)).setText(text);
	}

	@Test
	public void preassignedEquipmentIsStoredAndShownWhenReopened() {
		Activity home = signIn("office", "office1");
		AssetDispatchActivity dispatch = dispatch(openMovement(home, "3003"));
		type(dispatch, R.id.tractorId, "T102");
		type(dispatch, R.id.driver1Id, "DRV2");
		type(dispatch, R.id.trailer1Id, "TR502");
		// A single menu action sends all three preassignments together.
		menu(dispatch, R.id.menuUpdatePreassignments);
		assertToast("Preassignments successfully updated.");

		MovementActivity again = openMovement(home, "3003");
		assertEquals("T102", movementOf(again).getTractor().getId());
		assertEquals("DRV2", movementOf(again).getDriver1().getId());
		assertEquals("TR502", movementOf(again).getTrailer1().getId());
	}

	@Test
	public void trailerPreassignedElsewhereIsTakenOverWhenTheUserAgrees() {
		Activity home = signIn("office", "office1");
		AssetDispatchActivity dispatch = dispatch(openMovement(home, "3003"));
		type(dispatch, R.id.trailer1Id, "TR501");
		// The take-over question comes as a dialog after the menu action. dialogFrom waits for a
		// dialog that is not one shown earlier.
		AlertDialog question = dialogFrom(() -> menu(dispatch, R.id.menuUpdatePreassignments));
		assertTrue(shadowOf(question).getMessage().toString().startsWith("Trailer TR501 is preassigned to movement 3004."));
		// Agreeing moves the trailer: below it is expected on 3003 and gone from 3004.
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertToast("Preassignments successfully updated.");

		assertEquals("TR501", movementOf(openMovement(home, "3003")).getTrailer1().getId());
		// The movement that gave up the trailer is expected to have no trailer at all, null rather
		// than an empty one.
		assertEquals(null, movementOf(openMovement(home, "3004")).getTrailer1());
	}

	@Test
	public void unknownTractorIsRefusedWithTheServersReason() {
		AssetDispatchActivity dispatch = dispatch(openMovement("3003"));
		type(dispatch, R.id.tractorId, "T999");
		menu(dispatch, R.id.menuUpdatePreassignments);
		// The expected text is a fixed failure prefix followed by the server's reason, which names
		// the tractor typed.
		assertToast("Unable to update preassignments. Unknown tractor T999.");
	}

	/** Gives the current stop an arrival and departure after its window (Dec 18, 18:00 to 19:00) and picks Clear stop. */
	static void clearLate(AssetDispatchActivity dispatch) {
		// Starting from the current time means only the fields set next change. Seconds and
		// milliseconds keep their present values.
		Calendar late = Calendar.getInstance();
		late.set(2026, Calendar.DECEMBER, 18, 18, 0);
		((DateTimeEdit) dispatch.findViewById(R.id.actualArrival)).setDate(late.getTime());
		// Departure is one hour after arrival: an 18:00 arrival gives a 19:00 departure.
		late.add(Calendar.HOUR, 1);
		((DateTimeEdit) dispatch.findViewById(R.id.actualDeparture)).setDate(late.getTime());
		// Clear stop is picked only after both dates are filled in.
		menu(dispatch, R.id.menuClearStop);
	}

	@Test
	public void lateStopIsClearedWithTheDelayCodeTheUserGives() {
		Activity home = signIn("office", "office1");
		AssetDispatchActivity dispatch = dispatch(openMovement(home, "3001"));
		clearLate(dispatch);
		// The late clear starts the service-failure screen instead of clearing at once.
		Intent failure = shadowOf(dispatch).getNextStartedActivity();
		assertEquals(ServiceFailureActivity.class.getName(), failure.getComponent().getClassName());
		assertEquals("4002", failure.getStringExtra("stopId"));
		// Supplies the delay code and comments the failure screen returns. The clear then
		// completes with them.
		shadowOf(dispatch).receiveResult(failure, Activity.RESULT_OK, new Intent().putExtra("code", "TRF").putExtra("comments", "Traffic"));
		assertToast("Stop successfully cleared.");

		MovementActivity again = openMovement(home, "3001");
		// The stored status after the clear and the delay code on the destination stop show the
		// server saved both.
		assertEquals("D", movementOf(again).getString("status"));
		assertEquals("TRF", movementOf(again).getDestinationStop().getString("delay_code"));
	}

	@Test
	public void clearingWithoutDatesShowsTheServersReason() {
		AssetDispatchActivity dispatch = dispatch(openMovement("3001"));
		// With no arrival or departure set, the clear is refused and the server's reason is shown.
		menu(dispatch, R.id.menuClearStop);
		assertToast("Unable to clear stop. An actual departure date is required.");
	}
}
