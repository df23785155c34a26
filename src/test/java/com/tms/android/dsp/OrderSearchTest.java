/*
 * Covers finding orders two ways: a quick search by number from the search screen, and the search
 * form that reuses the order screen. `openOrder` signs in nothing itself; it starts from a home
 * screen and is reused by other tests to open an order. The tests wait on the result list's
 * adapter because results arrive in the background.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tms.android.AppTestBase;
import com.tms.android.R;
import com.tms.android.lib.models.RowOrders;

/** O1: the office user finds an order by its number and opens it, or finds orders by the search form. */
public class OrderSearchTest extends AppTestBase {

	/** Home screen's Orders button, then a quick search for the number, then a tap on the row found. */
	static OrderActivity openOrder(Activity home, String id) {
		home.findViewById(R.id.btnOrders).performClick();
		final OrderSearchActivity search = (OrderSearchActivity) next(home);
		EditText text = (EditText) search.findViewById(R.id.txtSearch);
		text.setText(id);
		// The search runs on the keyboard's search action, not on each typed character.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView list = (ListView) search.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		// A real row view is passed, built by the adapter, in case the click handler reads it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The order screen starts after a background step, so the test waits for it.
		assertTrue(waitFor(() -> shadowOf(search).peekNextStartedActivity() != null));
		return (OrderActivity) next(search);
	}

	@Test
	public void quickSearchOpensTheOrder() {
		OrderActivity order = openOrder(signIn("office", "office1"), "2001");
		assertEquals("2001", ((TextView) order.findViewById(R.id.id)).getText().toString());
	}

	/** Home screen's Orders button, then the search form with the shipper filled in, then its search. */
	private OrderActivity advancedSearchByShipper(String shipper) {
		Activity home = signIn("office", "office1");
		home.findViewById(R.id.btnOrders).performClick();
		OrderSearchActivity search = (OrderSearchActivity) next(home);
		assertTrue(shadowOf(search).clickMenuItem(R.id.menu_advanced_search));
		OrderActivity form = (OrderActivity) next(search);
		// The search form is the order screen in `MODE` 3.
		assertEquals(3, OrderActivity.MODE);
		form.gFrag.shipperId.setText(shipper);
		// The form's own advanced search item runs the search and starts the results screen.
		assertTrue(shadowOf(form).clickMenuItem(R.id.menu_advanced_search));
		return form;
	}

	@Test
	public void advancedSearchListsTheShippersOrders() {
		OrderSearchActivity found = (OrderSearchActivity) next(advancedSearchByShipper("BLUETU"));
		final ListView list = (ListView) found.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		// Shipper BLUETU has exactly two orders, listed 2001 then 2003.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2001", ((RowOrders) list.getAdapter().getItem(0)).getString("id"));
		assertEquals("2003", ((RowOrders) list.getAdapter().getItem(1)).getString("id"));
	}

	@Test
	public void advancedSearchWithTheServerGoneStopsItsProgress() {
		OrderActivity form = advancedSearchByShipper("BLUETU");
		// The server is stopped after the search was started, so the results screen's request
		// fails.
		server.stop();
		OrderSearchActivity found = (OrderSearchActivity) next(form);
		View progress = found.findViewById(R.id.progressBar);
		// After the failure the progress bar must still be hidden.
		assertTrue(waitFor(() -> progress.getVisibility() == View.GONE));
	}

	@Test
	public void quickSearchWithoutMatchListsNothing() {
		Activity home = signIn("office", "office1");
		home.findViewById(R.id.btnOrders).performClick();
		final OrderSearchActivity search = (OrderSearchActivity) next(home);
		EditText text = (EditText) search.findViewById(R.id.txtSearch);
		text.setText("9999");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView list = (ListView) search.findViewById(R.id.searchListView);
		// With no match the adapter is still set, with zero rows.
		assertTrue(waitFor(() -> list.getAdapter() != null));
		assertEquals(0, list.getAdapter().getCount());
	}
}
