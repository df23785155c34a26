/*
 * Signs in as a driver, edits the phone number on the own-profile screen, and checks the toast,
 * the current user's stored row and the reopened screen. From the same screen's menu it then tries
 * a password change with a wrong current password before the right one.
 */
package com.tms.android.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.EditText;

import com.tms.android.AreaTestBase;
import com.tms.android.R;
import com.tms.android.lib.models.RowUsers;

/** G2 own profile and G1 change password, from the driver's menu. */
public class ProfileTest extends AreaTestBase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void editProfileThenChangePassword() {
		Activity home = signIn("dan", "driver1");
		Activity profile = tap(home, R.id.btnEditProfile);
		assertEquals("9185550102", ((EditText) profile.findViewById(R.id.phone)).getText().toString());
		menu(profile, R.id.menu_edit);
		type(profile, R.id.phone, "9185550199");
		menu(profile, R.id.menu_send);
		// Sending closes the profile screen, and the toast and stored user are checked only after
		// it finishes.
		assertTrue(waitFor(profile::isFinishing));
		assertEquals("Profile successfully updated", ShadowToast.getTextOfLatestToast());
		assertEquals("9185550199", RowUsers.getCurrentUser().getString("phone"));

		Activity again = tap(home, R.id.btnEditProfile);
		assertEquals("9185550199", ((EditText) again.findViewById(R.id.phone)).getText().toString());
		menu(again, R.id.change_password);
		Activity password = next(again);
		type(password, R.id.current_password, "wrong");
		type(password, R.id.password1, "driver 2&");
		type(password, R.id.password2, "driver 2&");
		menu(password, R.id.menu_report_send);
		// A wrong current password is refused with a toast and leaves the screen open, so the same
		// screen is retried with the right one.
		assertTrue(waitFor(() -> "The current password is not correct.".equals(ShadowToast.getTextOfLatestToast())));
		type(password, R.id.current_password, "driver1");
		menu(password, R.id.menu_report_send);
		assertTrue(waitFor(() -> "Password successfully updated.".equals(ShadowToast.getTextOfLatestToast())));
	}
}
