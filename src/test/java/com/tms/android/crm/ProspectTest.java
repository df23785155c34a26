/*
 * Tests the CRM prospect screens through the UI, signed in as the office user. The tests cover the
 * CRM menu, quick and advanced search, the prospect's fields and the links that open the named
 * salesperson and users, and discarding, adding and editing a prospect. ProspectActionTest also
 * uses the static open helper to reach a prospect. After each save, waitForDialog lets the server
 * answer before toasts are read. Searching again then shows what was stored.
 */
package com.tms.android.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.tms.android.R;
import com.tms.android.ar.ArTestBase;
import com.tms.android.ar.SalespersonActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowSalesperson;
import com.tms.android.lib.models.RowUsers;

/** A7–A9: the office user opens the CRM menu, finds prospects, views, adds and edits them. */
public class ProspectTest extends ArTestBase {

	/** Signs in as the office user and opens the CRM menu from the home screen. */
	CRMMenuActivity openMenu() {
		return (CRMMenuActivity) tap(signIn("office", "office1"), R.id.btnCRM);
	}

	/** Finds the prospect by the text and opens the only match. */
	static ProspectActivity open(ProspectSearchActivity search, String text) {
		ListView list = search(search, text);
		// The search text must match exactly one prospect so that row 0 is certainly the one
		// meant.
		assertEquals(1, list.getAdapter().getCount());
		ProspectActivity prospect = (ProspectActivity) tapRow(search, list, 0);
		// Lets the prospect screen finish the setup it posted to the main looper before its fields
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		return prospect;
	}

	static void waitForDialog() {
		// Unlike the action screen's helper, a null dialog keeps this waiting, so it returns only
		// once ProspectActivity has created its progress dialog and it is not showing.
		waitFor(() -> ProspectActivity.pd != null && !ProspectActivity.pd.isShowing());
	}

	/** Taps the link field and opens the screen its background lookup starts. */
	static Activity follow(Activity from, android.view.View link) {
		// The named screen is started only after a lookup, so its start is awaited rather than
		// read straight after the click.
		link.performClick();
		assertTrue("nothing opened", waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		return next(from);
	}

	@Test
	public void crmMenuOpensProspectsAndTheCallList() {
		CRMMenuActivity menu = openMenu();
		assertEquals(ProspectSearchActivity.class, tap(menu, R.id.btnProspects).getClass());
		CallListActivity calls = (CallListActivity) tap(menu, R.id.btnCallList);
		// The call list fills asynchronously, so its adapter is awaited.
		assertTrue(waitFor(() -> calls.listView.getAdapter() != null));
	}

	@Test
	public void quickAndAdvancedSearchOpenTheProspect() {
		ProspectSearchActivity search = (ProspectSearchActivity) tap(openMenu(), R.id.btnProspects);
		ProspectActivity green = open(search, "green");
		assertEquals("GREENV", ((RowCustomer) green.getIntent().getSerializableExtra("data")).getId());

		menu(search, R.id.menu_advanced_search);
		ProspectActivity form = (ProspectActivity) next(search);
		shadowOf(Looper.getMainLooper()).idle();
		// The advanced form is a ProspectActivity; the trailing * lets the name match by prefix,
		// and the same menu id sends the query back as a search.
		form.generalFragment.editName.setText("Green*");
		menu(form, R.id.menu_advanced_search);
		ProspectSearchActivity found = (ProspectSearchActivity) next(form);
		ListView list = (ListView) found.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> list.getAdapter() != null));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("GREENV", ((RowCustomer) list.getAdapter().getItem(0)).getId());
	}

	@Test
	public void prospectShowsTheServersRecordAndItsLinksOpenWhatTheyName() {
		ProspectActivity green = open((ProspectSearchActivity) tap(openMenu(), R.id.btnProspects), "green");
		ProspectActivity.ProspectGeneralFragment general = green.generalFragment;
		assertEquals("Green Valley Grocers", general.editName.getText().toString());
		// The city field joins city, state and zip, and looked-up codes show as "code : name".
		assertEquals("Tulsa, OK 74103", general.editCSZ.getText());
		assertEquals("RET : Retail", general.editProspectType.getText());
		assertEquals("RITA : Rita Reyes", general.editSalesperson.getText());
		assertEquals("sam : Sam Sales", general.editSalesManager.getText());

		SalespersonActivity rita = (SalespersonActivity) follow(green, general.editSalesperson.getEditText());
		assertEquals("RITA", ((RowSalesperson) rita.getIntent().getSerializableExtra("data")).getId());
		UserActivity sam = (UserActivity) follow(green, general.editSalesManager.getEditText());
		assertEquals("sam", ((RowUsers) sam.getIntent().getSerializableExtra("data")).getId());
		// The user screen opens before its record is loaded, so the test waits until the name
		// field shows the server's value.
		assertTrue(waitFor(() -> "Sam Sales".equals(((android.widget.EditText) sam.findViewById(R.id.userName)).getText().toString())));
		UserActivity office = (UserActivity) follow(green, general.editOperationsUser.getEditText());
		assertEquals("office", ((RowUsers) office.getIntent().getSerializableExtra("data")).getId());
	}

	@Test
	public void discardedEditShowsTheStoredValuesAgain() {
		ProspectActivity green = open((ProspectSearchActivity) tap(openMenu(), R.id.btnProspects), "green");
		menu(green, R.id.menu_edit);
		green.generalFragment.editBridgeId.setText("ACME");
		menu(green, R.id.menu_cancel);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", green.generalFragment.editBridgeId.getText());
	}

	@Test
	public void addedAndEditedProspectsAreStoredAndShownAgain() {
		ProspectSearchActivity search = (ProspectSearchActivity) tap(openMenu(), R.id.btnProspects);
		menu(search, R.id.menu_add);
		ProspectActivity add = (ProspectActivity) next(search);
		waitForDialog();
		ProspectActivity.ProspectGeneralFragment general = add.generalFragment;
		menu(add, R.id.menu_send);
		// An empty form is refused on the device with the name message, before any server call.
		assertEquals("You must enter the prospect name to update this record.", ShadowToast.getTextOfLatestToast());

		general.editName.setText("Harbor Fish Co");
		general.editAddr1.setText("3 Pier Road");
		// Searches the city picker for Dallas and takes row 0, which stores as "Dallas, TX 75201".
		pick(add, general.editCSZ.getButtonOnClickListener(), "Dallas", 0);
		// Type spinner position 2 is stored as type_of "P".
		general.spinTypeOf.setSelection(2);
		// Opens the salesperson picker with no search text and takes row 0, which comes back as
		// SAM.
		pick(add, general.editSalesperson.getOnClickListener(), null, 0);
		menu(add, R.id.menu_send);
		waitForDialog();
		assertEquals("Prospect added successfully.", ShadowToast.getTextOfLatestToast());

		// The same search screen finds the added prospect, which proves it was stored.
		ProspectActivity harbor = open(search, "harbor");
		assertEquals("3 Pier Road", harbor.generalFragment.editAddr1.getText().toString());
		assertEquals("Dallas, TX 75201", harbor.generalFragment.editCSZ.getText());
		assertEquals("P", ((RowCustomer) harbor.getIntent().getSerializableExtra("data")).getString("type_of"));
		assertEquals("SAM : Sam Sales", harbor.generalFragment.editSalesperson.getText());

		menu(harbor, R.id.menu_edit);
		harbor.generalFragment.editWebsite.setText("www.harborfish.test");
		menu(harbor, R.id.menu_send);
		waitForDialog();
		assertEquals("www.harborfish.test", open(search, "harbor").generalFragment.editWebsite.getText().toString());
	}

	@Test
	public void savingAProspectTheServerNoLongerHasShowsItsAnswer() {
		ProspectActivity green = open((ProspectSearchActivity) tap(openMenu(), R.id.btnProspects), "green");
		menu(green, R.id.menu_edit);
		// Changing the loaded record's id to GONE sends the edit for a customer the server lacks,
		// and the toast shows its error.
		green.generalFragment.prospect.setString("id", "GONE");
		green.generalFragment.editWebsite.setText("www.gone.test");
		menu(green, R.id.menu_send);
		waitForDialog();
		assertEquals("No customer GONE", ShadowToast.getTextOfLatestToast());
	}
}
