/*
 * Walks from the home screen through the order search to order 2002, then to its movements page
 * and the movement listed there. `page` finds the movements fragment once it has a view. The test
 * reads the first row's rendered text, then taps that row to open the movement.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tms.android.R;

/** V14: an order's movements page lists its movements and opens one. */
public class MovementsListTest extends MovementTestBase {

	@Test
	public void ordersMovementsPageOpensTheMovement() {
		Activity search = tap(signIn("office", "office1"), R.id.btnOrders);
		// The quick search for "2002" returns the order as row 0.
		OrderActivity order = (OrderActivity) tapRow(search, search(search, "2002"), 0);
		((ViewPager) order.findViewById(R.id.pager)).setCurrentItem(3);
		waitFor(() -> page(order) != null);
		ListView list = page(order).listViewMovements;
		assertEquals(1, list.getAdapter().getCount());
		// Builds row 0 with no recycled view, so the test can read the labels the adapter writes
		// into it.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("3002", ((TextView) row.findViewById(R.id.moveId)).getText().toString());
		assertEquals("Brokerage", ((TextView) row.findViewById(R.id.isBrokerage)).getText().toString());

		MovementActivity movement = (MovementActivity) tapRow(order, list, 0);
		// A payee of CARR1 shows the brokerage movement's record was loaded.
		assertEquals("CARR1", movementOf(movement).getString("override_payee_id"));
	}

	/**
	 * Returns the movements fragment once its view exists, otherwise null.
	 */
	private static MovementsListFragment page(OrderActivity order) {
		for (Fragment f : order.getSupportFragmentManager().getFragments()) {
			if (f instanceof MovementsListFragment && f.getView() != null) {
				return (MovementsListFragment) f;
			}
		}
		return null;
	}
}
