/*
 * Exercises the office user's carrier screens: search, opening a record, editing and sending it,
 * adding a carrier and the advanced search. Each save is checked by reopening the record from the
 * same search screen, so the value is read from a fresh record screen rather than the edited one.
 * The end of an edit is detected by the name fields becoming unfocusable.
 */
package com.tms.android.drs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;
import com.tms.android.lib.views.DateEdit;

/** C5 carrier search and C6 carrier record: view, edit, add, advanced search. */
public class CarrierTest extends AreaTestBase {

	/**
	 * Searches, taps the first row and waits for the name field. The wait's result is not
	 * asserted, so a record that never loads fails at the caller's first field check.
	 */
	private Activity openCarrier(Activity search, String text) {
		Activity carrier = tapRow(search, search(search, text), 0);
		waitFor(() -> carrier.findViewById(R.id.name) != null);
		return carrier;
	}

	/**
	 * Works only for EditText ids; any other view type throws ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void searchOpenEditAndOpenAgain() {
		Activity search = tap(signIn("office", "office1"), R.id.btnCarriers);
		assertEquals(CarrierSearchActivity.class, search.getClass());
		Activity carrier = openCarrier(search, "red");
		assertEquals("Red River Hauling", text(carrier, R.id.name));
		assertEquals("MC123456", text(carrier, R.id.mcNumber));
		// The liability date is a DateEdit, whose getText returns the string directly.
		assertEquals("12/31/2027", ((DateEdit) carrier.findViewById(R.id.liabiltyExpireDate)).getText());

		menu(carrier, R.id.menu_edit);
		((EditText) carrier.findViewById(R.id.legalName)).setText("Red River Hauling Inc");
		menu(carrier, R.id.menu_send);
		// After a successful send the form leaves edit mode, which shows as the field no longer
		// being focusable.
		assertTrue(waitFor(() -> !carrier.findViewById(R.id.legalName).isFocusable()));
		Activity again = openCarrier(search, "red");
		assertEquals("Red River Hauling Inc", text(again, R.id.legalName));
	}

	@Test
	public void anUnreadableDateShowsTheDateThatIsKept() {
		Activity carrier = openCarrier(tap(signIn("office", "office1"), R.id.btnCarriers), "red");
		menu(carrier, R.id.menu_edit);
		DateEdit expires = (DateEdit) carrier.findViewById(R.id.liabiltyExpireDate);
		expires.setText("13/45/2027");
		// Calling the focus listener with hasFocus false acts as leaving the field, which is when
		// the typed date is checked. An impossible month and day leave the earlier date in place.
		expires.getEditText().getOnFocusChangeListener().onFocusChange(expires.getEditText(), false);
		assertEquals("12/31/2027", expires.getText());
	}

	@Test
	public void editAfterTheScreenIsRecreated() {
		Activity search = tap(signIn("office", "office1"), R.id.btnCarriers);
		// The record screen is recreated before editing, so the edit and send must work on the
		// restored screen.
		Activity carrier = recreated(openCarrier(search, "red"));
		assertTrue(waitFor(() -> carrier.findViewById(R.id.legalName) != null));
		menu(carrier, R.id.menu_edit);
		((EditText) carrier.findViewById(R.id.legalName)).setText("Red River Hauling LLC");
		menu(carrier, R.id.menu_send);
		assertTrue(waitFor(() -> !carrier.findViewById(R.id.legalName).isFocusable()));
		assertEquals("Red River Hauling LLC", text(openCarrier(search, "red"), R.id.legalName));
	}

	@Test
	public void sendWithoutChangesSaysSo() {
		Activity search = tap(signIn("office", "office1"), R.id.btnCarriers);
		Activity carrier = openCarrier(search, "red");
		// Entering edit mode and sending without typing must be refused with a toast.
		menu(carrier, R.id.menu_edit);
		menu(carrier, R.id.menu_send);
		assertEquals("No values have changed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addThenFindIt() {
		Activity search = tap(signIn("office", "office1"), R.id.btnCarriers);
		menu(search, R.id.menu_add);
		Activity add = next(search);
		assertTrue(waitFor(() -> add.findViewById(R.id.name) != null && add.findViewById(R.id.name).isFocusable()));
		((EditText) add.findViewById(R.id.name)).setText("Blue Sky Freight");
		menu(add, R.id.menu_send);
		assertTrue(waitFor(() -> "Carrier added successfully.".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("Blue Sky Freight", text(openCarrier(search, "blue sky"), R.id.name));
	}

	@Test
	public void advancedSearchListsMatches() {
		Activity search = tap(signIn("office", "office1"), R.id.btnCarriers);
		menu(search, R.id.menu_advanced_search);
		Activity criteria = next(search);
		waitFor(() -> criteria.findViewById(R.id.name) != null);
		((EditText) criteria.findViewById(R.id.mcNumber)).setText("MC654321");
		// The criteria screen's advanced search menu opens the results screen. For that MC number
		// it must list exactly one carrier, whose row opens a CarrierActivity.
		menu(criteria, R.id.menu_advanced_search);
		Activity results = next(criteria);
		ListView list = (ListView) results.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> list.getAdapter() != null));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(CarrierActivity.class, tapRow(results, list, 0).getClass());
	}
}
