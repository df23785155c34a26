/*
 * Drives the customer screens end to end with Robolectric against the test server. Each test signs
 * in as the office user, reaches the customer search, and then searches for, opens, adds or edits
 * a customer. The helpers chain in that order: openSearch or openMultiCurrencySearch yields the
 * search screen, open turns a search text into its single CustomerActivity, and waitForDialog
 * blocks until the screen's progress dialog has come and gone after a send. Multi-currency tests
 * change static settings that outlive a test, which the @After method resets.
 */
package com.tms.android.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.tms.android.R;
import com.tms.android.imaging.ImagesListActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.models.MultiCurrencyPreferences;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowSalesperson;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.CurrencyEdit;

/** A1–A3: the office user finds, views, adds and edits customers. */
public class CustomerTest extends ArTestBase {

	/** Signs in as the office user and opens the customer search from the home screen. */
	CustomerSearchActivity openSearch() {
		// tap presses the home screen's customers button, and the cast fails at once if anything
		// but the customer search opens.
		return (CustomerSearchActivity) tap(signIn("office", "office1"), R.id.btnCustomers);
	}

	/** Finds the customer by the text and opens the only match. */
	static CustomerActivity open(CustomerSearchActivity search, String text) {
		ListView list = search(search, text);
		// Exactly one match is required, so a search text that also hits another fixture customer
		// fails here rather than opening the wrong row.
		assertEquals(1, list.getAdapter().getCount());
		CustomerActivity customer = (CustomerActivity) tapRow(search, list, 0);
		// Runs the main looper's queued tasks so the customer screen's posted setup has happened
		// before callers read its fragments.
		shadowOf(Looper.getMainLooper()).idle();
		return customer;
	}

	static void waitForDialog() {
		// CustomerActivity.pd is static. While it is null no progress dialog has been created yet,
		// so the wait goes on, and it ends once one exists and is no longer showing. A dialog left
		// dismissed by an earlier step also satisfies it at once.
		waitFor(() -> CustomerActivity.pd != null && !CustomerActivity.pd.isShowing());
	}

	/**
	 * Signs in as the office user of a company with multi-currency, whose currencies hold one of
	 * its own, CAD, with no indicator colour stored, and opens the customer search.
	 */
	CustomerSearchActivity openMultiCurrencySearch() {
		Activity home = signIn("office", "office1");
		assertTrue(settled());
		// commit() writes synchronously, unlike apply(), so the flag is in place before the
		// customer search is opened below.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("multiCurrencyEnabled", true).commit();
		// The currency row carries only an id, a description and the in-company flag, and it has
		// no colour key.
		TableRow cad = new TableRow();
		cad.put("id", "CAD");
		cad.put("descr", "Canadian Dollar");
		cad.put("__availableInCurrentCompany", "Y");
		// currencyTypes is a static list, so this row would stay for later tests if
		// forgetCurrencySettings did not clear it.
		MultiCurrencyPreferences.currencyTypes.add(cad);
		return (CustomerSearchActivity) tap(home, R.id.btnCustomers);
	}

	/** The currency settings live as long as the JVM; the next test starts without these. */
	@After
	public void forgetCurrencySettings() throws Exception {
		// singletonObject is private and static. setAccessible lets reflection write it, and
		// set(null, null) takes a null target because no instance is involved.
		Field settings = MultiCurrencyPreferences.class.getDeclaredField("singletonObject");
		settings.setAccessible(true);
		settings.set(null, null);
		MultiCurrencyPreferences.currencyTypes.clear();
	}

	@Test
	public void quickAndAdvancedSearchOpenTheCustomer() {
		CustomerSearchActivity search = openSearch();
		// Quick search: the text finds one customer, and that customer's row passes its
		// RowCustomer to the screen in the "data" extra.
		CustomerActivity acme = open(search, "acme");
		assertEquals("ACME", ((RowCustomer) acme.getIntent().getSerializableExtra("data")).getId());
		assertEquals("Acme Foods", acme.generalFragment.name.getText().toString());

		// Advanced search takes two steps. From the search list it opens a blank customer screen
		// used as a form, and the same menu item on that form runs the query and opens a new
		// result list.
		menu(search, R.id.menu_advanced_search);
		CustomerActivity form = (CustomerActivity) next(search);
		shadowOf(Looper.getMainLooper()).idle();
		// The name pattern with a trailing asterisk must match exactly one fixture customer, as
		// checked below.
		form.generalFragment.name.setText("Blue*");
		menu(form, R.id.menu_advanced_search);
		CustomerSearchActivity found = (CustomerSearchActivity) next(form);
		ListView list = (ListView) found.findViewById(R.id.searchListView);
		// The result list fills asynchronously, so the adapter is awaited before its rows are
		// counted.
		assertTrue(waitFor(() -> list.getAdapter() != null));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("BLUEST", ((RowCustomer) list.getAdapter().getItem(0)).getId());
	}

	@Test
	public void advancedSearchWithTheServerGoneStopsItsProgress() {
		CustomerSearchActivity search = openSearch();
		menu(search, R.id.menu_advanced_search);
		CustomerActivity form = (CustomerActivity) next(search);
		shadowOf(Looper.getMainLooper()).idle();
		form.generalFragment.name.setText("Blue*");
		// The test server is stopped after the form is filled but before the query is sent, so the
		// request itself fails.
		server.stop();
		menu(form, R.id.menu_advanced_search);
		CustomerSearchActivity found = (CustomerSearchActivity) next(form);
		View progress = found.findViewById(R.id.progressBar);
		// The progress bar must end GONE even though no results arrive.
		assertTrue(waitFor(() -> progress.getVisibility() == View.GONE));
	}

	@Test
	public void aCustomerTappedWhileNoPermissionsAreLoadedOpens() {
		CustomerSearchActivity search = openSearch();
		ListView list = search(search, "acme");
		ContextWrapper.META = null; // as when the app is started again without its sign-in data
		// The click goes to the list itself, and the started intent is then read from the search
		// screen's queue without being opened.
		list.performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> shadowOf(search).peekNextStartedActivity() != null));
		// With no permission data loaded, the started intent must still carry addCommentEnabled as
		// true; the false default makes this fail if the extra is missing.
		assertTrue(shadowOf(search).getNextStartedActivity().getBooleanExtra("addCommentEnabled", false));
	}

	@Test
	public void aCompanyCurrencyWithNoColourCanBePickedForTheSearch() {
		CustomerSearchActivity search = openMultiCurrencySearch();
		menu(search, R.id.menu_advanced_search);
		CustomerActivity form = (CustomerActivity) next(search);
		shadowOf(Looper.getMainLooper()).idle();
		CurrencyEdit limit = form.generalFragment.creditLimit;
		// The credit limit's currency button opens an alert dialog whose spinner lists the search
		// options.
		limit.getButton().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.multicurrencySearchOption)).setSelection(2); // after TRANS and FUNC
		// Position 2 holds the CAD row only because openMultiCurrencySearch added it to
		// currencyTypes. Confirming and then idling the looper lets the choice reach the button's
		// label.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CAD", limit.getButton().getText().toString());
	}

	@Test
	public void theCurrencyButtonShowsOnceTheSavedCreditLimitHasAValue() {
		CustomerSearchActivity search = openMultiCurrencySearch();
		menu(search, R.id.menu_add);
		CustomerActivity add = (CustomerActivity) next(search);
		waitForDialog();
		CustomerActivity.CustomerGeneralFragment general = add.generalFragment;
		assertEquals(View.GONE, general.creditLimit.getButton().getVisibility()); // a new customer has no limit
		general.id.setText("NORTH");
		general.name.setText("Northwind Traders");
		// The button was GONE for the blank customer, and it must be VISIBLE once this limit of
		// 5000 has been sent and the progress dialog has closed.
		general.creditLimit.setText("5000");
		menu(add, R.id.menu_send);
		waitForDialog();
		assertEquals(View.VISIBLE, general.creditLimit.getButton().getVisibility());
	}

	@Test
	public void customerPagesAndLinksShowTheServersRecords() {
		CustomerActivity acme = open(openSearch(), "acme");
		CustomerActivity.CustomerGeneralFragment general = acme.generalFragment;
		assertEquals("1200 Lake Shore Drive", general.addr1.getText().toString());
		assertEquals("SAM", general.salesperson.getText());
		// Pages are addressed by index: 1 holds the contact list and 2 the comment list. Each list
		// is read only after idling the looper has let it fill.
		acme.mViewPager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Each list leads with its "add" row.
		assertEquals(2, ((ListView) acme.findViewById(R.id.contact_list)).getAdapter().getCount());
		acme.mViewPager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((ListView) acme.findViewById(R.id.comment_list)).getAdapter().getCount());
		acme.mViewPager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();

		// Tapping the salesperson field opens SalespersonActivity with a RowSalesperson in its
		// "data" extra. Its address field loads afterwards, hence the wait.
		general.salesperson.getEditText().performClick();
		assertTrue(waitFor(() -> shadowOf(acme).peekNextStartedActivity() != null));
		SalespersonActivity salesperson = (SalespersonActivity) next(acme);
		assertEquals("Sam Sales", ((RowSalesperson) salesperson.getIntent().getSerializableExtra("data")).getString("name"));
		assertTrue(waitFor(() -> "100 Depot Street".equals(((android.widget.EditText) salesperson.findViewById(R.id.address)).getText().toString())));

		// The images menu starts ImagesListActivity with type "C" and the customer's id, which are
		// read back from the started intent without opening it.
		menu(acme, R.id.menu_images);
		Intent images = shadowOf(acme).getNextStartedActivity();
		assertEquals(ImagesListActivity.class.getName(), images.getComponent().getClassName());
		assertEquals("C", images.getStringExtra("type"));
		assertEquals("ACME", images.getStringExtra("id"));
	}

	@Test
	public void tappingTheWebsiteOpensItInTheBrowser() {
		CustomerActivity acme = open(openSearch(), "acme");
		// A test activity is registered for http VIEW intents with the default category.
		// checkActivities(true) makes startActivity throw when nothing resolves, so the click
		// below proves the website intent finds a handler.
		ComponentName browser = new ComponentName("test.browser", "test.browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(acme.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(acme.getPackageManager()).addIntentFilterForActivity(browser, web);
		shadowOf(acme.getApplication()).checkActivities(true);
		acme.generalFragment.website.performClick();
		assertEquals("http://www.acmefoods.test", shadowOf(acme).getNextStartedActivity().getDataString());
	}

	@Test
	public void addedAndEditedCustomersAreStoredAndShownAgain() {
		CustomerSearchActivity search = openSearch();
		// Adding uses the same CustomerActivity, and its progress dialog must finish before the
		// fields are filled.
		menu(search, R.id.menu_add);
		CustomerActivity add = (CustomerActivity) next(search);
		waitForDialog();
		CustomerActivity.CustomerGeneralFragment general = add.generalFragment;
		general.id.setText("NORTH");
		general.name.setText("Northwind Traders");
		general.businessHours.setText("6:00-14:00");
		// The send adds the customer, and the toast text confirms that the add succeeded.
		menu(add, R.id.menu_send);
		waitForDialog();
		assertEquals("Customer added successfully.", ShadowToast.getTextOfLatestToast());

		// Reopening through a fresh search shows the values as they were stored, not the ones
		// still on the form.
		CustomerActivity north = open(search, "northwind");
		assertEquals("NORTH", north.generalFragment.id.getText().toString());
		assertEquals("6:00-14:00", north.generalFragment.businessHours.getText().toString());

		// The test edits, changes and sends, then searches again: the reopened screen must show
		// the new hours.
		menu(north, R.id.menu_edit);
		north.generalFragment.businessHours.setText("8:00-12:00");
		menu(north, R.id.menu_send);
		waitForDialog();
		assertEquals("8:00-12:00", open(search, "northwind").generalFragment.businessHours.getText().toString());
	}

	@Test
	public void negativeCreditLimitIsStoredNegative() {
		CustomerSearchActivity search = openSearch();
		CustomerActivity acme = open(search, "acme");
		menu(acme, R.id.menu_edit);
		// The text goes into the limit's inner edit box, and the stored credit_limit string must
		// keep the minus sign and both decimals.
		acme.generalFragment.creditLimit.getEdit().setText("-250.00");
		menu(acme, R.id.menu_send);
		waitForDialog();
		assertEquals("-250.00", open(search, "acme").generalFragment.customer.getString("credit_limit"));
	}

	@Test
	public void cancelDiscardsAndSendingWithoutChangesOrForAMissingCustomerSaysSo() {
		CustomerActivity acme = open(openSearch(), "acme");
		menu(acme, R.id.menu_edit);
		acme.generalFragment.businessHours.setText("0:00-1:00");
		// Cancel asks for confirmation. Its positive button discards the edit, and the field shows
		// the stored hours again.
		menu(acme, R.id.menu_cancel);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("7:00-15:00", acme.generalFragment.businessHours.getText().toString());

		// Sending straight after entering edit mode, with nothing changed, gives the toast at
		// once, with no progress dialog to wait for.
		menu(acme, R.id.menu_edit);
		menu(acme, R.id.menu_send);
		assertEquals("No values have changed.", ShadowToast.getTextOfLatestToast());

		// The loaded model is pointed at an id the fixtures don't contain, so the reload after the
		// save fails, and the last toast reports it.
		acme.generalFragment.customer.setString("id", "GONE");
		menu(acme, R.id.menu_edit);
		acme.generalFragment.businessHours.setText("9:00-10:00");
		menu(acme, R.id.menu_send);
		waitForDialog();
		assertEquals("Unable to reload customer data. Please requery the customer manually.", ShadowToast.getTextOfLatestToast());
	}
}
