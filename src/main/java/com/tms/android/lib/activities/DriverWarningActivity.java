/*
 * Handles the user's statement that they are a passenger rather than the driver. A button press
 * stores a passengerDateTime ten minutes ahead in the default preferences. If a location is
 * available it then sends a not-driving confirmation on a background task, and otherwise it shows
 * the location settings prompt. The task reports the outcome in a toast, starts
 * AttemptResendService after a successful send and closes the activity.
 */
package com.tms.android.lib.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tms.android.lib.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.services.AttemptResendService;
import com.tms.android.lib.services.PositionTrackerService;

import java.util.Date;

@SuppressLint("Registered")
public class DriverWarningActivity extends AppCompatActivity {

	Button btnPassenger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_warning);
		this.btnPassenger = (Button) findViewById(R.id.btnImThePassenger);
		this.btnPassenger.setOnClickListener(new View.OnClickListener() {
		    @Override
		    @SuppressLint("CommitPrefEdits")
			public void onClick(View v) {
		    	Log.d(Util.getTag(getApplicationContext()), "User confirmed they are not driving.");
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    	SharedPreferences.Editor editor = prefs.edit();
		    	// 600000 ms is ten minutes, so a press at time t stores t + 600000;
		    	// LmeDriverActivity.shouldCheckActivty skips activity checks until that moment.
		    	editor.putLong("passengerDateTime", new Date().getTime() + 600000); //Ten minutes into the future
		    	// commit writes synchronously, so the time is stored before the send task starts.
		    	editor.commit();
		    	PositionTrackerService tracker = new PositionTrackerService(DriverWarningActivity.this);
		    	// The tracker is passed as the only parameter; the task keeps it so it can stop
		    	// GPS once the send completes.
		    	if(tracker.canGetLocation()) new SendDriverPositionTask().execute(new Object[]{tracker});
		    	else tracker.showSettingsAlert();
		    }
		});
	}

	class SendDriverPositionTask extends AsyncTask<Object, Void, Boolean[]> {
		PositionTrackerService tracker;
		@Override
	    protected Boolean[] doInBackground(Object... params) {
			tracker = (PositionTrackerService) params[0];
			// As the messages below read it, index 0 tells whether the send succeeded and index 1,
			// after a failure, whether a resend will follow.
			return tracker.sendDriverConfirmationOfNotDriving();
	    }
		@Override
	    protected void onPostExecute(Boolean[] results) {
	    	Log.d(Util.getTag(getApplicationContext()), "Results: [0]=" + results[0] + ", [1]=" + results[1]);
	    	// GPS use is stopped whatever the outcome.
	    	if(tracker != null) tracker.stopUsingGPS();
		    // A null array or a null first entry is reported as a fatal error with no resend.
		    if(results == null || results[0] == null) {
		    	Toast msg = Toast.makeText(DriverWarningActivity.this, "Could not send confirmation update due to fatal error. Automatic resend will not be attempted.", Toast.LENGTH_LONG);
		        msg.show();
		    } else if(!results[0]) {
		    	if(results[1]) {
		    		Toast msg = Toast.makeText(DriverWarningActivity.this, "Could not send confirmation update. The system will attempt to resend later.", Toast.LENGTH_LONG);
			        msg.show();
		    	} else {
			        Toast msg = Toast.makeText(DriverWarningActivity.this, "Could not send confirmation update due to fatal error. Automatic resend will not be attempted.", Toast.LENGTH_LONG);
			        msg.show();
		    	}
		    } else {
		    	Toast msg = Toast.makeText(DriverWarningActivity.this, "Confirmation update sent successfully.", Toast.LENGTH_LONG);
		        msg.show();
		    	// The resend service is started only on the success branch.
		    	startService(new Intent(getApplicationContext(), AttemptResendService.class));
		    }
	    	// The activity closes on every branch once the toast is shown.
	    	finish();
	    }
	}

}
