/*
 * Checks the brokerage dispatch screen reached from a movement's dispatch menu. It covers
 * assigning a carrier and a trailer, clearing the carrier, the errors for an empty and an unknown
 * carrier, and cancelling a movement whose carrier takes EDI tenders. Assignments are verified by
 * reopening the movement and reading its stored row, so each menu action must have saved on the
 * server.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;

import com.tms.android.R;
import com.tms.android.lib.views.ThumbEdit;

/** V4: brokerage dispatch from a movement's menu: assign and clear the carrier, change the trailer. */
public class DispatchBrokerageTest extends MovementTestBase {

	/**
	 * The same menu item as asset dispatch is used; for a brokerage movement the started screen is
	 * cast to the brokerage dispatch screen.
	 */
	private static BrokerageDispatchActivity dispatch(MovementActivity movement) {
		menu(movement, R.id.menu_dispatch);
		return (BrokerageDispatchActivity) next(movement);
	}

	@Test
	public void assignedCarrierAndTrailerAreStoredAndShownWhenReopened() {
		Activity home = signIn("office", "office1");
		BrokerageDispatchActivity dispatch = dispatch(openMovement(home, "3004"));
		((ThumbEdit) dispatch.findViewById(R.id.carrierId)).setText("LONEST");
		// Each update has its own menu action. Its toast is awaited so the next change starts only
		// after the first is confirmed.
		menu(dispatch, R.id.menuUpdateCarrier);
		assertToast("Carrier successfully assigned to movement.");
		((ThumbEdit) dispatch.findViewById(R.id.trailerId)).setText("TR502");
		menu(dispatch, R.id.menuUpdateTrailer);
		assertToast("Trailer sucessfully assigned to movement.");

		MovementActivity again = openMovement(home, "3004");
		// The assigned carrier is stored on the movement as override_payee_id.
		assertEquals("LONEST", movementOf(again).getString("override_payee_id"));
		assertEquals("TR502", movementOf(again).getTrailer1().getId());
	}

	@Test
	public void clearedCarrierIsGoneWhenReopened() {
		Activity home = signIn("office", "office1");
		BrokerageDispatchActivity dispatch = dispatch(openMovement(home, "3004"));
		((ThumbEdit) dispatch.findViewById(R.id.carrierId)).setText("LONEST");
		menu(dispatch, R.id.menuUpdateCarrier);
		assertToast("Carrier successfully assigned to movement.");
		menu(dispatch, R.id.menuClearCarrierAssignment);
		assertToast("Carrier successfully cleared from movement.");

		// A cleared carrier reads back as an empty string, not as a missing value.
		assertEquals("", movementOf(openMovement(home, "3004")).getString("override_payee_id"));
	}

	@Test
	public void carrierIsRequiredAndMustBeKnown() {
		BrokerageDispatchActivity dispatch = dispatch(openMovement("3004"));
		// An empty carrier field is refused first. The unknown id that follows gets its own
		// message.
		menu(dispatch, R.id.menuUpdateCarrier);
		assertToast("You must select a carrier to assign.");
		((ThumbEdit) dispatch.findViewById(R.id.carrierId)).setText("NOPE");
		menu(dispatch, R.id.menuUpdateCarrier);
		assertToast("Unknown carrier NOPE.");
	}

	@Test
	public void cancelSendsTheCancelTenderToTheMovementsCarrier() {
		// sam holds the lock on 3002, whose carrier CARR1 takes EDI tenders sent automatically
		BrokerageDispatchActivity dispatch = dispatch(openMovement(signIn("sam", "sales1"), "3002"));
		// Cancel finishes the screen and hands its message back in the result intent's msg extra.
		// waitLong lets the delayed work run until the screen is finishing.
		menu(dispatch, R.id.menuCancelMovement);
		assertTrue(waitLong(dispatch::isFinishing));
		assertEquals("Cancel tender sent to CARR1 for movement 3002.", shadowOf(dispatch).getResultIntent().getStringExtra("msg"));
	}
}
