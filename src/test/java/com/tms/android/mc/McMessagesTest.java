/*
 * Signs in as the office user and walks the mobile-communication menu. The tests open the message
 * list, view a message, forward one message to another user and confirm a different one, then
 * check that the reloaded list holds only the forwarded message. They also check that reply starts
 * the send screen for the message's unit and that the list hides its progress bar when the server
 * cannot be reached.
 */
package com.tms.android.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.R;
import com.tms.android.lib.models.TableRow;

/** M1 MC menu and M2 office messages: list, view, confirm, forward, reply. */
public class McMessagesTest extends McTestBase {

	/**
	 * The message screen shows its fields in EditTexts, so this reads their text.
	 */
	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void officeReadsConfirmsAndForwardsMessages() {
		Activity menu = tap(signIn("office", "office1"), R.id.btnMobileComm);
		assertEquals(McMenuActivity.class, menu.getClass());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnMcPositions).getVisibility());
		Activity list = tap(menu, R.id.btnMcMessages);
		ListView rows = loaded(list, 2);

		// Row 1 is the message that is later forwarded; row 0 is the one that gets confirmed.
		Activity message = tapRow(list, rows, 1);
		assertEquals(McMessageActivity.class, message.getClass());
		assertEquals("T102", text(message, R.id.unitNumber));
		assertEquals("5002", text(message, R.id.messageNumber));
		assertEquals("Olivia Office", text(message, R.id.userId));

		// forward to sam: the message is sam's when opened anew
		menu(message, R.id.menu_mc_message_forward);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("sam");
		// The dialog's custom view is the EditText for the target user, and the positive button
		// forwards the message.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// confirm the first message: it leaves the list of unconfirmed messages
		Activity first = tapRow(list, rows, 0);
		// Confirming row 0, a different message from the forwarded one, leaves the forwarded
		// message as the single unconfirmed row.
		menu(first, R.id.menu_mc_message_confirm);
		toast("Message confirmed.");

		Activity again = tap(menu, R.id.btnMcMessages);
		// Reopening from the menu reloads the list, and the remaining message now shows the user
		// it was forwarded to.
		Activity forwarded = tapRow(again, loaded(again, 1), 0);
		assertEquals("5002", text(forwarded, R.id.messageNumber));
		assertEquals("Sam Sales", text(forwarded, R.id.userId));
	}

	@Test
	public void replyOpensTheSendScreenForTheMessagesUnit() {
		Activity list = tap(tap(signIn("office", "office1"), R.id.btnMobileComm), R.id.btnMcMessages);
		Activity message = tapRow(list, loaded(list, 2), 0);
		menu(message, R.id.menu_mc_message_reply);
		assertTrue(waitFor(() -> shadowOf(message).peekNextStartedActivity() != null));
		Intent send = shadowOf(message).getNextStartedActivity();
		assertEquals(McMessageSendActivity.class.getName(), send.getComponent().getClassName());
		// Reply passes the message's unit as a serialized TableRow extra that carries its control
		// id as well as the unit id.
		TableRow unit = (TableRow) send.getSerializableExtra("unit");
		assertNotNull(unit);
		assertEquals("T101", unit.getString("id"));
		assertEquals("QC1", unit.getString("mc_control_id"));
	}

	@Test
	public void listLoadedOfflineHidesItsProgress() {
		Activity menu = tap(signIn("office", "office1"), R.id.btnMobileComm);
		// The url now points at a port with no server, so the load fails, and the progress bar
		// must still end up hidden.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("url", "http://127.0.0.1:1").commit();
		Activity list = tap(menu, R.id.btnMcMessages);
		assertTrue(waitFor(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE));
	}
}
