/*
 * Exercises the user, comment and contact screens end to end against the test server. User records
 * are opened from the user search, then edited or added; comments are added, given attachments and
 * edited on the office user's record; contacts are added on a carrier. Started screens are not
 * launched by themselves, so the tests open each started intent and return results with
 * receiveResult. Earlier started intents are drained before checking that a tap starts something
 * or nothing. Some tests stop the server mid-flow to check that screens stay usable and keep their
 * lists.
 */
package com.tms.android.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;
import com.tms.android.lib.Util;

/**
 * G4 user search, G5 user record; G6/G7 a record's comments (through the user screen) and G8/G9
 * its contacts (through the carrier screen).
 */
public class UsersCommentsContactsTest extends AreaTestBase {

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/**
	 * Opens row 0 of the search results for the text and waits for the user's name field; the
	 * wait's outcome is not checked, so if the record never loads it is the caller's later
	 * assertions that fail.
	 */
	private Activity openUser(Activity search, String text) {
		Activity user = tapRow(search, search(search, text), 0);
		waitFor(() -> user.findViewById(R.id.userName) != null);
		return user;
	}

	@Test
	public void userSearchOpenEditAndAdd() {
		Activity search = tap(signIn("office", "office1"), R.id.btnUsers);
		assertEquals(UserSearchActivity.class, search.getClass());
		Activity user = openUser(search, "sam");
		assertEquals("sam", text(user, R.id.id));
		assertEquals("Sam Sales", text(user, R.id.userName));
		assertEquals("sam@prairiefreight.test", ((com.tms.android.lib.views.EmailEdit) user.findViewById(R.id.email)).getText().toString());
		menu(user, R.id.menu_edit);
		((EditText) user.findViewById(R.id.extension)).setText("205");
		menu(user, R.id.menu_send);
		// Once saved, the screen leaves edit mode, which shows as a disabled extension field; the
		// wait uses that rather than the screen finishing.
		assertTrue(waitFor(() -> !user.findViewById(R.id.extension).isEnabled()));
		// Reopening the user from the same search list shows whether the new extension was stored,
		// not just typed.
		assertEquals("205", text(openUser(search, "sam"), R.id.extension));

		menu(search, R.id.menu_add);
		Activity add = next(search);
		assertTrue(settled());
		((EditText) add.findViewById(R.id.id)).setText("nina");
		((EditText) add.findViewById(R.id.userName)).setText("Nina New");
		menu(add, R.id.menu_send);
		// The same check for the added user: after send the form is disabled, and the new id is
		// then found by a fresh search.
		assertTrue(waitFor(() -> !add.findViewById(R.id.userName).isEnabled()));
		assertEquals("Nina New", text(openUser(search, "nina"), R.id.userName));
	}

	@Test
	public void userAddedWithOnlyAnId() {
		Activity search = tap(signIn("office", "office1"), R.id.btnUsers);
		menu(search, R.id.menu_add);
		Activity add = next(search);
		assertTrue(settled());
		((EditText) add.findViewById(R.id.id)).setText("omar");
		// Only the id is filled in, so this checks that a user can be added without a name.
		menu(add, R.id.menu_send);
		assertTrue(waitFor(() -> "User added successfully.".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("omar", text(openUser(search, "omar"), R.id.id));
	}

	@Test
	public void userScreenTurnedThenEdited() {
		Activity user = openUser(tap(signIn("office", "office1"), R.id.btnUsers), "sam");
		// recreated gives a new instance of the user screen, and edit mode must still enable its
		// fields there.
		Activity turned = recreated(user);
		menu(turned, R.id.menu_edit);
		assertTrue(turned.findViewById(R.id.extension).isEnabled());
	}

	/** Opens a new comment from the user's comments list (its add row, once its two comments show), the first comment type picked. */
	private static Activity newComment(Activity user, ListView comments) {
		assertTrue(waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2));
		comments.performItemClick(null, 0, 0);
		Activity comment = open(shadowOf(user).getNextStartedActivityForResult().intent);
		Spinner type = (Spinner) comment.findViewById(R.id.commentType);
		// setSelection(1) needs at least two entries, and the types arrive after the screen opens,
		// so the spinner is waited for first.
		assertTrue(waitFor(() -> type.getAdapter() != null && type.getAdapter().getCount() > 1));
		type.setSelection(1);
		return comment;
	}

	/** Sends the comment, hands its result to the user's screen and waits for the list to show it. */
	private static void send(Activity user, Activity comment, ListView comments) {
		menu(comment, R.id.menu_send);
		assertTrue(waitFor(comment::isFinishing));
		// The comment screen was opened from the user screen's request intent, so its own intent
		// serves as that request; the OK result makes the list reload, and the new comment brings
		// it to three rows.
		shadowOf(user).receiveResult(comment.getIntent(), Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> comments.getAdapter().getCount() == 3));
	}

	@Test
	public void commentAddedOnAUserIsListed() {
		Activity user = openUser(tap(signIn("office", "office1"), R.id.btnUsers), "office");
		ListView comments = (ListView) user.findViewById(R.id.comment_list);
		Activity comment = newComment(user, comments);
		menu(comment, R.id.menu_send);
		// Without text the send is refused with a toast and the screen is not finished, so the
		// same screen takes the text and is sent again.
		assertEquals("Comment text is required to create this comment.", ShadowToast.getTextOfLatestToast());
		((EditText) comment.findViewById(R.id.commentsText)).setText("Covers the night desk in January.");
		send(user, comment, comments);
	}

	@Test
	public void commentsAttachmentIsShownAndOpens() throws Exception {
		Activity user = openUser(tap(signIn("office", "office1"), R.id.btnUsers), "office");
		ListView comments = (ListView) user.findViewById(R.id.comment_list);
		Activity comment = newComment(user, comments);
		((EditText) comment.findViewById(R.id.commentsText)).setText("Stop list attached.");
		comment.findViewById(R.id.addAttachment).performClick();
		// The select-file button starts a file chooser for result; the test writes the file into
		// the cache folder and returns its file Uri as the chosen data.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSelectFile).performClick();
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stops.csv");
		Files.write(picked.toPath(), "stop,city\n1,Tulsa\n".getBytes(StandardCharsets.UTF_8));
		shadowOf(comment).receiveResult(shadowOf(comment).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		send(user, comment, comments);

		// The new comment is at position 2, after the two rows the list had before.
		comments.performItemClick(null, 2, 2);
		Activity shown = open(shadowOf(user).getNextStartedActivityForResult().intent);
		// The attachment's name is shown without its extension: "stops.csv" shows as "stops".
		assertEquals("stops", ((TextView) shown.findViewById(R.id.attachmentName)).getText().toString());
		// Drains intents started earlier, so the next one read below is the one the attachment tap
		// starts.
		while (shadowOf(shown).getNextStartedActivity() != null) {
			// screens opened before
		}
		shown.findViewById(R.id.layoutCommentAttachment).performClick();
		assertTrue(waitFor(() -> shadowOf(shown).peekNextStartedActivity() != null));
		Intent view = shadowOf(shown).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer is handed a file with the same bytes as the one picked.
		assertEquals("stop,city\n1,Tulsa\n", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	/** Picks a file of the name and contents through the comment's attachment dialog. */
	private static void attach(Activity comment, String name, byte[] contents) throws Exception {
		comment.findViewById(R.id.addAttachment).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSelectFile).performClick();
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(picked.toPath(), contents);
		shadowOf(comment).receiveResult(shadowOf(comment).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
	}

	@Test
	public void attachmentNamedWithoutADotIsShown() throws Exception {
		Activity user = openUser(tap(signIn("office", "office1"), R.id.btnUsers), "office");
		ListView comments = (ListView) user.findViewById(R.id.comment_list);
		Activity comment = newComment(user, comments);
		((EditText) comment.findViewById(R.id.commentsText)).setText("Stop list attached.");
		attach(comment, "stops", "stop,city\n1,Tulsa\n".getBytes(StandardCharsets.UTF_8));
		send(user, comment, comments);

		comments.performItemClick(null, 2, 2);
		Activity shown = open(shadowOf(user).getNextStartedActivityForResult().intent);
		assertEquals("stops", ((TextView) shown.findViewById(R.id.attachmentName)).getText().toString());
		// A name with no dot gives the whole name and an empty type.
		assertEquals("", ((TextView) shown.findViewById(R.id.attachmentType)).getText().toString());
	}

	@Test
	public void attachmentSizeIsTheFilesSize() throws Exception {
		Activity user = openUser(tap(signIn("office", "office1"), R.id.btnUsers), "office");
		ListView comments = (ListView) user.findViewById(R.id.comment_list);
		Activity comment = newComment(user, comments);
		((EditText) comment.findViewById(R.id.commentsText)).setText("Stop list attached.");
		attach(comment, "stops.csv", new byte[3 * 1024]);
		send(user, comment, comments);

		comments.performItemClick(null, 2, 2);
		Activity shown = open(shadowOf(user).getNextStartedActivityForResult().intent);
		// 3 * 1024 = 3072 bytes, shown in kilobytes with two decimals as 3.00KB.
		assertEquals("3.00KB", ((TextView) shown.findViewById(R.id.attachmentSize)).getText().toString());
	}

	@Test
	public void attachmentPickedAndDiscardedIsNotKept() throws Exception {
		Activity user = openUser(tap(signIn("office", "office1"), R.id.btnUsers), "office");
		ListView comments = (ListView) user.findViewById(R.id.comment_list);
		assertTrue(waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2));
		// Position 1 is the comment already on the record; it opens in view mode, so edit is
		// chosen before attaching.
		comments.performItemClick(null, 1, 1);
		Activity shown = open(shadowOf(user).getNextStartedActivityForResult().intent);
		menu(shown, R.id.menu_edit);
		attach(shown, "stops.csv", "stop,city\n1,Tulsa\n".getBytes(StandardCharsets.UTF_8));
		// Cancelling with a picked file asks for confirmation; its positive button discards the
		// change, and idling the main looper runs what the click posted.
		menu(shown, R.id.menu_cancel);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The button reading "Add attachment" again shows that the picked file was not kept.
		assertEquals("Add attachment", ((Button) shown.findViewById(R.id.addAttachment)).getText().toString());
		menu(shown, R.id.menu_edit);
		// With nothing changed, cancel alone brings the edit item back.
		menu(shown, R.id.menu_cancel);
		assertTrue(shows(shown, R.id.menu_edit));
	}

	@Test
	public void captureWithoutAPicturesFolderStartsNoCamera() throws Exception {
		installCamera();
		// the app's pictures folder links to a place inside a plain file, so it can't be made
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File plain = new File(pictures, "plain");
		Files.write(plain.toPath(), new byte[0]);
		Files.createSymbolicLink(new File(pictures, Util.getTag()).toPath(), new File(plain, Util.getTag()).toPath());
		Activity user = openUser(tap(signIn("office", "office1"), R.id.btnUsers), "office");
		Activity comment = newComment(user, (ListView) user.findViewById(R.id.comment_list));
		comment.findViewById(R.id.addAttachment).performClick();
		// Drains intents started before, so the null below means the capture button started
		// nothing.
		while (shadowOf(comment).getNextStartedActivity() != null) {
			// screens opened before
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCaptureImage).performClick();
		// With the folder impossible to make, no camera intent is started and a toast explains
		// why.
		assertNull(shadowOf(comment).getNextStartedActivity());
		assertEquals("Could not create a file for the photo.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentEditedWithoutItsTypesCancelsAndSends() {
		Activity user = openUser(tap(signIn("office", "office1"), R.id.btnUsers), "office");
		ListView comments = (ListView) user.findViewById(R.id.comment_list);
		assertTrue(waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2));
		// The server is stopped before the existing comment opens, so that screen has to run
		// without the comment types it would load.
		server.stop();
		comments.performItemClick(null, 1, 1);
		Activity shown = open(shadowOf(user).getNextStartedActivityForResult().intent);
		assertTrue(settled());
		menu(shown, R.id.menu_edit);
		menu(shown, R.id.menu_cancel);
		// Cancel still returns to view mode without the types.
		assertTrue(shows(shown, R.id.menu_edit));
		menu(shown, R.id.menu_edit);
		((EditText) shown.findViewById(R.id.commentsText)).setText("Dispatch lead, night shift.");
		menu(shown, R.id.menu_send);
		assertTrue(settled());
		// Sending with the server gone leaves the screen open rather than finishing it.
		assertFalse(shown.isFinishing());
	}

	@Test
	public void contactAddedOnACarrierIsListed() {
		Activity search = tap(signIn("office", "office1"), R.id.btnCarriers);
		Activity carrier = tapRow(search, search(search, "red"), 0);
		ListView contacts = (ListView) carrier.findViewById(R.id.contact_list);
		// As with comments, position 0 starts a new contact, and the existing contact makes two
		// rows.
		assertTrue(waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2));
		contacts.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult request = shadowOf(carrier).getNextStartedActivityForResult();
		Activity contact = open(request.intent);
		((EditText) contact.findViewById(R.id.contact_name)).setText("Rita Rivers");
		((EditText) contact.findViewById(R.id.title)).setText("Dispatcher");
		menu(contact, R.id.menu_send);
		assertTrue(waitFor(contact::isFinishing));
		// The OK result for the carrier's request makes its list reload; the third row's view is
		// built through the adapter to read the name it shows.
		shadowOf(carrier).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> contacts.getAdapter().getCount() == 3));
		TextView name = (TextView) contacts.getAdapter().getView(2, null, contacts).findViewById(R.id.tvContactName);
		assertTrue(name.getText().toString().contains("Rita Rivers"));

		// a phone without accounts cannot keep it among its own contacts
		contacts.performItemClick(null, 2, 2);
		Activity shown = open(shadowOf(carrier).getNextStartedActivityForResult().intent);
		menu(shown, R.id.menu_contact);
		assertEquals("Unable to create contact record.", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the record the button's search finds by the text, with the intent that search starts, changed by the test. */
	private Activity openFound(int button, String text, boolean addEnabled) {
		Activity search = tap(signIn("office", "office1"), button);
		// The row is clicked directly instead of through tapRow so the started intent can be
		// changed before it opens.
		search(search, text).performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> shadowOf(search).peekNextStartedActivity() != null));
		// addCommentEnabled is set on the record's intent; false turns off the row that would add
		// an entry.
		return open(shadowOf(search).getNextStartedActivity().putExtra("addCommentEnabled", addEnabled));
	}

	/** Taps the blank first row of the record's list, once the list shows its one entry, and checks nothing opens. */
	private static void assertBlankFirstRowOpensNothing(Activity record, int listId) {
		ListView list = (ListView) record.findViewById(listId);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		// Drains intents started before, so a null below means the tap itself started nothing.
		while (shadowOf(record).getNextStartedActivity() != null) {
			// screens opened before
		}
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(record).getNextStartedActivity());
	}

	@Test
	public void blankFirstContactRowOpensNothingWhenAddingIsOff() {
		assertBlankFirstRowOpensNothing(openFound(R.id.btnCarriers, "red", false), R.id.contact_list);
	}

	@Test
	public void blankFirstCommentRowOpensNothingWhenAddingIsOff() {
		assertBlankFirstRowOpensNothing(openFound(R.id.btnUsers, "office", false), R.id.comment_list);
	}

	@Test
	public void contactsReloadWithTheServerGoneKeepsTheList() {
		Activity carrier = openFound(R.id.btnCarriers, "red", true);
		ListView contacts = (ListView) carrier.findViewById(R.id.contact_list);
		assertTrue(waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2));
		// Adding is on here, so row 0 starts a new contact; only its request is needed, to answer
		// it with a result.
		contacts.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult request = shadowOf(carrier).getNextStartedActivityForResult();
		// The server stops after the request and before its result, so the reload that the result
		// sets off cannot reach it.
		server.stop();
		shadowOf(carrier).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(settled());
		// The failed reload leaves the two rows that were already shown.
		assertEquals(2, contacts.getAdapter().getCount());
	}
}
