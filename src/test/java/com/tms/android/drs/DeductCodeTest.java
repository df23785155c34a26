/*
 * Walks from a brokered movement's other-pay override to the deduct-code picker. Each screen is
 * opened from the intent the previous one started for a result. The list of three codes is then
 * filtered by a search, and the picked row is passed back by hand into the extra-pay form's code
 * field.
 */
package com.tms.android.drs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;
import com.tms.android.lib.models.RowDeductCode;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.ThumbEdit;

/** C7 deduct-code picker, from a brokered movement's other pay. */
public class DeductCodeTest extends AreaTestBase {

	@Test
	public void pickACodeForOtherPay() {
		Activity moves = tap(signIn("office", "office1"), R.id.btnMovements);
		Activity move = tapRow(moves, search(moves, "3002"), 0);
		assertTrue(waitFor(() -> move.findViewById(R.id.overrideOtherPayAmt) != null));
		((CurrencyEdit) move.findViewById(R.id.overrideOtherPayAmt)).getEdit().performClick();
		// Only the intents are taken from these for-result starts, and the screens are opened with
		// open, so results are not routed back automatically.
		Activity payList = open(shadowOf(move).getNextStartedActivityForResult().intent);
		menu(payList, R.id.menu_create_extra_pay);
		Activity pay = open(shadowOf(payList).getNextStartedActivityForResult().intent);
		((ThumbEdit) pay.findViewById(R.id.code)).getButton().performClick();
		ShadowActivity.IntentForResult pick = shadowOf(pay).getNextStartedActivityForResult();
		Activity codes = open(pick.intent);
		assertEquals(DeductCodeListActivity.class, codes.getClass());
		ListView list = (ListView) codes.findViewById(R.id.searchListView);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));

		EditText filter = (EditText) codes.findViewById(R.id.txtSearch);
		filter.setText("lumper");
		// Firing IME_ACTION_SEARCH on the field runs the filter as the keyboard's search key
		// would, narrowing the three codes to one.
		filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
		list.performItemClick(null, 0, 0);
		// The picker returns the whole RowDeductCode as a serializable result extra, and its id
		// column is what appears in the code field.
		RowDeductCode code = (RowDeductCode) shadowOf(codes).getResultIntent().getSerializableExtra("result");
		assertEquals("LUMP", code.getString("id"));
		shadowOf(pay).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(codes).getResultIntent());
		assertEquals("LUMP", ((ThumbEdit) pay.findViewById(R.id.code)).getText());
	}
}
