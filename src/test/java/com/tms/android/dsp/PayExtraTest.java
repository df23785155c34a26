/*
 * Exercises a movement's extra pay screens. extraPay opens the list by clicking the inner edit
 * view of the other-pay amount, rows waits until the list adapter holds an exact count, and create
 * opens a new extra pay from the list's menu, fills code, description and rate, and submits it.
 * The tests check that a listed pay opens with its description and that a created pay adds a row
 * once its result is handed back. They also check that a missing code is refused, and that the
 * amount is still computed when the rate is typed before the code is picked.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.R;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.ThumbEdit;

/** V8: a movement's extra pay: the list from the other-pay amount, one opened, one created. */
public class PayExtraTest extends MovementTestBase {

	/**
	 * The click goes to the edit view inside the currency field, not to the field itself, and the
	 * screen it starts is taken as the list.
	 */
	private static ExtraPayListActivity extraPay(MovementActivity movement) {
		((CurrencyEdit) movement.findViewById(R.id.overrideOtherPayAmt)).getEdit().performClick();
		return (ExtraPayListActivity) next(movement);
	}

	private static ListView rows(ExtraPayListActivity list, int count) {
		ListView rows = (ListView) list.findViewById(R.id.driverExtraPayListView);
		// The adapter may not be set yet, so it is checked for null before its count is read. Any
		// count other than the expected one keeps the wait going until it gives up and the
		// assertion fails.
		assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == count));
		return rows;
	}

	private static ExtraPayActivity create(ExtraPayListActivity list, String code, String rate) {
		menu(list, R.id.menu_create_extra_pay);
		ExtraPayActivity create = (ExtraPayActivity) next(list);
		((ThumbEdit) create.findViewById(R.id.code)).setText(code);
		((EditText) create.findViewById(R.id.descr)).setText("Lumper");
		EditText rateField = (EditText) create.findViewById(R.id.rate);
		rateField.requestFocus();
		rateField.setText(rate);
		// The same menu id used on the list to create a pay also submits the filled-in pay on the
		// create screen.
		menu(create, R.id.menu_create_extra_pay);
		return create;
	}

	@Test
	public void listOpensAPayAndANewOneIsStored() {
		ExtraPayListActivity list = extraPay(openMovement("3001"));
		ListView rows = rows(list, 1);
		ExtraPayActivity view = (ExtraPayActivity) tapRow(list, rows, 0);
		assertEquals("Detention", ((EditText) view.findViewById(R.id.descr)).getText().toString());

		ExtraPayActivity create = create(list, "LUMP", "55");
		assertTrue(waitLong(create::isFinishing));
		// The result is passed to the list by hand, as Robolectric does not deliver it, so the
		// list can show the second row.
		org.robolectric.Shadows.shadowOf(list).receiveResult(new android.content.Intent(list, ExtraPayActivity.class),
				org.robolectric.Shadows.shadowOf(create).getResultCode(), org.robolectric.Shadows.shadowOf(create).getResultIntent());
		rows(list, 2);
	}

	@Test
	public void payWithoutCodeIsRefused() {
		// An empty code with a valid rate isolates the missing-code check from the other fields.
		ExtraPayActivity create = create(extraPay(openMovement("3001")), "", "55");
		assertToast("A pay code is required.");
		assertEquals(false, create.isFinishing());
	}

	@Test
	public void rateTypedBeforeACodeWithoutAmountStillSetsTheAmount() {
		ExtraPayListActivity list = extraPay(openMovement("3001"));
		menu(list, R.id.menu_create_extra_pay);
		ExtraPayActivity create = (ExtraPayActivity) next(list);
		EditText rate = (EditText) create.findViewById(R.id.rate);
		rate.requestFocus();
		rate.setText("55");
		// Focus is cleared after typing, as a user leaving the field would, before the code is
		// picked.
		rate.clearFocus();
		OrderEditTest.pick(create, ((ThumbEdit) create.findViewById(R.id.code)).getButton(), "LUMP Lumper fee");
		EditText units = (EditText) create.findViewById(R.id.units);
		units.requestFocus();
		units.setText("2");
		units.clearFocus();
		// A rate of 55 times 2 units gives 110, so the rate typed before the code was picked was
		// kept and used.
		assertEquals("110", ((CurrencyEdit) create.findViewById(R.id.amount)).getText());
	}
}
