/*
 * Exercises the rate request screen that a customer user lands on after sign-in. Some fields are
 * filled by the shared pick helper, which drives each field's picker and feeds its result back,
 * and others by setting their text directly; then the send menu item submits the form. Success is
 * checked twice, by the form finishing with RESULT_OK and by reading the stored quote back from
 * the server. Failure is checked by the toast and by the form staying open.
 */
package com.tms.android.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.tms.android.R;
import com.tms.android.customers.RateRequestActivity;
import com.tms.android.general.ContactThumbActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.ThumbEdit;

/** A6: the customer user lands on the rate request, fills it with the pickers and sends it. */
public class RateRequestTest extends ArTestBase {

	static void send(RateRequestActivity form) {
		// Callers check the outcome themselves, by the toast or by the form finishing.
		shadowOf(form).clickMenuItem(R.id.menu_report_send);
		waitFor(() -> true);
	}

	@Test
	public void customerSendsARateRequestThatTheServerStores() {
		RateRequestActivity form = (RateRequestActivity) signIn("cody", "customer1");
		assertEquals("Acme Foods", ((EditText) form.findViewById(R.id.edit_company_name)).getText().toString());

		ThumbEdit contact = (ThumbEdit) form.findViewById(R.id.edit_contact_name);
		// Row 0 of the contact picker fills both the contact name and the email. The picker intent
		// carries the signed-in customer's record in "data".
		Intent picker = pick(form, contact.getOnClickListener(), null, 0).intent;
		assertEquals(ContactThumbActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals("ACME", ((RowCustomer) picker.getSerializableExtra("data")).getId());
		assertEquals("Cody Customer", contact.getText());
		assertEquals("cody@acmefoods.test", ((EditText) form.findViewById(R.id.edit_email)).getText().toString());

		// City fields are picked by searching for the text and taking the first row.
		pick(form, ((GeocodedCityEdit) form.findViewById(R.id.edit_origin_csz)).getButtonOnClickListener(), "Tulsa", 0);
		pick(form, ((GeocodedCityEdit) form.findViewById(R.id.edit_destination_csz)).getButtonOnClickListener(), "Dallas", 0);
		ThumbEdit equipment = (ThumbEdit) form.findViewById(R.id.edit_equipment_type);
		// Row 1 of the equipment picker, not row 0, gives the code R.
		pick(form, equipment.getOnClickListener(), null, 1);
		assertEquals("R", equipment.getText());
		((EditText) form.findViewById(R.id.edit_comments)).setText("Liftgate");

		send(form);
		// The latest toast is the failure message, so a send that is refused shows why.
		assertTrue(ShadowToast.getTextOfLatestToast(), waitFor(form::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		// The quote is read back from the server's quotes path and matched by attribute text, so
		// the order of fields in the response doesn't matter.
		String quote = TmsHttpRequest.get(form.getApplicationContext(), "/dispatch/quotes", null).body();
		assertTrue(quote, quote.contains("contact_name=\"Cody Customer\""));
		assertTrue(quote, quote.contains("company_name=\"Acme Foods\""));
		assertTrue(quote, quote.contains("shipper_city_name=\"Tulsa\""));
		assertTrue(quote, quote.contains("consignee_city_name=\"Dallas\""));
		assertTrue(quote, quote.contains("equipment_type_id=\"R\""));
		assertTrue(quote, quote.contains("Liftgate"));
	}

	@Test
	public void missingFieldsOrARefusedRequestKeepTheFormOpen() {
		RateRequestActivity form = (RateRequestActivity) signIn("cody", "customer1");
		send(form);
		assertEquals("Contact name must be entered to request a quote.", ShadowToast.getTextOfLatestToast());

		((ThumbEdit) form.findViewById(R.id.edit_contact_name)).setText("Cody Customer");
		((EditText) form.findViewById(R.id.edit_email)).setText("cody@acmefoods.test");
		pick(form, ((GeocodedCityEdit) form.findViewById(R.id.edit_origin_csz)).getButtonOnClickListener(), "Tulsa", 0);
		pick(form, ((GeocodedCityEdit) form.findViewById(R.id.edit_destination_csz)).getButtonOnClickListener(), "Dallas", 0);
		((ThumbEdit) form.findViewById(R.id.edit_equipment_type)).setText("V");
		// Logging out on the server first makes the otherwise complete request fail.
		TmsHttpRequest.post(form.getApplicationContext(), "/users/logout", "").code();
		send(form);
		// An earlier toast already exists, so getTextOfLatestToast isn't null while waiting. The
		// wait ends when the refusal message replaces it.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Could not"));
		assertEquals("Could not create rate request, please call for a quote.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}
}
