/*
 * Drives the app from sign-in to an order's images list by way of the rapid alert screen, the
 * alert's parent-record menu and the order's images menu. It then checks that the list loads two
 * images and that tapping the first starts a VIEW intent for a PDF whose text names the image.
 * Finally it checks that an order with no images shows a toast and leaves the list without an
 * adapter. The static helpers ordersImages and loaded do the navigation and the waiting, and the
 * test calls them in that order.
 */
package com.tms.android.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;
import com.tms.android.lib.models.Image;

/** I1: a record's images list; a tapped image opens as a PDF. */
public class ImagesListTest extends AreaTestBase {

	/** Order 2001's images list, reached from the rapid alert about it: View Order, then the order's images menu. */
	static Activity ordersImages(Activity home) {
		Activity alerts = tap(home, R.id.btnRapidAlert);
		ListView rows = (ListView) alerts.findViewById(R.id.listView);
		// The alert list fills asynchronously, so tapping row 0 before the adapter holds a row
		// would find nothing to tap.
		assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0));
		Activity alert = tapRow(alerts, rows, 0);
		menu(alert, R.id.menu_parent_record);
		// The order screen can start after the menu call returns, so the test waits until a start
		// is recorded before next() takes it.
		assertTrue(waitFor(() -> shadowOf(alert).peekNextStartedActivity() != null));
		Activity order = next(alert);
		menu(order, R.id.menu_images);
		Activity list = next(order);
		assertEquals(ImagesListActivity.class, list.getClass());
		return list;
	}

	static ListView loaded(Activity list, int rows) {
		ListView view = (ListView) list.findViewById(R.id.imagesList);
		assertTrue("images not loaded", waitFor(() -> {
			// Each poll advances the main looper by 100 ms so that posted work filling the adapter
			// gets to run. The count must equal rows exactly, not merely be nonzero.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return view.getAdapter() != null && view.getAdapter().getCount() == rows;
		}));
		return view;
	}

	@Test
	public void orderImagesListOpensAnImageAsPdf() throws Exception {
		Activity list = ordersImages(signIn("office", "office1"));
		ListView rows = loaded(list, 2);
		assertTrue(((Image) rows.getAdapter().getItem(0)).toString().startsWith("Bill of lading"));

		rows.performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> shadowOf(list).peekNextStartedActivity() != null));
		Intent pdf = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		// ISO-8859-1 maps every byte to one char, so the PDF's binary parts cannot fail to decode
		// and the text markers can still be found.
		String text = new String(Files.readAllBytes(new File(pdf.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF"));
		assertTrue(text.contains("Image 9001: Bill of lading"));

		// an order without images says so
		Activity none = open(new Intent(list.getIntent()).putExtra("id", "2002"));
		// The list's own intent is reused with only the id extra replaced, so the same screen
		// opens for a second order.
		assertTrue(waitFor(() -> "No records to display.".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(((ListView) none.findViewById(R.id.imagesList)).getAdapter());
	}
}
