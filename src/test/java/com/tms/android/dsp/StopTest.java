/*
 * Tests an order's stops. tapStop switches the order to its stops page, clicks a row and returns
 * the intent it started, or null when nothing started. addStop uses the add row to create a stop
 * at a location entered by id. The tests cover opening a stop and following its name to the
 * location, editing a stop and sending it with the order, discarding edits, refusing a stop with
 * no arrival time, and adding a stop to an existing order and to a new one. Where a stop is sent,
 * its result is handed to the order by hand and the main looper is idled before the order is used
 * again.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.AppTestBase;
import com.tms.android.R;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.models.RowStop;

/** O6: an order's stops list opens each stop; a stop edited while the order is edited is stored with the order. */
public class StopTest extends AppTestBase {

	/** Taps the row of the order's stops page (row 0 is the add row) and returns the intent it started, if any. */
	static Intent tapStop(OrderActivity order, int row) {
		// Page 1 is the stops page; the list is found in the view of the order's sFrag fragment,
		// which must exist by then.
		OrderViewTest.page(order, 1);
		ListView list = (ListView) order.sFrag.getView().findViewById(R.id.listView);
		list.performItemClick(null, row, row);
		// Idles the main looper so the click has been handled before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(order).getNextStartedActivity();
	}

	/** Adds a stop-off at PFLTUL through the stops page's add row, as the user fills it in. */
	private static void addStop(OrderActivity order, java.util.Date arrival) {
		Intent started = tapStop(order, 0);
		StopActivity stop = (StopActivity) open(started);
		// Only the id is typed; the wait checks that the stop name was then looked up from it.
		OrderEditTest.type(stop.locationId.getEditText(), "PFLTUL");
		assertTrue(waitFor(() -> "Prairie Freight Tulsa Yard".equals(((EditText) stop.findViewById(R.id.stopName)).getText().toString())));
		stop.scheduledArrivalEarly.setDate(arrival);
		((android.widget.Spinner) stop.findViewById(R.id.type)).setSelection(2);
		assertTrue(shadowOf(stop).clickMenuItem(R.id.menu_send));
		assertTrue(stop.isFinishing());
		shadowOf(order).receiveResult(started, Activity.RESULT_OK, shadowOf(stop).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stopOpensFromTheListAndLinksToItsLocation() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2001");
		assertNull("the add row does nothing while the order is only shown", tapStop(order, 0));
		// Row 2 is the second stop, because row 0 is the add row.
		StopActivity stop = (StopActivity) open(tapStop(order, 2));
		assertEquals("Acme Foods Chicago DC", ((EditText) stop.findViewById(R.id.stopName)).getText().toString());
		assertEquals("Lou Dock", ((EditText) stop.findViewById(R.id.contactName)).getText().toString());

		// Following the stop name opens the location screen, which gets the stop's location as a
		// serialized row under "data".
		LocationActivity location = (LocationActivity) OrderViewTest.follow(stop, stop.findViewById(R.id.stopName));
		assertEquals("ACMECH", ((RowLocation) location.getIntent().getSerializableExtra("data")).getString("id"));
	}

	@Test
	public void editedStopIsSentWithTheOrder() {
		Activity home = signIn("office", "office1");
		OrderActivity order = OrderSearchTest.openOrder(home, "2003");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		Intent started = tapStop(order, 2);
		StopActivity stop = (StopActivity) open(started);
		// 12000 is the stored weight before the edit; both changed fields are checked again after
		// reopening the order.
		assertEquals("12000", ((EditText) stop.findViewById(R.id.stopWeight)).getText().toString());
		((EditText) stop.findViewById(R.id.contactName)).setText("Rita Feed");
		((EditText) stop.findViewById(R.id.stopWeight)).setText("11800");
		assertTrue(shadowOf(stop).clickMenuItem(R.id.menu_send));
		assertTrue(stop.isFinishing());
		shadowOf(order).receiveResult(started, Activity.RESULT_OK, shadowOf(stop).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		OrderEditTest.send(order);

		OrderActivity again = OrderSearchTest.openOrder(home, "2003");
		StopActivity reopened = (StopActivity) open(tapStop(again, 2));
		assertEquals("Rita Feed", ((EditText) reopened.findViewById(R.id.contactName)).getText().toString());
		assertEquals("11800", ((EditText) reopened.findViewById(R.id.stopWeight)).getText().toString());
	}

	@Test
	public void discardedStopEditsAreDroppedAndTheStopIsOnlyShown() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2003");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		StopActivity stop = (StopActivity) open(tapStop(order, 2));
		EditText weight = (EditText) stop.findViewById(R.id.stopWeight);
		weight.setText("11800");
		assertTrue(shadowOf(stop).clickMenuItem(R.id.menu_cancel));
		// The positive button of the cancel dialog discards the edits, so the weight returns to
		// 12000.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12000", weight.getText().toString());
		// After discarding, the send entry is no longer shown, because the stop is only shown from
		// then on.
		assertTrue(!shows(stop, R.id.menu_send));
	}

	@Test
	public void stopWithoutArrivalTimeIsNotReturned() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2003");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		StopActivity stop = (StopActivity) open(tapStop(order, 1));
		// A null date clears the arrival, so the send check refuses the stop.
		stop.scheduledArrivalEarly.setDate(null);
		assertTrue(shadowOf(stop).clickMenuItem(R.id.menu_send));
		assertEquals("Scheduled arrival time is required to update this stop.", ShadowToast.getTextOfLatestToast());
		assertTrue(!stop.isFinishing());
	}

	@Test
	public void stopAddedToAnExistingOrderIsStoredWithIt() {
		Activity home = signIn("office", "office1");
		OrderActivity order = OrderSearchTest.openOrder(home, "2003");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		// the day before the order's pickup, so the new stop is first
		addStop(order, new java.util.GregorianCalendar(2026, java.util.Calendar.DECEMBER, 20, 8, 0).getTime());
		OrderEditTest.send(order);

		OrderActivity again = OrderSearchTest.openOrder(home, "2003");
		// Row 1 holds the first stop, which is the added one because of its earlier arrival.
		assertEquals("PFLTUL", ((StopActivity) open(tapStop(again, 1))).locationId.getText());
	}

	@Test
	public void stopAddedToANewOrderIsStoredWithIt() {
		Activity home = signIn("office", "office1");
		OrderActivity order = OrderEditTest.newOrder(home);
		// between the new order's pickup and delivery, a day and two days from now
		addStop(order, new java.util.Date(System.currentTimeMillis() + 36L * 3600 * 1000));
		// Four rows: the add row plus the new order's pickup and delivery, with the added stop
		// between them.
		assertEquals(4, order.sFrag.getStopAdapter().getCount());

		OrderViewTest.page(order, 2);
		// A customer is picked on page 2 and awaited before the order is sent.
		OrderEditTest.pick(order, order.rFrag.customerId.getButton(), "BLUEST");
		assertTrue(waitFor(() -> "BLUEST".equals(order.rFrag.customerId.getText())));
		OrderEditTest.send(order);
		// After the send, the new order's id is read from the row carried in the order screen's
		// intent under "data".
		String id = ((com.tms.android.lib.models.RowOrders) order.getIntent().getSerializableExtra("data")).getString("id");

		OrderActivity again = OrderSearchTest.openOrder(home, id);
		// Row 2 is the middle stop, after the pickup in row 1.
		StopActivity middle = (StopActivity) open(tapStop(again, 2));
		assertEquals("PFLTUL", middle.locationId.getText());
		assertEquals("Stop off", ((android.widget.Spinner) middle.findViewById(R.id.type)).getSelectedItem().toString());
	}
}
