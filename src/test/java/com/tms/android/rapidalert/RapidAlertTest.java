/*
 * Drives the rapid alert screens as the office user. The list holds two alerts, 8001 and 8002. One
 * alert shows its fields and its "View Order" menu title, can be confirmed, and opens
 * OrderActivity for order 2001. The second test checks a row tapped after a reload thread has
 * finished but before its empty result is shown.
 */
package com.tms.android.rapidalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Set;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.tms.android.R;
import com.tms.android.dsp.OrderActivity;
import com.tms.android.lib.models.TableRow;
import com.tms.android.mc.McTestBase;

/** M7 rapid alert list (read, confirm) and M8 one alert with its "view record" link. */
public class RapidAlertTest extends McTestBase {

	/**
	 * The alert screen shows its values in EditText views, so the helper reads them as text.
	 */
	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void officeReadsConfirmsAndOpensTheAlertsRecord() {
		Activity home = signIn("office", "office1");
		Activity list = tap(home, R.id.btnRapidAlert);
		assertEquals(RapidAlertListActivity.class, list.getClass());
		ListView rows = loaded(list, 2);

		Activity alert = tapRow(list, rows, 0);
		assertEquals(RapidAlertActivity.class, alert.getClass());
		assertEquals("Order 2001 pickup is running late at the shipper.", text(alert, R.id.alertText));
		assertEquals("Sam Sales", text(alert, R.id.enteredBy));
		// Read state before any menu action; after the confirm and record steps it reads "Yes".
		assertEquals("No", text(alert, R.id.isRead));
		RoboMenu options = new RoboMenu(alert);
		alert.onCreateOptionsMenu(options);
		assertEquals("View Order", options.findItem(R.id.menu_parent_record).getTitle().toString());

		menu(alert, R.id.menu_rapid_alert_confirm);
		toast("Alert 8001 marked confirmed.");
		menu(alert, R.id.menu_parent_record);
		assertEquals("Yes", text(alert, R.id.isRead));
		// The order screen is started some time after the menu call, so the test waits for it.
		assertTrue(waitFor(() -> shadowOf(alert).peekNextStartedActivity() != null));
		Intent order = shadowOf(alert).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		// The order row travels as the serializable "data" extra; its id matches the order named
		// in the alert text.
		assertEquals("2001", ((TableRow) order.getSerializableExtra("data")).getString("id"));

		// opened anew, the confirmed alert is gone and the other one is marked read from the list menu
		Activity again = tap(home, R.id.btnRapidAlert);
		ListView left = loaded(again, 1);
		// Only 8002 is left, since 8001 was confirmed above.
		assertEquals("8002", ((TableRow) left.getAdapter().getItem(0)).getString("id"));
		menu(again, R.id.menu_all_read);
		toast("3 alerts marked read.");
	}

	@Test
	public void rowTappedWhileTheListReloadsOpensTheAlertShown() throws Exception {
		Activity list = tap(signIn("office", "office1"), R.id.btnRapidAlert);
		ListView rows = loaded(list, 2);
		menu(list, R.id.menu_all_confirmed);
		// Any toast marks the end of confirming all alerts, which leaves the next reload with no
		// rows.
		assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));

		// the reload (no rows now) has finished its thread but its rows are not shown yet
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		shadowOf(list).clickMenuItem(R.id.menu_refresh);
		for (Thread reload : Thread.getAllStackTraces().keySet()) {
			if (!running.contains(reload)) {
				reload.join(30000);
			}
		}
		// Position 1 of the two rows still shown is 8002. The started alert must carry that row as
		// "message" and not draw on the reload's empty result.
		rows.performItemClick(null, 1, 1);
		Intent alert = shadowOf(list).getNextStartedActivity();
		assertEquals("8002", ((TableRow) alert.getSerializableExtra("message")).getString("id"));
	}
}
