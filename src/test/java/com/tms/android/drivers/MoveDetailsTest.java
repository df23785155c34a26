/*
 * Drives the driver's current move screen. currentMove opens it from the driver menu after a GPS
 * fix is set, and each test then checks one part of it: the stop fields filled from the server,
 * the intents its buttons start, the signature flow, a position update, the route list and the
 * stops page. Each click's outgoing intent is read with getNextStartedActivity, which takes it off
 * the queue, so the next click's check sees only its own intent.
 */
package com.tms.android.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tms.android.R;
import com.tms.android.dsp.SignatureCaptureActivity;
import com.tms.android.imaging.CreateImageActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.mc.RouteListActivity;

/** D4 move details, D5 stop details and D6 route, from the driver's current move. */
public class MoveDetailsTest extends DriverTestBase {

	/**
	 * The fix is set before the tap so it is in place when the move screen opens. The started
	 * activity must exist before next is called, and the stop name view must appear before the
	 * move is returned, so callers can read fields at once.
	 */
	private MoveDetailsActivity currentMove() {
		Activity menu = driverMenu();
		gpsFix(36.15, -95.99, 0f);
		menu.findViewById(R.id.btnCurrentMovement).performClick();
		assertTrue(waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null));
		MoveDetailsActivity move = (MoveDetailsActivity) next(menu);
		assertTrue(waitFor(() -> move.findViewById(R.id.tvStopName) != null));
		return move;
	}

	/**
	 * Works only for TextView ids: any other view type throws ClassCastException, and an absent id
	 * throws NullPointerException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void nextStopShowsTheServersRecordsAndHandsOver() {
		MoveDetailsActivity move = currentMove();
		assertEquals("Acme Foods Chicago DC", text(move, R.id.tvStopName));
		assertEquals("Commodity: Packaged food", text(move, R.id.tvCommodity));
		// The reference numbers and the distance are polled rather than read once, because they
		// can be filled after the stop name. The distance text shows CALCULATING until its value
		// arrives.
		assertTrue(waitFor(() -> text(move, R.id.tvRefNumbersAll).length() > 0));
		assertEquals("Delivery order number - DO-5512", text(move, R.id.tvRefNumbersAll));
		assertTrue(waitFor(() -> !text(move, R.id.tvDistanceToStop).contains("CALCULATING")));
		assertEquals("Distance to stop: 599.0", text(move, R.id.tvDistanceToStop));

		// The phone and address taps are checked by the data URI they start: a tel: call and a
		// geo: query built from the stop's coordinates.
		move.findViewById(R.id.tvStopPhone).performClick();
		Intent call = shadowOf(move).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:3125550111", call.getDataString());
		move.findViewById(R.id.tvStopAddress).performClick();
		assertEquals("geo:0,0?q=41.8858,-87.6181", shadowOf(move).getNextStartedActivity().getDataString());
		// Image capture and signature capture carry the same order id, but under different extra
		// keys: id and orderId.
		move.findViewById(R.id.btnCaptureImage).performClick();
		Intent image = shadowOf(move).getNextStartedActivity();
		assertEquals(CreateImageActivity.class.getName(), image.getComponent().getClassName());
		assertEquals("2001", image.getStringExtra("id"));
		move.findViewById(R.id.btnCaptureSignature).performClick();
		Intent signature = shadowOf(move).getNextStartedActivity();
		assertEquals(SignatureCaptureActivity.class.getName(), signature.getComponent().getClassName());
		assertEquals("2001", signature.getStringExtra("orderId"));
	}

	@Test
	public void signatureIsAddedToTheOrdersImages() {
		MoveDetailsActivity move = currentMove();
		move.findViewById(R.id.btnCaptureSignature).performClick();
		// The type spinner must hold more than one entry before entry 1 is chosen. Idling the main
		// looper delivers that selection before the send menu runs.
		Activity signature = open(shadowOf(move).getNextStartedActivity());
		Spinner types = (Spinner) signature.findViewById(R.id.image_type);
		assertTrue(waitFor(() -> types.getAdapter().getCount() > 1));
		types.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		menu(signature, R.id.menu_report_send);
		// While the pad is still blank, sending is refused with a toast.
		assertEquals("A signature is required to create this record.", ShadowToast.getTextOfLatestToast());

		// A single stroke is drawn on the pad's first child view. It uses down, move and up events
		// from (10,10) to (120,60) at times 0, 10 and 20 ms, so the second send has a signature to
		// attach.
		View pad = ((ViewGroup) signature.findViewById(R.id.signaturePad)).getChildAt(0);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 60, 0));
		menu(signature, R.id.menu_report_send);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Signature added successfully")));
	}

	@Test
	public void positionUpdateIsSentWithTheGpsFix() {
		MoveDetailsActivity move = currentMove();
		// A new fix is set after the screen opens. The server's positions list must then hold that
		// fix for unit DRV1, and the body is passed as the failure message so a mismatch shows
		// what was stored.
		gpsFix(36.5, -95.5, 25f);
		move.findViewById(R.id.btnPositionUpdate).performClick();
		assertTrue(waitFor(() -> "Position update sent successfully.".equals(ShadowToast.getTextOfLatestToast())));
		String positions = TmsHttpRequest.get(RuntimeEnvironment.getApplication(), "/mcmessages/positions", null).body();
		assertTrue(positions, positions.contains("latitude=\"36.5\" longitude=\"-95.5\" mc_unit_no=\"DRV1\""));
	}

	@Test
	public void routeListsTheLegs() {
		MoveDetailsActivity move = currentMove();
		// The route screen must list five legs, and the last row, at index 4, is checked by its
		// highway text.
		move.findViewById(R.id.btnRequestRoute).performClick();
		Activity route = next(move);
		assertEquals(RouteListActivity.class, route.getClass());
		ListView legs = (ListView) route.findViewById(R.id.listView);
		assertTrue(waitFor(() -> legs.getAdapter() != null));
		assertEquals(5, legs.getAdapter().getCount());
		assertEquals("I-55 N", ((TextView) legs.getAdapter().getView(4, null, legs).findViewById(R.id.highway)).getText().toString());
	}

	@Test
	public void stopsPageOpensAStopsDetails() {
		MoveDetailsActivity move = currentMove();
		// The stops list belongs to the move's stopsListFragment. Tapping position 1 opens the
		// second of its three stops.
		ListView stops = (ListView) move.stopsListFragment.getView().findViewById(R.id.listView);
		assertEquals(3, stops.getAdapter().getCount());
		stops.performItemClick(null, 1, 1);
		Activity stop = next(move);
		assertEquals(StopDetailsActivity.class, stop.getClass());
		assertEquals("Bluestem Tulsa Warehouse", text(stop, R.id.tvStopName));
		assertEquals("Departure: 12/17/2026 09:30AM", text(stop, R.id.tvStopActDepart));
		stop.findViewById(R.id.tvContactPhone).performClick();
		assertEquals("tel:9185550202", shadowOf(stop).getNextStartedActivity().getDataString());
		// Runs the main-looper work left by the phone tap before the address tap happens.
		shadowOf(Looper.getMainLooper()).idle();
		stop.findViewById(R.id.tvStopAddress1).performClick();
		assertEquals("geo:0,0?q=36.1540,-95.9928", shadowOf(stop).getNextStartedActivity().getDataString());
	}
}
