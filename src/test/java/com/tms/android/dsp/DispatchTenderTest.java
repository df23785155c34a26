/*
 * Drives the outbound load tender screen from a brokerage movement's menu. It sends an original
 * tender, then a change, then a cancel to the same carrier. A separate test checks that a
 * respond-by date in the past is refused. The purpose field shows which kind the screen is about
 * to send, and it moves from Original to Change once a tender has gone out.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import org.junit.Test;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.tms.android.R;
import com.tms.android.edi.OutboundLoadTenderActivity;
import com.tms.android.lib.views.DateTimeEdit;

/** V5: EDI load tenders to a brokerage movement's carrier, from the movement's menu. */
public class DispatchTenderTest extends MovementTestBase {

	private static OutboundLoadTenderActivity tender(MovementActivity movement, int item) {
		menu(movement, item);
		// nextOf waits, since the tender screen may be started only after the movement screen's
		// own work finishes.
		return (OutboundLoadTenderActivity) nextOf(movement);
	}

	private static String purpose(Activity tender) {
		return ((EditText) tender.findViewById(R.id.purpose)).getText().toString();
	}

	private static String send(OutboundLoadTenderActivity tender) {
		// Sending shows a result dialog. Its message is captured before OK is pressed, and the
		// screen is expected to finish after that.
		AlertDialog result = dialogFrom(() -> menu(tender, R.id.menu_report_send));
		String message = shadowOf(result).getMessage().toString();
		result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitLong(tender::isFinishing));
		return message;
	}

	@Test
	public void tenderThenChangeThenCancelAreSentToTheCarrier() {
		MovementActivity movement = openMovement("3002");
		OutboundLoadTenderActivity first = tender(movement, R.id.send_tender);
		assertEquals("CARR1", ((EditText) first.findViewById(R.id.carrier_id)).getText().toString());
		assertEquals("Original", purpose(first));
		assertEquals("Tender sent to CARR1 for movement 3002.", send(first));

		// After the first tender went out, the same menu item opens a change rather than another
		// original.
		assertEquals("Change", purpose(tender(movement, R.id.send_tender)));
		OutboundLoadTenderActivity cancel = tender(movement, R.id.send_cancel_tender);
		assertEquals("CANCEL", purpose(cancel));
		assertEquals("Cancel tender sent to CARR1 for movement 3002.", send(cancel));
	}

	@Test
	public void respondByDateMustBeInTheFuture() {
		OutboundLoadTenderActivity tender = tender(openMovement("3002"), R.id.send_tender);
		((DateTimeEdit) tender.findViewById(R.id.mustRespondByDate)).setDate(new Date(System.currentTimeMillis() - 3600000L));
		menu(tender, R.id.menu_report_send);
		assertToast("Please enter a must respond by date that is in the future.");
	}
}
