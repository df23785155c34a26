/*
 * Covers an order's other charges: listing, adding with a picked code, editing, the rate that sets
 * the amount, and refusal without a code. The UI tests enter edit mode on order 2001 and open the
 * charges list from the menu. They start the add or edit screen and return each result back up the
 * chain with `StopNoteTest.sendBack`, ending with the order's send. One test calls
 * `RowOtherCharge.updateRate` directly, without any screen.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.AppTestBase;
import com.tms.android.R;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowOtherCharge;
import com.tms.android.lib.views.ThumbEdit;

/** O5: an order's other charges are listed, added with a picked code and edited, and stored with the order. */
public class OrderChargeTest extends AppTestBase {

	/**
	 * Reads the charge row at this position from the list's adapter.
	 */
	static RowOtherCharge charge(ListView list, int row) {
		return (RowOtherCharge) list.getAdapter().getItem(row);
	}

	@Test
	public void chargesAddedAndEditedAreStoredWithTheOrder() {
		Activity home = signIn("office", "office1");
		OrderActivity order = OrderSearchTest.openOrder(home, "2001");
		// Edit mode comes first, so charge changes can be sent with the order later.
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		Intent listStarted = StopNoteTest.menu(order, R.id.menu_other_charges);
		OrderOtherChargeListActivity list = (OrderOtherChargeListActivity) open(listStarted);
		// Order 2001 starts with one charge.
		ListView rows = StopNoteTest.rows(list, 1);

		Intent addStarted = StopNoteTest.menu(list, R.id.menu_add);
		OrderOtherChargeActivity add = (OrderOtherChargeActivity) open(addStarted);
		OrderEditTest.pick(add, ((ThumbEdit) add.findViewById(R.id.chargeId)).getButton(), "DET");
		// Picking the DET code fills in its rate of 50.00, which is waited for because it arrives
		// after the pick.
		assertTrue(waitFor(() -> "50.00".equals(((EditText) add.findViewById(R.id.rate)).getText().toString())));
		StopNoteTest.sendBack(add, list, addStarted);
		// Returning the new charge to the list raises the count from 1 to 2.
		rows = StopNoteTest.rows(list, 2);

		// Row 0 is the charge the order already had, which is then edited to 80.00.
		rows.performItemClick(null, 0, 0);
		Intent editStarted = shadowOf(list).getNextStartedActivity();
		OrderOtherChargeActivity edit = (OrderOtherChargeActivity) open(editStarted);
		OrderEditTest.type(edit.findViewById(R.id.rate), "80.00");
		StopNoteTest.sendBack(edit, list, editStarted);
		assertEquals("80.00", charge(StopNoteTest.rows(list, 2), 0).getString("rate"));

		// The changed list goes back to the order screen first; only the order's send stores it.
		StopNoteTest.sendBack(list, order, listStarted);
		OrderEditTest.send(order);

		OrderActivity again = OrderSearchTest.openOrder(home, "2001");
		OrderOtherChargeListActivity shown = (OrderOtherChargeListActivity) open(StopNoteTest.menu(again, R.id.menu_other_charges));
		ListView shownRows = StopNoteTest.rows(shown, 2);
		// After reopening, the existing LUMP charge stays first with its edited rate and its
		// customer, and the added DET charge follows.
		assertEquals("LUMP", charge(shownRows, 0).getString("charge_id"));
		assertEquals("80.00", charge(shownRows, 0).getString("rate"));
		assertEquals("ACME", charge(shownRows, 0).getString("customer_id"));
		assertEquals("DET", charge(shownRows, 1).getString("charge_id"));
		assertEquals("50.00", charge(shownRows, 1).getString("rate"));
	}

	@Test
	public void rateThatIsNotANumberLeavesTheAmount() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2001");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		OrderOtherChargeListActivity list = (OrderOtherChargeListActivity) open(StopNoteTest.menu(order, R.id.menu_other_charges));
		StopNoteTest.rows(list, 1).performItemClick(null, 0, 0);
		OrderOtherChargeActivity edit = (OrderOtherChargeActivity) open(shadowOf(list).getNextStartedActivity());
		// "$80" does not parse as a number.
		OrderEditTest.type(edit.findViewById(R.id.rate), "$80");
		// The amount keeps its previous value of 75; `compareTo` ignores scale, so 75 and 75.00
		// compare equal.
		assertEquals(0, new java.math.BigDecimal("75").compareTo(edit.amount.getCurrency().getValue()));
	}

	@Test
	public void percentChargeIsThatPercentOfTheFreight() {
		RowOrders order = new RowOrders();
		order.setString("freight_charge", "200.00");
		RowOtherCharge charge = new RowOtherCharge();
		// With calc method "P" the rate is a percent of the freight: 10 percent of 200.00 gives an
		// amount of 20.
		charge.setString("calc_method", "P");
		charge.setString("rate", "10");
		charge.updateRate(order);
		assertEquals(0, new BigDecimal("20").compareTo(charge.getDecimal("amount")));
	}

	@Test
	public void chargeWithoutCodeIsNotReturned() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2001");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		OrderOtherChargeListActivity list = (OrderOtherChargeListActivity) open(StopNoteTest.menu(order, R.id.menu_other_charges));
		OrderOtherChargeActivity add = (OrderOtherChargeActivity) open(StopNoteTest.menu(list, R.id.menu_add));
		// Sending a new charge with no code picked shows the toast below and leaves the screen
		// open.
		assertTrue(shadowOf(add).clickMenuItem(R.id.menu_send));
		assertEquals("A charge code type is required to save this record", ShadowToast.getTextOfLatestToast());
		assertTrue(!add.isFinishing());
	}
}
