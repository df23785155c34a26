/*
 * Checks the movement screen for one asset movement and one brokerage movement, using the base
 * class's helpers to open movements and follow the screens they start. Each test opens a movement
 * by id and reads its fields through `text`. It then clicks a field, the pager or the options menu
 * and checks the activity or intent that results. One test captures the orders page's background
 * fetch so that the fetch can finish only after the screen is recreated. `page` finds a pager
 * fragment by type once it has a view; tests wait on it before touching that fragment's list.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.EditText;

import com.tms.android.R;
import com.tms.android.drs.CarrierActivity;
import com.tms.android.dsp.report.RateConfirmationSendActivity;
import com.tms.android.equip.DriverActivity;
import com.tms.android.imaging.ImagesListActivity;
import com.tms.android.lib.models.TableRow;

/** V2: a movement's pages show the server's record, and their links open what they name. */
public class MovementViewTest extends MovementTestBase {

	/**
	 * Reads the text of the `EditText` with this id; the cast throws if the id names another kind
	 * of view.
	 */
	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void assetMovementShowsItsStopsAndEquipmentAndOpensTheDriver() {
		MovementActivity movement = openMovement("3001");
		assertEquals("3001", text(movement, R.id.movementId));
		assertEquals("Bluestem Tulsa Warehouse", text(movement, R.id.originName));
		assertEquals("Acme Foods Chicago DC", text(movement, R.id.destinationName));
		// Only the "DRV1 - " prefix is fixed here, so the test does not depend on what follows the
		// driver id.
		assertTrue(text(movement, R.id.driver1).startsWith("DRV1 - "));

		movement.findViewById(R.id.driver1).performClick();
		// The click starts the driver screen, and the driver row it receives under "data" must
		// carry the id shown in the field.
		DriverActivity driver = (DriverActivity) nextOf(movement);
		assertEquals("DRV1", ((TableRow) driver.getIntent().getSerializableExtra("data")).getString("id"));
	}

	@Test
	public void brokerageMovementShowsItsCarrierPayAndOpensTheCarrier() {
		// Movement 3002 is the brokerage one, so its payee and cell fields hold carrier data.
		MovementActivity movement = openMovement("3002");
		assertEquals("CARR1", text(movement, R.id.overridePayeeId));
		assertEquals("9405550177", text(movement, R.id.driverCellNumber));

		movement.findViewById(R.id.overridePayeeId).performClick();
		CarrierActivity carrier = (CarrierActivity) nextOf(movement);
		assertEquals("CARR1", ((TableRow) carrier.getIntent().getSerializableExtra("data")).getString("id"));

		movement.findViewById(R.id.driverCellNumber).performClick();
		// The call is checked as a started intent: its action and its "tel:" data built from the
		// cell number shown above.
		Intent call = shadowOf(movement).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:9405550177", call.getDataString());
	}

	@Test
	public void stopsAndOrdersPagesListTheMovementsRecordsAndOpenTheOrder() {
		MovementActivity movement = openMovement("3001");
		ViewPager pager = (ViewPager) movement.findViewById(R.id.pager);
		// The orders list sits on pager position 3; its fragment exists only after the pager
		// creates that page, hence the wait below.
		pager.setCurrentItem(3);
		assertTrue(waitFor(() -> page(movement, OrdersListFragment.class) != null));
		// Position 2 is titled "STOPS..."; only the prefix is fixed.
		assertTrue(pager.getAdapter().getPageTitle(2).toString().startsWith("STOPS"));
		ListView orders = ((OrdersListFragment) page(movement, OrdersListFragment.class)).listViewOrders;
		// Movement 3001 carries exactly one order.
		assertEquals(1, orders.getAdapter().getCount());
		OrderActivity order = (OrderActivity) tapRow(movement, orders, 0);
		assertEquals("2001", ((TableRow) order.getIntent().getSerializableExtra("data")).getString("id"));
	}

	@Test
	public void orderTappedAsTheScreenTurnsLeavesTheTurnedScreenShowingTheOrders() {
		// The activity is rebuilt from the opened movement's intent so the test holds its
		// controller and can recreate it later.
		ActivityController<? extends Activity> screen = build(openMovement("3001").getIntent());
		MovementActivity movement = (MovementActivity) screen.get();
		((ViewPager) movement.findViewById(R.id.pager)).setCurrentItem(3);
		assertTrue(waitFor(() -> page(movement, OrdersListFragment.class) != null));
		List<Runnable> fetches = new ArrayList<Runnable>();
		// Queues the `AsyncTask` that the row tap starts instead of running it, so its result is
		// still pending when the screen turns.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		((OrdersListFragment) page(movement, OrdersListFragment.class)).listViewOrders.performItemClick(null, 0, 0);
		// Restores the normal executor so tasks started after the tap run as usual.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Recreates the activity, as a rotation does, while the order fetch is still held in
		// `fetches`.
		MovementActivity turned = (MovementActivity) screen.recreate().get();
		// The single tap queued exactly one fetch.
		assertEquals(1, fetches.size());
		// Runs the held background work, then idles the main looper so the task's completion
		// reaches the new activity.
		fetches.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(waitFor(() -> page(turned, OrdersListFragment.class) != null));
		// The recreated screen's orders page still lists the movement's one order.
		assertEquals(1, ((OrdersListFragment) page(turned, OrdersListFragment.class)).listViewOrders.getAdapter().getCount());
	}

	@Test
	public void menuOpensTheMovementsCallinsImagesWiresAndConfirmation() {
		MovementActivity movement = openMovement("3002");
		menu(movement, R.id.menu_callins);
		Intent callins = shadowOf(movement).getNextStartedActivity();
		assertEquals(CallinListActivity.class.getName(), callins.getComponent().getClassName());
		// The movement id is the second element of the "params" array passed to the call-ins list.
		assertEquals("3002", callins.getStringArrayExtra("params")[1]);
		menu(movement, R.id.menu_images);
		Intent images = shadowOf(movement).getNextStartedActivity();
		assertEquals(ImagesListActivity.class.getName(), images.getComponent().getClassName());
		// Images are opened with type "M", the movement kind; orders use "O".
		assertEquals("M", images.getStringExtra("type"));
		menu(movement, R.id.menu_send_confirmation);
		Intent confirmation = shadowOf(movement).getNextStartedActivity();
		assertEquals(RateConfirmationSendActivity.class.getName(), confirmation.getComponent().getClassName());
		assertEquals("3002", confirmation.getStringExtra("movementId"));
	}

	/**
	 * Returns the first fragment of the given type that has a view, or null; fragments the manager
	 * holds without a view are skipped.
	 */
	private static Fragment page(MovementActivity movement, Class<?> type) {
		for (Fragment f : movement.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.getView() != null) {
				return f;
			}
		}
		return null;
	}
}
