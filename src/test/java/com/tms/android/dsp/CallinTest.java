/*
 * Drives the call-in screens through Robolectric as the office user. An order's or a movement's
 * call-in list is opened from its menu, a row is tapped to show one call-in, and a new call-in is
 * filled in on the create screen and sent. The static helpers chain the screens in the order the
 * app starts them. Each helper waits for the next started activity or for a filled adapter before
 * it moves on, because searches and loads finish later. A created call-in is checked by reading
 * the list again and expecting it to have grown from one row to two.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.AppTestBase;
import com.tms.android.R;
import com.tms.android.equip.DriverActivity;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.views.DateTimeEdit;

/** O9, O10: an order's and a movement's call-ins are listed and shown; a call-in is created for a movement. */
public class CallinTest extends AppTestBase {

	/** Waits for the call-in list to hold the number of rows. */
	static ListView rows(CallinListActivity list, int count) {
		// The loop waits until the adapter exists and holds exactly count rows. Matching the exact
		// count lets the creation test tell the reloaded list (2 rows) from the first one (1 row).
		ListView view = (ListView) list.findViewById(R.id.listView);
		assertTrue(waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == count));
		return view;
	}

	/** Picks the first city that a search for "Oklahoma" finds in the call-in's city picker. */
	static void pickCity(Activity create) {
		create.findViewById(R.id.city).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue. The same intent
		// object is needed below to send the picked city back to the create screen.
		Intent cityIntent = shadowOf(create).getNextStartedActivity();
		Activity cities = open(cityIntent);
		EditText box = (EditText) cities.findViewById(R.id.txtSearch);
		box.setText("Oklahoma");
		// The search runs from the keyboard's search action, as if the user pressed search.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView cityRows = (ListView) cities.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> cityRows.getAdapter() != null && cityRows.getAdapter().getCount() > 0));
		// Taps the first match, which sets the picker's result intent that is handed back below.
		cityRows.performItemClick(null, 0, 0);
		// The picker's result is passed back by hand through receiveResult. It is paired with the
		// intent that started the picker, so the create screen can match the result to its city
		// request.
		shadowOf(create).receiveResult(cityIntent, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
	}

	static CallinViewActivity tapCallin(CallinListActivity list, ListView view, int row) {
		view.performItemClick(null, row, row);
		// The tap may start the view screen only after a post. peek leaves the intent queued so
		// that next can open it.
		assertTrue(waitFor(() -> shadowOf(list).peekNextStartedActivity() != null));
		return (CallinViewActivity) next(list);
	}

	static String text(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void ordersCallinsAreListedAndShownWithLinks() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2001");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_callins));
		CallinListActivity list = (CallinListActivity) next(order);
		// Order 2001 is expected to hold exactly one call-in.
		CallinViewActivity callin = tapCallin(list, rows(list, 1), 0);
		assertEquals("Running on time.", text(callin, R.id.remarks));
		assertEquals("Olivia Office", text(callin, R.id.enteredBy));
		assertEquals("35", text(callin, R.id.returnTemp));

		// Follows the driver id link. It then checks that the driver screen received the row for
		// the call-in's driver.
		DriverActivity driver = (DriverActivity) OrderViewTest.follow(callin, callin.findViewById(R.id.driverId));
		assertEquals("DRV1", ((RowDriver) driver.getIntent().getSerializableExtra("data")).getString("id"));
	}

	/** Home screen's Movements button, a search for the movement, its call-ins menu. */
	static CallinListActivity movementCallins(Activity home, String id) {
		home.findViewById(R.id.btnMovements).performClick();
		MovementSearchActivity search = (MovementSearchActivity) next(home);
		EditText box = (EditText) search.findViewById(R.id.txtSearch);
		box.setText(id);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView found = (ListView) search.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0));
		found.performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> shadowOf(search).peekNextStartedActivity() != null));
		MovementActivity movement = (MovementActivity) next(search);
		assertTrue(shadowOf(movement).clickMenuItem(R.id.menu_callins));
		return (CallinListActivity) next(movement);
	}

	@Test
	public void callinCreatedForAMovementIsListedAndShown() {
		// Movement 3001 starts with one call-in, so after sending, the list should hold two.
		CallinListActivity list = movementCallins(signIn("office", "office1"), "3001");
		rows(list, 1);
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_create_callin));
		// The intent is kept so that the create screen's result can later be delivered to the list
		// against it.
		Intent started = shadowOf(list).getNextStartedActivity();
		CallinCreateActivity create = (CallinCreateActivity) open(started);

		pickCity(create);

		((DateTimeEdit) create.findViewById(R.id.callTime)).setDate(new Date());
		((EditText) create.findViewById(R.id.temperature)).setText("36");
		((EditText) create.findViewById(R.id.remarksText)).setText("Past Oklahoma City.");
		// With city, call time, temperature and remarks set, sending is expected to finish the
		// create screen.
		assertTrue(shadowOf(create).clickMenuItem(R.id.menu_report_send));
		assertTrue(waitFor(() -> create.isFinishing()));
		// Delivers RESULT_OK to the list for the create request. The list must then reload for a
		// second row to appear.
		shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);

		// The new call-in is expected at row 0, ahead of the older one.
		CallinViewActivity callin = tapCallin(list, rows(list, 2), 0);
		assertEquals("Past Oklahoma City.", text(callin, R.id.remarks));
		assertEquals("36", text(callin, R.id.returnTemp));
		// startsWith is used because the shown location may carry more text after the city name.
		assertTrue(text(callin, R.id.currentLocation).startsWith("Oklahoma City"));
	}

	@Test
	public void callinWithoutCityIsNotSent() {
		CallinListActivity list = movementCallins(signIn("office", "office1"), "3001");
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_create_callin));
		CallinCreateActivity create = (CallinCreateActivity) open(shadowOf(list).getNextStartedActivity());
		assertTrue(shadowOf(create).clickMenuItem(R.id.menu_report_send));
		// Runs the pending main-looper tasks so the toast has been shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("A city is required to create a callin.", ShadowToast.getTextOfLatestToast());
		// The create screen stays open because nothing was sent.
		assertTrue(!create.isFinishing());
	}

	@Test
	public void cityPickedBeforeTheScreenTurnsIsSent() {
		CallinListActivity list = movementCallins(signIn("office", "office1"), "3001");
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_create_callin));
		// The screen is built through a controller rather than opened, so it can be recreated the
		// way a screen rotation would.
		ActivityController<? extends Activity> controller = build(shadowOf(list).getNextStartedActivity());
		pickCity(controller.get());

		// recreate destroys the activity and rebuilds it from saved state. Sending can then finish
		// only if the city picked before survived the rebuild.
		Activity create = controller.recreate().get();
		assertTrue(shadowOf(create).clickMenuItem(R.id.menu_report_send));
		assertTrue(waitFor(() -> create.isFinishing()));
	}
}
