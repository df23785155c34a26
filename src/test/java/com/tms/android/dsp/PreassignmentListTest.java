/*
 * Follows a trailer's preassignments. The test signs in, searches the trailers for TR501, opens
 * its preassignment list from the trailer's menu, and reads the single row's order, origin and
 * loaded distance as the adapter renders them. It then taps the row and checks which movement
 * opens.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tms.android.R;

/** V12: a trailer's preassignments, and the movement of one opened from the list. */
public class PreassignmentListTest extends MovementTestBase {

	@Test
	public void trailersPreassignmentsListTheirMovementsAndOpenOne() {
		Activity search = tap(signIn("office", "office1"), R.id.btnTrailers);
		Activity trailer = tapRow(search, search(search, "TR501"), 0);
		menu(trailer, R.id.menu_preassignment);
		PreassignmentListActivity list = (PreassignmentListActivity) next(trailer);
		ListView rows = (ListView) list.findViewById(R.id.listView);
		// Waits for any rows first and then asserts exactly one, so a load that never finishes and
		// a wrong count fail at different lines.
		assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
		assertEquals(1, rows.getAdapter().getCount());
		// The row view is built straight from the adapter, with no view to recycle, so that its
		// texts can be read.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("2004", ((TextView) row.findViewById(R.id.orderId)).getText().toString());
		assertEquals("Memphis, TN 38103", ((TextView) row.findViewById(R.id.origin)).getText().toString());
		assertEquals("394.0", ((TextView) row.findViewById(R.id.loadedDistance)).getText().toString());

		MovementActivity movement = (MovementActivity) tapRow(list, rows, 0);
		// The row shows order 2004, but tapping it opens movement 3004.
		assertEquals("3004", movementOf(movement).getString("id"));
	}
}
