/*
 * Tests the driver's home menu and the current-move screen, signed in through DriverTestBase.
 * started clicks a menu button and pops the next recorded start, so each assertion sees only that
 * button's screen. The current-move tests give the phone a GPS fix first. They also cover the case
 * where the server has ended the session and answers 401.
 */
package com.tms.android.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.tms.android.AboutActivity;
import com.tms.android.R;
import com.tms.android.WelcomeScreenActivity;
import com.tms.android.drs.PayrollListActivity;
import com.tms.android.general.EditProfileActivity;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.services.AttemptResendService;
import com.tms.android.mc.DriverMessageListActivity;
import com.tms.android.safety.MotorAccidentsListActivity;

/** D1 driver menu and D2 current move. */
public class DriverMenuTest extends DriverTestBase {

	private static String started(Activity from, int button) {
		from.findViewById(button).performClick();
		// getNextStartedActivity removes the intent it returns, so consecutive calls read each
		// button's own start.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void menuOpensTheDriversScreensAndLogsOut() {
		Activity menu = driverMenu();
		assertEquals(DriverMenuActivity.class, menu.getClass());
		// Signing in as the driver also starts AttemptResendService, which is the first started
		// service.
		assertEquals(AttemptResendService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(DriverMyLoadsListActivity.class.getName(), started(menu, R.id.btnPreassignedMovements));
		assertEquals(PayrollListActivity.class.getName(), started(menu, R.id.btnSettlementSummary));
		assertEquals(DriverMessageListActivity.class.getName(), started(menu, R.id.btnMobileCommunications));
		assertEquals(MotorAccidentsListActivity.class.getName(), started(menu, R.id.btnMotorAccidents));
		assertEquals(DriverApplicationActivity.class.getName(), started(menu, R.id.btnDriverApplication));
		assertEquals(AboutActivity.class.getName(), started(menu, R.id.btn_about));
		assertEquals(EditProfileActivity.class.getName(), started(menu, R.id.btnEditProfile));

		menu.findViewById(R.id.btn_contact_us).performClick();
		// Contact us starts an intent carrying a mail intent as EXTRA_INTENT; that inner intent
		// must be a SENDTO with a mailto address.
		Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:"));

		menu.findViewById(R.id.btn_sign_in).performClick();
		// The sign-in button on the driver menu signs out; the welcome screen's start is awaited,
		// and afterwards Util reports no one signed in.
		assertTrue(waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null));
		assertEquals(WelcomeScreenActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Util.isSignedIn(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void currentMoveOpensItsNextStop() {
		Activity menu = driverMenu();
		// Gives the phone a fix near Tulsa, standing still, before the current move is requested.
		gpsFix(36.15, -95.99, 0f);
		menu.findViewById(R.id.btnCurrentMovement).performClick();
		assertTrue(waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null));
		Activity move = next(menu);
		assertEquals(MoveDetailsActivity.class, move.getClass());
		assertTrue(waitFor(() -> move.findViewById(R.id.tvStopName) != null));
		assertEquals("Acme Foods Chicago DC", ((TextView) move.findViewById(R.id.tvStopName)).getText().toString());
		// true is passed as the default, so only an explicit false in the intent passes.
		assertFalse(move.getIntent().getBooleanExtra("addStopEnabled", true));
	}

	@Test
	public void currentMoveUnavailableSaysSo() {
		Activity menu = driverMenu();
		// The server ends the session, so it answers 401.
		TmsHttpRequest.post(RuntimeEnvironment.getApplication(), "/users/logout", null).code();
		menu.findViewById(R.id.btnCurrentMovement).performClick();
		// With the session ended, the request fails and the menu only shows the toast.
		assertTrue(waitFor(() -> ShadowToast.showedToast("Could not get current movement details.")));
	}
}
