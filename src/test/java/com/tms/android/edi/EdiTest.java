/*
 * Walks the EDI screens as the office user: the express search lists EDI orders, an order screen
 * offers either a reply or a make-order action, and both actions drop the record from that list.
 * ltx reruns the search and waits for an exact row count, so each call also checks how many orders
 * remain. The results are then checked through the manual search and the order's INFO page.
 */
package com.tms.android.edi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.tms.android.AreaTestBase;
import com.tms.android.R;

/** G11 EDI menu, G12 express (LTX) search, G13 an EDI order and making an order of it, G14 its reply. */
public class EdiTest extends AreaTestBase {

	private static ListView ltx(Activity search, int rows) {
		ListView list = (ListView) search.findViewById(R.id.searchListView);
		// Clearing the adapter first means the wait below passes only once this search has set a
		// new one, not on the previous search's list.
		list.setAdapter(null);
		((EditText) search.findViewById(R.id.txtSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows));
		return list;
	}

	@Test
	public void declineAnOrderOnTheLtx() {
		Activity menu = tap(signIn("office", "office1"), R.id.btnEdi);
		Activity search = tap(menu, R.id.btnUseExpressProfile);
		assertTrue(search.getIntent().getBooleanExtra("isExpressSearch", false));
		// Two orders at first; the first offers a reply but not yet a make-order action.
		Activity order = tapRow(search, ltx(search, 2), 0);
		assertEquals(EdiOrderActivity.class, order.getClass());
		assertTrue(shows(order, R.id.menu_reply));
		assertFalse(shows(order, R.id.menu_make_order));

		menu(order, R.id.menu_reply);
		Activity reply = next(order);
		assertTrue(reply.getIntent().getBooleanExtra("requireDeclineReason", false));
		Spinner reason = (Spinner) reply.findViewById(R.id.reason);
		assertTrue(waitFor(() -> reason.getAdapter() != null && reason.getAdapter().getCount() > 1));
		((Spinner) reply.findViewById(R.id.action)).setSelection(1);
		// Runs the action spinner's selection callback before Send, so the chosen action is in
		// effect when the reply is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		menu(reply, R.id.menu_report_send);
		assertEquals("A decline reason is required to reply to this record.", ShadowToast.getTextOfLatestToast());
		reason.setSelection(2);
		((EditText) reply.findViewById(R.id.remark)).setText("No trucks that day");
		menu(reply, R.id.menu_report_send);
		assertTrue(settled());

		Activity accepted = tapRow(search, ltx(search, 1), 0);
		assertTrue(shows(accepted, R.id.menu_make_order));
		menu(accepted, R.id.menu_make_order);
		// The new order number is not known in advance, so only its digits are matched.
		assertTrue(waitDelayed(() -> {
			AlertDialog made = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			return made != null && String.valueOf(shadowOf(made).getMessage()).matches("Order \\d+ created from EDI order EDI503\\.");
		}));
		// Declined and made orders both leave the express list: two rows, then one, now none.
		ltx(search, 0);

		Activity manual = tap(menu, R.id.btnSearchManually);
		// The remark sent with the decline is stored on EDI501.
		assertEquals("No trucks that day", info(tapRow(manual, search(manual, "EDI501"), 0), R.id.remarks));
		assertEquals("Yes", info(tapRow(manual, search(manual, "EDI502"), 0), R.id.mapErrors));
	}

	@Test
	public void advancedSearchAfterTurningTheScreen() {
		Activity manual = tap(tap(signIn("office", "office1"), R.id.btnEdi), R.id.btnSearchManually);
		menu(manual, R.id.menu_advanced_search);
		Activity form = recreated(next(manual));
		menu(form, R.id.menu_advanced_search);
		assertEquals(EdiSearchActivity.class, next(form).getClass());
	}

	/** The text of a field of the EDI order's INFO page. */
	private static String info(Activity order, int field) {
		((android.support.v4.view.ViewPager) order.findViewById(R.id.pager)).setCurrentItem(3);
		// Page 3 is the INFO page; idling the main looper lets the pager make it before the field
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ((EditText) order.findViewById(field)).getText().toString();
	}
}
