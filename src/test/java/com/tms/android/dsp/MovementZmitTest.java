/*
 * Checks the menu items that send a movement's load or route to a unit. `unitDialog` opens the
 * menu item and returns the unit dialog it shows. Each test confirms the dialog, then checks the
 * toast naming the movement and unit.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Spinner;

import com.tms.android.R;

/** V11: a movement's load or route sent to the unit of its tractor. */
public class MovementZmitTest extends MovementTestBase {

	private static AlertDialog unitDialog(MovementActivity movement, int item) {
		return dialogFrom(() -> menu(movement, item));
	}

	@Test
	public void loadIsSentToTheTractorsUnit() {
		// The home screen is kept so the same signed-in session can reopen the movement after the
		// send.
		Activity home = signIn("office", "office1");
		MovementActivity movement = openMovement(home, "3001");
		AlertDialog dialog = unitDialog(movement, R.id.menu_zmit_load);
		Spinner unit = (Spinner) dialog.findViewById(R.id.unitNumber);
		// Movement 3001 has a tractor, so the spinner offers just that one unit.
		assertEquals(1, unit.getCount());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertToast("Load information for movement 3001 sent to unit T101.");
		// Reopens the movement and checks that a send date was stored; the "20" prefix checks for
		// a year without fixing the date.
		assertTrue(movementOf(openMovement(home, "3001")).getString("xmit2driver_date").startsWith("20"));
	}

	@Test
	public void routeOfAMovementWithoutTractorOffersEveryUnit() {
		MovementActivity movement = openMovement("3003");
		AlertDialog dialog = unitDialog(movement, R.id.menu_zmit_route);
		Spinner unit = (Spinner) dialog.findViewById(R.id.unitNumber);
		// Without a tractor the unit list is loaded separately, so the test waits longer until all
		// 4 units are present.
		assertTrue(waitLong(() -> unit.getCount() == 4));
		// Entry 2 of the spinner is the unit named in the toast, T102.
		unit.setSelection(2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertToast("Route information for movement 3003 sent to unit T102.");
	}
}
