/*
 * Collects the options for a service-failure PDF report, sets the dates to the current month by
 * default, and on the send menu item downloads the report and opens it in a PDF viewer.
 * ButterKnife.inject fills the view fields after setContentView, and every later step reads them.
 * id and rowType come from the launching intent. runReport checks the dates, takes a snapshot of
 * the options through getParamsMap on the UI thread, and does the download on a worker thread. The
 * worker hands view changes back through uiHandler to hide the progress bar or show a toast.
 */
package com.tms.android.dsp.report;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ParamServiceFailures extends LmeActivity {

	/**
	 * All view fields stay null until ButterKnife.inject runs in onCreate, so nothing may touch
	 * them before that call.
	 */
	@InjectView(R.id.startDate)
	Button startDate;
	@InjectView(R.id.endDate)
	Button endDate;
	@InjectView(R.id.secondarySort)
	Spinner secondarySort;
	@InjectView(R.id.summaryOnly)
	CheckBox summaryOnly;
	@InjectView(R.id.includeShippers)
	CheckBox includeShippers;
	@InjectView(R.id.includePickups)
	CheckBox includePickups;
	@InjectView(R.id.includeDeliveries)
	CheckBox includeDeliveries;
	@InjectView(R.id.includeConsignees)
	CheckBox includeConsignees;
	@InjectView(R.id.includeComments)
	CheckBox includeComments;
	@InjectView(R.id.showTrends)
	CheckBox showTrends;
	@InjectView(R.id.progressBar)
	ProgressBar pb;

	/**
	 * id and rowType are read from intent extras and sent unchanged as the "id" and "type"
	 * parameters. Each is null if the extra is absent.
	 */
	String id;
	/**
	 * A Handler built with no arguments attaches to the looper of the thread that creates it, here
	 * the UI thread, so Runnables posted from the worker run on the UI thread.
	 */
	Handler uiHandler = new Handler();
	String rowType;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_service_failure);
		// This must follow setContentView because the views are looked up in the inflated layout.
		ButterKnife.inject(this);

		Intent intent = getIntent();
		pb.setVisibility(View.GONE);

		id = intent.getStringExtra("id");
		rowType = intent.getStringExtra("rowType");
		Calendar cal = Calendar.getInstance();
		
		// The stored lmeVersion defaults to 10, so a missing value also hides the trend and
		// comment rows. Their checkboxes are still unchecked below, so a hidden row always sends
		// "N".
		if(PreferenceManager.getDefaultSharedPreferences(this).getInt("lmeVersion", 10) < 11) {
			findViewById(R.id.rowShowTrends).setVisibility(View.GONE);
			findViewById(R.id.rowIncludeComments).setVisibility(View.GONE);
		}
		
		includeShippers.setChecked(true);
		includePickups.setChecked(true);
		includeDeliveries.setChecked(true);
		includeConsignees.setChecked(true);
		includeComments.setChecked(false);
		showTrends.setChecked(false);

		//Secondary Sort Spinner setup
		ArrayAdapter<CharSequence> sortOptionAdapter = ArrayAdapter.createFromResource(
				this, R.array.report_service_failure_secondary_sort, android.R.layout.simple_spinner_item);
		sortOptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		secondarySort.setAdapter(sortOptionAdapter);
		
		
		// Calendar.MONTH is zero-based, hence the +1. getActualMaximum gives the last day of this
		// month, so month index 3 yields text starting "4/30/".
		String currentDate = (cal.get(Calendar.MONTH)+1) + "/" + cal.getActualMaximum(Calendar.DAY_OF_MONTH) + "/" + cal.get(Calendar.YEAR);
		// The start day is the literal "01", while picker dates below are not zero-padded. Both
		// forms go to DataFormatter and to the server exactly as written.
		startDate.setText((cal.get(Calendar.MONTH)+1) + "/" + "01" + "/" + cal.get(Calendar.YEAR));
		endDate.setText(currentDate);

		
		// Only the button text changes here. runReport and getParamsMap read that text, so it is
		// the only copy of the chosen date.
		DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				startDate.setText((monthOfYear+1) + "/" + dayOfMonth + "/" + year);
			}
		};
		
		DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				endDate.setText((monthOfYear+1) + "/" + dayOfMonth + "/" + year);
			}
		};

		startDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				// The dialog always opens on today's date, not on the date currently shown on the
				// button.
				DatePickerDialog datePickerDialog = new DatePickerDialog(ParamServiceFailures.this, startDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});

		endDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(ParamServiceFailures.this, endDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});

		summaryOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// In summary mode, comments and trends are unchecked and disabled, so they go out
				// as "N". Unchecking summary only re-enables them; earlier selections are not
				// restored.
				if(isChecked){
					includeComments.setChecked(false);
					includeComments.setEnabled(false);
					showTrends.setChecked(false);
					showTrends.setEnabled(false);
				} else {
					includeComments.setEnabled(true);
					showTrends.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Both button texts are parsed with DataFormatter.paramDateConvert. Date.after is strict, so
	 * equal start and end dates pass, and only a start later than the end stops with a toast.
	 */
	private void runReport() {
		DataFormatter formatter = new DataFormatter();
		Date paramStartDate = formatter.paramDateConvert(startDate.getText().toString());
		Date paramEndDate = formatter.paramDateConvert(endDate.getText().toString());

		if (paramStartDate.after(paramEndDate)) {
			Toast.makeText(getApplicationContext(), "Start date must be before the end date", Toast.LENGTH_SHORT).show();
		} else {
			
			// The options are read on the UI thread before the worker starts, and the worker only
			// sees this final snapshot.
			final HashMap<String, String> params = getParamsMap();
			pb.setVisibility(View.VISIBLE);
			Thread thread = new Thread() {
				@Override
				public void run() {
					// The download blocks, so it runs on the worker thread. A null or missing file
					// skips the viewer and only hides the progress bar.
					File myFile = TmsHttpRequest.getFile(getApplication(), "/serviceFailures/serviceFailuresReport", params, "pdf");
					Looper.prepare();
		
					if (myFile != null && myFile.exists()) {
						Uri path = Uri.fromFile(myFile);
		
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(path, "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
						try{
							// The bar is hidden before the viewer launches. The post at the end of
							// run hides it again, which leaves it GONE either way.
							uiHandler.post(new DismissProgressRunnable());
							startActivity(intent);
						} catch(ActivityNotFoundException ae){
							// startActivity throws when no app handles application/pdf. The toast
							// is posted to the UI thread with a 500 ms delay.
							uiHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "Unable to find pdf reader. Please install one from the marketplace.", Toast.LENGTH_SHORT).show();
								}
							}, 500);
							
							Log.i(Util.getTag(getApplicationContext()), "Cannot find activity to read the pdf!");
						}
					}
					// This runs on every path (success, no viewer, failed download), so the
					// progress bar never stays visible after the worker ends.
					uiHandler.post(new DismissProgressRunnable());
				}
			};
			thread.start();
		}
	}

	/**
	 * Each checkbox maps to "Y" or "N", and reportType is "S" for summary or "D" for detail.
	 * secondarySort sends only the first character of the selected label from the resource array,
	 * so a label starting with "C" sends "C".
	 */
	private HashMap<String, String> getParamsMap() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("startDate", startDate.getText().toString());
		params.put("endDate", endDate.getText().toString());
		params.put("id", id);
		params.put("type", rowType);
		params.put("reportType", (summaryOnly.isChecked())?"S":"D");
		params.put("includeShippers", (includeShippers.isChecked())?"Y":"N");
		params.put("includePickups", (includePickups.isChecked())?"Y":"N");
		params.put("includeDeliveries", (includeDeliveries.isChecked())?"Y":"N");
		params.put("includeConsignees", (includeConsignees.isChecked())?"Y":"N");
		params.put("includeComments", (includeComments.isChecked())?"Y":"N");
		params.put("showTrends", (showTrends.isChecked())?"Y":"N");
		params.put("secondarySort", String.valueOf(secondarySort.getSelectedItem().toString().charAt(0)));

		return params;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only the send item starts the report, yet every item is reported as handled.
		switch(item.getItemId()){
		case R.id.menu_report_send:
			runReport();
			break;
		}
		
		return true;
	}

	/**
	 * Posted to uiHandler so the progress bar is only changed on the UI thread.
	 */
	class DismissProgressRunnable implements Runnable{
		@Override
		public void run() {
			pb.setVisibility(View.GONE);
		}
	}
}
