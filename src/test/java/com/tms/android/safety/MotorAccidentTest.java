/*
 * Drives driver dan's motor accident screens. The list shows an add row at position 0 and then one
 * row per accident, and accidents waits until it holds an exact count. The tests cover opening an
 * accident, adding one (a missing-type toast, then success, then a reload to three rows) and
 * adding a comment from the comments tab. They also cover cancelling an add with the server
 * stopped, and discarding edits after a save.
 */
package com.tms.android.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;
import com.tms.android.lib.io.DiskBasedCache;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.ThumbEdit;

/** G16 the driver's motor accidents, G17 one accident: view, add. */
public class MotorAccidentTest extends AreaTestBase {

	/**
	 * Waits until the adapter exists and holds exactly rows entries; a timeout fails the test.
	 */
	private static ListView accidents(Activity list, int rows) {
		ListView view = (ListView) list.findViewById(R.id.listView);
		assertTrue(waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == rows));
		return view;
	}

	@Test
	public void listOpenAndAdd() {
		Activity list = tap(signIn("dan", "driver1"), R.id.btnMotorAccidents);
		ListView view = accidents(list, 2); // the add row and dan's one accident
		// getView with no view to reuse builds row 1 straight from the adapter, with no layout
		// pass.
		assertEquals("Minor", ((TextView) view.getAdapter().getView(1, null, view).findViewById(R.id.accidentType)).getText().toString());

		Activity accident = tapRow(list, view, 1);
		// The accident's fields appear after loading, so the test waits for tractor_id before
		// reading it.
		assertTrue(waitFor(() -> accident.findViewById(R.id.tractor_id) != null));
		assertEquals("T101", ((EditText) accident.findViewById(R.id.tractor_id)).getText().toString());

		view.performItemClick(null, 0, 0);
		// The add row starts its screen for a result, so the test takes that request and opens the
		// screen itself.
		Intent addIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity add = open(addIntent);
		assertTrue(settled());
		EditText tractor = (EditText) add.findViewById(R.id.tractor_id);
		assertEquals("T101", tractor.getText().toString()); // from dan's current movement
		menu(add, R.id.menu_send);
		// Sending with only the prefilled tractor gives a validation toast; the check only needs
		// the "Accident type." phrase in it, and prints the toast on failure.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Accident type."));

		((DateEdit) add.findViewById(R.id.accident_date)).setDate(new Date());
		((ThumbEdit) add.findViewById(R.id.accident_type)).setText("M");
		((EditText) add.findViewById(R.id.description)).setText("Scraped a gate post.");
		// Date, type "M" and description are now set, so this send goes through to the success
		// toast.
		menu(add, R.id.menu_send);
		assertTrue(waitFor(() -> "Motor Accident added successfully.".equals(ShadowToast.getTextOfLatestToast())));
		// Robolectric does not return results by itself. Handing RESULT_OK back to the list makes
		// it reload to three rows: the add row and two accidents.
		shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null);
		ListView reloaded = accidents(list, 3);
		// the new accident has no city: it shows none, not the previous accident's
		TextView place = (TextView) reloaded.getAdapter().getView(2, null, reloaded).findViewById(R.id.cityState);
		assertEquals("", place.getText().toString());
	}

	@Test
	public void commentAddedOnTheCommentsTabIsListedAndEditWorksThere() {
		Activity list = tap(signIn("dan", "driver1"), R.id.btnMotorAccidents);
		Activity accident = tapRow(list, accidents(list, 2), 1);
		((ViewPager) accident.findViewById(R.id.pager)).setCurrentItem(3, false);
		// The comments tab's list starts with two rows, and tapping position 0 opens the comment
		// screen for a result.
		ListView comments = (ListView) accident.findViewById(R.id.comment_list);
		assertTrue(waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2));
		comments.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult request = shadowOf(accident).getNextStartedActivityForResult();
		Activity comment = open(request.intent);
		Spinner type = (Spinner) comment.findViewById(R.id.commentType);
		// Comment types load later; waiting for more than one entry makes index 1 selectable.
		assertTrue(waitFor(() -> type.getAdapter() != null && type.getAdapter().getCount() > 1));
		type.setSelection(1);
		((EditText) comment.findViewById(R.id.commentsText)).setText("Rear door repaired.");
		menu(comment, R.id.menu_send);
		// The comment screen finishes after sending. The result is then handed back by hand, and
		// the list grows to three rows.
		assertTrue(waitFor(comment::isFinishing));
		shadowOf(accident).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> comments.getAdapter().getCount() == 3));

		menu(accident, R.id.menu_edit);
		// The edit menu enables the trailer field, which is disabled while viewing.
		assertTrue(accident.findViewById(R.id.trailer_id).isEnabled());
	}

	@Test
	public void withTheServerGoneTheAddRowShowsAndAddCanBeCancelled() {
		Activity home = signIn("dan", "driver1");
		DiskBasedCache.getInstance(home).clear(); // a first load: no answer kept from earlier tests
		// With the cache cleared and the server stopped, the list load gets no answer, and only
		// the add row shows.
		server.stop();
		Activity list = tap(home, R.id.btnMotorAccidents);
		accidents(list, 1).performItemClick(null, 0, 0); // the add row alone
		Activity add = open(shadowOf(list).getNextStartedActivityForResult().intent);
		assertTrue(settled());
		menu(add, R.id.menu_cancel);
		// Cancel finishes the add screen even though no server is available.
		assertTrue(add.isFinishing());
	}

	@Test
	public void discardingAfterASaveShowsTheSavedValues() {
		Activity list = tap(signIn("dan", "driver1"), R.id.btnMotorAccidents);
		Activity accident = tapRow(list, accidents(list, 2), 1);
		EditText trailer = (EditText) accident.findViewById(R.id.trailer_id);
		assertTrue(waitFor(() -> "TR501".equals(trailer.getText().toString())));
		menu(accident, R.id.menu_edit);
		trailer.setText("TR502");
		menu(accident, R.id.menu_send);
		// The field turning disabled shows that the save finished and edit mode ended.
		assertTrue(waitFor(() -> !trailer.isEnabled()));

		menu(accident, R.id.menu_edit);
		trailer.setText("TR503");
		// Cancelling while editing asks for confirmation; the positive button discards the change.
		menu(accident, R.id.menu_cancel);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the dialog click before the field is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The field shows TR502, the saved value, not the discarded TR503 and not TR501 from the
		// first load.
		assertEquals("TR502", trailer.getText().toString());
	}
}
