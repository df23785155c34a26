/*
 * Opens order 2001 and goes through its pager pages, checking field values and what each link
 * starts. `page` switches the pager position and runs pending main-thread work. `follow` clicks a
 * view and waits for the screen it starts. The phone link and the address link are checked as
 * intents. The shipper, customer, charges and movement links open app screens.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.AppTestBase;
import com.tms.android.R;
import com.tms.android.ar.CustomerActivity;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;

/** O2: an order's general, stops, rating and movements pages show the server's record, and their links open what they name (the dialer and map as intents). */
public class OrderViewTest extends AppTestBase {

	/** Shows the page of the order screen. */
	static void page(OrderActivity order, int position) {
		order.mViewPager.setCurrentItem(position);
		// Idling lets the new page's fragment create its views before they are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view and opens the screen it starts once the background lookup is done. */
	static Activity follow(Activity from, android.view.View view) {
		view.performClick();
		// The link's target opens after a background lookup, so the test waits for it.
		assertTrue("nothing opened", waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		return next(from);
	}

	@Test
	public void pagesShowTheOrderAndLinksOpenWhatTheyName() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2001");
		assertEquals("Bluestem Tulsa Warehouse", order.gFrag.shipperName.getText().toString());
		assertEquals("Acme Foods Chicago DC", ((EditText) order.findViewById(R.id.consigneeName)).getText().toString());

		order.findViewById(R.id.shipperContactPhone).performClick();
		Intent dialer = shadowOf(order).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dialer.getAction());
		assertEquals("tel", dialer.getData().getScheme());
		android.content.pm.PackageInfo maps = new android.content.pm.PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new android.content.pm.ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		// Installs a maps package so the address click finds an app to send the location to.
		shadowOf(order.getPackageManager()).installPackage(maps);
		order.findViewById(R.id.shipperAddress).performClick();
		Intent map = shadowOf(order).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map query carries the shipper's coordinates.
		assertEquals("geo:0,0?q=36.1540,-95.9928", map.getData().toString());

		LocationActivity location = (LocationActivity) follow(order, order.gFrag.shipperName);
		assertEquals("BLUETU", ((RowLocation) location.getIntent().getSerializableExtra("data")).getString("id"));

		page(order, 1);
		// Order 2001 has 3 stops.
		assertEquals(3, order.sFrag.getStopAdapter().getCount());

		page(order, 2);
		assertEquals("ACME", order.rFrag.customerId.getText());
		CustomerActivity customer = (CustomerActivity) follow(order, order.rFrag.customerId.getEditText());
		assertEquals("ACME", ((RowCustomer) customer.getIntent().getSerializableExtra("data")).getId());

		// The other-charges total links to the charges list, which holds one charge.
		OrderOtherChargeListActivity charges = (OrderOtherChargeListActivity) follow(order, order.rFrag.otherChargeTotal.getEdit());
		assertEquals(1, ((ListView) charges.findViewById(R.id.listView)).getAdapter().getCount());

		page(order, 3);
		ListView moves = null;
		for (Fragment f : order.getSupportFragmentManager().getFragments()) {
			// If several movements fragments exist, the last one found is used.
			if (f instanceof MovementsListFragment) {
				moves = (ListView) f.getView().findViewById(R.id.listView);
			}
		}
		assertEquals(1, moves.getAdapter().getCount());
		moves.performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> shadowOf(order).peekNextStartedActivity() != null));
		MovementActivity movement = (MovementActivity) next(order);
		assertEquals("3001", ((RowMovement) movement.getIntent().getSerializableExtra("data")).getString("id"));
		// Opening a movement leaves the order screen's own "data" extra as order 2001.
		assertEquals("2001", ((RowOrders) order.getIntent().getSerializableExtra("data")).getString("id"));
	}
}
