/*
 * Drives the carrier pay screen of a brokerage movement under Robolectric. carrierPay opens the
 * screen from the movement's menu, types an override rate and presses send. One test hands the
 * result back to the movement and checks that the rate is stored and kept after reopening. The
 * other checks that a rate over the maximum is refused with a toast and the screen stays open.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.tms.android.R;

/** V7: carrier pay of a brokerage movement, from its menu. */
public class PayCarrierTest extends MovementTestBase {

	/**
	 * Returns the pay screen right after send is pressed, without waiting, so each caller decides
	 * whether to wait for it to finish or to check that it stayed open.
	 */
	private static CarrierPayActivity carrierPay(MovementActivity movement, String rate) {
		menu(movement, R.id.menu_carrier_pay);
		CarrierPayActivity pay = (CarrierPayActivity) next(movement);
		EditText rateField = (EditText) pay.findViewById(R.id.overridePayRate);
		rateField.requestFocus();
		rateField.setText(rate);
		menu(pay, R.id.menuSend);
		return pay;
	}

	@Test
	public void newRateIsStoredAndShownOnTheMovement() {
		Activity home = signIn("office", "office1");
		MovementActivity movement = openMovement(home, "3002");
		CarrierPayActivity pay = carrierPay(movement, "1250");
		assertTrue(waitLong(pay::isFinishing));
		// Robolectric does not pass a finished activity's result back to the screen that started
		// it, so the pay screen's result code and intent are handed to the movement by hand.
		shadowOf(movement).receiveResult(new Intent(movement, CarrierPayActivity.class), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertTrue(waitLong(() -> "1250".equals(movementOf(movement).getString("override_pay_rate"))));
		// The rate comes back as typed ("1250"), while the pay amount is stored formatted with two
		// decimals ("1250.00").
		assertEquals("1250.00", movementOf(movement).getString("override_pay_amt"));

		// Reopening the movement from home shows that the amount was stored, not only shown on the
		// open screen.
		assertEquals("1250.00", movementOf(openMovement(home, "3002")).getString("override_pay_amt"));
	}

	@Test
	public void payAboveTheMaximumIsNotSent() {
		// A rate of 1400 is above the maximum pay of 1,300.00 shown in the max pay field, so send
		// must not finish the screen.
		CarrierPayActivity pay = carrierPay(openMovement("3002"), "1400");
		assertEquals("$1,300.00", ((com.tms.android.lib.views.CurrencyEdit) pay.findViewById(R.id.max_pay)).getText());
		assertToast("Total pay is greater than max pay.");
		assertEquals(false, pay.isFinishing());
	}
}
