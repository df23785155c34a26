/*
 * Splits movements from the asset dispatch screen. sendSplitStop fills a split stop by answering
 * the location picker by hand, waits for the city to be filled in, sets the early arrival and
 * sends. One test splits a movement, sees its destination become the new stop, then unsplits it
 * and sees stop 4002 as its destination again. Another goes through stop selection and equipment
 * selection for a movement whose dispatch status is Cleared. A third sends with no location and
 * expects the city error.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.tms.android.R;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.ThumbEdit;

/** V6: a movement split at a new stop from asset dispatch, then unsplit. */
public class SplitMovementTest extends MovementTestBase {

	/** Sends the split stop at the Tulsa yard (PFLTUL), its arrival early on that December 2026 day at 8:00. */
	private static void sendSplitStop(CreateSplitStopActivity split, int day) {
		((ThumbEdit) split.findViewById(R.id.locationId)).getButton().performClick();
		// The location button starts a picker screen; its intent is taken and answered with the
		// yard's id instead of running the picker.
		Intent picker = shadowOf(split).getNextStartedActivity();
		shadowOf(split).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result", "PFLTUL"));
		// The city is filled in after the location id arrives, so the test waits for it before
		// sending; without a city, send is refused as the last test shows.
		assertTrue(waitFor(() -> ((CityEdit) split.findViewById(R.id.city)).getCity() != null));
		Calendar early = Calendar.getInstance();
		// Calendar.set with these arguments leaves seconds and milliseconds as they were in the
		// current time; only the day, hour and minute are set.
		early.set(2026, Calendar.DECEMBER, day, 8, 0);
		((DateTimeEdit) split.findViewById(R.id.scheduledArrivalEarly)).setDate(early.getTime());
		menu(split, R.id.menu_report_send);
	}

	@Test
	public void splitStopEndsTheMovementUntilItIsUnsplit() {
		Activity home = signIn("office", "office1");
		MovementActivity movement = openMovement(home, "3001");
		menu(movement, R.id.menu_dispatch);
		AssetDispatchActivity dispatch = (AssetDispatchActivity) next(movement);
		menu(dispatch, R.id.menuSplitMovement);
		CreateSplitStopActivity split = (CreateSplitStopActivity) next(dispatch);
		sendSplitStop(split, 18);
		assertTrue(waitLong(split::isFinishing));

		RowMovement first = movementOf(openMovement(home, "3001"));
		// After the split, the movement's destination is the new stop, with stop type SD.
		assertEquals("SD", first.getDestinationStop().getString("stop_type"));
		assertEquals("Prairie Freight Tulsa Yard", first.getDestinationStop().getString("location_name"));

		MovementActivity again = openMovement(home, "3001");
		menu(again, R.id.menu_dispatch);
		AssetDispatchActivity unsplit = (AssetDispatchActivity) next(again);
		menu(unsplit, R.id.menuUnsplitMovement);
		assertTrue(waitLong(unsplit::isFinishing));
		// Unsplitting restores stop 4002 as the movement's destination.
		assertEquals("4002", movementOf(openMovement(home, "3001")).getDestinationStop().getString("id"));
	}

	@Test
	public void deliveredMovementSplitsThroughTheStopEquipmentAndEmptyMoveScreens() {
		MovementActivity movement = openMovement("3006");
		menu(movement, R.id.menu_dispatch);
		AssetDispatchActivity dispatch = (AssetDispatchActivity) next(movement);
		assertEquals("Cleared", ((Spinner) dispatch.findViewById(R.id.status)).getSelectedItem());
		menu(dispatch, R.id.menuSplitMovement);
		// peek leaves the intent queued so that next can still open the stop selection screen; the
		// peeked intent is kept for handing that screen's result back.
		Intent picked = shadowOf(dispatch).peekNextStartedActivity();
		SplitStopSelectionActivity stops = (SplitStopSelectionActivity) next(dispatch);
		((ListView) stops.findViewById(R.id.stopsList)).performItemClick(null, 2, 2);
		shadowOf(dispatch).receiveResult(picked, Activity.RESULT_OK, shadowOf(stops).getResultIntent());
		CreateSplitStopActivity split = (CreateSplitStopActivity) next(dispatch);
		assertEquals("4015", ((RowStop) split.getIntent().getSerializableExtra("splitBeforeStop")).getString("id"));
		sendSplitStop(split, 12);
		// For this movement, sending the split stop starts the equipment selection screen; its
		// intent is peeked for the same reason as above.
		Intent chosen = shadowOf(split).peekNextStartedActivity();
		SplitEquipmentSelectionActivity equipment = (SplitEquipmentSelectionActivity) next(split);
		((ThumbEdit) equipment.findViewById(R.id.tractorId)).setText("T102");
		((ThumbEdit) equipment.findViewById(R.id.driver1Id)).setText("DRV2");
		menu(equipment, R.id.menu_report_send);
		shadowOf(split).receiveResult(chosen, Activity.RESULT_OK, shadowOf(equipment).getResultIntent());
		// The tractor entered on the equipment screen is carried on in the next screen's intent.
		assertEquals("T102", next(split).getIntent().getStringExtra("tractorId"));
	}

	@Test
	public void splitStopNeedsACity() {
		MovementActivity movement = openMovement("3001");
		menu(movement, R.id.menu_dispatch);
		AssetDispatchActivity dispatch = (AssetDispatchActivity) next(movement);
		menu(dispatch, R.id.menuSplitMovement);
		CreateSplitStopActivity split = (CreateSplitStopActivity) next(dispatch);
		// Nothing is picked, so no city is set and send is refused with a toast.
		menu(split, R.id.menu_report_send);
		assertToast("A valid city is required to create a split point.");
	}
}
