/*
 * Covers the office user's wire screens. It tests searching for and viewing a wire, adding one
 * with its validation, the advanced search, the pickers on the search form, and a movement's wire
 * list with viewing, sending and creating a wire. Pickers and forms started for a result are
 * answered by hand with receiveResult, and asynchronous results are polled with waitFor or
 * waitDelayed.
 */
package com.tms.android.drs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;
import com.tms.android.dsp.MovementActivity;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.ThumbEdit;

/** C10 wire search, C11 wire form (view, add), C12 a movement's wires (list, view, send). */
public class WireTest extends AreaTestBase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns an empty string when no dialog has been shown, so an equality check fails with a
	 * readable message instead of a NullPointerException.
	 */
	private static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void searchViewAndAddAWire() {
		Activity search = tap(signIn("office", "office1"), R.id.btnWire);
		Activity wire = tapRow(search, search(search, "9101"), 0);
		assertEquals("150.00", text(wire, R.id.amount));
		assertEquals("DRV1", ((ThumbEdit) wire.findViewById(R.id.payeeId)).getText());

		menu(search, R.id.menu_add);
		Activity add = next(search);
		assertTrue(settled());
		// A new wire starts with the signed-in user and a transaction date already set.
		assertEquals("office", text(add, R.id.user_id));
		assertTrue(((com.tms.android.lib.views.DateTimeEdit) add.findViewById(R.id.trans_date_time)).getDate() != null);
		menu(add, R.id.menu_send);
		// Sending with no amount is rejected in a dialog.
		assertEquals("Check amount cannot be blank.", dialogMessage());

		ThumbEdit payee = (ThumbEdit) add.findViewById(R.id.payeeId);
		payee.setText("DRV1");
		// Calling the focus listener with false acts as leaving the payee field, so the typed id
		// is handled as it would be when focus leaves the field.
		payee.getEditText().getOnFocusChangeListener().onFocusChange(payee.getEditText(), false);
		assertTrue(settled());
		Spinner code = (Spinner) add.findViewById(R.id.wireCode);
		assertTrue(waitFor(() -> code.getAdapter() != null && code.getAdapter().getCount() >= 2));
		code.setSelection(1);
		((CheckBox) add.findViewById(R.id.generateCheckCode)).setChecked(true);
		((EditText) add.findViewById(R.id.amount)).setText("75.00");
		menu(add, R.id.menu_send);
		assertTrue(waitFor(add::isFinishing));
		// The wire number is assigned on save, so only the message's form is matched: Wire, then
		// digits, then saved.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Wire \\d+ saved\\."));

		menu(search, R.id.menu_advanced_search);
		Activity criteria = next(search);
		((ThumbEdit) criteria.findViewById(R.id.payeeId)).setText("CARR1");
		menu(criteria, R.id.menu_search);
		Activity found = next(criteria);
		ListView list = (ListView) found.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
	}

	/** Answers the picker that the field's button opens with the value. */
	private static void pick(Activity form, int id, String value) {
		((ThumbEdit) form.findViewById(id)).getButton().performClick();
		// The picker screen is not run. Its answer is delivered against the request intent the
		// button started, with the value under the result extra.
		ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("result", value));
	}

	@Test
	public void searchFormPickersOnlyFillTheirOwnField() {
		Activity search = tap(signIn("office", "office1"), R.id.btnWire);
		menu(search, R.id.menu_advanced_search);
		Activity criteria = next(search);
		assertTrue(settled());
		pick(criteria, R.id.driverId, "DRV1");
		pick(criteria, R.id.orderId_edit, "2001");
		assertTrue(settled());
		// Picking a driver must leave the payee field empty, and the order pick must land only in
		// its own field.
		assertEquals("", ((ThumbEdit) criteria.findViewById(R.id.payeeId)).getText());
		assertEquals("2001", ((ThumbEdit) criteria.findViewById(R.id.orderId_edit)).getText());
	}

	@Test
	public void movementWiresListViewAndSend() {
		Activity moves = tap(signIn("office", "office1"), R.id.btnMovements);
		Activity move = tapRow(moves, search(moves, "3001"), 0);
		assertEquals(MovementActivity.class, move.getClass());
		menu(move, R.id.menu_view_wire);
		Activity wires = next(move);
		assertEquals(WireListActivity.class, wires.getClass());
		ListView list = (ListView) wires.findViewById(R.id.wireListView);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		assertEquals("$150.00", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.amount)).getText().toString());

		Activity view = tapRow(wires, list, 0);
		assertEquals(WireViewActivity.class, view.getClass());
		// The send item must be visible on the viewed wire before it is used. The sent toast is
		// polled with waitDelayed.
		assertTrue(shows(view, R.id.menu_zmit_wire));
		menu(view, R.id.menu_zmit_wire);
		assertTrue(waitDelayed(() -> "Wire 9101 sent.".equals(ShadowToast.getTextOfLatestToast())));

		menu(wires, R.id.menu_create_wire);
		ShadowActivity.IntentForResult send = shadowOf(wires).getNextStartedActivityForResult();
		Activity form = open(send.intent);
		Spinner code = (Spinner) form.findViewById(R.id.wireCode);
		assertTrue(waitFor(() -> code.getAdapter() != null && code.getAdapter().getCount() >= 2));
		code.setSelection(1);
		((CheckBox) form.findViewById(R.id.generateCheckCode)).setChecked(true);
		((EditText) form.findViewById(R.id.amount)).setText("60.00");
		menu(form, R.id.menu_report_send);
		assertTrue(waitFor(form::isFinishing));
		// The new wire form's result is handed back to the list, which must then reload to three
		// rows with the new wire at index 2.
		shadowOf(wires).receiveResult(send.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
		TableRow added = (TableRow) list.getAdapter().getItem(2);
		assertEquals("", added.getString("check_code")); // not posted wire 9001's
		assertEquals("office", added.getString("user_id"));
		assertTrue(((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.enteredDate)).getText().length() > 0);
	}
}
