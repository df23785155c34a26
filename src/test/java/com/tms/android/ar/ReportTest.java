/*
 * Checks that report screens produce PDF files whose text reflects the customer or salesperson and
 * the request's parameters. Each test reaches a report screen from a customer or salesperson menu
 * and may set parameters such as a cutoff or a date range. runReport then sends the request and
 * returns the text of the PDF the viewer was started with, so the tests only search that text.
 */
package com.tms.android.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.tms.android.R;
import com.tms.android.ar.report.ParamSalespersonCommission;

/** A4, A5: customer and salesperson reports come back as PDFs built from the request and the record. */
public class ReportTest extends ArTestBase {

	/** Sends the report screen's request and answers the text of the PDF handed to the viewer. */
	static String runReport(Activity report) throws Exception {
		shadowOf(report).clickMenuItem(R.id.menu_report_send);
		// The viewer intent appears only after the report is built, so the started-activity queue
		// is polled.
		assertTrue("no PDF viewer started", waitFor(() -> shadowOf(report).peekNextStartedActivity() != null));
		Intent view = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The data Uri's path names a local file. Decoding its bytes as ISO-8859-1 maps each byte
		// to one char, so binary parts survive and contains() can find literal text in the stream.
		String pdf = new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-"));
		return pdf;
	}

	@Test
	public void customerReportsAreBuiltFromTheRequestAndTheCustomer() throws Exception {
		CustomerActivity acme = CustomerTest.open((CustomerSearchActivity) tap(signIn("office", "office1"), R.id.btnCustomers), "acme");
		// reports and items are parallel arrays. Entry i pairs a menu item with the title expected
		// before the customer's id and name, and with one more text that report must hold, such as
		// a parameter name or a total.
		String[][] reports = { { "Customer revenue", "includeFuelInRev: yes" }, { "Unbilled orders", "cutoffDate" },
				{ "Aged accounts receivable", "Total 15700.00" } };
		int[] items = { R.id.menu_customer_revenue, R.id.menu_unbilled_orders, R.id.menu_aged_ar };
		for (int i = 0; i < items.length; i++) {
			menu(acme, items[i]);
			// next returns the report screen that the menu item opened. Each pass opens and sends
			// one report in turn from the same customer screen.
			String pdf = runReport(next(acme));
			assertTrue(pdf, pdf.contains(reports[i][0] + " - ACME Acme Foods"));
			assertTrue(pdf, pdf.contains(reports[i][1]));
		}
	}

	@Test
	public void unbilledOrdersReportListsTheOrdersDeliveredByTheCutoff() throws Exception {
		CustomerActivity acme = CustomerTest.open((CustomerSearchActivity) tap(signIn("office", "office1"), R.id.btnCustomers), "acme");
		menu(acme, R.id.menu_unbilled_orders);
		Activity report = next(acme);
		// A cutoff on day 17 must exclude order 2001 and a cutoff on day 18 must include it, which
		// pins the boundary to that day.
		pickCutoff(report, 17);
		assertFalse(runReport(report).contains("Order 2001"));
		pickCutoff(report, 18);
		assertTrue(runReport(report).contains("Order 2001"));
	}

	/** Picks the day of December 2026 as the report's cutoff date. */
	private static void pickCutoff(Activity report, int day) {
		report.findViewById(R.id.cutoffDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.DECEMBER is zero-based (11), as DatePickerDialog expects. Idling after the
		// positive click lets the date reach the screen before the report is sent.
		picker.updateDate(2026, Calendar.DECEMBER, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void salespersonShowsItsRecordAndItsCommissionReport() throws Exception {
		CustomerActivity acme = CustomerTest.open((CustomerSearchActivity) tap(signIn("office", "office1"), R.id.btnCustomers), "acme");
		// The salesperson screen fills its fields after it opens, hence the extra wait before the
		// name and city are read.
		acme.generalFragment.salesperson.getEditText().performClick();
		assertTrue(waitFor(() -> shadowOf(acme).peekNextStartedActivity() != null));
		SalespersonActivity sam = (SalespersonActivity) next(acme);
		waitFor(() -> true);
		assertEquals("Sam Sales", ((android.widget.EditText) sam.findViewById(R.id.name)).getText().toString());
		assertEquals("Tulsa, OK 74103", ((com.tms.android.lib.views.GeocodedEdit) sam.findViewById(R.id.csz)).getText().toString());

		menu(sam, R.id.menu_salesperson_commission);
		ParamSalespersonCommission commission = (ParamSalespersonCommission) next(sam);
		((Button) commission.findViewById(R.id.startingRecord)).setText("12/1/2026");
		((Button) commission.findViewById(R.id.endingRecord)).setText("12/17/2026");
		// The dates go straight into the range buttons' text. The first range ends before the
		// second starts, and order 2001 must appear only in the first.
		String pdf = runReport(commission);
		assertTrue(pdf, pdf.contains("Salesperson commission - SAM Sam Sales"));
		assertTrue(pdf, pdf.contains("Customer ACME  Acme Foods"));
		assertTrue(pdf, pdf.contains("Order 2001"));
		((Button) commission.findViewById(R.id.startingRecord)).setText("12/18/2026");
		((Button) commission.findViewById(R.id.endingRecord)).setText("12/31/2026");
		assertFalse(pdf, runReport(commission).contains("Order 2001"));

		((Button) commission.findViewById(R.id.startingRecord)).setText("12/31/2099");
		// A start later than the end is refused at once: the toast is checked with no wait, so no
		// request or PDF is involved.
		shadowOf(commission).clickMenuItem(R.id.menu_report_send);
		assertEquals("Start date must be before the end date", ShadowToast.getTextOfLatestToast());
	}
}
