package com.tms.android.ar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;

/** Steps shared by the customer and CRM tests: pick a row in the picker a field's button opens. */
public abstract class ArTestBase extends AreaTestBase {

	/**
	 * Taps the picker button, opens the picker it starts, types the search text (if any) there,
	 * taps the row (in a multi-select picker: checks it and sends) and hands the picker's answer back
	 * to the screen; answers the picker's intent.
	 */
	protected static ShadowActivity.IntentForResult pick(Activity from, View.OnClickListener button, String text, int row) {
		button.onClick(null);
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).getNextStartedActivity();
		Activity picker = open(started.intent);
		ListView list = (ListView) picker.findViewById(R.id.searchListView);
		if (list == null) {
			list = (ListView) picker.findViewById(R.id.contact_list);
		}
		if (text != null) {
			EditText box = (EditText) picker.findViewById(R.id.txtSearch);
			box.setText(text);
			box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		}
		final ListView rows = list;
		assertTrue("no rows to pick", waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > row));
		if (started.intent.getBooleanExtra("isMultiSelect", false)) {
			rows.getAdapter().getView(row, null, rows).findViewById(R.id.listCheck).performClick();
			shadowOf(picker).clickMenuItem(R.id.menu_send);
		} else {
			rows.performItemClick(null, row, row);
		}
		shadowOf(from).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitFor(() -> true);
		return started;
	}
}
