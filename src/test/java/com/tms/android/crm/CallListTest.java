/*
 * Checks that the call list shows the open prospect actions for the chosen profile or filter.
 * waitForRows waits for the progress bar to hide and for the list to hold an exact count, and row
 * reads a row's action id. Each step changes the profile spinner or the filter screen and then
 * compares ids. The filter screen is driven through the shared pick helper, and its result is
 * handed back to the list by hand.
 */
package com.tms.android.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import android.view.View;

import com.tms.android.R;
import com.tms.android.ar.ArTestBase;
import com.tms.android.lib.views.ThumbEdit;
import com.tms.android.models.RowProspectAction;

/** A12: the call list shows the open actions of the chosen profile or filter and opens them. */
public class CallListTest extends ArTestBase {

	/** Waits until the call list has loaded the number of rows. */
	static void waitForRows(CallListActivity calls, int rows) {
		// Both the hidden progress bar and the exact count are required, so a list that is still
		// loading with an old adapter isn't taken as done.
		assertTrue(waitFor(() -> calls.pb.getVisibility() == View.GONE && calls.listView.getAdapter() != null
				&& calls.listView.getAdapter().getCount() == rows));
	}

	static String row(CallListActivity calls, int position) {
		return ((RowProspectAction) calls.listView.getAdapter().getItem(position)).getId();
	}

	@Test
	public void callListFollowsTheProfileAndTheFilterAndOpensTheAction() {
		CRMMenuActivity menu = (CRMMenuActivity) tap(signIn("office", "office1"), R.id.btnCRM);
		CallListActivity calls = (CallListActivity) tap(menu, R.id.btnCallList);
		waitForRows(calls, 2);
		assertEquals("6001", row(calls, 0));
		assertEquals("6003", row(calls, 1));
		assertEquals(3, calls.spinProfile.getAdapter().getCount());

		// The spinner's listener is set after the screen loads, so the test waits for it before
		// using it.
		assertTrue(waitFor(() -> calls.spinProfile.getOnItemSelectedListener() != null));
		calls.spinProfile.setSelection(1);
		// The listener is called directly with the same position so that the reload starts within
		// the test.
		calls.spinProfile.getOnItemSelectedListener().onItemSelected(calls.spinProfile, null, 1, 1);
		// Profile 1 keeps only action 6001, and profile 0 brings back both rows.
		waitForRows(calls, 1);
		ProspectActionActivity action = (ProspectActionActivity) tapRow(calls, calls.listView, 0);
		assertEquals("6001", ((RowProspectAction) action.getIntent().getSerializableExtra("data")).getId());
		calls.spinProfile.setSelection(0);
		calls.spinProfile.getOnItemSelectedListener().onItemSelected(calls.spinProfile, null, 0, 0);
		waitForRows(calls, 2);
		assertEquals(0, calls.spinProfile.getSelectedItemPosition());

		calls.findViewById(R.id.btnProfile).performClick();
		ShadowActivity.IntentForResult started = shadowOf(calls).getNextStartedActivityForResult();
		// startActivityForResult is also recorded as a plain started activity, and draining that
		// entry keeps later peeks from seeing this intent.
		shadowOf(calls).getNextStartedActivity();
		CallListProfileActivity filter = (CallListProfileActivity) open(started.intent);
		ThumbEdit salesperson = (ThumbEdit) filter.findViewById(R.id.salespersonId);
		assertEquals("", salesperson.getText());
		pick(filter, salesperson.getOnClickListener(), null, 0);
		// Row 0 of the salesperson picker gives SAM. Sending the filter with that salesperson
		// narrows the list to action 6003 alone.
		assertEquals("SAM", salesperson.getText());
		shadowOf(filter).clickMenuItem(R.id.menu_report_send);
		shadowOf(calls).receiveResult(started.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		assertTrue(waitFor(() -> calls.listView.getAdapter().getCount() == 1 && row(calls, 0).equals("6003")));
	}
}
