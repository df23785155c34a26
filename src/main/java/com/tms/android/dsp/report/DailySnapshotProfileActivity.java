/*
 * Fetches the list of daily snapshot profiles from the server on a background thread, fills a
 * spinner with them, and shows the selected profile's settings in read-only text fields. The fetch
 * starts when the adapter is empty at creation. The worker thread parses the response body and
 * posts both the adapter update and the dismissal of the progress dialog back through the shared
 * static handler. Choosing a spinner item stores it in profile. When the send menu item is
 * pressed, showReport passes that profile to a vital-signs screen picked by screen size.
 */
package com.tms.android.dsp.report;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Alert;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.models.RowDailySnapProfile;
import com.tms.android.parsers.DailySnapshotProfileParser;

import java.util.List;

public class DailySnapshotProfileActivity extends LmeActivity {
	
	/**
	 * Static, so it is shared by all instances, and it is created once in onCreate on the main
	 * thread, which makes posts from the worker thread run on the UI thread.
	 */
	private static Handler handler = null;
	/**
	 * Shown when the fetch starts and dismissed from the finally block, so it closes whether the
	 * request succeeds, returns an empty body or throws.
	 */
	ProgressDialog pd;
	/**
	 * Last item the spinner reported as selected; it stays unset until onItemSelected runs, and it
	 * is the value showReport sends.
	 */
	RowDailySnapProfile profile;
	
	
	@InjectView(R.id.profile) Spinner profileSpinner;
	@InjectView(R.id.startDate) EditText startDate;
	@InjectView(R.id.endDate) EditText endDate;
	@InjectView(R.id.revDateBasis) EditText revDateBasis;
	@InjectView(R.id.revGoalBasis) EditText revGoalBasis;
	@InjectView(R.id.revCodes) EditText revCodes;
	@InjectView(R.id.driverExitGroups) EditText driverExitGroups;
	@InjectView(R.id.tractorFleets) EditText tractorFleets;
	@InjectView(R.id.trailerGroups) EditText trailerGroups;
	@InjectView(R.id.gauge1) EditText gauge1;
	@InjectView(R.id.gauge2) EditText gauge2;
	@InjectView(R.id.gauge3) EditText gauge3;
	@InjectView(R.id.gauge4) EditText gauge4;
	@InjectView(R.id.nonRevBasis) EditText nonRevBasis;
	
	@SuppressWarnings("rawtypes")
	ArrayAdapter<RowDailySnapProfile> profileAdapter;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_snap_profile);
		ButterKnife.inject(this);
		
		if(handler == null){
			handler = new Handler();
		}
		
        profileAdapter = new ArrayAdapter<RowDailySnapProfile>(this, android.R.layout.simple_spinner_item);
        profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(profileAdapter);
        profileSpinner.setOnItemSelectedListener(new ProfileSelectedListener());
        
        // These fields only display the selected profile's values; turning off focus keeps them
        // from being edited.
        startDate.setFocusable(false);
        endDate.setFocusable(false);
        revDateBasis.setFocusable(false);
        revGoalBasis.setFocusable(false);
        revCodes.setFocusable(false);
        driverExitGroups.setFocusable(false);
        tractorFleets.setFocusable(false);
        trailerGroups.setFocusable(false);
        gauge1.setFocusable(false);
        gauge2.setFocusable(false);
        gauge3.setFocusable(false);
        gauge4.setFocusable(false);
        nonRevBasis.setFocusable(false);
        
        // The adapter was created just above, so this check is always true here and the fetch runs
        // on every creation.
        if(profileAdapter.isEmpty()){
        	getAvailableProfiles();
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Only the send item acts, but every item, including unknown ones, is reported as
			// handled by returning true.
			case R.id.menu_report_send:
				showReport();
				break;
			default:
				break;
		}
		return true;
	}
	
	private void showReport(){		
		Intent i = new Intent();
        // If tablet size, use the tablet layout
        if ((getResources().getConfiguration().screenLayout &
        		Configuration.SCREENLAYOUT_SIZE_MASK) ==
        		Configuration.SCREENLAYOUT_SIZE_XLARGE) {      	
            // Only extra-large screens, where the SIZE_MASK bits of screenLayout equal XLARGE, get
            // the tablet activity; every other size, large included, gets the phone one.
            i.setClass(getApplicationContext(), VitalSignsTabletActivity.class);
        } else {
        	i.setClass(getApplicationContext(), VitalSignsActivity.class);
        }
        
        // Sends the current selection together with the fixed type "asset".
        i.putExtra("profile", profile);
        i.putExtra("type", "asset");
		startActivity(i);
	}
	
	private void getAvailableProfiles(){
		pd = ProgressDialog.show(this, "", "Getting available profiles", true);
		
		Thread t = new Thread(){
			public void run(){
				Looper.prepare();
				try{
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(), 
							"/vitalSigns/profiles", null);
										
					// With an empty body there is no parsing and the spinner is left untouched;
					// only the dialog is dismissed.
					if (!request.isBodyEmpty()) {
						DailySnapshotProfileParser parser = new DailySnapshotProfileParser();
						final List<RowDailySnapProfile> profiles = 
								parser.parseDataSet(request.body());		
						
						// Adapter changes must happen on the UI thread, so the parsed list is
						// handed to the handler rather than applied from this thread.
						handler.post(new Runnable(){
							public void run(){
								// Fill profile spinner
								profileAdapter.clear();				

								// A null result from the parser leaves the spinner cleared, and an
								// alert is shown instead after a 500 ms delay.
								if (profiles != null) {
									for(RowDailySnapProfile p : profiles){
										profileAdapter.add(p);
									}
								} else {
									handler.postDelayed(new Runnable(){
										public void run() {
											Alert.showAlert("", "Unable to retrieve list of profiles", getApplicationContext());
										}
									}, 500);
								}
							}
						});				
					}						
										
				}catch(Exception e){
					// Network or parse failures are logged and reported with an alert; the finally
					// block still closes the dialog.
					Log.e(Util.getTag(getApplicationContext()), "Unable to retrieve daily snapshot profiles");
					handler.post(new Runnable(){
						public void run() {
							Alert.showAlert("", "Unable to retrieve list of profiles", getApplicationContext());
						}
					});
				}finally{
					handler.post(new Runnable(){
						public void run(){
							pd.dismiss();
						}
					});
				}													
			}
		};
		t.start();
	}
	
	/**
	 * Shows a single space in place of null, an empty string or "-1", so "-1" becomes " ", null
	 * becomes " " and "ABC" stays "ABC"; any exception is logged at info level rather than thrown.
	 */
	private void setTextData(TextView t, String v){
		try{
			if(v != null && v.equals("-1")){
				v = " ";
			}	
			t.setText((v == null || v.equalsIgnoreCase("")) ? " " : v);
		}catch(Exception ex){
			Log.i(Util.getTag(getApplicationContext()),ex.getMessage());
		}			
	}
	
	private class ProfileSelectedListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
			// Stores the chosen row first, so showReport uses the same profile whose values are on
			// screen.
			profile = (RowDailySnapProfile) parent.getItemAtPosition(pos);
			// Some values are read by key through getString and others through dedicated getters;
			// each one goes through setTextData, so missing values show as blanks.
			setTextData(startDate, profile.getString("start_date_value"));
			setTextData(endDate, profile.getString("end_date_value"));
			setTextData(revDateBasis, profile.getRevenueDateBasis());
			setTextData(revGoalBasis, profile.getRevenueGoalBasis());
			setTextData(revCodes, profile.getString("revenue_codes"));
			setTextData(driverExitGroups, profile.getString("driver_exit_group"));
			setTextData(tractorFleets, profile.getString("tractor_fleet"));
			setTextData(trailerGroups, profile.getString("trailer_group"));
			setTextData(nonRevBasis, profile.getNonRevenueBasis());	
			setTextData(gauge1, profile.getString("gauge1"));
			setTextData(gauge2, profile.getString("gauge2"));
			setTextData(gauge3, profile.getString("gauge3"));
			setTextData(gauge4, profile.getString("gauge4"));
		}

		/**
		 * Nothing is cleared when the selection disappears, so profile and the fields keep their
		 * previous values.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
	}
	
}
