package com.tms.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import tmsserver.TmsServer;

/**
 * Runs the app as its users do: the stand-in server started for each test, sign-in through
 * WelcomeScreenActivity, then screens opened from the intents the app itself starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected TmsServer server;
	protected String url;

	@Before
	public void startServer() throws Exception {
		server = TmsServer.start(0);
		url = "http://127.0.0.1:" + server.port();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (background tasks post back to it), at most 30 s. */
	protected static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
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

	/** Types the server address, user and password on the welcome screen and taps sign in. */
	protected WelcomeScreenActivity typeSignIn(String user, String password) {
		WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
		((EditText) welcome.findViewById(R.id.edit_url)).setText(url);
		((EditText) welcome.findViewById(R.id.edit_user_name)).setText(user);
		((EditText) welcome.findViewById(R.id.edit_password)).setText(password);
		welcome.findViewById(R.id.btn_sign_in).performClick();
		return welcome;
	}

	/** Signs in and opens the home screen the welcome screen starts. */
	protected Activity signIn(String user, String password) {
		final WelcomeScreenActivity welcome = typeSignIn(user, password);
		waitFor(() -> welcome.isFinishing());
		return next(welcome);
	}

	/** Whether the screen's options menu, as the screen builds it now, shows the entry. */
	protected static boolean shows(Activity activity, int id) {
		Menu menu = new RoboMenu(activity) {
			@Override
			public void setGroupVisible(int group, boolean visible) {
				// RoboMenu ignores it; the screens hide entries by their group
				for (int i = 0; i < size(); i++) {
					if (getItem(i).getGroupId() == group) {
						getItem(i).setVisible(visible);
					}
				}
			}
		};
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id) != null && menu.findItem(id).isVisible();
	}

	/** Opens the screen that the given one started last. */
	protected static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		return open(intent);
	}

	/** Creates, starts and resumes the activity the intent names. */
	protected static Activity open(Intent intent) {
		return build(intent).get();
	}

	/** As open, keeping the controller so that a test can recreate the screen as a rotation does. */
	@SuppressWarnings("unchecked")
	protected static ActivityController<? extends Activity> build(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the screen again from its intent and recreates it, as a rotation does. */
	protected static Activity recreated(Activity screen) {
		return build(screen.getIntent()).recreate().get();
	}
}
