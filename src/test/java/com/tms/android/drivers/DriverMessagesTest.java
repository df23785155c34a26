/*
 * Tests the driver's messages screen, signed in through DriverTestBase. It covers listing, reading
 * an office message, replying, composing and sending, a refused list, sending with no form, and
 * queueing when the server is unreachable. compose opens a new message from the list, picks a form
 * in the spinner and types values into the form's fields in order. It also keeps the starting
 * intent in composeIntent, so a test can later hand the list a result for it. Server state is
 * checked with get, a direct HTTP read.
 */
package com.tms.android.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.tms.android.R;
import com.tms.android.lib.io.DBHelper;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.mc.DriverMessageActivity;
import com.tms.android.mc.DriverMessageListActivity;

/** D8 driver messages: list, read and acknowledge, compose and send, queued when offline. */
public class DriverMessagesTest extends DriverTestBase {

	private static String get(String path) {
		return TmsHttpRequest.get(RuntimeEnvironment.getApplication(), path, null).body();
	}

	private DriverMessageListActivity messageList() {
		Activity list = tap(driverMenu(), R.id.btnMobileCommunications);
		ListView rows = (ListView) list.findViewById(R.id.listView);
		// The list's adapter is null until the messages are loaded, so tests start only after it
		// is set.
		assertTrue(waitFor(() -> rows.getAdapter() != null));
		return (DriverMessageListActivity) list;
	}

	/** The intent that opened the new-message screen last. */
	private Intent composeIntent;

	/** Opens a new message from the list's menu and fills the form at that spinner position. */
	private Activity compose(Activity list, int formPosition, String... values) {
		menu(list, R.id.menu_new);
		composeIntent = shadowOf(list).peekNextStartedActivity();
		Activity compose = next(list);
		Spinner forms = (Spinner) compose.findViewById(R.id.mc_forms);
		// The form spinner loads asynchronously; the tests use positions 0 to 2 and expect three
		// entries.
		assertTrue(waitFor(() -> forms.getAdapter().getCount() == 3));
		forms.setSelection(formPosition);
		LinearLayout fields = (LinearLayout) compose.findViewById(R.id.dynamformLayout);
		assertTrue(waitFor(() -> fields.getChildCount() > 0));
		// i walks the form's children and v the values; only EditText children take a value, and
		// the loop stops when either runs out.
		for (int i = 0, v = 0; i < fields.getChildCount() && v < values.length; i++) {
			if (fields.getChildAt(i) instanceof EditText) {
				((EditText) fields.getChildAt(i)).setText(values[v++]);
			}
		}
		return compose;
	}

	@Test
	public void readingAnOfficeMessageAcknowledgesItAndReplyOpensTheFirstForm() {
		Activity list = messageList();
		ListView rows = (ListView) list.findViewById(R.id.listView);
		assertEquals(3, rows.getAdapter().getCount());
		// The list shows three messages, and position 2 is the office message whose third field
		// reads Tulsa.
		rows.performItemClick(null, 2, 2);
		Activity message = next(list);
		assertEquals(DriverMessageActivity.class, message.getClass());
		LinearLayout fields = (LinearLayout) message.findViewById(R.id.dynamformLayout);
		assertEquals("Tulsa", ((EditText) fields.getChildAt(2)).getText().toString());
		// Reading the message changes its server record, so the test polls message 5004 until its
		// sending status shows the expected value.
		assertTrue(waitFor(() -> get("/mcmessages/5004").contains("msg_sending_status=\"100\"")));

		menu(message, R.id.menu_reply);
		Activity reply = next(message);
		assertTrue(reply.getIntent().getBooleanExtra("isReply", false));
		Spinner forms = (Spinner) reply.findViewById(R.id.mc_forms);
		// A reply opens the compose screen with isReply set, and the form at position 1 is
		// selected once the forms load.
		assertTrue(waitFor(() -> forms.getSelectedItemPosition() == 1));
	}

	@Test
	public void composedMessageIsSentAndListed() {
		Activity list = messageList();
		Activity compose = compose(list, 2, "2001", "TRL501");
		menu(compose, R.id.menu_send);
		assertTrue(waitFor(() -> compose.isFinishing()));
		assertEquals("Message sent successfully.", ShadowToast.getTextOfLatestToast());
		// Returning RESULT_OK makes the list reload, so the sent message appears as a fourth row
		// at position 3.
		shadowOf(list).receiveResult(composeIntent, Activity.RESULT_OK, null);
		ListView rows = (ListView) list.findViewById(R.id.listView);
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 4));
		rows.performItemClick(null, 3, 3);
		Activity sent = next(list);
		LinearLayout fields = (LinearLayout) sent.findViewById(R.id.dynamformLayout);
		assertEquals("TRL501", ((EditText) fields.getChildAt(2)).getText().toString());
	}

	@Test
	public void refusedListShowsNoMessages() {
		Activity menu = driverMenu();
		// The server ends the session, so it answers 401.
		TmsHttpRequest.post(RuntimeEnvironment.getApplication(), "/users/logout", null).code();
		Activity list = tap(menu, R.id.btnMobileCommunications);
		assertTrue(waitFor(() -> "No records to display.".equals(ShadowToast.getTextOfLatestToast())));
		// A refused load leaves the list open with a "No records to display." toast.
		assertFalse(list.isFinishing());
	}

	@Test
	public void sendNeedsAForm() {
		Activity list = messageList();
		menu(list, R.id.menu_new);
		Activity compose = next(list);
		menu(compose, R.id.menu_send);
		// A compose screen with no form chosen refuses to send.
		assertEquals("Please select a form.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void formClearedAgainIsNotSent() {
		Activity compose = compose(messageList(), 1, "Running late");
		((Spinner) compose.findViewById(R.id.mc_forms)).setSelection(0);
		LinearLayout fields = (LinearLayout) compose.findViewById(R.id.dynamformLayout);
		// Going back to position 0 removes the form's fields, and a send is then refused as if no
		// form had been chosen.
		assertTrue(waitFor(() -> fields.getChildCount() == 0));
		menu(compose, R.id.menu_send);
		assertEquals("Please select a form.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messageSentOfflineIsQueued() {
		Activity list = messageList();
		Activity compose = compose(list, 1, "Running late");
		offline(true);
		menu(compose, R.id.menu_send);
		// Sending to a closed port fails, so the app says it will retry later.
		assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unable to send message. The system will")));
		Cursor queued = new DBHelper(RuntimeEnvironment.getApplication()).getUnsentRecords("mc_message");
		// The message is kept as one unsent mc_message row in the app's database, holding its XML
		// with the typed value.
		assertEquals(1, queued.getCount());
		queued.moveToFirst();
		assertTrue(queued.getString(queued.getColumnIndex("xml")).contains("<value>Running late  ~</value>"));
		queued.close();
	}
}
