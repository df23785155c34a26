/*
 * Tests the six-step driver application wizard opened from the driver menu. The tests fill fields,
 * move with the wizard's Back and Next buttons, add an employment record from a separate screen
 * and submit. After a submit, the server's stored application is read back over HTTP. wizardButton
 * idles the main looper after each tap so the next step's views exist before the test types into
 * them. A separate test builds the employment-records adapter directly to check row reuse.
 */
package com.tms.android.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tms.android.R;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.CityEdit;

/** D7 driver application: the six steps of the wizard, back and next, employment records, submit. */
public class DriverApplicationTest extends DriverTestBase {

	private FragmentActivity openWizard() {
		Activity wizard = tap(driverMenu(), R.id.btnDriverApplication);
		assertEquals(DriverApplicationActivity.class, wizard.getClass());
		return (FragmentActivity) wizard;
	}

	/** Taps the wizard's Back (0) or Next / SUBMIT (1) button. */
	private static void wizardButton(FragmentActivity wizard, int which) {
		// The wizard fragment's root holds the button bar as its second child, with Back at index
		// 0 and Next or SUBMIT at index 1.
		ViewGroup root = (ViewGroup) wizard.getSupportFragmentManager().findFragmentById(R.id.wizard).getView();
		((ViewGroup) root.getChildAt(1)).getChildAt(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void sixStepsWithAnEmploymentRecordAreSubmitted() {
		FragmentActivity wizard = openWizard();
		type(wizard, R.id.first_name, "Jo");
		type(wizard, R.id.last_name, "Wheeler");
		type(wizard, R.id.address, "7 Mill Road");
		type(wizard, R.id.email, "jo@wheeler.test");
		type(wizard, R.id.mobile_phone, "9185550177");
		CityEdit csz = (CityEdit) wizard.findViewById(R.id.csz);
		// CityEdit holds its text and an ImageButton that opens the city picker; the loop clicks
		// whichever child is that button.
		for (int i = 0; i < csz.getChildCount(); i++) {
			if (csz.getChildAt(i) instanceof ImageButton) {
				csz.getChildAt(i).performClick();
			}
		}
		// Peeking leaves the start queued and keeps the intent that receiveResult needs to route
		// the answer back.
		Intent cityPicker = shadowOf(wizard).peekNextStartedActivity();
		RowCity tulsa = new RowCity();
		tulsa.setString("name", "Tulsa");
		tulsa.setString("state_id", "OK");
		tulsa.setString("zip_code", "74103");
		// The picker answers with a RowCity under "CITY", shown as "Tulsa, OK 74103".
		shadowOf(wizard).receiveResult(cityPicker, Activity.RESULT_OK, new Intent().putExtra("CITY", tulsa));
		assertEquals("Tulsa, OK 74103", csz.getText());

		// Next to step 2, type the licence, Back to step 1 to check the typed name survived, then
		// Next four times to step 5 and once more to step 6.
		wizardButton(wizard, 1);
		type(wizard, R.id.license, "W7654321");
		wizardButton(wizard, 0);
		assertEquals("Jo", ((EditText) wizard.findViewById(R.id.first_name)).getText().toString());
		wizardButton(wizard, 1);
		wizardButton(wizard, 1);
		wizardButton(wizard, 1);
		wizardButton(wizard, 1);
		type(wizard, R.id.manufacturer, "Volvo");
		wizardButton(wizard, 1);

		ListView employments = (ListView) wizard.findViewById(R.id.employment_list);
		// Position 0 of the employment list opens a new record rather than an existing one.
		employments.performItemClick(null, 0, 0);
		Intent recordIntent = shadowOf(wizard).peekNextStartedActivity();
		Activity record = next(wizard);
		assertEquals(EmploymentRecordActivity.class, record.getClass());
		type(record, R.id.company_name, "Red River Hauling");
		type(record, R.id.position_held, "Driver");
		menu(record, R.id.menu_send);
		assertTrue(record.isFinishing());
		// Robolectric does not route the finished screen's result on its own, so the record
		// screen's result intent is handed to the wizard here.
		shadowOf(wizard).receiveResult(recordIntent, Activity.RESULT_OK, shadowOf(record).getResultIntent());
		ListView list = (ListView) wizard.findViewById(R.id.employment_list);
		// The one added record plus the row at position 0 makes 2; the record shows at position 1
		// as "position - company".
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Driver - Red River Hauling",
				((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title_company)).getText().toString());

		// Next on step 6 submits, but only after the confirmation dialog's positive button.
		wizardButton(wizard, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> wizard.isFinishing()));
		assertEquals("Application successfully submitted.", ShadowToast.getTextOfLatestToast());

		String stored = TmsHttpRequest.get(RuntimeEnvironment.getApplication(), "/drivers/application", null).body();
		// The stored application is one text with name="value" attributes, checked for a value
		// from each step and from the employment record.
		assertTrue(stored, stored.contains("driver_fname=\"Jo\""));
		assertTrue(stored, stored.contains("driver_city=\"Tulsa\""));
		assertTrue(stored, stored.contains("license_number=\"W7654321\""));
		assertTrue(stored, stored.contains("tractor_manufact=\"Volvo\""));
		assertTrue(stored, stored.contains("employer_name=\"Red River Hauling\""));
	}

	@Test
	public void aRecordWithoutACityShowsNoCityOnAReusedRow() {
		TableRow withCity = new TableRow();
		withCity.setString("city", "Tulsa");
		withCity.setString("state", "OK");
		withCity.setString("zip_code", "74103");
		ArrayList<TableRow> records = new ArrayList<>(Arrays.asList(withCity, new TableRow()));
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		DriverApplicationStep6.EmploymentRecordsAdapter adapter = new DriverApplicationStep6.EmploymentRecordsAdapter(RuntimeEnvironment.getApplication(), records);
		// Position n shows records[n-1], so position 1 is the record with a city.
		View row = adapter.getView(1, null, list);
		assertEquals("Tulsa, OK 74103", ((TextView) row.findViewById(R.id.csz)).getText().toString());
		// The row used for the city record is passed back in for the record without one, so its
		// city text must be cleared rather than kept.
		assertEquals("", ((TextView) adapter.getView(2, row, list).findViewById(R.id.csz)).getText().toString());
	}

	@Test
	public void submitNamesTheMissingRequiredFields() {
		FragmentActivity wizard = openWizard();
		type(wizard, R.id.first_name, "Jo");
		// Only the first name is typed; five taps reach step 6 and the sixth tries to submit.
		for (int step = 0; step < 6; step++) {
			wizardButton(wizard, 1);
		}
		assertEquals("The following required fields must be populated to submit this application:\n\n"
				+ "Last Name, Address, City/State/Zip, Email, Mobile Phone.", ShadowToast.getTextOfLatestToast());
		// The missing fields are named in form order in one toast, and the wizard stays open.
		assertTrue(!wizard.isFinishing());
	}
}
