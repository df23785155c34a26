/*
 * Converts asset movement 3003 to brokerage through its menu and a confirm dialog. It then checks
 * the flag on the open screen's row and again after reopening the movement from search.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.app.Activity;
import android.app.AlertDialog;

import com.tms.android.R;

/** V9: an available asset movement converted to brokerage from its menu. */
public class MovementBrokerageFlagTest extends MovementTestBase {

	@Test
	public void convertedMovementIsBrokerageWhenReopened() {
		Activity home = signIn("office", "office1");
		MovementActivity movement = openMovement(home, "3003");
		// The conversion asks first; the positive button confirms it.
		dialogFrom(() -> menu(movement, R.id.set_brokerage_flag)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertToast("Movement 3003 converted to brokerage.");
		// Waits for the open screen's own row to show the flag, then reopens the movement to read
		// the stored value.
		assertTrue(waitLong(() -> movementOf(movement).getBoolean("brokerage")));

		assertEquals(true, movementOf(openMovement(home, "3003")).getBoolean("brokerage"));
	}
}
