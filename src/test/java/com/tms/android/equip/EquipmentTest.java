/*
 * Exercises the driver, tractor and trailer screens as the office user: a test searches, opens a
 * record by tapping its first row, edits or adds, sends, and reopens the record through a new
 * search to confirm the change was kept. Tests treat a sent edit as done once the edited field
 * stops being focusable. An add screen counts as ready once its first field becomes focusable, and
 * a spinner left at position 0 fails the service-status check. Error paths check the toast each
 * rule shows, and that back or a stopped server finishes the screen.
 */
package com.tms.android.equip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.ThumbEdit;

/** C13/C14 drivers, C15/C16 tractors, C17 trailers: search, open, edit, add, advanced search; C18 driver picker. */
public class EquipmentTest extends AreaTestBase {

	private Activity open(Activity search, String text, int field) {
		Activity record = tapRow(search, search(search, text), 0);
		// The record's views may not be there when the screen opens; this waits for the given
		// field before callers read it.
		waitFor(() -> record.findViewById(field) != null);
		return record;
	}

	/** The text a user sees on the list's row. */
	private static String row(ListView list, int position) {
		// Builds the row's view straight from the adapter with no convert view, so no layout is
		// needed; the text joins id and name, e.g. DRV1 : Dan Driver.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.listText)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Runs the search screen's advanced search by year and answers the results screen, once its list is filled. */
	private static Activity advancedSearchByYear(Activity search, String year) {
		// The same menu item opens the criteria screen here and runs the search from it below.
		menu(search, R.id.menu_advanced_search);
		Activity criteria = next(search);
		waitFor(() -> criteria.findViewById(R.id.year) != null);
		type(criteria, R.id.year, year);
		menu(criteria, R.id.menu_advanced_search);
		Activity results = next(criteria);
		assertTrue(waitFor(() -> ((ListView) results.findViewById(R.id.searchListView)).getAdapter() != null));
		return results;
	}

	/** Opens the add screen from the search screen's menu, fills it and sends it. */
	private static void add(Activity search, int field, String value, String done, int... spinners) {
		menu(search, R.id.menu_add);
		Activity add = next(search);
		// The wait passes only once the field exists and is focusable, which the tests take as the
		// add screen being ready for input.
		assertTrue(waitFor(() -> add.findViewById(field) != null && add.findViewById(field).isFocusable()));
		type(add, field, value);
		// Each spinner goes to position 1, since position 0 is refused as an invalid service
		// status, as tractorNeedsAServiceStatus shows.
		for (int spinner : spinners) {
			((Spinner) add.findViewById(spinner)).setSelection(1);
		}
		menu(add, R.id.menu_send);
		// Success is seen through the add's toast text, which differs per record kind, e.g. Driver
		// added successfully.
		assertTrue(waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void driverSearchOpenEditAdd() {
		Activity search = tap(signIn("office", "office1"), R.id.btnDrivers);
		assertEquals("DRV1 : Dan Driver", row(search(search, "driver"), 0));
		Activity driver = open(search, "driver", R.id.lastName);
		assertEquals("Driver", text(driver, R.id.lastName));
		menu(driver, R.id.menu_edit);
		type(driver, R.id.licenseNumber, "D7654321");
		menu(driver, R.id.menu_send);
		// The license field stops being focusable once the send is done and editing ends.
		assertTrue(waitFor(() -> !driver.findViewById(R.id.licenseNumber).isFocusable()));
		// the home location, left as it was, still opens its location
		driver.findViewById(R.id.homeLocationId).performClick();
		assertTrue(waitFor(() -> shadowOf(driver).peekNextStartedActivity() != null));
		// The location screen gets the home location's row, id PFLTUL, as its data extra.
		assertEquals("PFLTUL", ((RowLocation) next(driver).getIntent().getSerializableExtra("data")).getString("id"));
		// Reopened through a new search, the license shows the value sent above.
		assertEquals("D7654321", text(open(search, "driver", R.id.lastName), R.id.licenseNumber));

		add(search, R.id.lastName, "Newman", "Driver added successfully.");
		// The lower-case search finds the capitalised name.
		assertEquals("Newman", text(open(search, "newman", R.id.lastName), R.id.lastName));
	}

	/** The record screen opened again and recreated, once it shows the field. */
	private static Activity recreated(Activity record, int field) {
		Activity again = recreated(record);
		assertTrue(waitFor(() -> again.findViewById(field) != null));
		return again;
	}

	@Test
	public void driverEditAfterTheScreenIsRecreated() {
		Activity search = tap(signIn("office", "office1"), R.id.btnDrivers);
		// Editing on the recreated screen must still send and be kept, which reopening the record
		// checks.
		Activity driver = recreated(open(search, "driver", R.id.lastName), R.id.licenseNumber);
		menu(driver, R.id.menu_edit);
		type(driver, R.id.licenseNumber, "D1112223");
		menu(driver, R.id.menu_send);
		assertTrue(waitFor(() -> !driver.findViewById(R.id.licenseNumber).isFocusable()));
		assertEquals("D1112223", text(open(search, "driver", R.id.lastName), R.id.licenseNumber));
	}

	@Test
	public void driverSendWithoutChangesEndsEditing() {
		Activity search = tap(signIn("office", "office1"), R.id.btnDrivers);
		assertSendWithoutChangesEndsEditing(open(search, "driver", R.id.lastName));
	}

	/** Edits the record and sends it unchanged: editing ends, so back leaves the screen. */
	private static void assertSendWithoutChangesEndsEditing(Activity record) {
		menu(record, R.id.menu_edit);
		menu(record, R.id.menu_send);
		// An unchanged send is refused with this toast, yet it ends editing, so back then finishes
		// the screen.
		assertEquals("No values have changed.", ShadowToast.getTextOfLatestToast());
		record.onBackPressed();
		assertTrue(record.isFinishing());
	}

	@Test
	public void driverKeepsAccentedLetters() {
		Activity search = tap(signIn("office", "office1"), R.id.btnDrivers);
		add(search, R.id.lastName, "Renée", "Driver added successfully.");
		// Searching by the plain prefix ren finds the name, and the accent survives the save and
		// the reload.
		assertEquals("Renée", text(open(search, "ren", R.id.lastName), R.id.lastName));
	}

	@Test
	public void driverAdvancedSearchByCity() {
		Activity search = tap(signIn("office", "office1"), R.id.btnDrivers);
		menu(search, R.id.menu_advanced_search);
		Activity criteria = next(search);
		waitFor(() -> criteria.findViewById(R.id.csz) != null);
		((GeocodedCityEdit) criteria.findViewById(R.id.csz)).setText("Tulsa, OK 74103");
		menu(criteria, R.id.menu_advanced_search);
		Activity results = next(criteria);
		ListView list = (ListView) results.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> list.getAdapter() != null));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void driverNeedsALastName() {
		Activity search = tap(signIn("office", "office1"), R.id.btnDrivers);
		Activity driver = open(search, "driver", R.id.lastName);
		menu(driver, R.id.menu_edit);
		type(driver, R.id.lastName, "");
		menu(driver, R.id.menu_send);
		assertEquals("Driver name is required to save this record.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tractorSearchOpenEditAdd() {
		Activity search = tap(signIn("office", "office1"), R.id.btnTractors);
		Activity tractor = open(search, "T101", R.id.make);
		assertEquals("Freightliner", text(tractor, R.id.make));
		assertEquals("2022", text(tractor, R.id.year));
		menu(tractor, R.id.menu_edit);
		type(tractor, R.id.model, "Cascadia Evolution");
		type(tractor, R.id.tag, "OKT111");
		menu(tractor, R.id.menu_send);
		assertTrue(waitFor(() -> !tractor.findViewById(R.id.model).isFocusable()));
		Activity again = open(search, "T101", R.id.make);
		assertEquals("Cascadia Evolution", text(again, R.id.model));
		assertEquals("OKT111", text(again, R.id.tag));

		// A new tractor needs both the service status and the who-to-pay spinner moved off
		// position 0.
		add(search, R.id.make, "Volvo", "Tractor added successfully.", R.id.serviceStatus, R.id.whoToPay);
	}

	@Test
	public void tractorAdvancedSearchByYear() {
		Activity results = advancedSearchByYear(tap(signIn("office", "office1"), R.id.btnTractors), "2021");
		ListView list = (ListView) results.findViewById(R.id.searchListView);
		assertEquals(1, list.getAdapter().getCount());
		// Only the 2021 tractor matches, and opening it shows make Kenworth.
		assertEquals("Kenworth", text(tapRow(results, list, 0), R.id.make));
	}

	@Test
	public void driverPickerFillsTheTractorsDriver() {
		Activity search = tap(signIn("office", "office1"), R.id.btnTractors);
		Activity tractor = open(search, "T101", R.id.make);
		menu(tractor, R.id.menu_edit);
		ThumbEdit driver = (ThumbEdit) tractor.findViewById(R.id.assignedDriver);
		driver.getButton().performClick();
		// The driver button starts the picker for a result; the recorded request is kept to hand
		// the answer back below.
		ShadowActivity.IntentForResult pick = shadowOf(tractor).getNextStartedActivityForResult();
		assertEquals("DRIVER_ALL", pick.intent.getStringExtra("kind"));
		Activity picker = open(pick.intent);
		ListView rows = (ListView) picker.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2));
		assertEquals("DRV2 : Eve Express", row(rows, 1));
		// Clicking row 1 makes the picker set its result to that driver's id, DRV2.
		rows.performItemClick(null, 1, 1);
		assertEquals("DRV2", shadowOf(picker).getResultIntent().getStringExtra("result"));
		// Robolectric matches the result to its request by the same intent, so the tractor's
		// result handler runs with the picker's intent and fills the field.
		shadowOf(tractor).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("DRV2", driver.getText());
	}

	@Test
	public void tractorNeedsAServiceStatus() {
		Activity search = tap(signIn("office", "office1"), R.id.btnTractors);
		Activity tractor = open(search, "T101", R.id.make);
		menu(tractor, R.id.menu_edit);
		((Spinner) tractor.findViewById(R.id.serviceStatus)).setSelection(0);
		menu(tractor, R.id.menu_send);
		assertEquals("You must select a valid service status.", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the tractor add screen from the search screen's menu, once its defaults have come. */
	private static Activity addTractor(Activity search) {
		menu(search, R.id.menu_add);
		Activity add = next(search);
		assertTrue(waitFor(() -> add.findViewById(R.id.make) != null && add.findViewById(R.id.make).isFocusable()));
		return add;
	}

	@Test
	public void tractorAddLeftBeforeAServiceStatusIsPicked() {
		Activity add = addTractor(tap(signIn("office", "office1"), R.id.btnTractors));
		// Back on the add screen asks before leaving; the positive button confirms, and the screen
		// finishes.
		add.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> add.isFinishing()));
	}

	@Test
	public void tractorSendWithoutAServiceStatusOrAChange() {
		Activity search = tap(signIn("office", "office1"), R.id.btnTractors);
		Activity add = addTractor(search);
		type(add, R.id.make, "Volvo");
		menu(add, R.id.menu_send);
		assertEquals("You must select a valid service status.", ShadowToast.getTextOfLatestToast());
		// The failed send leaves the screen in editing, with make still focusable.
		assertTrue(add.findViewById(R.id.make).isFocusable());

		// An existing tractor sent unchanged still ends editing.
		assertSendWithoutChangesEndsEditing(open(search, "T101", R.id.make));
	}

	@Test
	public void tractorAddWithTheServerGone() {
		Activity search = tap(signIn("office", "office1"), R.id.btnTractors);
		// Stopping the server before the add screen opens makes its request for default values
		// fail.
		server.stop();
		menu(search, R.id.menu_add);
		Activity add = next(search);
		assertTrue(waitFor(() -> "Could not get default tractor values.".equals(ShadowToast.getTextOfLatestToast())));
		// nothing to add or cancel without the defaults; back would read the tractor that never came
		assertTrue(add.isFinishing());
	}

	@Test
	public void trailerSearchOpenEditAddAndAdvancedSearch() {
		Activity search = tap(signIn("office", "office1"), R.id.btnTrailers);
		Activity trailer = open(search, "TR501", R.id.make);
		assertEquals("Utility", text(trailer, R.id.make));
		assertEquals("OKR501", text(trailer, R.id.licenseNo));
		menu(trailer, R.id.menu_edit);
		type(trailer, R.id.owner, "Leasing Co");
		menu(trailer, R.id.menu_send);
		assertTrue(waitFor(() -> !trailer.findViewById(R.id.owner).isFocusable()));
		assertEquals("Leasing Co", text(open(search, "TR501", R.id.make), R.id.owner));

		// A new trailer needs only the service status set.
		add(search, R.id.make, "Great Dane", "Trailer added successfully.", R.id.serviceStatus);

		// The 2019 search runs from the same trailer search screen and finds one trailer.
		ListView list = (ListView) advancedSearchByYear(search, "2019").findViewById(R.id.searchListView);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void trailerEditAfterTheScreenIsRecreated() {
		Activity search = tap(signIn("office", "office1"), R.id.btnTrailers);
		// The trailer screen, recreated after opening, must still save an edit.
		Activity trailer = recreated(open(search, "TR501", R.id.make), R.id.owner);
		menu(trailer, R.id.menu_edit);
		type(trailer, R.id.owner, "Fleet Leasing");
		menu(trailer, R.id.menu_send);
		assertTrue(waitFor(() -> !trailer.findViewById(R.id.owner).isFocusable()));
		assertEquals("Fleet Leasing", text(open(search, "TR501", R.id.make), R.id.owner));
	}
}
