/*
 * Opens order 2001 and checks two menu items: the delivery receipt, fetched and shown in a PDF
 * viewer, and the order's images list.
 */
package com.tms.android.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import android.content.Intent;

import com.tms.android.AppTestBase;
import com.tms.android.R;
import com.tms.android.imaging.ImagesListActivity;

/** O4: an order's delivery receipt is fetched as a PDF and handed to a viewer; its images open (its call-ins: CallinTest). */
public class OrderExtrasTest extends AppTestBase {

	@Test
	public void deliveryReceiptAndImagesOpenForTheOrder() throws Exception {
		OrderActivity order = OrderSearchTest.openOrder(signIn("office", "office1"), "2001");

		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_del_receipt));
		// The receipt is fetched in the background, so the viewer intent appears only later.
		assertTrue(waitFor(() -> shadowOf(order).peekNextStartedActivity() != null));
		Intent viewer = shadowOf(order).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// ISO-8859-1 maps each byte to one character, so the PDF's binary content survives as a
		// string for the checks below.
		String pdf = new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-"));
		// The parentheses are PDF string syntax around the receipt's title text.
		assertTrue(pdf.contains("(Delivery receipt for order 2001)"));
		assertTrue(pdf.contains("Bluestem Tulsa Warehouse"));

		assertTrue(shadowOf(order).clickMenuItem(R.id.menu_images));
		Intent images = shadowOf(order).getNextStartedActivity();
		assertEquals(ImagesListActivity.class.getName(), images.getComponent().getClassName());
		// Order images are opened with type "O" and the order's id.
		assertEquals("O", images.getStringExtra("type"));
		assertEquals("2001", images.getStringExtra("id"));
	}
}
