package com.tms.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

/**
 * Steps shared by the record screens' tests: tap a button, pick a menu entry, type a quick search
 * and tap a row of the list it fills.
 */
public abstract class AreaTestBase extends AppTestBase {

	/** As waitFor, moving the main looper's clock on as it waits, for tasks the app posts with a delay. */
	protected static boolean waitDelayed(BooleanSupplier condition) {
		return waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** Makes the phone one with a camera app. */
	protected static void installCamera() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/** Waits until no progress dialog shows (the screen's background task has finished). */
	protected static boolean settled() {
		return waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Taps the view and opens the screen it starts. */
	protected static Activity tap(Activity from, int id) {
		from.findViewById(id).performClick();
		return next(from);
	}

	/** Picks the options-menu entry. */
	protected static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text in the screen's search box, presses the keyboard's search key and waits for rows. */
	protected static ListView search(Activity activity, String text) {
		EditText box = (EditText) activity.findViewById(R.id.txtSearch);
		((ListView) activity.findViewById(R.id.searchListView)).setAdapter(null); // rows of an earlier search
		box.setText(text);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) activity.findViewById(R.id.searchListView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** Taps the list's row and waits for the screen it opens. */
	protected static Activity tapRow(Activity from, ListView list, int position) {
		list.performItemClick(null, position, position);
		assertTrue("nothing opened", waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
		return next(from);
	}
}
