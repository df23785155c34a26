/*
 * Checks a carrier's payroll list filtered by check number, the settlements under the paid check
 * along with its PDF report, and the pending settlements row.
 */
package com.tms.android.drs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;

/** C8 payroll checks with their filter and C9 settlements, paid and pending, with the check's PDF. */
public class PayrollTest extends AreaTestBase {

	/**
	 * Returns the list view once its adapter holds exactly count rows, and fails the test if that
	 * never happens.
	 */
	private static ListView rows(Activity list, int count) {
		ListView view = (ListView) list.findViewById(R.id.listView);
		assertTrue(waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == count));
		return view;
	}

	@Test
	public void filteredCheckOpensItsSettlementsAndReport() {
		Activity payroll = tap(signIn("carla", "carrier1"), R.id.btnSettlementSummary);
		assertEquals(PayrollListActivity.class, payroll.getClass());
		menu(payroll, R.id.menu_add);
		Intent filterIntent = shadowOf(payroll).getNextStartedActivityForResult().intent;
		Activity filter = open(filterIntent);
		((EditText) filter.findViewById(R.id.checkNumber)).setText("50211");
		menu(filter, R.id.menu_report_send);
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		// The filter's result is a HashMap under the result extra. It is checked for the typed
		// check number and then handed back to the payroll list.
		HashMap<?, ?> result = (HashMap<?, ?>) shadowOf(filter).getResultIntent().getSerializableExtra("result");
		assertEquals("50211", result.get("checkNumber"));
		shadowOf(payroll).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		ListView checks = rows(payroll, 2); // the pending-settlements row and the check
		// the first load (the last 14 days) may also hold two rows, so wait for the filtered check
		assertTrue(waitFor(() -> "50211".equals(((PayrollListActivity) payroll).checks.get(0).getString("check_number"))));

		Activity paid = tapRow(payroll, checks, 1);
		assertEquals("50211", paid.getIntent().getStringExtra("checkNumber"));
		rows(paid, 2);
		menu(paid, R.id.menu_report_send);
		// A one-element array lets the lambda keep what it found across polls. Each poll takes the
		// next started intent and keeps it only if it is an ACTION_VIEW, so other starts in
		// between do not clear a match already found.
		Intent[] pdf = new Intent[1];
		assertTrue(waitFor(() -> {
			Intent started = shadowOf(paid).getNextStartedActivity();
			pdf[0] = started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : pdf[0];
			return pdf[0] != null;
		}));
		assertEquals("application/pdf", pdf[0].getType());

		// Row 0 is the pending settlements entry, which opens a list of one settlement.
		Activity pending = tapRow(payroll, checks, 0);
		rows(pending, 1);
	}
}
