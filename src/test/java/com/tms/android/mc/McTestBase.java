package com.tms.android.mc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;

/** Steps shared by the tests of mobile communication, rapid alerts and push: a loaded list, a toast. */
public abstract class McTestBase extends AreaTestBase {

	/** Waits until the screen's list shows the number of rows. */
	public static ListView loaded(Activity list, int rows) {
		ListView view = (ListView) list.findViewById(R.id.listView);
		assertTrue("list not loaded", waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == rows));
		return view;
	}

	/** Waits, moving the clock on (some toasts are posted with a delay), until the latest toast shows the text. */
	public static void toast(String text) {
		assertTrue("no toast " + text, waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return text.equals(ShadowToast.getTextOfLatestToast());
		}));
	}
}
