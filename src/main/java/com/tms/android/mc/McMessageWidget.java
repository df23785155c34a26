/*
 * An app widget that shows how many MC messages the server returns and when the count was last
 * refreshed. Each widget update starts UpdateService. Its worker thread GETs /mcmessages, parses
 * the rows, and fills RemoteViews with the count, a timestamp and a tap action that opens
 * McMessageListActivity. updateUI then pushes those views to every instance of this widget.
 */
package com.tms.android.mc;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMcMessage;
import com.tms.android.lib.parsers.McMessageParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class McMessageWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Intent intent = new Intent(context, UpdateService.class);
		context.startService(intent);
	}

	public static class UpdateService extends Service {

		@SuppressLint("SimpleDateFormat")
		private static SimpleDateFormat DATETIME_OUT_FORMATTER = new SimpleDateFormat("MM/dd/yyyy hh:mma");

		RemoteViews updateViews;

		@Override
		public void onStart(Intent intent, int startId) {
			// Each start request runs a new fetch, and the service itself is not stopped here.
			buildUpdate(this);
		}

		public void buildUpdate(final Context context) {
			// Captured when the update is requested, so the label shows request time rather than
			// response time.
			final Date now = new Date();

			// Reset before every fetch, so when the body is empty updateUI runs with null views.
			updateViews = null;

			Thread t = new Thread() {
				@Override
				public void run() {
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(), 
							"/mcmessages", null);		

					if (! request.isBodyEmpty()) {
						McMessageParser messageParser = new McMessageParser(McMessageParser.MCMESSAGE_LIST);

						List<RowMcMessage> messages = messageParser.parseDataSet(request.body());
						
						if (messages != null) {
							// The count is simply the number of parsed rows; three rows give "3
							// unconfirmed messages".
							String messageText = messages.size() + " unconfirmed messages";
							String lastUpdated = "Last updated " + DATETIME_OUT_FORMATTER.format(now);
							
							updateViews = new RemoteViews(context.getPackageName(), R.layout.mc_message_widget);
							updateViews.setTextViewText(R.id.word_title, messageText);
							updateViews.setTextViewText(R.id.word_text, lastUpdated);

							// When user clicks on widget, go to McMessageListActivity
							Intent messageViewActivity = new Intent();
							messageViewActivity.setClass(getApplicationContext(), McMessageListActivity.class);
							// Uses request code 0 and no flags.
							PendingIntent pendingIntent = PendingIntent.getActivity(context, 
									0, messageViewActivity, 0);

							updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);

							updateUI();
						}
					} else {
						updateUI();
					}
				}
			};

			t.start();
		}

		@Override
		public IBinder onBind(Intent arg0) {
			// The service can only be started, not bound.
			return null;
		}

		public void updateUI() {
			// Push update for this widget to the home screen
			ComponentName thisWidget = new ComponentName(this, McMessageWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);
		}
	}
}
