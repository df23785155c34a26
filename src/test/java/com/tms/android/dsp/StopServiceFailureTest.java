/*
 * Tests the service failure screen, reached two ways. From asset dispatch, a helper from the
 * dispatch tests clears the late state for movement 3001; openFor instead starts the screen from
 * an intent carrying a stop id. The first test drives the delay code picker: it checks that the
 * picker was started for the same stop, narrows its three codes to one by a search, picks it and
 * hands the result back. It then sends and reads the code and comments from the result intent. The
 * second test sends with no code and expects a toast with the screen left open.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tms.android.R;
import com.tms.android.lib.views.ThumbEdit;

/**
 * O8: the service failure screen, opened by asset dispatch for a late stop (or by an intent with
 * the stop's id), takes a delay code from its picker and comments and returns them.
 */
public class StopServiceFailureTest extends MovementTestBase {

	/**
	 * Signs in before building the intent, then opens the screen with only the stopId extra,
	 * skipping the movement and dispatch screens.
	 */
	ServiceFailureActivity openFor(String stopId) {
		signIn("office", "office1");
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ServiceFailureActivity.class);
		intent.putExtra("stopId", stopId);
		return (ServiceFailureActivity) open(intent);
	}

	@Test
	public void pickedDelayCodeAndCommentsAreReturned() {
		MovementActivity movement = openMovement("3001");
		menu(movement, R.id.menu_dispatch);
		AssetDispatchActivity dispatch = (AssetDispatchActivity) next(movement);
		DispatchAssetTest.clearLate(dispatch);
		// After clearLate, the service failure screen is taken as the next screen that dispatch
		// started.
		ServiceFailureActivity failure = (ServiceFailureActivity) next(dispatch);
		ThumbEdit code = (ThumbEdit) failure.findViewById(R.id.editDelayCodeId);
		code.getButton().performClick();
		Intent started = shadowOf(failure).getNextStartedActivity();
		// The picker is started with the failing stop's id, 4002.
		assertEquals("4002", started.getStringExtra("stopId"));
		DelayCodeThumbListActivity picker = (DelayCodeThumbListActivity) open(started);
		ListView rows = (ListView) picker.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3));
		EditText search = (EditText) picker.findViewById(R.id.txtSearch);
		search.setText("traffic");
		// The search is sent as the keyboard's search action on the text field.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1));
		// Rows show the code and description joined by " : ", while the code field keeps only the
		// code.
		assertEquals("TR : Traffic", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.listText)).getText().toString());
		rows.performItemClick(null, 0, 0);
		shadowOf(failure).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("TR", code.getText());

		((EditText) failure.findViewById(R.id.editDelayComments)).setText("Accident on I-44.");
		assertTrue(shadowOf(failure).clickMenuItem(R.id.menu_report_send));
		assertTrue(failure.isFinishing());
		Intent result = shadowOf(failure).getResultIntent();
		assertEquals("TR", result.getStringExtra("code"));
		assertEquals("Accident on I-44.", result.getStringExtra("comments"));
	}

	@Test
	public void failureWithoutDelayCodeIsNotReturned() {
		ServiceFailureActivity failure = openFor("4002");
		assertTrue(shadowOf(failure).clickMenuItem(R.id.menu_report_send));
		// Runs main-looper tasks due within one second of fake time, so a toast posted late has
		// appeared before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals("You must select a delay code to save this record.", ShadowToast.getTextOfLatestToast());
		assertTrue(!failure.isFinishing());
	}
}
