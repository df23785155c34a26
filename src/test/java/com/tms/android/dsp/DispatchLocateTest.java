/*
 * Tests locating tractor T102 from its record. The locate screen is opened from the tractor's
 * menu, a location is chosen through the lookup button's picker, and sending should store that
 * location on the tractor. A second test checks that sending with no city is refused.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;

import com.tms.android.R;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.ThumbEdit;

/** V13: locating a tractor from its record's menu. */
public class DispatchLocateTest extends MovementTestBase {

	/**
	 * The path is the Tractors button, a search for T102, the first row, then the move item of its
	 * menu.
	 */
	private static LocateActivity locate(Activity home) {
		Activity search = tap(home, R.id.btnTractors);
		Activity tractor = tapRow(search, search(search, "T102"), 0);
		menu(tractor, R.id.menu_move);
		return (LocateActivity) next(tractor);
	}

	@Test
	public void tractorIsLocatedAtTheLocationTyped() {
		Activity home = signIn("office", "office1");
		LocateActivity locate = locate(home);
		((ThumbEdit) locate.findViewById(R.id.locationId)).getButton().performClick();
		// The lookup button starts a picker asked for locations. Its result is supplied below with
		// a location id.
		Intent picker = shadowOf(locate).getNextStartedActivity();
		assertEquals("LOCATION", picker.getStringExtra("kind"));
		// Returns BLUETU as the picked id. The screen then fills in the city from it, and the next
		// wait observes that.
		shadowOf(locate).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result", "BLUETU"));
		assertTrue(waitFor(() -> ((CityEdit) locate.findViewById(R.id.locationCsz)).getCity() != null));
		((DateTimeEdit) locate.findViewById(R.id.locateDate)).setDate(new Date());
		menu(locate, R.id.menu_report_send);
		assertToast("Tractor T102 located.");
		// Checked right after the toast, since a successful send closes the screen.
		assertTrue(locate.isFinishing());

		Activity search = tap(home, R.id.btnTractors);
		Activity tractor = tapRow(search, search(search, "T102"), 0);
		// Reopening the tractor through search shows the stored location_id.
		assertEquals("BLUETU", ((TableRow) tractor.getIntent().getSerializableExtra("data")).getString("location_id"));
	}

	@Test
	public void cityIsRequired() {
		LocateActivity locate = locate(signIn("office", "office1"));
		// Neither a location nor a city is set, so the send is refused.
		menu(locate, R.id.menu_report_send);
		assertToast("You must selected a locate city.");
	}
}
