package com.tms.android.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.tms.android.R;
import com.tms.android.lib.models.RowMcMessage;

/** M3: the office sends a message to a unit on one of its vendor's forms. */
public class McMessageSendTest extends McTestBase {

	@Test
	public void officeSendsAFormMessageToAUnit() {
		Activity menu = tap(signIn("office", "office1"), R.id.btnMobileComm);
		Activity list = tap(menu, R.id.btnMcMessages);
		loaded(list, 2);
		menu(list, R.id.new_message);
		Activity send = next(list);
		assertEquals(McMessageSendActivity.class, send.getClass());

		// sending before a form is chosen is refused
		menu(send, R.id.menu_mc_message_send);
		assertEquals("You must select a unit and form to send.", ShadowToast.getTextOfLatestToast());

		LinearLayout fields = pickUnitAndForm(send);
		((EditText) fields.getChildAt(1)).setText("2001");
		((EditText) fields.getChildAt(2)).setText("Tulsa & Tahlequah");
		assertEquals("1", ((EditText) send.findViewById(R.id.priority)).getText().toString());
		menu(send, R.id.menu_mc_message_send);
		assertTrue(waitFor(send::isFinishing));

		Activity again = tap(menu, R.id.btnMcMessages);
		ListView rows = loaded(again, 3);
		RowMcMessage sent = (RowMcMessage) rows.getAdapter().getItem(2);
		assertEquals("T101", sent.getString("mc_unit_no"));
		assertEquals("20", sent.getString("mc_form_number"));
		assertEquals("O", sent.getString("message_type"));
		assertEquals("||2001  |Tulsa & Tahlequah  ", sent.getString("message_text"));
		assertEquals(" Load assignment", sent.getMainCaption());

		// the next message starts on a new screen
		menu(again, R.id.new_message);
		Activity next = next(again);
		assertTrue(waitFor(() -> ((Spinner) next.findViewById(R.id.unitNumber)).getCount() == 4));
		ShadowToast.reset();
		menu(next, R.id.menu_mc_message_send);
		assertEquals("You must select a unit and form to send.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unitChangedAfterAFormIsNotSent() {
		Activity list = tap(tap(signIn("office", "office1"), R.id.btnMobileComm), R.id.btnMcMessages);
		loaded(list, 2);
		menu(list, R.id.new_message);
		Activity send = next(list);
		pickUnitAndForm(send);
		// back to the blank unit: the form chosen for the other unit is not sent
		((Spinner) send.findViewById(R.id.unitNumber)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowToast.reset();
		menu(send, R.id.menu_mc_message_send);
		assertEquals("You must select a unit and form to send.", ShadowToast.getTextOfLatestToast());
		send.onBackPressed(); // drops the shared pages, as leaving the screen does
	}

	/** Picks the first unit and its form; gives the form's fields once they are shown. */
	private LinearLayout pickUnitAndForm(Activity send) {
		Spinner unit = (Spinner) send.findViewById(R.id.unitNumber);
		assertTrue(waitFor(() -> unit.getCount() == 4));
		unit.setSelection(1);
		Spinner form = (Spinner) send.findViewById(R.id.formNumber);
		assertTrue(waitFor(() -> form.getCount() == 2));
		form.setSelection(1);
		LinearLayout fields = (LinearLayout) send.findViewById(R.id.formLayout);
		assertTrue(waitFor(() -> fields.getChildCount() == 3));
		return fields;
	}
}
