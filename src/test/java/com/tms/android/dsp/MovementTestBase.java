package com.tms.android.dsp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;

import com.tms.android.AreaTestBase;
import com.tms.android.R;
import com.tms.android.lib.models.RowMovement;

/**
 * Steps shared by the movement and dispatch tests: open a movement as the office user does
 * (home screen's Movements button, quick search, tap the row), and wait while the screens'
 * delayed posts (toasts, reloads) come due.
 */
public abstract class MovementTestBase extends AreaTestBase {

	/** Signs in as office, taps Movements, searches the number and opens the movement found. */
	protected MovementActivity openMovement(String id) {
		return openMovement(signIn("office", "office1"), id);
	}

	/** From the home screen: Movements, quick search for the number, tap the row. */
	protected static MovementActivity openMovement(Activity home, String id) {
		MovementSearchActivity search = (MovementSearchActivity) tap(home, R.id.btnMovements);
		ListView list = search(search, id);
		return (MovementActivity) tapRow(search, list, 0);
	}

	/** The movement the screen holds in its intent ("data" or "move"). */
	protected static RowMovement movementOf(Activity activity) {
		RowMovement m = (RowMovement) activity.getIntent().getSerializableExtra("data");
		return m != null ? m : (RowMovement) activity.getIntent().getSerializableExtra("move");
	}

	/** Runs the main looper with its clock moving on (for postDelayed) until the condition holds, at most 10 s. */
	protected static boolean waitLong(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}

	/** Waits for a toast holding the text. */
	protected static void assertToast(String text) {
		assertTrue("no toast \"" + text + "\", last: " + ShadowToast.getTextOfLatestToast(),
				waitLong(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text)));
	}

	/** Runs the action and waits for the dialog it shows (not a progress dialog, nor one left from before). */
	protected static AlertDialog dialogFrom(Runnable action) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		assertTrue("no dialog shown", waitLong(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the screen to start another and opens it. */
	protected static Activity nextOf(Activity from) {
		assertTrue("nothing opened from " + from.getClass().getSimpleName(),
				waitLong(() -> shadowOf(from).peekNextStartedActivity() != null));
		return next(from);
	}
}
