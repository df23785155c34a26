/*
 * Drives the order screen through editing, creating and rating, then checks what the server stored
 * and how the screen reacts to failures. The shared helpers `type`, `pick`, `send` and `newOrder`
 * imitate user input and are reused by other tests in this package. Field changes take effect only
 * through the field's focus listener, so `type` fires it around `setText`. Tests read
 * `OrderActivity.MODE` and `OrderActivity.order` as static state: `send` treats `MODE` 2 as sent.
 * A new order shows `MODE` 0 and an edited order whose send failed shows 1. Several tests call
 * `server.stop()` to make the next request fail.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.AppTestBase;
import com.tms.android.R;
import com.tms.android.lib.models.RowOrders;

/** O3: the office user edits an order and adds one; what was entered is stored and shown when the order is opened again. */
public class OrderEditTest extends AppTestBase {

	/** Types the text into the field as a user does: the field gains focus, the text changes, the focus leaves. */
	static void type(View field, String text) {
		// The field must have a focus listener, or the next line throws.
		View.OnFocusChangeListener l = field.getOnFocusChangeListener();
		l.onFocusChange(field, true);
		((EditText) field).setText(text);
		l.onFocusChange(field, false);
		// Runs the work the listener posted, such as lookups of the typed id.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the picker's button, picks the row of the code picker it opens and hands the choice back. */
	static void pick(Activity screen, View button, String row) {
		button.performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		Activity picker = open(started);
		ListView rows = (ListView) picker.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
		// Stays -1 if no row's text equals the wanted value; if several match, the last one is
		// used.
		int position = -1;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i).toString().equals(row)) {
				position = i;
			}
		}
		rows.performItemClick(null, position, position);
		// The picker must close itself after the tap.
		assertTrue(picker.isFinishing());
		// The finished picker's result intent is delivered to the calling screen, as the system
		// would on return.
		shadowOf(screen).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps send on the order screen and waits for the order to come back from the server. */
	static void send(OrderActivity order) {
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_send));
		// The order counts as sent once `MODE` is 2 and the progress dialog is gone.
		java.util.function.BooleanSupplier sent = () -> OrderActivity.MODE == 2 && !order.pd.isShowing();
		// Waiting twice allows a second wait period; on failure the latest toast text becomes the
		// assertion message.
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), waitFor(sent) || waitFor(sent));
	}

	@Test
	public void editedOrderIsStoredAndShownAgain() {
		Activity home = signIn("office", "office1");
		OrderActivity order = OrderSearchTest.openOrder(home, "2002");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		type(order.gFrag.blnum, "BL-2002-B");
		send(order);
		// After a successful send the screen's "data" extra holds the stored order with the new
		// bill of lading number.
		assertEquals("BL-2002-B", ((RowOrders) order.getIntent().getSerializableExtra("data")).getString("blnum"));

		OrderActivity again = OrderSearchTest.openOrder(home, "2002");
		assertEquals("BL-2002-B", again.gFrag.blnum.getText().toString());
	}

	@Test
	public void sendThatFailsAfterOneThatWorkedKeepsTheOrderInEdit() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2002");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		// A first send that works puts the order back into view mode.
		send(order);
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		type(order.gFrag.blnum, "BL-2002-C");
		// With the server gone, the second send must fail.
		server.stop();
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_send));
		assertTrue(waitFor(() -> !order.pd.isShowing()));
		// Lets delayed main-thread work from the failed send run for one second before `MODE` is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// A failed send leaves the order in edit mode, `MODE` 1.
		assertEquals(1, OrderActivity.MODE);
	}

	@Test
	public void weightEditedUnderACwtRateIsRatedWithTheNewUnits() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2002");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		OrderViewTest.page(order, 2);
		OrderRatingFragment rating = order.rFrag;
		// Position 2 of the rate method spinner is the hundredweight method.
		rating.rateMethod.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Calls the selection listener directly so the change is applied even if the spinner did
		// not fire it; the existing weight gives 420.00 units.
		rating.rateMethod.getOnItemSelectedListener().onItemSelected(rating.rateMethod, null, 2, 2);
		assertEquals("420.00", OrderActivity.order.getString("rate_units"));
		// A weight of 50000 divided by 100 gives 500.00 rating units, written to both the field
		// and the order.
		type(rating.weight, "50000");
		assertEquals("500.00", rating.ratingUnits.getText().toString());
		assertEquals("500.00", OrderActivity.order.getString("rate_units"));
		// The new freight charge of 740000 is 500 units times a per-unit rate of 1480.
		assertEquals(0, new java.math.BigDecimal("740000").compareTo(rating.freightCharge.getCurrency().getValue()));
	}

	@Test
	public void commoditySearchThatCannotReachTheServerSaysSoAndStops() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2001");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		order.gFrag.commodity.getButton().performClick();
		Activity picker = open(shadowOf(order).getNextStartedActivity());
		View progress = picker.findViewById(R.id.progressBar);
		// Waits for the picker's first load to finish before the server is stopped.
		assertTrue(waitFor(() -> progress.getVisibility() == View.GONE));
		server.stop();
		EditText box = (EditText) picker.findViewById(R.id.txtSearch);
		box.setText("GEN");
		// Starts the search from the keyboard's search action, as a user does.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(waitFor(() -> progress.getVisibility() == View.GONE));
		assertEquals("An error has occurred. Unable to get records. Please try again later.", ShadowToast.getTextOfLatestToast());
	}

	/** Search screen's add menu, then the shipper and consignee ids and the scheduled times of a new order. */
	static OrderActivity newOrder(Activity home) {
		home.findViewById(R.id.btnOrders).performClick();
		OrderSearchActivity search = (OrderSearchActivity) next(home);
		assertTrue(shadowOf(search).clickMenuItem(R.id.menu_add));
		OrderActivity order = (OrderActivity) next(search);
		// A new order is ready once the static order exists and the progress dialog is closed.
		assertTrue(waitFor(() -> OrderActivity.order != null && !order.pd.isShowing()));

		type(order.gFrag.shipperId.getEditText(), "BLUETU");
		// Typing a location id makes the screen look up its name, which arrives later.
		assertTrue(waitFor(() -> "Bluestem Tulsa Warehouse".equals(order.gFrag.shipperName.getText().toString())));
		type(order.gFrag.consigneeId.getEditText(), "ACMECH");
		assertTrue(waitFor(() -> "Acme Foods Chicago DC".equals(order.gFrag.consigneeName.getText().toString())));
		// 24 × 3600 × 1000 = 86,400,000 milliseconds in a day.
		long day = 24L * 3600 * 1000;
		order.gFrag.scheduledShipEarly.setDate(new Date(System.currentTimeMillis() + day));
		// Typing the date field's own text back fires its focus listener, so the date set above is
		// applied.
		type(order.gFrag.scheduledShipEarly.getEditText(), order.gFrag.scheduledShipEarly.getText());
		// Delivery is set one day after shipping, two days from now.
		order.gFrag.scheduledDelEarly.setDate(new Date(System.currentTimeMillis() + 2 * day));
		type(order.gFrag.scheduledDelEarly.getEditText(), order.gFrag.scheduledDelEarly.getText());
		return order;
	}

	@Test
	public void newOrderIsStoredAndShownAgain() {
		Activity home = signIn("office", "office1");
		OrderActivity order = newOrder(home);
		pick(order, order.gFrag.commodity.getButton(), "GEN");

		OrderViewTest.page(order, 2);
		pick(order, order.rFrag.customerId.getButton(), "BLUEST");
		assertTrue(waitFor(() -> "BLUEST".equals(order.rFrag.customerId.getText())));
		send(order);

		RowOrders sent = (RowOrders) order.getIntent().getSerializableExtra("data");
		// The server assigns the new order's id.
		assertNotNull(sent.getString("id"));
		OrderActivity again = OrderSearchTest.openOrder(home, sent.getString("id"));
		assertEquals("Bluestem Tulsa Warehouse", again.gFrag.shipperName.getText().toString());
		assertEquals("Acme Foods Chicago DC", again.gFrag.consigneeName.getText().toString());
		assertEquals("GEN", again.gFrag.commodity.getText());
	}

	@Test
	public void newOrderWithoutCustomerIsRefusedByTheServer() {
		OrderActivity order = newOrder(signIn("office", "office1"));
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_send));
		assertTrue(waitFor(() -> !order.pd.isShowing()));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals("A customer is required to save an order.", ShadowToast.getTextOfLatestToast());
		// The refused new order stays in mode 0.
		assertEquals(0, OrderActivity.MODE);
	}

	@Test
	public void orderWithoutTimesIsNotSent() {
		Activity home = signIn("office", "office1");
		home.findViewById(R.id.btnOrders).performClick();
		OrderSearchActivity search = (OrderSearchActivity) next(home);
		assertTrue(shadowOf(search).clickMenuItem(R.id.menu_add));
		OrderActivity order = (OrderActivity) next(search);
		assertTrue(waitFor(() -> OrderActivity.order != null && !order.pd.isShowing()));
		// No scheduled times were entered, so the screen refuses the send itself and the toast
		// shows without waiting.
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_send));
		assertEquals("You must have a scheduled arrival time for all stops.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, OrderActivity.MODE);
	}
}
