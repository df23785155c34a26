/*
 * Gets the device's position from Android's LocationManager and sends it to the server. Screens
 * create it with their Context as a helper: canGetLocation tells whether a location provider is
 * on, showSettingsAlert offers the location settings when none is, getLocation returns the
 * newest known fix, and the three send methods (run off the UI thread) take a fresh fix, send it
 * and report Boolean[]{sent, willRetry}. A driver position or not-driving confirmation that could
 * not be sent for a retryable reason is queued in DBHelper for AttemptResendService. Started as a
 * service (by LocationUpdateReceiver), it sends the signed-in driver's position once and sets an
 * alarm that brings it back for the next one.
 */
package com.tms.android.lib.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.ResendUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.DBHelper;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowUsers;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("Registered")
public class PositionTrackerService extends Service implements LocationListener {
	/**
	 * Metres per second (Location.getSpeed) to miles per hour.
	 */
	public static final double MPS2MPH = 2.2369362920544;
	/**
	 * How long a send waits for a fresh fix before it falls back to the newest known one.
	 */
	private static final long FIX_TIMEOUT = 30 * 1000;
	/**
	 * A known fix younger than this is taken as it is, without waiting for a new one.
	 */
	private static final long FIX_MAX_AGE = 60 * 1000;

	private Context context;
	private LocationManager locationManager;
	/**
	 * Newest fix received by onLocationChanged while listening.
	 */
	private Location location;
	private boolean isListening = false;
	private final Object lock = new Object();

	/**
	 * Used when the system starts this class as a service; onStartCommand then works with the
	 * service itself as its Context.
	 */
	public PositionTrackerService() {
	}

	public PositionTrackerService(Context context) {
		setContext(context);
	}

	private void setContext(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * True when the GPS or the network location provider is switched on.
	 */
	public boolean canGetLocation() {
		return isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private boolean isProviderEnabled(String provider) {
		try {
			return locationManager.isProviderEnabled(provider);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The newest fix this tracker knows: the last one it received, or the last one the GPS or
	 * network provider kept, whichever is more recent. Null when there is none. Safe on any thread.
	 */
	public Location getLocation() {
		Location best;
		synchronized (lock) {
			best = location;
		}
		best = newer(best, getLastKnownLocation(LocationManager.GPS_PROVIDER));
		best = newer(best, getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		return best;
	}

	private Location getLastKnownLocation(String provider) {
		try {
			if (locationManager.isProviderEnabled(provider)) {
				return locationManager.getLastKnownLocation(provider);
			}
		} catch (SecurityException ex) {
			Log.e(Util.getTag(context), "No permission to read the location from " + provider);
		} catch (Exception ex) {
			Log.e(Util.getTag(context), "Unable to read the location from " + provider + ". " + ex.getMessage());
		}
		return null;
	}

	private static Location newer(Location a, Location b) {
		if (a == null) return b;
		if (b == null) return a;
		return b.getTime() > a.getTime() ? b : a;
	}

	/**
	 * Returns a fix no older than FIX_MAX_AGE, listening to the enabled providers for up to
	 * FIX_TIMEOUT when there is none yet; after that, or once stopUsingGPS is called, it returns the
	 * newest known fix, which may be null. Must not run on the UI thread, since it waits there.
	 */
	private Location getFreshLocation() {
		Location known = getLocation();
		if (known != null && System.currentTimeMillis() - known.getTime() <= FIX_MAX_AGE) {
			return known;
		}
		startListening();
		long end = System.currentTimeMillis() + FIX_TIMEOUT;
		synchronized (lock) {
			while (isListening && (location == null || location.getTime() <= (known == null ? 0 : known.getTime()))) {
				long wait = end - System.currentTimeMillis();
				if (wait <= 0) break;
				try {
					lock.wait(wait);
				} catch (InterruptedException ex) {
					break;
				}
			}
		}
		stopUsingGPS();
		return getLocation();
	}

	/**
	 * Asks every enabled provider for updates, delivered on the main looper so this works from a
	 * worker thread too.
	 */
	private void startListening() {
		synchronized (lock) {
			if (isListening) return;
			isListening = true;
		}
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				}
			} catch (SecurityException ex) {
				Log.e(Util.getTag(context), "No permission to request the location from " + provider);
			} catch (Exception ex) {
				Log.e(Util.getTag(context), "Unable to request the location from " + provider + ". " + ex.getMessage());
			}
		}
	}

	/**
	 * Stops listening for fixes; the fixes already received stay available to getLocation. A send
	 * that is waiting for a fix stops waiting.
	 */
	public void stopUsingGPS() {
		synchronized (lock) {
			isListening = false;
			lock.notifyAll();
		}
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (Exception ex) {
				Log.e(Util.getTag(context), "Unable to stop location updates. " + ex.getMessage());
			}
		}
	}

	/**
	 * Tells the user that location is off and offers to open the location settings. The Context
	 * given to the constructor must be an Activity.
	 */
	public void showSettingsAlert() {
		new AlertDialog.Builder(context)
		.setTitle("Location settings")
		.setMessage("Location is not enabled. Do you want to go to the settings menu?")
		.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.show();
	}

	/**
	 * Sends the driver's position as an inbound mobile comm packet for the current user's unit.
	 * Returns {true, false} on 201; otherwise the packet is queued for resend when the failure is
	 * retryable ({false, true}), or dropped ({false, false}), as it is when no fix or no driver is
	 * available.
	 */
	public Boolean[] sendDriverPositionUpdate() {
		RowUsers user = RowUsers.getCurrentUser();
		Location fix = getFreshLocation();
		if (fix == null || user == null) {
			Log.e(Util.getTag(context), "Position update not sent: " + (fix == null ? "no location." : "no current user."));
			return new Boolean[]{false, false};
		}
		Date posDate = new Date(fix.getTime());
		StringBuilder xml = new StringBuilder("<packets><data>");
		xml.append("<type>position</type>");
		xml.append("<unit>").append(user.getTypeMasterCode()).append("</unit>");
		xml.append("<latitude>").append(fix.getLatitude()).append("</latitude>");
		xml.append("<longitude>").append(fix.getLongitude()).append("</longitude>");
		xml.append("<speed>").append(fix.getSpeed() * MPS2MPH).append("</speed>");
		xml.append("<course>").append(fix.getBearing()).append("</course>");
		xml.append("<positionDate>").append(DataFormatter.dateMcMessageXmlConvert(posDate)).append("</positionDate>");
		xml.append("</data></packets>");

		int code = 0;
		try {
			HttpRequest request = TmsHttpRequest.post(context, "/mcmessages/inbound", null, xml.toString());
			code = request.code();
			if (code == HttpURLConnection.HTTP_CREATED) {
				return new Boolean[]{true, false};
			}
			Log.d(Util.getTag(context), "Position update failed. " + request.body());
		} catch (Exception ex) {
			Log.d(Util.getTag(context), "Position update failed. " + ex.getMessage());
		}
		if (ResendUtil.shouldRetryRequest(code)) {
			new DBHelper(context).addPosition(fix.getLatitude(), fix.getLongitude(), (double) fix.getSpeed(),
					(double) fix.getBearing(), posDate, xml.toString());
			return new Boolean[]{false, true};
		}
		return new Boolean[]{false, false};
	}

	/**
	 * Adds the fix as latitude and longitude attributes to the carrier's callin element (one
	 * self-closing element, as MoveDetailsActivity builds it) and PUTs it to /callins. Returns
	 * {true, false} when the server answers below 400. Callins have no resend queue, so any failure
	 * gives {false, false}.
	 */
	public Boolean[] sendCarrierPositionUpdate(String callin) {
		Location fix = getFreshLocation();
		if (fix == null) {
			Log.e(Util.getTag(context), "Callin not sent: no location.");
			return new Boolean[]{false, false};
		}
		String xml = callin.substring(0, callin.lastIndexOf("/>"))
				+ "latitude=\"" + fix.getLatitude() + "\" longitude=\"" + fix.getLongitude() + "\" />";
		try {
			HttpRequest request = TmsHttpRequest.put(context, "/callins", xml);
			if (request.code() < HttpURLConnection.HTTP_BAD_REQUEST) {
				return new Boolean[]{true, false};
			}
			Log.d(Util.getTag(context), "Callin failed. " + request.body());
		} catch (Exception ex) {
			Log.d(Util.getTag(context), "Callin failed. " + ex.getMessage());
		}
		return new Boolean[]{false, false};
	}

	/**
	 * Tells the server that the current driver is not driving, with the fix, in the same form
	 * AttemptResendService uses for queued confirmations (longitude with its sign flipped, speed in
	 * miles per hour). Returns {true, false} on 201; a retryable failure is queued ({false, true}),
	 * any other gives {false, false}. Never returns null.
	 */
	public Boolean[] sendDriverConfirmationOfNotDriving() {
		RowUsers user = RowUsers.getCurrentUser();
		Location fix = getFreshLocation();
		if (fix == null || user == null) {
			Log.e(Util.getTag(context), "Not-driving confirmation not sent: " + (fix == null ? "no location." : "no current user."));
			return new Boolean[]{false, false};
		}
		String driverId = user.getTypeMasterCode();
		Date posDate = new Date(fix.getTime());
		int code = 0;
		try {
			HashMap<String, String> queryParams = new HashMap<>();
			queryParams.put("latitude", String.valueOf(fix.getLatitude()));
			queryParams.put("longitude", String.valueOf(fix.getLongitude() * -1));
			queryParams.put("speed", String.valueOf(fix.getSpeed() * MPS2MPH));
			queryParams.put("course", String.valueOf((double) fix.getBearing()));
			queryParams.put("date", DataFormatter.DATETIME_SEND_FORMATTER.format(posDate));
			HttpRequest request = TmsHttpRequest.post(context, "/drivers/" + URLEncoder.encode(driverId, "UTF-8") + "/confirmNotDriving", queryParams, null);
			code = request.code();
			if (code == HttpURLConnection.HTTP_CREATED) {
				return new Boolean[]{true, false};
			}
			Log.d(Util.getTag(context), "Not-driving confirmation failed. " + request.body());
		} catch (Exception ex) {
			Log.d(Util.getTag(context), "Not-driving confirmation failed. " + ex.getMessage());
		}
		if (ResendUtil.shouldRetryRequest(code)) {
			new DBHelper(context).addNotDriving(fix.getLatitude(), fix.getLongitude(), (double) fix.getSpeed(),
					(double) fix.getBearing(), posDate, driverId);
			return new Boolean[]{false, true};
		}
		return new Boolean[]{false, false};
	}

	// LocationListener

	@Override
	public void onLocationChanged(Location newLocation) {
		synchronized (lock) {
			location = newer(location, newLocation);
			lock.notifyAll();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	// Service

	/**
	 * Sends the signed-in driver's position on a worker thread, starts the resend of anything
	 * queued once it went through, sets the alarm for the next update and stops. Without a
	 * signed-in driver nothing is sent and no further alarm is set. Either way it releases the
	 * wake lock LocationUpdateReceiver took.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		setContext(this);
		final RowUsers user = RowUsers.getCurrentUser();
		if (user == null || !"D".equals(user.getWebUserType()) || !canGetLocation()) {
			Log.d(Util.getTag(context), "Periodic position skipped: no signed-in driver or no location provider.");
			LocationUpdateReceiver.completeWakefulIntent(intent);
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread() {
			public void run() {
				try {
					Boolean[] results = sendDriverPositionUpdate();
					Log.d(Util.getTag(context), "Periodic position: [0]=" + results[0] + ", [1]=" + results[1]);
					if (results[0]) {
						startService(new Intent(getApplicationContext(), AttemptResendService.class));
					}
				} catch (Exception ex) {
					Log.e(Util.getTag(context), "Periodic position failed. " + ex.getMessage());
				} finally {
					scheduleNextUpdate();
					LocationUpdateReceiver.completeWakefulIntent(intent);
					stopSelf(startId);
				}
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * One alarm, replaced on each run, that sends ACTION_UPDATE_LOCATION to LocationUpdateReceiver
	 * in fifteen minutes, waking the device.
	 */
	private void scheduleNextUpdate() {
		Intent i = new Intent(getApplicationContext(), LocationUpdateReceiver.class);
		i.setAction(LocationUpdateReceiver.ACTION_UPDATE_LOCATION);
		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
	}

	@Override
	public void onDestroy() {
		stopUsingGPS();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
