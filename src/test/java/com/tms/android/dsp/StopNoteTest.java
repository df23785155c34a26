/*
 * Covers a stop's notes and reference numbers, reached from the stop screen's menu. The helpers
 * set the pattern the tests follow: menu picks an entry and returns the intent it started, open
 * turns that intent into a screen, and sendBack presses send on the child, hands the result to the
 * parent under the same intent and runs the main looper. Added records travel up a chain (note to
 * list, list to stop, stop to order), and the test sends the order before reopening it to check
 * what was stored. The other tests check that a cancel answered with the negative button keeps the
 * edits and asks again, and that deleting a note never saved leaves the list empty.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.tms.android.AppTestBase;
import com.tms.android.R;
import com.tms.android.lib.views.ThumbEdit;

/** O7: a stop's notes and reference numbers are listed and shown, and those added while the order is edited are stored with it. */
public class StopNoteTest extends AppTestBase {

	/** Waits for the list screen to hold the number of rows. */
	static ListView rows(Activity screen, int count) {
		// Uses the shared listView id, so the same helper serves both the note list and the
		// reference number list.
		ListView view = (ListView) screen.findViewById(R.id.listView);
		// An exact count is awaited; a count of 0 waits only for the adapter to exist with no
		// rows.
		assertTrue(waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == count));
		return view;
	}

	/** Picks the menu entry, opens the screen it starts and returns the intent that started it. */
	static Intent menu(Activity screen, int item) {
		// clickMenuItem returns false when the item cannot be clicked, which fails the test here.
		assertTrue(shadowOf(screen).clickMenuItem(item));
		// getNextStartedActivity takes the intent off Robolectric's queue. Callers keep it to open
		// the screen and later to hand its result back.
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Picks send on the screen and hands its result to the screen that started it. */
	static void sendBack(Activity child, Activity parent, Intent started) {
		assertTrue(shadowOf(child).clickMenuItem(R.id.menu_send));
		// Send must finish the child at once; if validation refuses it, the child stays open and
		// this assertion fails.
		assertTrue(child.isFinishing());
		// The parent gets the result under the intent that started the child, so it can match the
		// result to its request.
		shadowOf(parent).receiveResult(started, Activity.RESULT_OK, shadowOf(child).getResultIntent());
		// Idling the main looper lets the parent act on the result before the caller checks its
		// rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stopsNotesAndReferenceNumbersAreShown() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2001");
		// Row 1 is the first stop, because row 0 of the stops page is the add row.
		StopActivity stop = (StopActivity) open(StopTest.tapStop(order, 1));

		StopNoteListActivity notes = (StopNoteListActivity) open(menu(stop, R.id.menu_note));
		ListView noteRows = rows(notes, 1);
		noteRows.performItemClick(null, 0, 0);
		StopNoteActivity note = (StopNoteActivity) next(notes);
		assertEquals("Load from door 4.", ((EditText) note.findViewById(R.id.stopNote)).getText().toString());
		assertEquals("Dispatch comment", ((Spinner) note.findViewById(R.id.noteType)).getSelectedItem().toString());

		ReferenceNumberListActivity refnos = (ReferenceNumberListActivity) open(menu(stop, R.id.menu_refno));
		ListView refnoRows = rows(refnos, 1);
		refnoRows.performItemClick(null, 0, 0);
		ReferenceNumberActivity refno = (ReferenceNumberActivity) next(refnos);
		assertEquals("PO-7781", ((EditText) refno.findViewById(R.id.refno)).getText().toString());
		assertEquals("PO: Purchase order number", ((ThumbEdit) refno.findViewById(R.id.qualifier)).getText());
	}

	@Test
	public void addedNoteAndReferenceNumberAreStoredWithTheOrder() {
		Activity home = signIn("office", "office1");
		OrderActivity order = OrderSearchTest.openOrder(home, "2003");
		// Edit mode is turned on first, because the added note and reference number are sent back
		// through the edited order.
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		Intent stopStarted = StopTest.tapStop(order, 1);
		StopActivity stop = (StopActivity) open(stopStarted);

		Intent notesStarted = menu(stop, R.id.menu_note);
		StopNoteListActivity notes = (StopNoteListActivity) open(notesStarted);
		// The first stop of order 2003 starts with no notes, so the added one is the only row
		// afterwards.
		rows(notes, 0);
		Intent noteStarted = menu(notes, R.id.menu_add);
		StopNoteActivity note = (StopNoteActivity) open(noteStarted);
		((Spinner) note.findViewById(R.id.noteType)).setSelection(2);
		((EditText) note.findViewById(R.id.stopNote)).setText("Call before arrival.");
		sendBack(note, notes, noteStarted);
		rows(notes, 1);
		// The note list itself is then sent back to the stop, so the stop holds the new note.
		sendBack(notes, stop, notesStarted);

		Intent refnosStarted = menu(stop, R.id.menu_refno);
		ReferenceNumberListActivity refnos = (ReferenceNumberListActivity) open(refnosStarted);
		rows(refnos, 0);
		Intent refnoStarted = menu(refnos, R.id.menu_add);
		ReferenceNumberActivity refno = (ReferenceNumberActivity) open(refnoStarted);
		// The qualifier BM is chosen through the picker helper shared with the order edit tests.
		OrderEditTest.pick(refno, ((ThumbEdit) refno.findViewById(R.id.qualifier)).getButton(), "BM");
		((EditText) refno.findViewById(R.id.refno)).setText("BOL-55");
		sendBack(refno, refnos, refnoStarted);
		rows(refnos, 1);
		sendBack(refnos, stop, refnosStarted);

		// The stop goes back to the order, and then the order is sent; reopening the order
		// afterwards shows what was stored.
		sendBack(stop, order, stopStarted);
		OrderEditTest.send(order);

		OrderActivity again = OrderSearchTest.openOrder(home, "2003");
		StopActivity shown = (StopActivity) open(StopTest.tapStop(again, 1));
		StopNoteListActivity shownNotes = (StopNoteListActivity) open(menu(shown, R.id.menu_note));
		rows(shownNotes, 1).performItemClick(null, 0, 0);
		StopNoteActivity shownNote = (StopNoteActivity) next(shownNotes);
		assertEquals("Call before arrival.", ((EditText) shownNote.findViewById(R.id.stopNote)).getText().toString());
		assertEquals("Order comment", ((Spinner) shownNote.findViewById(R.id.noteType)).getSelectedItem().toString());
		ReferenceNumberListActivity shownRefnos = (ReferenceNumberListActivity) open(menu(shown, R.id.menu_refno));
		rows(shownRefnos, 1).performItemClick(null, 0, 0);
		ReferenceNumberActivity shownRefno = (ReferenceNumberActivity) next(shownRefnos);
		assertEquals("BOL-55", ((EditText) shownRefno.findViewById(R.id.refno)).getText().toString());
		assertEquals("BM", ((ThumbEdit) shownRefno.findViewById(R.id.qualifier)).getText());
	}

	@Test
	public void noteEditsKeptAfterCancelAreStillAskedAboutOnTheNextCancel() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2001");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		StopActivity stop = (StopActivity) open(StopTest.tapStop(order, 1));
		StopNoteListActivity notes = (StopNoteListActivity) open(menu(stop, R.id.menu_note));
		rows(notes, 1).performItemClick(null, 0, 0);
		StopNoteActivity note = (StopNoteActivity) next(notes);
		((EditText) note.findViewById(R.id.stopNote)).setText("Load from door 6.");
		// The first cancel shows a dialog, and its negative button keeps both the edits and the
		// screen.
		assertTrue(shadowOf(note).clickMenuItem(R.id.menu_cancel));
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Because the edits were kept, the second cancel must ask again, so the screen is still
		// not finishing.
		assertTrue(shadowOf(note).clickMenuItem(R.id.menu_cancel));
		assertTrue(!note.isFinishing());
	}

	@Test
	public void deletingANoteNeverAddedLeavesTheList() {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2003");
		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_edit));
		StopActivity stop = (StopActivity) open(StopTest.tapStop(order, 1));
		StopNoteListActivity notes = (StopNoteListActivity) open(menu(stop, R.id.menu_note));
		rows(notes, 0);
		Intent noteStarted = menu(notes, R.id.menu_add);
		StopNoteActivity note = (StopNoteActivity) open(noteStarted);
		// A new note with no type chosen is refused with a toast and stays open.
		assertTrue(shadowOf(note).clickMenuItem(R.id.menu_send));
		assertEquals("A comment type must be selected to save this record.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(note).clickMenuItem(R.id.menu_delete));
		// The positive button confirms the delete; the result is then handed back so the list
		// drops the unsaved note and shows zero rows.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(notes).receiveResult(noteStarted, Activity.RESULT_OK, shadowOf(note).getResultIntent());
		rows(notes, 0);
	}
}
