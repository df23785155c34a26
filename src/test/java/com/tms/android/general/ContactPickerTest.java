/*
 * Drives a prospect's primary-contact field into the contact picker and checks which contacts it
 * offers and what it hands back. The first test picks the prospect's one existing contact. The
 * second adds a contact through the prospect's contact list, reopens the prospect from the same
 * search list, and checks that the picker then offers and fills in the new name. Started screens
 * are not launched by themselves, so each test opens the started intent or hands a result back
 * with receiveResult.
 */
package com.tms.android.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.ThumbEdit;

/** G10 contact picker, from a prospect's primary contact. */
public class ContactPickerTest extends AreaTestBase {

	@Test
	public void pickTheProspectsContact() {
		Activity crm = tap(signIn("office", "office1"), R.id.btnCRM);
		Activity search = tap(crm, R.id.btnProspects);
		Activity prospect = tapRow(search, search(search, "green"), 0);
		// The prospect screen fills in after loading, so the field is waited for before the edit
		// menu and the field's button are used.
		assertTrue(waitFor(() -> prospect.findViewById(R.id.primary_contact) != null));
		menu(prospect, R.id.menu_edit);
		ThumbEdit contact = (ThumbEdit) prospect.findViewById(R.id.primary_contact);
		contact.getButton().performClick();
		ShadowActivity.IntentForResult pick = shadowOf(prospect).getNextStartedActivityForResult();
		Activity picker = open(pick.intent);
		assertEquals(ContactThumbActivity.class, picker.getClass());
		ListView rows = (ListView) picker.findViewById(R.id.contact_list);
		assertEquals(1, rows.getAdapter().getCount());
		rows.performItemClick(null, 0, 0);
		assertEquals("Gail Green", shadowOf(picker).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void contactAddedOnTheProspectIsListedByName() {
		Activity crm = tap(signIn("office", "office1"), R.id.btnCRM);
		Activity search = tap(crm, R.id.btnProspects);
		Activity prospect = tapRow(search, search(search, "green"), 0);
		ListView contacts = (ListView) prospect.findViewById(R.id.contact_list);
		// Two rows are the row at position 0, which starts a new contact, plus the one existing
		// contact; adding one makes it three.
		assertTrue(waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2));
		contacts.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult request = shadowOf(prospect).getNextStartedActivityForResult();
		Activity contact = next(prospect); // also clears it from the started list tapRow reads below
		((EditText) contact.findViewById(R.id.contact_name)).setText("Pat Green");
		menu(contact, R.id.menu_send);
		assertTrue(waitFor(contact::isFinishing));
		// The prospect reloads its list only when given the result of the request it started, so
		// the result is fed back by hand.
		shadowOf(prospect).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> contacts.getAdapter().getCount() == 3));
		TextView name = (TextView) contacts.getAdapter().getView(2, null, contacts).findViewById(R.id.tvContactName);
		assertTrue(name.getText().toString().contains("Pat Green"));
		// Reopening the prospect from the same search list loads it again, now with the new
		// contact.
		Activity reopened = tapRow(search, (ListView) search.findViewById(R.id.searchListView), 0);
		assertTrue(waitFor(() -> reopened.findViewById(R.id.primary_contact) != null));
		menu(reopened, R.id.menu_edit);
		ThumbEdit field = (ThumbEdit) reopened.findViewById(R.id.primary_contact);
		field.getButton().performClick();
		ShadowActivity.IntentForResult pick = shadowOf(reopened).getNextStartedActivityForResult();
		Activity picker = open(pick.intent);
		ListView offered = (ListView) picker.findViewById(R.id.contact_list);
		assertEquals("Pat Green", ((TableRow) offered.getAdapter().getItem(1)).getString("name"));
		offered.performItemClick(null, 1, 1);
		shadowOf(reopened).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("Pat Green", field.getText());
	}
}
