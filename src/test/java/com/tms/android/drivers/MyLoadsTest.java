/*
 * Checks the driver's preassigned loads list. It covers the two rows and their order, tractor and
 * trailer fields, the filter screen narrowing the list to one loaded row, opening a row into the
 * move details, and the empty result when offline.
 */
package com.tms.android.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tms.android.R;

/** D3 my loads with its filter, and a load opened in the move details. */
public class MyLoadsTest extends DriverTestBase {

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void loadsListFilterAndOpen() {
		Activity loads = tap(driverMenu(), R.id.btnPreassignedMovements);
		assertEquals(DriverMyLoadsListActivity.class, loads.getClass());
		ListView list = (ListView) loads.findViewById(R.id.listView);
		assertTrue(waitFor(() -> list.getAdapter() != null));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2001", rowText(list, 0, R.id.orderId));
		assertEquals("T101", rowText(list, 0, R.id.tractorId));
		assertEquals("TR501", rowText(list, 0, R.id.trailerId));

		// The filter screen is opened from the intent the add menu started, and its result is fed
		// back by hand through receiveResult.
		menu(loads, R.id.menu_add);
		Intent filterIntent = shadowOf(loads).getNextStartedActivity();
		Activity filter = open(filterIntent);
		((CheckBox) filter.findViewById(R.id.isLoaded)).setChecked(true);
		menu(filter, R.id.menu_report_send);
		assertTrue(filter.isFinishing());
		// The adapter is cleared first so the next wait passes only once the filtered reload sets
		// a new adapter. Without this, the old two-row adapter would satisfy the wait at once and
		// the count could still read 2.
		list.setAdapter(null);
		shadowOf(loads).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		assertTrue(waitFor(() -> list.getAdapter() != null));
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> shadowOf(loads).peekNextStartedActivity() != null));
		Intent details = shadowOf(loads).peekNextStartedActivity();
		// The details intent is peeked rather than taken, so next can still open it. The
		// calledFromMyLoads flag marks it as started from this list.
		assertTrue(details.getBooleanExtra("calledFromMyLoads", false));
		MoveDetailsActivity move = (MoveDetailsActivity) next(loads);
		assertTrue(waitFor(() -> move.findViewById(R.id.tvStopName) != null));
		assertEquals("Acme Foods Chicago DC", ((TextView) move.findViewById(R.id.tvStopName)).getText().toString());
	}

	@Test
	public void offlineShowsNoLoads() {
		Activity menu = driverMenu();
		// Going offline after the menu opens but before the tap leaves the list with no adapter
		// and shows a no-records toast.
		offline(true);
		Activity loads = tap(menu, R.id.btnPreassignedMovements);
		assertTrue(waitFor(() -> "No records to display.".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(((ListView) loads.findViewById(R.id.listView)).getAdapter());
	}
}
