/*
 * Lets the user pick a brokerage profile from a spinner, shows that profile's settings in a
 * read-only form, and opens a report screen for it from the menu. onCreate binds the views, sets
 * up the spinner adapter, removes focus from every text field and starts the profile fetch.
 * getAvailableProfiles downloads and parses the list on a worker thread, then posts the rows to
 * the shared main-thread handler, which fills the adapter. Picking an item stores it in the
 * profile field and copies its values into the form, and showReport later sends that same stored
 * profile to the report screen.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Alert;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.models.RowDailyBrokProfile;
import com.tms.android.parsers.DailyBrokProfileParser;

import java.util.List;

public class DailyBrokProfileActivity extends LmeActivity {

	@InjectView(R.id.profile) 
	Spinner profileSpinner;
	
	@InjectView(R.id.startDate) 
	EditText startDate;
	
	@InjectView(R.id.endDate) 
	EditText endDate;
	
	@InjectView(R.id.revDateBasis) 
	EditText revDateBasis;
	
	@InjectView(R.id.revGoalBasis) 
	EditText revGoalBasis;
	
	@InjectView(R.id.revCodes) 
	EditText revCodes;
	
	@InjectView(R.id.ordertypes) 
	EditText ordertypes;
	
	@InjectView(R.id.operationsUsers) 
	EditText operationsUsers;
	
	@InjectView(R.id.dispatchers) 
	EditText dispatchers;
	
	@InjectView(R.id.customers) 
	EditText customers;
	
	@InjectView(R.id.customerSalespersons) 
	EditText customerSalespersons;
	
	@InjectView(R.id.carrierSalespersons) 
	EditText carrierSalespersons;
	
	@InjectView(R.id.availableOrders) 
	EditText availableOrders;
	
	@InjectView(R.id.coveredOrders) 
	EditText coveredOrders;
	
	@InjectView(R.id.inprogressOrders) 
	EditText inprogressOrders;
	
	@InjectView(R.id.deliveredOrders) 
	EditText deliveredOrders;
	
	@InjectView(R.id.gauge1) 
	EditText gauge1;
	
	@InjectView(R.id.gauge2) 
	EditText gauge2;
	
	@InjectView(R.id.gauge3) 
	EditText gauge3;
	
	@InjectView(R.id.gauge4) 
	EditText gauge4;
	
	ProgressDialog pd;
	
	/**
	 * Static, so every instance of this activity shares one Handler; it is built in onCreate on
	 * the main thread, so runnables posted to it from the worker thread run on the UI thread.
	 */
	private static Handler handler;
	
	/**
	 * Posted from the worker's finally block, so the progress dialog is closed on the UI thread
	 * whether the fetch succeeded, returned an empty body or threw.
	 */
	private Runnable dismissPDRunnable = new Runnable() {
		@Override
		public void run() {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		}		
	};

	@Override
	protected void onDestroy() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}
    
    ArrayAdapter<RowDailyBrokProfile> profileAdapter;
    
    /**
     * Last item chosen in the spinner, null until onItemSelected first runs; showReport sends
     * whatever this holds.
     */
    RowDailyBrokProfile profile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_brok_profile);
		
		ButterKnife.inject(this);
		
		// Only the first onCreate creates the handler, and later instances reuse it.
		if (handler == null) {
			handler = new Handler();
		}
		
		profileAdapter = new ArrayAdapter<RowDailyBrokProfile>(this, android.R.layout.simple_spinner_item);
		profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinner.setAdapter(profileAdapter);
		profileSpinner.setOnItemSelectedListener(new ProfileSelectedListener());
		
		// disable entire form except profile selection
		ViewGroup group = (ViewGroup)findViewById(R.id.tableLayout);
		// Recurses into nested groups, so every EditText in the table stops taking focus however
		// deep it sits; the spinner is not an EditText and stays usable.
		disableForm(group);
		
		// populate list of profiles if not already popoulated
		if (profileAdapter.isEmpty()) {
			// The adapter was created a few lines above, so it is always empty here and every
			// onCreate fetches the list again.
			getAvailableProfiles();
		}
	}
	
	private void showReport() {
    	Intent i = new Intent();
		
    	// check for tablet
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			i.setClass(getApplicationContext(), VitalSignsTabletActivity.class);
		} else {
			i.setClass(getApplicationContext(), VitalSignsActivity.class);
		}
    	
		i.putExtra("profile", profile);		
		i.putExtra("type", "broke");
		startActivity(i);
    }
	
	private void getAvailableProfiles() {
		pd = ProgressDialog.show(this, "", "Getting available profiles", true);
		
		Thread t = new Thread() {
			@Override
			public void run() {
				// Gives the worker thread its own Looper, while all UI work still goes through the
				// main-thread handler.
				Looper.prepare();
				
				try {
					// Runs off the main thread because it blocks until the server responds.
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/vitalSigns/brokerage/profiles", null);	
					
					// An empty body skips parsing and leaves the adapter as it was, but the
					// finally block still dismisses the dialog.
					if (!request.isBodyEmpty()) {
						DailyBrokProfileParser parser = new DailyBrokProfileParser();
						// Declared final so the posted Runnable can capture it.
						final List<RowDailyBrokProfile> profiles = parser.parseDataSet(request.body());
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Clearing first means a repeat fetch replaces the list instead of
								// adding duplicates; when the parser returns null, the spinner is
								// left empty.
								profileAdapter.clear();
								
								if (profiles != null) {
									for (RowDailyBrokProfile p : profiles) {
										profileAdapter.add(p);
									}								
								} else {									
									// This runnable is queued before the finally block queues the
									// dismiss, so the dismiss runs right after it, and the alert
									// shows about 500 ms later, once the dialog is gone.
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											Alert.showAlert("", "Unable to retrieve list of profiles", getApplicationContext());
										}						
									}, 500);
								}
								
							}						
						});							
					
					} 
				} catch (Exception e) {
					// Any failure while requesting or parsing lands here; a log line is written,
					// the user is alerted, and the spinner keeps its current contents.
					Log.e(Util.getTag(getApplicationContext()), "Unable to retrieve daily brokerage profiles");
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Alert.showAlert("", "Unable to retrieve list of profiles", getApplicationContext());
						}
					}, 500);
				} finally {
					handler.post(dismissPDRunnable);
				}
				
			}
		};
		t.start();
	}
	
	
	private class ProfileSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {	
			// Kept on the activity so showReport can pass it on.
			profile = (RowDailyBrokProfile)parent.getItemAtPosition(pos);
					
			// Most values are read by key from the row, but the two revenue basis values come from
			// dedicated getters.
			setTextData(startDate, profile.getString("start_date_value"));
			setTextData(endDate, profile.getString("end_date_value"));			
			setTextData(revDateBasis, profile.getRevenueDateBasis());			
			setTextData(revGoalBasis, profile.getRevenueGoalBasis());			
			setTextData(revCodes, profile.getString("revenue_codes"));			
			setTextData(ordertypes, profile.getString("order_type"));			
			setTextData(operationsUsers, profile.getString("operations_users"));			
			setTextData(dispatchers, profile.getString("dispatchers"));			
			setTextData(customers, profile.getString("customers"));			
			setTextData(customerSalespersons, profile.getString("cust_salesperson"));			
			setTextData(carrierSalespersons, profile.getString("carriersalesperson"));			
			
			// Flags show as "Yes" or "No", and a null flag shows as "No".
			setBooleanData(availableOrders, profile.getBoolean("available_orders"));			
			setBooleanData(coveredOrders, profile.getBoolean("covered_orders"));			
			setBooleanData(inprogressOrders, profile.getBoolean("inprogress_orders"));			
			setBooleanData(deliveredOrders, profile.getBoolean("delivered_orders"));			
			
			setTextData(gauge1, profile.getString("gauge1"));			
			setTextData(gauge2, profile.getString("gauge2"));			
			setTextData(gauge3, profile.getString("gauge3"));			
			setTextData(gauge4, profile.getString("gauge4"));															
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// do nothing			
		}		
	}
	
	private void setTextData(EditText t, String v) {
		try {			
			// Null, "" and "-1" all become a single space, so "-1" shows as " " while "ABC" shows
			// unchanged; any exception is only logged at info level.
			if (v != null && v.equals("-1")) {
				v = " ";
			}
			
			t.setText((v == null || v.equalsIgnoreCase("")) ? " " : v);
		} catch (Exception ex) {
			Log.i(Util.getTag(getApplicationContext()), ex.getMessage());
		}
	}
	
	private void setBooleanData(EditText t, Boolean b) {
		try {
			// Null is treated as false.
			String result = ((b != null && b) ? "Yes" : "No");
			t.setText(result);
		} catch (Exception ex) {
			Log.i(Util.getTag(getApplicationContext()), ex.getMessage());
		}
	}
	
	private void disableForm(ViewGroup group) {		
	    int count = group.getChildCount();
	    
	    for (int i = 0; i < count; i++) {
	        final View view = group.getChildAt(i);
	        
	        if (view instanceof EditText) {
		        view.setFocusable(false);
	        }
	        
	        // Groups with no children are skipped, and the recursion depth follows how deeply the
	        // views are nested.
	        if (view instanceof ViewGroup && (((ViewGroup) view).getChildCount() > 0)) {
	        	disableForm((ViewGroup) view);
	        }		           
	    }		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_send, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_report_send:
                showReport();
                break;
        }
      
        // Returns true for every item, so ids other than the send item are also reported as
        // handled.
        return true;
    }

}
