/*
 * Starts the app as its users would. Robolectric is the app's host here and runs an app only under
 * its JUnit runner, so main runs Screen under it: the stand-in server starts, WelcomeScreenActivity
 * opens and signs in with the user named on the command line (office by default; the password is
 * that user's in the stand-in's users.xml), then the screen it lands on is printed (title, and the
 * text of the buttons and text views shown) and saved as a PNG (second argument, default
 * target/start.png).
 *
 *   mvn -q test-compile exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
 *       -Dexec.args="-Drobolectric.usePreinstrumentedJars=false -cp %classpath com.tms.android.StartApp dan"
 *
 * (exec:exec, a JVM of its own: under exec:java the SAX parser found is Android's, which needs the
 * native Expat library that Robolectric's host lacks.)
 */
package com.tms.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tmsserver.TmsServer;

public class StartApp {

	public static void main(String[] args) {
		// Robolectric loads Screen in a class loader of its own, so the arguments go as properties.
		System.setProperty("startapp.user", args.length > 0 ? args[0] : "office");
		System.setProperty("startapp.png", args.length > 1 ? args[1] : "target/start.png");
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {

		@Test
		public void start() throws Exception {
			String user = System.getProperty("startapp.user");
			TmsServer server = TmsServer.start(0);
			try {
				WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
				((EditText) welcome.findViewById(R.id.edit_url)).setText("http://127.0.0.1:" + server.port());
				((EditText) welcome.findViewById(R.id.edit_user_name)).setText(user);
				((EditText) welcome.findViewById(R.id.edit_password)).setText(password(user));
				welcome.findViewById(R.id.btn_sign_in).performClick();
				run(20000, () -> welcome.isFinishing() || ShadowToast.getTextOfLatestToast() != null);

				Activity screen = welcome;
				Intent next = shadowOf(welcome).getNextStartedActivity();
				if (next != null) {
					screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
					run(3000, () -> false);
				}

				System.out.println(screen.getClass().getSimpleName() + ": " + screen.getTitle());
				print(screen.getWindow().getDecorView());
				if (ShadowToast.getTextOfLatestToast() != null) {
					System.out.println("  (message) " + ShadowToast.getTextOfLatestToast());
				}

				View root = screen.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				File png = new File(System.getProperty("startapp.png")).getAbsoluteFile();
				png.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(png)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("Saved " + png);
			} finally {
				server.stop();
			}
		}

		/** The user's password in the stand-in's data. */
		private static String password(String user) throws Exception {
			File users = new File("stubs/server/data/users.xml");
			NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(users).getElementsByTagName("users");
			for (int i = 0; i < rows.getLength(); i++) {
				Element row = (Element) rows.item(i);
				if (row.getAttribute("id").equals(user)) {
					return row.getAttribute("password");
				}
			}
			throw new IllegalArgumentException("No user " + user + " in " + users);
		}

		/** Runs the main looper while the app's background tasks post back to it, until done or the time is up. */
		private static void run(long millis, BooleanSupplier done) throws InterruptedException {
			for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
		}

		/** The text of each button and text view shown, and the hint of each empty field. */
		private static void print(View view) {
			if (!view.isShown()) {
				return;
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i));
				}
			} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println((view instanceof Button ? "  [" + ((TextView) view).getText() + "]" : "  " + ((TextView) view).getText()));
			} else if (view instanceof EditText && ((EditText) view).getHint() != null) {
				System.out.println("  ____ (" + ((EditText) view).getHint() + ")");
			}
		}
	}
}
