/*
 * Runs the report parameter screens and the rate confirmation screen against the test server.
 * record signs in, searches from a home button and opens the first row; open picks a record's menu
 * entry and opens the screen it starts. The parameter tests set dates through the real date picker
 * dialog, along with spinners and check boxes. runReport then sends and reads the PDF file that
 * the viewer intent points to, and the assertions look for text written into it, including a line
 * of key=value parameters. The refusal tests check that bad input opens no viewer, either after a
 * local toast or once the progress bar hides. The rate confirmation tests cover the loaded
 * defaults, the mail link, printing, emailing and showing the sent values again, a send failure
 * with the server stopped, and the required fields.
 */
package com.tms.android.dsp.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.tms.android.AreaTestBase;
import com.tms.android.R;

/**
 * R5-R8: the report parameter screens, opened from their records' menus, fetch the report and hand
 * the PDF to a viewer; R9: a brokerage movement's rate confirmation, printed or sent.
 */
public class ReportsTest extends AreaTestBase {

	/** Signs in, finds the record from the home screen's button and opens its screen. */
	private Activity record(int button, String text) {
		Activity search = tap(signIn("office", "office1"), button);
		Activity record = tapRow(search, search(search, text), 0);
		// The wait's result is not asserted, so a dialog still showing does not fail the test
		// here; it only gives the dialog time to close.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		return record;
	}

	/** Picks the record menu's entry and opens the screen it starts. */
	private static Activity open(Activity record, int item) {
		menu(record, item);
		return next(record);
	}

	/** Taps the date button and picks the date in the picker it shows. */
	private static void pickDate(Activity activity, int button, int year, int month, int day) {
		activity.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so month 12 is passed as 11.
		picker.updateDate(year, month - 1, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !picker.isShowing());
	}

	/** Taps Send and waits for the PDF viewer; answers the PDF's text. */
	private static String runReport(Activity params) {
		menu(params, R.id.menu_report_send);
		// The viewer starts only after the report arrives, so the test polls with peek and only
		// then takes the intent off the queue.
		assertTrue("no viewer opened", waitFor(() -> shadowOf(params).peekNextStartedActivity() != null));
		Intent viewer = shadowOf(params).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals("file", viewer.getData().getScheme());
		try {
			// ISO-8859-1 maps each byte to one char, so binary PDF content reads without decoding
			// errors and its text can still be searched.
			String pdf = new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
			assertTrue(pdf.startsWith("%PDF-"));
			return pdf;
		} catch (java.io.IOException e) {
			// A file that cannot be read fails the test as an assertion rather than as an
			// unexpected exception.
			throw new AssertionError(e);
		}
	}

	private static void check(Activity activity, int id, boolean checked) {
		((CheckBox) activity.findViewById(id)).setChecked(checked);
	}

	@Test
	public void carrierRevenueReport() {
		Activity params = open(record(R.id.btnCarriers, "red"), R.id.menu_brokerage_rev_report);
		assertEquals(ParamBrokerageRevenue.class, params.getClass());
		pickDate(params, R.id.startDate, 2026, 12, 1);
		pickDate(params, R.id.endDate, 2026, 12, 31);
		((Spinner) params.findViewById(R.id.groupBy)).setSelection(1);
		check(params, R.id.statusAvailable, true);
		String pdf = runReport(params);
		assertTrue(pdf.contains("(Carrier CARR1  Red River Hauling)"));
		assertTrue(pdf.contains("(From 12/1/2026 to 12/31/2026)"));
		// The whole parameter line is matched, so it also checks the defaults: statusDelivered
		// stays yes and statusInProgress stays no, though only statusAvailable was set.
		assertTrue(pdf.contains("dateType=S groupBy=c reportType=D sortBy=S statusAvailable=yes statusDelivered=yes statusInProgress=no"));
		assertTrue(pdf.contains("(Movement 3002  "));
		// The progress bar is hidden again once the viewer has been started.
		assertEquals(View.GONE, params.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void startAfterEndIsRefused() {
		Activity params = open(record(R.id.btnCarriers, "red"), R.id.menu_brokerage_rev_report);
		pickDate(params, R.id.startDate, 2026, 12, 31);
		pickDate(params, R.id.endDate, 2026, 12, 1);
		// The start date is after the end date, so send is refused with a toast and no viewer is
		// started.
		menu(params, R.id.menu_report_send);
		assertEquals("Start date must be before the end date", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(params).getNextStartedActivity());
	}

	@Test
	public void tractorRevenueReport() {
		Activity params = open(record(R.id.btnTractors, "T101"), R.id.menu_tractor_revenue);
		assertEquals(ParamEquipmentRevenue.class, params.getClass());
		// The payee option row is shown for tractors; the driver test below finds it hidden.
		assertEquals(View.VISIBLE, params.findViewById(R.id.payeeOptionRow).getVisibility());
		((Spinner) params.findViewById(R.id.payeeOption)).setSelection(2);
		((Spinner) params.findViewById(R.id.dateType)).setSelection(1);
		check(params, R.id.summaryOnly, true);
		check(params, R.id.includeFuel, false);
		String pdf = runReport(params);
		assertTrue(pdf.contains("(Tractor T101  "));
		// Payee selection 2 is sent as O and date type selection 1 as B, and the unchecked fuel
		// box is sent as includeFuelInRev=no.
		assertTrue(pdf.contains("dateType=B includeFuelInRev=no includeOtherInRev=yes payeeOption=O reportType=S"));
		assertTrue(pdf.contains("(Movements: 1  Revenue: "));
		// With summaryOnly set, the report gives totals and no line for each movement.
		assertFalse(pdf.contains("(Movement 3001"));
	}

	@Test
	public void driverRevenueReportHasNoPayeeOption() {
		Activity params = open(record(R.id.btnDrivers, "driver"), R.id.menu_driver_revenue);
		assertEquals(View.GONE, params.findViewById(R.id.payeeOptionRow).getVisibility());
		String pdf = runReport(params);
		assertTrue(pdf.contains("(Driver revenue report)"));
		assertTrue(pdf.contains("(Driver DRV1  "));
		// For drivers the payee option is left out of the parameters entirely.
		assertFalse(pdf.contains("payeeOption"));
		assertTrue(pdf.contains("(Movement 3001  "));
	}

	@Test
	public void driverServiceFailureReport() {
		Activity params = open(record(R.id.btnDrivers, "driver"), R.id.menu_report_service_failures);
		assertEquals(ParamServiceFailures.class, params.getClass());
		pickDate(params, R.id.startDate, 2026, 12, 1);
		pickDate(params, R.id.endDate, 2026, 12, 31);
		check(params, R.id.includePickups, false);
		String pdf = runReport(params);
		assertTrue(pdf.contains("(Driver DRV1  "));
		// Unchecking pickups is sent as N, unlike the yes/no values of the revenue reports.
		assertTrue(pdf.contains("includePickups=N"));
		assertTrue(pdf.contains("type=D"));
		assertTrue(pdf.contains("(Stop 4002  "));
		assertFalse(pdf.contains("(Stop 4001"));
	}

	@Test
	public void trailerPoolReport() {
		Activity params = open(record(R.id.btnLocation, "Bluestem"), R.id.menu_trailer_pool);
		assertEquals(ParamTrailerPool.class, params.getClass());
		check(params, R.id.includeInProgress, true);
		((EditText) params.findViewById(R.id.days)).setText("7");
		String pdf = runReport(params);
		assertTrue(pdf.contains("(Location BLUETU  Bluestem Tulsa Warehouse)"));
		assertTrue(pdf.contains("days=7 inprogress=yes"));
		assertTrue(pdf.contains("(Trailer TR501  "));
	}

	@Test
	public void trailerPoolRefusedByTheServerOpensNothing() {
		Activity params = open(record(R.id.btnLocation, "Bluestem"), R.id.menu_trailer_pool);
		((EditText) params.findViewById(R.id.days)).setText("a week");
		menu(params, R.id.menu_report_send);
		View progress = params.findViewById(R.id.progressBar);
		assertTrue(waitFor(() -> progress.getVisibility() == View.GONE));
		assertNull(shadowOf(params).getNextStartedActivity());
		((EditText) params.findViewById(R.id.days)).setText("7");
		// With days valid again, a start date far in the future is also refused, with the same
		// outcome.
		pickDate(params, R.id.startDate, 2099, 12, 31);
		menu(params, R.id.menu_report_send);
		assertTrue(waitFor(() -> progress.getVisibility() == View.GONE));
		assertNull(shadowOf(params).getNextStartedActivity());
	}

	/** Opens movement 3002 (brokerage, carrier CARR1). */
	private Activity movement() {
		return record(R.id.btnMovements, "3002");
	}

	/** Opens the movement's rate confirmation screen and waits for the defaults. */
	private static Activity confirmation(Activity movement) {
		Activity params = open(movement, R.id.menu_send_confirmation);
		assertEquals(RateConfirmationSendActivity.class, params.getClass());
		EditText name = (EditText) params.findViewById(R.id.contactName);
		// A filled contact name is the sign that the screen's defaults have loaded.
		assertTrue(waitFor(() -> name.getText().length() > 0));
		return params;
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void rateConfirmationPrinted() {
		Activity send = confirmation(movement());
		assertEquals("Carla Carrier", text(send, R.id.contactName));
		assertEquals("carla@redriver.test", text(send, R.id.contactEmail));
		// Print is checked by default.
		assertTrue(((CheckBox) send.findViewById(R.id.checkPrint)).isChecked());
		// Tapping the address hands it to the phone's mail app.
		send.findViewById(R.id.contactEmail).performClick();
		Intent mail = shadowOf(send).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("carla@redriver.test", mail.getData().getSchemeSpecificPart());
		((EditText) send.findViewById(R.id.memo)).setText("Call before loading");
		String pdf = runReport(send);
		assertTrue(pdf.contains("(Rate confirmation)"));
		assertTrue(pdf.contains("(Carrier CARR1  Red River Hauling)"));
		assertTrue(pdf.contains("(Stop 1  "));
		assertTrue(pdf.contains("(Memo: Call before loading)"));
		// Printing finishes the screen once the PDF has been handed to the viewer.
		assertTrue(send.isFinishing());
	}

	@Test
	public void rateConfirmationEmailedIsShownAgain() {
		Activity movement = movement();
		Activity send = confirmation(movement);
		check(send, R.id.checkPrint, false);
		check(send, R.id.checkEmail, true);
		((EditText) send.findViewById(R.id.contactEmail)).setText("loads@redriver.test");
		((EditText) send.findViewById(R.id.memo)).setText("Rate includes fuel");
		menu(send, R.id.menu_report_send);
		// Finishing is awaited because the email send completes later; with print off, no viewer
		// is started.
		assertTrue(waitFor(() -> send.isFinishing()));

		// Reopening the confirmation from the same movement shows the address and memo that were
		// just sent.
		Activity again = confirmation(movement);
		assertEquals("loads@redriver.test", text(again, R.id.contactEmail));
		assertEquals("Rate includes fuel", text(again, R.id.memo));
	}

	@Test
	public void rateConfirmationThatCannotBeSentStaysOpen() {
		Activity send = confirmation(movement());
		check(send, R.id.checkPrint, false);
		// With the server stopped the send fails, the toast starts with "Unable to send", and the
		// screen stays open.
		server.stop();
		menu(send, R.id.menu_report_send);
		assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Unable to send")));
		assertFalse(send.isFinishing());
	}

	@Test
	public void rateConfirmationNeedsAddressAndName() {
		Activity send = confirmation(movement());
		// Email checked with an empty address is refused first; then, with email off and the name
		// cleared, the name check refuses the send.
		check(send, R.id.checkEmail, true);
		((EditText) send.findViewById(R.id.contactEmail)).setText("");
		menu(send, R.id.menu_report_send);
		assertEquals("An email address is required if choosing to email the rate confirmation.", ShadowToast.getTextOfLatestToast());

		check(send, R.id.checkEmail, false);
		((EditText) send.findViewById(R.id.contactName)).setText("");
		menu(send, R.id.menu_report_send);
		assertEquals("You must supply a contact name to send a confirmation.", ShadowToast.getTextOfLatestToast());
		assertFalse(send.isFinishing());
	}
}
