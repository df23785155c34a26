/*
 * Covers finding movements. A quick search for 3002 opens a screen whose row and id field both
 * hold 3002. The advanced search form with a wildcard origin name lists the matching movements.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tms.android.R;

/** V1: the office user finds movements by number or with the advanced search form, and opens one. */
public class MovementSearchTest extends MovementTestBase {

	@Test
	public void quickSearchOpensTheMovement() {
		MovementActivity movement = openMovement("3002");
		assertEquals("3002", movementOf(movement).getString("id"));
		assertEquals("3002", ((EditText) movement.findViewById(R.id.movementId)).getText().toString());
	}

	@Test
	public void advancedSearchListsTheMovementsMatchingTheForm() {
		MovementSearchActivity search = (MovementSearchActivity) tap(signIn("office", "office1"), R.id.btnMovements);
		menu(search, R.id.menu_advanced_search);
		// The advanced search item opens a movement screen that serves as the search form.
		MovementActivity form = (MovementActivity) next(search);
		((EditText) form.findViewById(R.id.originName)).setText("Delta Paper*");
		// Sending the form starts a result list.
		menu(form, R.id.menu_advanced_search);
		MovementSearchActivity found = (MovementSearchActivity) next(form);
		ListView list = (ListView) found.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		// Two movements match the origin pattern, and the first is expected to be 3002.
		assertEquals(2, list.getAdapter().getCount());
		// Builds the first row's view straight from the adapter so its movement id can be read.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("3002", ((TextView) row.findViewById(R.id.moveId)).getText().toString());
	}
}
