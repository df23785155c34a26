/*
 * Shows whether a local city SQLite database exists in the app's external files folder and lets
 * the user download or update it. The checkbox stores the "localCityDBEnabled" preference and is
 * enabled only when that file exists. The download runs on a worker thread and reports its outcome
 * through a system notification instead of the screen.
 */
package com.tms.android.dsp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.FileDownloader;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;

import java.io.File;
import java.util.Date;

public class CityDownloadActivity extends LmeActivity {
	DataFormatter formatter = new DataFormatter();
	/**
	 * Taken once in onCreate and reused by the checkbox listener; each change is written
	 * asynchronously with apply.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_download);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		editor = settings.edit();

		Button btnDownload = (Button) findViewById(R.id.btnDownload);
		CheckBox isLocalCityDBEnabled = (CheckBox) findViewById(R.id.checkEnableLocalCityDB);
		TextView fileLocation = (TextView) findViewById(R.id.cityDBLocation);
		TextView fileDate = (TextView) findViewById(R.id.cityDBDownloadDate);

		// Starts disabled and is enabled only when the database file is found, so it can be
		// toggled only while the file is present.
		isLocalCityDBEnabled.setEnabled(false);
		try {
			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/com.tms.android/files/city.sqlite");
			if (file.exists()) {
				fileLocation.setText(file.getAbsolutePath());
				// The file's last-modified time is shown as its download date.
				Long lastModified = file.lastModified();
				fileDate.setText(formatter.dateOutConvert(
						new Date(lastModified), false));
				btnDownload.setText("Update local database");
				isLocalCityDBEnabled.setEnabled(true);
			}
		} catch (Exception ex) {
			// Any failure while checking external storage is only logged; the screen still opens
			// with the default labels.
			Log.i(Util.getTag(getApplicationContext()), ex.getMessage());
		}

		btnDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downloadDB();
			}
		});

		// Restores the saved choice, defaulting to false.
		isLocalCityDBEnabled.setChecked(settings.getBoolean(
				"localCityDBEnabled", false));

		isLocalCityDBEnabled
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							editor.putBoolean("localCityDBEnabled", true);
							editor.apply();
						} else {
							editor.putBoolean("localCityDBEnabled", false);
							editor.apply();
						}

					}
				});
	}

	/**
	 * Downloads from the server's "/cities/db" path on a background thread. An empty returned path
	 * produces no notification at all. When the file exists, it is opened as a database and closed
	 * again and success is reported; a missing file reports failure.
	 */
	private void downloadDB() {
		final String baseUrl = TmsHttpRequest.getBaseUrl(this);
		Toast.makeText(getApplicationContext(),
				"Downloading the City File in the background.",
				Toast.LENGTH_SHORT).show();

		Thread t = new Thread() {
			@Override
			public void run() {
				String file_path;

				file_path = FileDownloader.getDownloadLargeFile(baseUrl
						+ "/cities/db", "city.", "sqlite");

				if (!Util.isEmptyString(file_path)) {
					File file = new File(file_path);
					SQLiteDatabase db = null;

					if (file.exists()) {
						notifyUser(true);
						db = SQLiteDatabase.openOrCreateDatabase(file, null);
					} else
						notifyUser(false);

					if (db != null && db.isOpen())
						db.close();
				}
			}
		};
		t.start();
	}

	/**
	 * Builds an auto-cancelling notification that carries the outcome text as both its content and
	 * its expanded text; tapping it reopens this screen. The fixed id 1 makes each new result
	 * replace the previous one.
	 */
	private void notifyUser(boolean downloadSucceeded) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		int icon = R.drawable.notification_icon;
		CharSequence tickerText;

		if (downloadSucceeded)
			tickerText = "City database successfully downloaded.";
		else
			tickerText = "City database could not be downloaded. Please try again later.";

		CharSequence contentTitle = getResources().getString(R.string.app_name);
		Intent notificationIntent = new Intent(this, CityDownloadActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(icon)
				.setContentTitle(contentTitle)
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(tickerText))
				.setContentText(tickerText).setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(1, mBuilder.build());
	}
}
