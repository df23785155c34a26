/*
 * Walks a carrier user through the carrier home, the active moves list and the available tractors
 * list. After every change it checks which screen opens and how many rows each list shows. The
 * rows helper waits for a list to reach an exact count, so each step both waits for the server's
 * answer and checks it. Results are handed back between screens by hand with receiveResult.
 */
package com.tms.android.carriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;
import com.tms.android.drivers.MoveDetailsActivity;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.views.CityEdit;

/** C1 carrier home, C2 active moves, C3 available tractors, C4 available tractor view and add. */
public class CarrierHomeTest extends AreaTestBase {

	private static ListView rows(Activity list, int count) {
		// The same ListView instance is returned and reused across reloads, and the wait fails the
		// test if the count never matches.
		ListView view = (ListView) list.findViewById(R.id.listView);
		assertTrue(waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == count));
		return view;
	}

	@Test
	public void activeMoveOpensItsDetails() {
		Activity home = signIn("carla", "carrier1");
		assertEquals(CarrierMenuActivity.class, home.getClass());
		Activity moves = tap(home, R.id.btnMovements);
		rows(moves, 1);
		// the only active move opens by itself, as a tap on its row does
		assertTrue(waitFor(() -> shadowOf(moves).peekNextStartedActivity() != null));
		Intent details = shadowOf(moves).getNextStartedActivity();
		assertEquals(MoveDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("3002", ((RowMovement) details.getSerializableExtra("data")).getString("id"));

		// A tap on the one row starts details again, with a movement in "data".
		rows(moves, 1).performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> shadowOf(moves).peekNextStartedActivity() != null));
		assertNotNull(shadowOf(moves).getNextStartedActivity().getSerializableExtra("data"));
	}

	@Test
	public void availableTractorsViewDeleteAndAdd() {
		Activity list = tap(signIn("carla", "carrier1"), R.id.btnAvailableTractors);
		ListView view = rows(list, 2);

		Activity details = tapRow(list, view, 0);
		assertEquals("RR-12", ((EditText) details.findViewById(R.id.tractor_id)).getText().toString());

		// A long press on a row asks for confirmation, and the positive button deletes it, leaving
		// one row.
		view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rows(list, 1);

		menu(list, R.id.menu_add);
		// The add screen is started for a result, so its intent is taken from that queue and
		// opened by hand.
		Intent addIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity add = open(addIntent);
		EditText contact = (EditText) add.findViewById(R.id.contact_name);
		// The contact name fills in from the signed-in carrier after the screen opens.
		assertTrue(waitFor(() -> "Carla Carrier".equals(contact.getText().toString())));
		menu(add, R.id.menu_send);
		// Sending with no location gets the refusal toast.
		assertEquals("You must select a location to create a new tractor.", ShadowToast.getTextOfLatestToast());

		// setCity fills the location with a city row, and the send then finishes the screen with
		// RESULT_OK.
		RowCity city = new RowCity();
		city.setString("id", "105");
		city.setString("name", "Denton");
		city.setString("state_id", "TX");
		city.setString("zip_code", "76201");
		((CityEdit) add.findViewById(R.id.location)).setCity(city);
		menu(add, R.id.menu_send);
		assertTrue(waitFor(add::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The result is fed back to the list by hand, and the list then reloads to two rows.
		shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null);
		rows(list, 2);

		Activity shown = tapRow(list, view, 1);
		Intent shownIntent = shown.getIntent();
		// Deleting from the details screen also finishes it, and its result code is passed back to
		// the list.
		menu(shown, R.id.menu_delete);
		assertTrue(waitFor(shown::isFinishing));
		shadowOf(list).receiveResult(shownIntent, shadowOf(shown).getResultCode(), null);
		rows(list, 1);

		// deleting the last one leaves no row to tap
		view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rows(list, 0);
	}
}
