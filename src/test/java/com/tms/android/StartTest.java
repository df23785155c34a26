/*
 * Drives the app through Robolectric against the test server that the base class starts for each
 * test. Each test signs a user in from the welcome screen, walks to a screen by the intents the
 * app starts, and checks what the user would see. Pickers are handled in three steps: peek the
 * request intent, open the picker, then hand its result back with returnResult. Several tests
 * reset static state (ContextWrapper.META, the current RowUsers user) or sign out between users,
 * because that state lives on beyond one screen.
 */
package com.tms.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.ar.CustomerSearchActivity;
import com.tms.android.carriers.CarrierMenuActivity;
import com.tms.android.crm.CallListProfileActivity;
import com.tms.android.customers.RateRequestActivity;
import com.tms.android.drivers.DriverMenuActivity;
import com.tms.android.dsp.CityDownloadActivity;
import com.tms.android.dsp.OrderSearchActivity;
import com.tms.android.general.CompanyActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.activities.CitySearchActivity;
import com.tms.android.lib.activities.ThumbListActivity;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.models.Thumb;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.ThumbEdit;
import com.tms.android.sysadmin.UtilitiesMenuActivity;

/** S1–S10: sign in, the home screens, their menus and the pickers, from the welcome screen. */
public class StartTest extends AreaTestBase {

	/**
	 * Application context for signing out, reading preferences and getting system services.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs in an office user and waits until LoadMaster has loaded the company. */
	private LoadMaster office(String user, String password) {
		// The cast holds only for users whose home screen is LoadMaster; any other user makes this
		// helper throw ClassCastException.
		LoadMaster home = (LoadMaster) signIn(user, password);
		// The title becomes the company name only after the company has loaded in the background.
		// Waiting for it keeps later checks of buttons and menus from racing that load.
		assertTrue(waitFor(() -> "Prairie Freight Lines".equals(String.valueOf(home.getTitle()))));
		return home;
	}

	/** The picker button inside a field widget (GeocodedCityEdit, ThumbEdit). */
	private static ImageButton pickerButton(View field) {
		// Assumes the field widget is a ViewGroup and looks only at its direct children, returning
		// the first ImageButton in child order.
		ViewGroup group = (ViewGroup) field;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof ImageButton) {
				return (ImageButton) group.getChildAt(i);
			}
		}
		throw new AssertionError("no picker button");
	}

	/** Gives the screen the result its picker finished with. */
	private static void returnResult(Activity from, Intent request, Activity picker) {
		// The picker must have finished itself with RESULT_OK before its result is passed on.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Robolectric does not route a finished activity's result back on its own. receiveResult
		// delivers it to the caller's onActivityResult, matched by the request intent, so the
		// caller must peek that intent before next consumes it.
		shadowOf(from).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	/** The value a picker's row returns. */
	private static String row(ListView rows, int position) {
		// Assumes the picker's adapter holds Thumb.Row items. getResultField is the value the
		// calling field receives.
		return ((Thumb.Row) rows.getAdapter().getItem(position)).getResultField();
	}

	@Test
	public void eachKindOfUserLandsOnItsHomeScreen() {
		// users and homes are parallel arrays: the user at index i must land on homes[i].
		String[][] users = { { "office", "office1" }, { "dan", "driver1" }, { "carla", "carrier1" }, { "cody", "customer1" } };
		Class<?>[] homes = { LoadMaster.class, DriverMenuActivity.class, CarrierMenuActivity.class, RateRequestActivity.class };
		for (int i = 0; i < users.length; i++) {
			Activity home = signIn(users[i][0], users[i][1]);
			assertEquals(homes[i], home.getClass());
			assertEquals(users[i][0], RowUsers.getCurrentUser().getId());
			// Signing out between users means the next signIn starts from an empty welcome screen,
			// not a restored session.
			Util.signOut(app());
		}
		// The parent row of a customer user is its customer.
		assertEquals("ACME", RowUsers.getParentRow().getString("id"));
	}

	@Test
	public void refusedAndEmptySignInsStayOnTheWelcomeScreen() {
		// Nothing is sent without a password: no "Signing in..." dialog.
		WelcomeScreenActivity welcome = typeSignIn("office", "");
		assertEquals("Enter your user name and password.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// Clears the earlier toast so that the wait below ends on the server's refusal, not on the
		// empty-password message.
		ShadowToast.reset();
		welcome = typeSignIn("office", "wrong");
		// The refusal comes back from a background request, so the toast shows up only after the
		// looper has run.
		assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("Sign in refused: wrong user name or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(welcome.isFinishing());
		assertFalse(Util.isSignedIn(app()));
	}

	@Test
	public void signedInRestartGoesStraightToTheHomeScreen() {
		// Leaves the sign-in token stored, as a still-signed-in user would have it.
		signIn("dan", "driver1");
		// A new process: the token is kept, the loaded metadata is not.
		ContextWrapper.META = null;
		RowUsers.setCurrentUser(null);

		// With a stored token the welcome screen signs in without any typing, then finishes itself
		// and starts the home screen.
		WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
		assertTrue(waitFor(() -> welcome.isFinishing()));
		assertEquals(DriverMenuActivity.class, next(welcome).getClass());
		// The parent row is reloaded for the driver, which shows that the metadata came from the
		// server again.
		assertEquals("DRV1", RowUsers.getParentRow().getString("id"));
	}

	@Test
	public void officeMenuShowsTheAllowedButtonsAndOpensTheirScreens() {
		LoadMaster home = office("office", "office1");
		// The office user has the permission that shows the utilities button.
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnUtilities).getVisibility());
		assertEquals(CustomerSearchActivity.class, tap(home, R.id.btnCustomers).getClass());
		assertEquals(OrderSearchActivity.class, tap(home, R.id.btnOrders).getClass());
		assertEquals(UtilitiesMenuActivity.class, tap(home, R.id.btnUtilities).getClass());
		Util.signOut(app());

		// sam may not use the lock manager, so the utilities button is hidden.
		home = office("sam", "sales1");
		assertEquals(View.GONE, home.findViewById(R.id.btnUtilities).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnOrders).getVisibility());
	}

	@Test
	public void changeCompanyReloadsTheMetadata() {
		LoadMaster home = office("office", "office1");
		menu(home, R.id.menu_change_company);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner companies = (Spinner) dialog.findViewById(R.id.company);
		// The server offers this user two companies; selecting position 1 switches to the second.
		assertEquals(2, companies.getCount());
		companies.setSelection(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The reload ends when the title takes the second company's name.
		assertTrue(waitFor(() -> "Prairie Brokerage".equals(String.valueOf(home.getTitle()))));
		assertEquals("TMS2", ContextWrapper.META.getString("companyId"));
		// The chosen company is kept both in META and in the default shared preferences.
		assertEquals("TMS2", PreferenceManager.getDefaultSharedPreferences(app()).getString("companyId", ""));
	}

	@Test
	public void changeCompanyShowsTheButtonsTheNewCompanyAllows() {
		WelcomeScreenActivity welcome = typeSignIn("office", "office1");
		waitFor(() -> welcome.isFinishing());
		// Altered after the welcome screen finished but before LoadMaster is built, so the home
		// screen's first layout sees no CRM.
		ContextWrapper.META.setString("hasCRM", "N"); // the company first shown has no CRM
		LoadMaster home = (LoadMaster) next(welcome);
		assertTrue(waitFor(() -> home.findViewById(R.id.btnCRM).getVisibility() == View.GONE));
		menu(home, R.id.menu_change_company);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> home.findViewById(R.id.btnCRM).getVisibility() == View.VISIBLE));
	}

	@Test
	public void linkButtonOpensItsPageInTheBrowser() {
		LoadMaster home = office("office", "office1");
		ViewGroup area = (ViewGroup) home.findViewById(R.id.link_button_area);
		// Link buttons are added only after a background load, so the test waits for the tagged
		// button to exist.
		assertTrue(waitFor(() -> area.findViewWithTag("1") != null));
		Button link = (Button) area.findViewWithTag("1");
		assertEquals("Road conditions", link.getText().toString());
		link.performClick();
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/roads", browser.getDataString());
	}

	@Test
	public void contactUsAndEmailLogOpenMail() {
		LoadMaster home = office("office", "office1");
		String to = home.getString(R.string.contact_us_email_to);

		home.findViewById(R.id.btn_contact_us).performClick();
		// The screen starts a chooser, and the actual mail intent sits inside it as EXTRA_INTENT.
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(to, mail.getData().getSchemeSpecificPart());
		assertEquals(home.getString(R.string.contact_us_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		menu(home, R.id.menu_email_log);
		mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(to, mail.getData().getSchemeSpecificPart());
		assertEquals(home.getString(R.string.app_name) + " Android Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// the body is the log logcat gives; where it gives none (no logcat on this host) the mail has no
		// body and the user is told
		String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
		// A boolean check: either the mail has a body and no failure toast was shown, or it has no
		// body and the toast starts with the failure text.
		assertEquals(toast, mail.getStringExtra(Intent.EXTRA_TEXT) == null, toast.startsWith("Unable to acquire application log"));
	}

	@Test
	public void logOutReturnsToTheWelcomeScreenAndDropsTheToken() {
		String[][] users = { { "office", "office1" }, { "dan", "driver1" } };
		for (String[] user : users) {
			Activity home = signIn(user[0], user[1]);
			// Read before logging out, so it can be replayed against the server afterwards.
			String token = Util.getDeviceId(app());
			// On these home screens the sign-in button's id is the one that logs out.
			home.findViewById(R.id.btn_sign_in).performClick();
			assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
			assertEquals(WelcomeScreenActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			assertFalse(Util.isSignedIn(app()));
			assertNull(ContextWrapper.META);
			// The server answers 401 to the old token, so logging out also revoked it on the
			// server, not only on the device.
			assertEquals(401, HttpRequest.get(url + "/metadata").header("Authorization", "Token " + token).code());
		}
	}

	@Test
	public void aboutOpensTheCompanyAndTheUser() {
		LoadMaster home = office("office", "office1");
		Activity about = tap(home, R.id.btn_about);
		assertEquals(AboutActivity.class, about.getClass());

		Activity company = tap(about, R.id.companyID);
		assertEquals(CompanyActivity.class, company.getClass());
		// The company reaches CompanyActivity as a serializable TableRow extra.
		assertEquals("TMS", ((TableRow) company.getIntent().getSerializableExtra("company")).getString("id"));

		about.findViewById(R.id.currentUser).performClick();
		// The user screen starts only after a background load, so the test waits before opening
		// it.
		assertTrue(waitFor(() -> shadowOf(about).peekNextStartedActivity() != null));
		Activity user = next(about);
		assertEquals(UserActivity.class, user.getClass());
		assertEquals("office", ((TableRow) user.getIntent().getSerializableExtra("data")).getString("id"));
	}

	@Test
	public void aboutOpensBeforeTheMetadataIsLoaded() {
		// Same as before any sign-in: no metadata loaded.
		ContextWrapper.META = null;
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("unknown", ((TextView) about.findViewById(R.id.currentUser)).getText().toString());
	}

	@Test
	public void cityPickerReturnsACity() {
		RateRequestActivity rateRequest = (RateRequestActivity) signIn("cody", "customer1");
		GeocodedCityEdit origin = (GeocodedCityEdit) rateRequest.findViewById(R.id.edit_origin_csz);
		// Peeking leaves the intent queued, so next can still open the picker while this copy
		// serves returnResult.
		pickerButton(origin).performClick();
		Intent request = shadowOf(rateRequest).peekNextStartedActivity();
		Activity picker = next(rateRequest);
		assertEquals(CitySearchActivity.class, picker.getClass());

		ListView cities = search(picker, "Dallas");
		// Exactly one city matches the search.
		assertEquals(1, cities.getAdapter().getCount());
		// Tapping the row makes the picker finish with that city as its result.
		cities.performItemClick(null, 0, 0);
		returnResult(rateRequest, request, picker);
		assertEquals("103", origin.getCity().getString("id"));
		assertEquals("Dallas, TX 75201", origin.getEditText().getText().toString());
	}

	@Test
	public void codePickerReturnsOneCode() {
		RateRequestActivity rateRequest = (RateRequestActivity) signIn("cody", "customer1");
		ThumbEdit equipment = (ThumbEdit) rateRequest.findViewById(R.id.edit_equipment_type);
		pickerButton(equipment).performClick();
		Intent request = shadowOf(rateRequest).peekNextStartedActivity();
		Activity picker = next(rateRequest);
		assertEquals(ThumbListActivity.class, picker.getClass());
		assertEquals("Trailer Types", String.valueOf(picker.getTitle()));

		ListView rows = (ListView) picker.findViewById(R.id.searchListView);
		// Waits for more than one row, because row 1 is tapped below.
		assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1));
		rows.performItemClick(null, 1, 1);
		returnResult(rateRequest, request, picker);
		assertEquals(row(rows, 1), equipment.getText());
	}

	@Test
	public void codePickerReturnsSeveralCodes() {
		LoadMaster home = office("office", "office1");
		// The CRM button opens the CRM menu, and its call-list button opens the call list.
		Activity callList = tap(tap(home, R.id.btnCRM), R.id.btnCallList);
		Spinner profiles = (Spinner) callList.findViewById(R.id.profile);
		// The profile spinner is filled in the background; the profile screen is opened only after
		// a profile is selected.
		assertTrue(waitFor(() -> profiles.getSelectedItemPosition() >= 0));
		Activity profile = tap(callList, R.id.btnProfile);
		assertEquals(CallListProfileActivity.class, profile.getClass());
		ThumbEdit salesperson = (ThumbEdit) profile.findViewById(R.id.salespersonId);
		pickerButton(salesperson).performClick();
		Intent request = shadowOf(profile).peekNextStartedActivity();
		Activity picker = next(profile);
		assertEquals(ThumbListActivity.class, picker.getClass());

		ListView rows = (ListView) picker.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1));
		// Checks the boxes of the first two rows, using views the adapter builds afresh. The send
		// menu entry then returns the checked rows.
		for (int i = 0; i < 2; i++) {
			((CheckBox) rows.getAdapter().getView(i, null, rows).findViewById(R.id.listCheck)).setChecked(true);
		}
		menu(picker, R.id.menu_send);
		returnResult(profile, request, picker);
		// The checked codes come back joined by ", ", in row order.
		assertEquals(row(rows, 0) + ", " + row(rows, 1), salesperson.getText());
	}

	@Test
	public void cityDatabaseDownloadServesTheCityPicker() {
		// The download goes to TmsHttpRequest.FILEPATH, fixed when the class first loaded (in an
		// earlier test, under Robolectric); the screens look under the external storage folder.
		String files = "/Android/data/com.tms.android/files";
		// Strips the storage suffix from FILEPATH to get the storage root. For example,
		// /x/Android/data/com.tms.android/files gives /x, so the screens look where the download
		// was written.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(TmsHttpRequest.FILEPATH.substring(0, TmsHttpRequest.FILEPATH.length() - files.length())));
		LoadMaster home = office("office", "office1");
		menu(home, R.id.menu_city_download);
		Activity download = next(home);
		assertEquals(CityDownloadActivity.class, download.getClass());
		// Before any download there is no file, so the option to use it is disabled.
		assertFalse(download.findViewById(R.id.checkEnableLocalCityDB).isEnabled());
		download.findViewById(R.id.btnDownload).performClick();
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The download reports completion through a single notification, looked up by id 1.
		assertTrue(waitFor(() -> shadowOf(notifications).size() == 1));
		assertEquals("City database successfully downloaded.", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());

		// Opened again, the screen finds the file and lets the user turn it on.
		menu(home, R.id.menu_city_download);
		download = next(home);
		CheckBox enable = (CheckBox) download.findViewById(R.id.checkEnableLocalCityDB);
		assertTrue(enable.isEnabled());
		// Turns the local city database on before signing out, so the customer session below uses
		// it.
		enable.setChecked(true);
		Util.signOut(app());

		// The city picker now searches the file, with the server gone.
		RateRequestActivity rateRequest = (RateRequestActivity) signIn("cody", "customer1");
		// With the server stopped, any city found must come from the downloaded file.
		server.stop();
		pickerButton(rateRequest.findViewById(R.id.edit_origin_csz)).performClick();
		// The customer's origin field opens the city picker, which is searched the same way as in
		// cityPickerReturnsACity.
		ListView cities = search(next(rateRequest), "Dallas");
		assertEquals(1, cities.getAdapter().getCount());
		assertEquals("Dallas, TX 75201", cities.getAdapter().getItem(0).toString());
	}
}
