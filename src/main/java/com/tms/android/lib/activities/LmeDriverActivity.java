package com.tms.android.lib.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.tms.android.lib.Util;
import com.tms.android.lib.services.ActivityRecognitionIntentService;

import java.util.Date;

/**
 * Base activity for all LME Driver activities. Every activity that extends
 * this one and it's subsequent classes will initialize the ActivityRecognition
 * services which monitor the drivers activity to determine when to display
 * the warning dialog that they should not be actively using the app while
 * driving.
 */
@SuppressLint("Registered")
public class LmeDriverActivity extends LmeActivity
		implements	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * The activity recognition interval and the GPS settings below, 20000 ms and 90 m, are
	 * minimums; updates may arrive less often.
	 */
	private static final int		REQUEST_CYCLE			= 30000; // Activity recognition update interval (ms)
	private static final int		REQUEST_RESOLVE_ERROR	= 1001;
	private static final String		DIALOG_ERROR			= "dialog_error";
	private static final String		STATE_RESOLVING_ERROR	= "resolving_error";
	private boolean					mResolvingError			= false;
	private GoogleApiClient			mGoogleApiClient;
	private PendingIntent			mActivityRecognitionPendingIntent;
	/**
	 * Shared event bus, created lazily by getBusInstance. destroyApiClient resets it to null, so
	 * the next call makes a new Bus and earlier registrations do not carry over.
	 */
	static Bus bus = null;

	public static Bus getBusInstance() {
		if(bus == null) bus = new Bus(ThreadEnforcer.ANY);
		return bus;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bus = LmeDriverActivity.getBusInstance();
		// Restores the flag so that a resolution already under way is not started a second time
		// after recreation.
		mResolvingError = (savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false));
		registerForGpsUpdates();
		createApiClient();
	}
	
	/**
	 * Creates an instance to the GoogleApiClient so we can
	 * call addConnectionCallbacks, add addOnConnectionFailedListener,
	 * and build to use the Google services.
	 */
	private void createApiClient() {
		this.mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addApi(ActivityRecognition.API)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this).build();
	}
	
	/**
	 * Cleans up shared variables when callbacks are to be removed.
	 */
	private void destroyApiClient() {
		// Removing the activity updates uses the PendingIntent set in onConnected; onPause calls
		// this only while the client is connected.
		ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, this.mActivityRecognitionPendingIntent);
		mGoogleApiClient.unregisterConnectionCallbacks(this);
		mGoogleApiClient.unregisterConnectionFailedListener(this);
		mGoogleApiClient.disconnect();
		bus = null;
		mGoogleApiClient = null;
	}
	
	/**
	 * Register to receive GPS location updates so the current
	 * speed can be logged.
	 */
	private LocationManager locMgr;
	private LocationListener gpsListener;
	private void registerForGpsUpdates() {
		locMgr = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		gpsListener = new SpeedometerListener();
		locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 90, gpsListener);
		Log.i(Util.getTag(getApplicationContext()), "Requested GPS location updates.");
	}
	
	private void deregisterForGpsUpdates() {
		locMgr.removeUpdates(gpsListener);
		locMgr = null;
		Log.i(Util.getTag(getApplicationContext()), "Removed GPS location updates.");
	}
	
	private class SpeedometerListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			if(location != null) {
				if(location.hasSpeed()) {
					Log.i(Util.getTag(getApplicationContext()), "Current speed: " + location.getSpeed() + " m/s");
				} else {
					Log.i(Util.getTag(getApplicationContext()), "location.hasSpeed() is FALSE.");
				}
			} else {
				Log.i(Util.getTag(getApplicationContext()), "location is NULL.");
			}
		}
		@Override
		public void onProviderDisabled(String provider) {
			// Not used
		}
		@Override
		public void onProviderEnabled(String provider) {
			// Not used
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Not used
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When we resume, ensure Google API connection.
		if(this.mGoogleApiClient == null) {
			createApiClient();
		}
		if(locMgr == null) {
			registerForGpsUpdates();
		}
		// No connection is made while the user is marked as a passenger or while an error
		// resolution is pending. The connect call is delayed by one second.
		if(shouldCheckActivty() && !mResolvingError && !mGoogleApiClient.isConnected()) {
			// Wait a second and then connect.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					mGoogleApiClient.connect();
				}
			}, 1000);
		}
	}
	
	/**
	 * Disconnect from the Google API when we are in the background
	 * and will no longer need to receive ActivityRecognition broadcasts.
	 * A LocationManager is unregistered as well as the Google API
	 * callbacks.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The GPS listener is always removed here and registered again in onResume. Client
		// teardown runs only while the client is connected; otherwise onResume reuses it.
		deregisterForGpsUpdates();
		if(mGoogleApiClient.isConnected()) {
			destroyApiClient();
			Log.d(Util.getTag(getApplicationContext()), "Disconnected from Google API Services.");
		}
	}
	
	/**
	 * Submits a request to receive updates for the current DetectedActivity.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Log.d(Util.getTag(getApplicationContext()), "Connected to Google API Services.");
		
		Intent intent = new Intent(getApplicationContext(), ActivityRecognitionIntentService.class);
		// FLAG_UPDATE_CURRENT keeps a single PendingIntent for the service, reused across
		// reconnects.
		mActivityRecognitionPendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
				mGoogleApiClient,
				REQUEST_CYCLE,
				mActivityRecognitionPendingIntent);
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(Util.getTag(getApplicationContext()), "Connection to Google API Services suspended.");
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// mResolvingError is set before a resolution or error dialog starts, so further failures
		// are ignored until onActivityResult or dialog dismissal clears it.
		if (mResolvingError) {
			return;
		} else if (connectionResult.hasResolution()) {
			try {
				mResolvingError = true;
				connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
			} catch (IntentSender.SendIntentException e) {
				// If the resolution intent cannot be sent, a connection is simply tried again.
				mGoogleApiClient.connect();
			}
		} else {
			showErrorDialog(connectionResult.getErrorCode());
			mResolvingError = true;
		}
	}
	
	private void showErrorDialog(int errorCode) {
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt(DIALOG_ERROR, errorCode);
		dialogFragment.setArguments(args);
		dialogFragment.show(getSupportFragmentManager(), "errordialog");
	}
	
	public void onDialogDismissed() {
		mResolvingError = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_RESOLVE_ERROR) {
			mResolvingError = false;
			if (resultCode == RESULT_OK) {
				// After a successful resolution, connect is called only when the client is neither
				// connecting nor connected, so no connection is made twice.
				if (!mGoogleApiClient.isConnecting() &&	!mGoogleApiClient.isConnected()) {
					mGoogleApiClient.connect();
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
	}
	
	/**
	 * Shared preferences will be used to record when a user
	 * indicated they are a passenger. While that time is still
	 * in the future, activity is not checked.
	 * @return false while the stored passenger time lies in the future
	 */
	public boolean shouldCheckActivty() {
		boolean shouldCheck = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(prefs.contains("passengerDateTime")) {
			Date now = new Date();
			// The current time is the default, but since the key has just been checked the default
			// is not expected to be used; a stored time that is not yet reached turns checking
			// off.
			Long passengerDateTime = prefs.getLong("passengerDateTime", now.getTime());
			Date nextCheckDate = new Date(passengerDateTime);
			if(now.before(nextCheckDate)) {
				shouldCheck = false;
			}
		}
		return shouldCheck;
	}
	
	/**
	 * A fragment to display an error dialog when accessing
	 * the Google API fails. 
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		public ErrorDialogFragment() {}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Get the error code and retrieve the appropriate dialog
			int errorCode = this.getArguments().getInt(DIALOG_ERROR);
			return GooglePlayServicesUtil.getErrorDialog(errorCode, this.getActivity(), REQUEST_RESOLVE_ERROR);
		}
		@Override
		public void onDismiss(DialogInterface dialog) {
			((LmeDriverActivity) getActivity()).onDialogDismissed();
		}
	}

}
