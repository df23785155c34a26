/*
 * Tests the CRM prospect-action screens through the UI, signed in as the office user on the
 * prospect found by "green". The helpers chain in a fixed order. openGreenValley reaches the
 * prospect, actions opens its upcoming or history list from the menu, and openAction taps a row.
 * Each helper waits for its screen to load before returning. Saves use the send menu item and are
 * followed by waitForDialog. Reopened lists then show what the server stored.
 */
package com.tms.android.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.tms.android.R;
import com.tms.android.ar.ArTestBase;
import com.tms.android.general.ContactThumbActivity;
import com.tms.android.models.RowProspectAction;

/** A10, A11: a prospect's upcoming and past actions; an action viewed, edited, completed and added. */
public class ProspectActionTest extends ArTestBase {

	/** Opens the prospect Green Valley from the CRM menu. */
	ProspectActivity openGreenValley() {
		CRMMenuActivity menu = (CRMMenuActivity) tap(signIn("office", "office1"), R.id.btnCRM);
		return ProspectTest.open((ProspectSearchActivity) tap(menu, R.id.btnProspects), "green");
	}

	/** Opens the prospect's upcoming actions or history from its menu and waits for the list. */
	static UpcomingActionsListActivity actions(ProspectActivity prospect, int item) {
		menu(prospect, item);
		UpcomingActionsListActivity list = (UpcomingActionsListActivity) next(prospect);
		// A null adapter means the list is not filled yet; asserting the wait's result turns a
		// timeout into a clear failure here rather than a null error in the caller.
		assertTrue(waitFor(() -> list.listView.getAdapter() != null));
		return list;
	}

	/** Taps the row and waits for the action screen. */
	static ProspectActionActivity openAction(UpcomingActionsListActivity list, int row) {
		ProspectActionActivity action = (ProspectActionActivity) tapRow(list, list.listView, row);
		// Runs the tasks queued on the main looper, so the action screen's posted setup is done
		// before callers read its fragment fields.
		shadowOf(Looper.getMainLooper()).idle();
		return action;
	}

	static void waitForDialog() {
		// Returns at once if the screen never created its static progress dialog, otherwise once
		// the dialog is no longer showing.
		waitFor(() -> ProspectActionActivity.pd == null || !ProspectActionActivity.pd.isShowing());
	}

	@Test
	public void upcomingAndHistoryListTheProspectsActions() {
		ProspectActivity green = openGreenValley();
		UpcomingActionsListActivity upcoming = actions(green, R.id.upcoming_activities);
		// Green Valley starts with one upcoming action, id 6001, and one past action, whose screen
		// shows its description and one comment.
		assertEquals(1, upcoming.listView.getAdapter().getCount());
		assertEquals("6001", upcoming.actions.get(0).getId());
		UpcomingActionsListActivity history = actions(green, R.id.history);
		assertEquals(1, history.listView.getAdapter().getCount());
		ProspectActionActivity done = openAction(history, 0);
		assertEquals("First visit at the store", done.generalFragment.editDescription.getText().toString());
		// The comments ride inside the serialized RowProspectAction extra, so their count is read
		// from the intent rather than from a view.
		assertEquals(1, ((RowProspectAction) done.getIntent().getSerializableExtra("data")).getComments().size());
	}

	@Test
	public void actionWithoutItsCustomerIsShown() {
		ProspectActionActivity shown = openAction(actions(openGreenValley(), R.id.upcoming_activities), 0);
		RowProspectAction data = (RowProspectAction) shown.getIntent().getSerializableExtra("data");
		// Dropping the "customer" child row gives an action with no linked customer; the screen
		// must still open, with a blank confidence level where a linked one shows "40%".
		data.getChildRows().remove("customer");
		ProspectActionActivity action = (ProspectActionActivity) open(new Intent(shown.getIntent()).putExtra("data", data));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", action.generalFragment.editConfidenceLevel.getText().toString());
	}

	@Test
	public void actionIsShownEditedCompletedAndItsContactPickedAndCalled() {
		ProspectActivity green = openGreenValley();
		UpcomingActionsListActivity upcoming = actions(green, R.id.upcoming_activities);
		ProspectActionActivity action = openAction(upcoming, 0);
		ProspectActionActivity.ProspectActionGeneralFragment general = action.generalFragment;
		assertEquals("Green Valley Grocers", general.editProspectName.getText().toString());
		assertEquals("Gail Green", general.editContact.getText());
		assertEquals("RITA : Rita Reyes", general.editSalesperson.getText());
		assertEquals("40%", general.editConfidenceLevel.getText().toString());

		general.launchPhoneDialer();
		Intent call = shadowOf(action).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:9185550402", call.getDataString());
		// A start for result is also recorded as a plain start, so this drains the dialer from
		// that queue as well; otherwise the later peek for the contact picker would find it.
		shadowOf(action).getNextStartedActivity();

		menu(action, R.id.menu_edit);
		// Clearing the phone first proves that the number shown after the pick comes from the
		// picked contact.
		general.editPhone.setText("");
		general.editContact.getOnClickListener().onClick(null);
		assertTrue(waitFor(() -> shadowOf(action).peekNextStartedActivity() != null));
		Intent picker = shadowOf(action).getNextStartedActivityForResult().intent;
		assertEquals(ContactThumbActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(action).getNextStartedActivity();
		// Answers the picker as if Gail Green were chosen; the screen then fills her phone, the
		// same 9185550402 the dialer used.
		shadowOf(action).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("result", "Gail Green"));
		assertEquals("9185550402", general.editPhone.getText().toString());
		general.editDescription.setText("Send the reefer rates");
		menu(action, R.id.menu_send);
		waitForDialog();

		// Reading the action again from a fresh list proves the edited description was stored, not
		// just kept on screen.
		ProspectActionActivity again = openAction(actions(green, R.id.upcoming_activities), 0);
		assertEquals("Send the reefer rates", again.generalFragment.editDescription.getText().toString());

		menu(again, R.id.menu_edit);
		// Status position 0 completes the action; remarks make it acceptable, and without them the
		// next test sees the save refused.
		again.generalFragment.spinStatus.setSelection(0);
		again.getRemarksFragment().editRemarks.setText("Rates sent, call back in January.");
		menu(again, R.id.menu_send);
		waitForDialog();
		// Completing moves the action out of upcoming: 1 upcoming and 1 past become 0 and 2.
		assertEquals(0, actions(green, R.id.upcoming_activities).listView.getAdapter().getCount());
		assertEquals(2, actions(green, R.id.history).listView.getAdapter().getCount());
	}

	@Test
	public void savingChecksRemarksAndTheServersAnswerAndAnAddedActionIsStored() {
		ProspectActivity green = openGreenValley();
		UpcomingActionsListActivity upcoming = actions(green, R.id.upcoming_activities);
		ProspectActionActivity viewed = openAction(upcoming, 0);
		menu(viewed, R.id.menu_edit);
		viewed.generalFragment.spinStatus.setSelection(0);
		menu(viewed, R.id.menu_send);
		assertEquals("Remarks are required to complete an action record.", ShadowToast.getTextOfLatestToast());
		// The static action row is what the screen saves, so the id GONE makes the save target a
		// record the server lacks, and the toast repeats the server's error.
		ProspectActionActivity.action.setString("id", "GONE");
		menu(viewed, R.id.menu_edit);
		// Position 2 needs no remarks, so this save gets past the device checks and reaches the
		// server.
		viewed.generalFragment.spinStatus.setSelection(2);
		viewed.generalFragment.editDescription.setText("Call again");
		menu(viewed, R.id.menu_send);
		waitForDialog();
		assertEquals("No prospect_action GONE", ShadowToast.getTextOfLatestToast());

		menu(upcoming, R.id.menu_add);
		ProspectActionActivity add = (ProspectActionActivity) next(upcoming);
		waitForDialog();
		ProspectActionActivity.ProspectActionGeneralFragment general = add.generalFragment;
		assertEquals("", general.editDescription.getText().toString());
		assertEquals("RITA", general.editSalesperson.getText());
		general.editDescription.setText("Follow-up call");
		menu(add, R.id.menu_send);
		// A new action also needs a due date; one day ahead, 86400000 ms, is then accepted.
		assertEquals("You must enter a due date to save this record.", ShadowToast.getTextOfLatestToast());
		general.editDueDate.setDate(new Date(System.currentTimeMillis() + 86400000L));
		menu(add, R.id.menu_send);
		waitForDialog();
		assertEquals("Follow-up call", ((RowProspectAction) add.getIntent().getSerializableExtra("data")).getString("descr"));

		UpcomingActionsListActivity now = actions(green, R.id.upcoming_activities);
		// The added action joins the fixture's one upcoming action, giving 2.
		assertEquals(2, now.listView.getAdapter().getCount());
	}
}
