/*
 * Creates the unconfirmed-messages widget through Robolectric's AppWidgetManager shadow, which
 * records a start of the widget's UpdateService. The test then builds and runs that service
 * itself. It applies the RemoteViews the service built to a plain FrameLayout to read the count
 * and timestamp text. It then clicks the widget and checks that the started activity is the
 * message list, which loads two rows.
 */
package com.tms.android.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tms.android.R;

/** M6: the home-screen widget shows the count of unconfirmed messages and opens their list. */
public class McMessageWidgetTest extends McTestBase {

	@Test
	public void widgetCountsMessagesAndOpensTheList() {
		signIn("office", "office1");
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.createWidget(McMessageWidget.class, R.layout.mc_message_widget);
		// Creating the widget only records a service start; nothing runs until the service is
		// built and started below.
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(McMessageWidget.UpdateService.class.getName(), update.getComponent().getClassName());
		McMessageWidget.UpdateService service = Robolectric.buildService(McMessageWidget.UpdateService.class, update).create()
				.startCommand(0, 1).get();

		// the views the service hands to AppWidgetManager, as the home screen shows them
		assertTrue(waitFor(() -> service.updateViews != null));
		// Applying the RemoteViews inflates them into real views, so their text and click handling
		// can be checked as a home screen would show them.
		View widget = service.updateViews.apply(app, new FrameLayout(app));
		assertEquals("2 unconfirmed messages", ((TextView) widget.findViewById(R.id.word_title)).getText().toString());
		assertTrue(((TextView) widget.findViewById(R.id.word_text)).getText().toString().startsWith("Last updated "));
		widget.findViewById(R.id.widget).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(McMessageListActivity.class.getName(), open.getComponent().getClassName());
		loaded(open(open), 2);
	}
}
