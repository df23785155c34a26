/*
 * Covers the location screens as the office user. It checks quick search and open, following the
 * customer and salesperson links, and editing and saving. It also checks that a save with no
 * changes is refused, adding a new location, the server refusing one with no name, advanced search
 * by city, and cancelling an edit. Most tests reach a location through openLocation. A save is
 * detected by the static LocationActivity.MODE becoming 2. The result is then confirmed by
 * searching again and opening the stored record.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.AppTestBase;
import com.tms.android.R;
import com.tms.android.ar.CustomerActivity;
import com.tms.android.ar.SalespersonActivity;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowLocation;

/** O11, O12: the office user finds locations, opens, edits and adds one, and searches by city. */
public class LocationTest extends AppTestBase {

	/** LoadMaster's Locations button, a quick search and a tap on the first row found. */
	static LocationActivity openLocation(Activity home, String text) {
		// The path is the Locations button, a quick search, and a tap on the first row.
		home.findViewById(R.id.btnLocation).performClick();
		LocationSearchActivity search = (LocationSearchActivity) next(home);
		EditText box = (EditText) search.findViewById(R.id.txtSearch);
		box.setText(text);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) search.findViewById(R.id.searchListView);
		// Polls until the search has filled the list with at least one row.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		list.performItemClick(null, 0, 0);
		// The tap may start the location screen only after a post; peek leaves it queued for next.
		assertTrue(waitFor(() -> shadowOf(search).peekNextStartedActivity() != null));
		return (LocationActivity) next(search);
	}

	static String text(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void quickSearchOpensTheLocationWithItsLinks() {
		LocationActivity location = openLocation(signIn("office", "office1"), "acme");
		assertEquals("ACMECH", text(location, R.id.id));
		assertEquals("Acme Foods Chicago DC", text(location, R.id.name));
		assertEquals("Enter from Randolph Street, gate 2.", text(location, R.id.directions));

		// Follows the customer link through its edit text and checks that the customer screen
		// received the location's customer.
		CustomerActivity customer = (CustomerActivity) OrderViewTest.follow(location, location.genFrag.customerId.getEditText());
		assertEquals("ACME", ((RowCustomer) customer.getIntent().getSerializableExtra("data")).getId());
		SalespersonActivity salesperson = (SalespersonActivity) OrderViewTest.follow(location, location.genFrag.salespersonId.getEditText());
		// The salesperson screen carries a plain TableRow, so its id is read by column name.
		assertEquals("SAM", ((com.tms.android.lib.models.TableRow) salesperson.getIntent().getSerializableExtra("data")).getString("id"));
	}

	@Test
	public void editedLocationIsStoredAndShownAgain() {
		Activity home = signIn("office", "office1");
		LocationActivity location = openLocation(home, "DELTME");
		// Edit mode is entered before the name and directions are changed.
		assertTrue(shadowOf(location).clickMenuItem(R.id.menu_edit));
		((EditText) location.findViewById(R.id.name)).setText("Delta Paper Mill North");
		((EditText) location.findViewById(R.id.directions)).setText("Gate on River Street.");
		// Saving finishes later; the wait ends when the static MODE becomes 2.
		assertTrue(shadowOf(location).clickMenuItem(R.id.menu_send));
		assertTrue(waitFor(() -> LocationActivity.MODE == 2));

		// Reopening through search reads the stored record, not the edited screen.
		LocationActivity again = openLocation(home, "DELTME");
		assertEquals("Delta Paper Mill North", text(again, R.id.name));
		assertEquals("Gate on River Street.", text(again, R.id.directions));
	}

	@Test
	public void unchangedLocationIsNotSent() {
		LocationActivity location = openLocation(signIn("office", "office1"), "DELTME");
		assertTrue(shadowOf(location).clickMenuItem(R.id.menu_edit));
		// Send comes straight after edit with nothing changed. The toast is read at once, with no
		// waiting.
		assertTrue(shadowOf(location).clickMenuItem(R.id.menu_send));
		assertEquals("No values have changed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newLocationIsStoredAndFoundAgain() {
		Activity home = signIn("office", "office1");
		home.findViewById(R.id.btnLocation).performClick();
		LocationSearchActivity search = (LocationSearchActivity) next(home);
		assertTrue(shadowOf(search).clickMenuItem(R.id.menu_add));
		LocationActivity location = (LocationActivity) next(search);
		// Waits until the new location object exists and the name field takes touch input before
		// typing.
		assertTrue(waitFor(() -> location.genFrag.location != null && location.genFrag.name.isFocusableInTouchMode()));
		((EditText) location.findViewById(R.id.name)).setText("Green Valley Depot");
		((EditText) location.findViewById(R.id.addr1)).setText("8 Orchard Lane");
		// Chooses category WH through the category lookup button.
		OrderEditTest.pick(location, location.genFrag.category.getButton(), "WH");
		assertTrue(shadowOf(location).clickMenuItem(R.id.menu_send));
		assertTrue(waitFor(() -> LocationActivity.MODE == 2));
		// The saved id is read from the screen's intent. Only its start is checked, so any suffix
		// the server adds is allowed.
		String id = ((RowLocation) location.getIntent().getSerializableExtra("data")).getId();
		assertTrue(id.startsWith("GREENV"));

		// Searching for lowercase words of the name finds the new location again.
		LocationActivity again = openLocation(home, "green valley");
		assertEquals(id, text(again, R.id.id));
		assertEquals("8 Orchard Lane", text(again, R.id.addr1));
		// startsWith allows the category text to show more after the code.
		assertTrue(again.genFrag.category.getText().startsWith("WH"));
	}

	@Test
	public void newLocationWithoutNameIsRefusedByTheServer() {
		Activity home = signIn("office", "office1");
		home.findViewById(R.id.btnLocation).performClick();
		LocationSearchActivity search = (LocationSearchActivity) next(home);
		assertTrue(shadowOf(search).clickMenuItem(R.id.menu_add));
		LocationActivity location = (LocationActivity) next(search);
		assertTrue(waitFor(() -> location.genFrag.location != null && location.genFrag.name.isFocusableInTouchMode()));
		((EditText) location.findViewById(R.id.addr1)).setText("9 Nowhere Road");
		assertTrue(shadowOf(location).clickMenuItem(R.id.menu_send));
		// The server's reason arrives later as a toast. MODE staying 0 shows that no save
		// completed.
		assertTrue(waitFor(() -> "A name is required to save a location.".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, LocationActivity.MODE);
	}

	@Test
	public void advancedSearchFindsTheCitysLocations() {
		Activity home = signIn("office", "office1");
		home.findViewById(R.id.btnLocation).performClick();
		LocationSearchActivity search = (LocationSearchActivity) next(home);
		// The advanced search item opens a location screen that serves as the search form.
		assertTrue(shadowOf(search).clickMenuItem(R.id.menu_advanced_search));
		LocationActivity form = (LocationActivity) next(search);
		((com.tms.android.lib.views.GeocodedCityEdit) form.findViewById(R.id.csz)).setText("Tulsa, OK");
		((android.widget.Spinner) form.findViewById(R.id.isShipper)).setSelection(1);
		// Sending the form starts a result list, which carries its request in the params extra.
		assertTrue(shadowOf(form).clickMenuItem(R.id.menu_advanced_search));
		LocationSearchActivity found = (LocationSearchActivity) next(form);
		@SuppressWarnings("unchecked")
		HashMap<String, String> params = (HashMap<String, String>) found.getIntent().getSerializableExtra("params");
		// Only the city part of the city-state text reaches city_name.
		assertEquals("Tulsa", params.get("city_name"));
		ListView list = (ListView) found.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		// Exactly one shipper in that city is expected, BLUETU.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(0).toString().contains("BLUETU"));
	}

	@Test
	public void cancelledEditShowsTheNamesAndLinksAgain() {
		LocationActivity location = openLocation(signIn("office", "office1"), "DELTME");
		// The category text is captured before editing so it can be compared after cancelling.
		String category = location.genFrag.category.getText();
		assertTrue(shadowOf(location).clickMenuItem(R.id.menu_edit));
		assertTrue(shadowOf(location).clickMenuItem(R.id.menu_cancel));
		// Cancelling restores the shown category, and the customer link still opens the right
		// customer.
		assertEquals(category, location.genFrag.category.getText());
		CustomerActivity customer = (CustomerActivity) OrderViewTest.follow(location, location.genFrag.customerId.getEditText());
		assertEquals("DELTA", ((RowCustomer) customer.getIntent().getSerializableExtra("data")).getId());
	}
}
