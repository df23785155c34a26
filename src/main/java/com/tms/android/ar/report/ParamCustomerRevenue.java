/*
 * Collects the parameters for a customer revenue report, then downloads the report as a PDF and
 * hands it to an external viewer. onCreate builds the form with the current month as the default
 * range. It also wires up date pickers that write both the button caption and the paramStartDate
 * or paramEndDate field. The date-type spinner listener keeps paramDateType in step with the
 * selection. The send menu item calls runReport, which checks the range, gathers the fields and
 * checkbox states into a request map and fetches the file on a worker thread, while uiHandler
 * carries progress-bar and error updates back to the UI thread.
 */
package com.tms.android.ar.report;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ParamCustomerRevenue extends LmeActivity {
	/**
	 * Single character taken from the selected date-type entry; it is set only by
	 * ReportBySelectedListener and is sent as the dateType parameter.
	 */
	String paramDateType;
	/**
	 * The dates sent to the server, kept apart from the button captions; onCreate and the date
	 * listeners always write a field and its caption together.
	 */
	String paramStartDate;
	String paramEndDate;
	CheckBox checkByBridgeAcct;
	CheckBox checkIncludeFuelInRev;
	CheckBox checkIncludeOtherInRev;
	CheckBox checkSummaryOnly;
	CheckBox checkGroupByRevCode;
	/**
	 * Customer id from the launching intent, inserted into the request path as given.
	 */
	String id;
	String paramReportType;
	ProgressBar pb;
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and its posts run on the UI thread; the worker thread in runReport relies on this to
	 * change views.
	 */
	Handler uiHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_customer_revenue);
		
		id = getIntent().getStringExtra("id");
		
		Calendar cal = Calendar.getInstance();
		
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
		Spinner reportBy = (Spinner) findViewById(R.id.dateType);
		final Button startDate = (Button) findViewById(R.id.startDate);
		final Button endDate = (Button) findViewById(R.id.endDate);
		checkSummaryOnly = (CheckBox) findViewById(R.id.summaryOnly);
		checkByBridgeAcct = (CheckBox) findViewById(R.id.byBridgeAcct);
		checkIncludeFuelInRev = (CheckBox) findViewById(R.id.includeFuel);
		checkIncludeOtherInRev = (CheckBox) findViewById(R.id.includeOther);
		checkGroupByRevCode = (CheckBox) findViewById(R.id.groupByRevCode);
		
		// Report by drop down (ship date or delivery date, ...)
		ArrayAdapter<CharSequence> dateTypeAdapter = ArrayAdapter.createFromResource(this, 
				R.array.report_date_type_bill_ship_del, android.R.layout.simple_spinner_item);
		dateTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reportBy.setAdapter(dateTypeAdapter);
		reportBy.setOnItemSelectedListener(new ReportBySelectedListener());
		
		// Set dates for current month search
		String monthEndDate = (cal.get(Calendar.MONTH) + 1) + "/" + 
				cal.getActualMaximum(Calendar.DATE) + "/" + cal.get(Calendar.YEAR);
		// The default range is the whole current month. Calendar.MONTH is zero-based, hence the
		// +1. For month index 3 in a 30-day month this gives start 4/01/yyyy and end 4/30/yyyy.
		// The end day comes from getActualMaximum, so short months and leap years get their real
		// last day.
		paramStartDate = ((cal.get(Calendar.MONTH) + 1) + "/" + 
				"01" + "/" + cal.get(Calendar.YEAR));
		startDate.setText(paramStartDate);
		paramEndDate = monthEndDate;
		endDate.setText(paramEndDate);
		
		// Setup default checkbox states 
		checkByBridgeAcct.setChecked(false);
		// Fuel and other charges start out included in revenue; the other three options start
		// unchecked.
		checkIncludeFuelInRev.setChecked(true);
		checkIncludeOtherInRev.setChecked(true);
		checkSummaryOnly.setChecked(false);
		checkGroupByRevCode.setChecked(false);
		
		final DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker arg0, int year, int month, int dayOfMonth) {
				// DatePicker months are zero-based too, and the day is not zero-padded, so month 0
				// and day 5 become 1/5/yyyy, unlike the 01 used for the default start.
				startDate.setText((month + 1) + "/" + dayOfMonth + "/" + year);
				paramStartDate = ((month + 1) + "/" + dayOfMonth + "/" + year);
			}
		};
		
		final DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker arg0, int year, int month, int dayOfMonth) {
				endDate.setText((month + 1) + "/" + dayOfMonth + "/" + year);
				paramEndDate = ((month + 1) + "/" + dayOfMonth + "/" + year);
			}
		};
		
		// Button for starting date
		startDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker always opens on today, not on the date already shown on the button.
				Calendar cal = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						ParamCustomerRevenue.this, 
						startDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});

		// Button for ending date
		endDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						ParamCustomerRevenue.this, 
						endDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});
	}
	
	// Get main TMS data for report creation
	private void runReport() {
		DataFormatter formatter = new DataFormatter();
		// Both strings are parsed with DataFormatter so they can be compared as dates; a start
		// equal to the end passes, and only a later start is rejected.
		Date startDate = formatter.paramDateConvert(paramStartDate);
		Date endDate = formatter.paramDateConvert(paramEndDate);
		
		if (startDate.after(endDate)) {
			Toast.makeText(getApplicationContext(), "Start date must be before the end date", Toast.LENGTH_SHORT).show();
		}
		else {
			// Parameters to pass to server
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("dateType", paramDateType);
			params.put("startDate", paramStartDate);
			params.put("endDate", paramEndDate);
			// Checkbox states become the strings sent in the request: S or D for the report type
			// and yes or no for each flag.
			params.put("reportType", (checkSummaryOnly.isChecked() ? "S" : "D"));
			params.put("byBridgeAcct", (checkByBridgeAcct.isChecked() ? "yes" : "no"));
			params.put("includeFuelInRev", (checkIncludeFuelInRev.isChecked() ? "yes" : "no"));
			params.put("includeOtherInRev", (checkIncludeOtherInRev.isChecked() ? "yes" : "no"));
			params.put("groupBy", (checkGroupByRevCode.isChecked() ? "yes" : "no"));
			
			// Shown on the UI thread here; both outcomes of the download post
			// DismissProgressRunnable to hide it again.
			pb.setVisibility(View.VISIBLE);
			
			// Download the file on a background thread
			Thread t = new Thread() {
				@Override
				public void run() {
					// Gives this worker thread a Looper, which Android requires before a Handler
					// can be created on the thread.
					Looper.prepare();
					// Create pdf in cache
					File file = TmsHttpRequest.getFile(ParamCustomerRevenue.this.getApplicationContext(), "/customers/" + id + "/revenueReport", params, "pdf");
					
					// Open pdf for viewing
					if(file != null && file.exists()) {
						// The viewer is launched only for a non-null file that exists; otherwise
						// the thread just hides the progress bar.
						Uri path = Uri.fromFile(file);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(path, "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						try{
							// Progress is hidden before the viewer launches. With no app for
							// application/pdf, ActivityNotFoundException is caught and a toast is
							// posted to the UI thread after 500 ms.
							uiHandler.post(new DismissProgressRunnable());
							startActivity(intent);
						}
						catch(ActivityNotFoundException e){
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "Unable to find pdf reader. Please install one from the marketplace.", Toast.LENGTH_SHORT).show();
								}
							}, 500);
							Log.i(Util.getTag(getApplicationContext()), "Cannot find activity to read the pdf!");
						}
					}
					
					// Runs on every completed path, so the bar is also hidden when no file came
					// back.
					uiHandler.post(new DismissProgressRunnable());
				}
			};
			t.start();
		}
	}
	
	/* Handles report by date range criteria drop down */
	private class ReportBySelectedListener implements AdapterView.OnItemSelectedListener {
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	// Keeps only the first character of the chosen entry.
	    	paramDateType = parent.getSelectedItem().toString().substring(0, 1);
	    }
	
	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {
	    	// Do nothing...
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// True is returned whatever the id, so every menu item counts as handled.
		case R.id.menu_report_send: runReport(); break;
		}
		return true;
	}
	
	/**
	 * Views may change only on the UI thread, so the download thread posts this through uiHandler
	 * instead of calling it directly.
	 */
	class DismissProgressRunnable implements Runnable {
		@Override
		public void run() {
			pb.setVisibility(View.GONE);
		}
	}
}
