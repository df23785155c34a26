/*
 * Collects the parameters for a salesperson commission report, downloads it as a PDF and opens it
 * in an external viewer. ButterKnife.inject binds the annotated view fields through the generated
 * injector before any of them are used. The filter-type spinner decides which date rows are shown
 * and which dates runReport checks and sends. The date buttons' own captions hold the chosen
 * dates, with no separate fields. runReport validates the input, builds the request map and
 * fetches the file on a worker thread, using uiHandler to hide the progress bar and show errors on
 * the UI thread.
 */
package com.tms.android.ar.report;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("SimpleDateFormat")
public class ParamSalespersonCommission extends LmeActivity {
	/**
	 * Filled in by ButterKnife.inject in onCreate; these fields stay null until then and must not
	 * be private, so that the injector can assign them.
	 */
	@InjectView(R.id.filterType) Spinner filterType;
	@InjectView(R.id.startingRecord) Button startingRecord;
	@InjectView(R.id.endingRecord) Button endingRecord;
	@InjectView(R.id.startingRecordRow) View startingRecordRow;
	@InjectView(R.id.endingRecordRow) View endingRecordRow;
	@InjectView(R.id.dateType) Spinner dateType;
	@InjectView(R.id.reportType) Spinner reportType;
	@InjectView(R.id.progressBar) ProgressBar pb;
	@InjectView(R.id.startingRecordLabel) TextView startDateLabel;
	@InjectView(R.id.endingRecordLabel) TextView endDateLabel;
	
	/**
	 * Salesperson id from the launching intent; before it goes into the request path, only its
	 * spaces are replaced with %20.
	 */
	String id;
	/**
	 * Bound to the main looper because it is created while the activity is constructed, so work
	 * posted from the download thread runs on the UI thread.
	 */
	Handler uiHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_salesperson_commission);
		// Must run after setContentView and before any injected field is used, or those fields are
		// still null.
		ButterKnife.inject(this);
		
		pb.setVisibility(View.GONE);
		id = getIntent().getStringExtra("id");
		
		ArrayAdapter<CharSequence> filterTypeAdapter = ArrayAdapter.createFromResource(this, 
				R.array.generic_rangebox, android.R.layout.simple_spinner_item);
		filterTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterType.setAdapter(filterTypeAdapter);
		filterType.setOnItemSelectedListener(new FilterTypeSelectedListener());
		// Preselects the third entry of the range list and then hides its row, so the user cannot
		// change the filter on this screen. The listener still reacts to this selection and shows
		// the matching date rows.
		filterType.setSelection(2);
		findViewById(R.id.filterTypeRow).setVisibility(View.GONE);
		
		ArrayAdapter<CharSequence> dateTypeAdapter = ArrayAdapter.createFromResource(this, 
				R.array.report_date_type_ship_bill_del, android.R.layout.simple_spinner_item);
		dateTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dateType.setAdapter(dateTypeAdapter);
		
		ArrayAdapter<CharSequence> reportTypeAdapter = ArrayAdapter.createFromResource(this, 
				R.array.report_type_det_sum_tot, android.R.layout.simple_spinner_item);
		reportTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reportType.setAdapter(reportTypeAdapter);
		
		// Default range: from one month ago up to today
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		Calendar cal = Calendar.getInstance();
		endingRecord.setText(format.format(cal.getTime()));
		cal.add(Calendar.MONTH, -1);
		startingRecord.setText(format.format(cal.getTime()));
		
		final DatePickerDialog.OnDateSetListener startingDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker arg0, int year, int month, int dayOfMonth) {
				// The chosen date lives only in the button caption, which runReport reads back. It
				// is not zero-padded, unlike the default text.
				startingRecord.setText((month + 1) + "/" + dayOfMonth + "/" + year);
			}
		};
		
		final DatePickerDialog.OnDateSetListener endingDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker arg0, int year, int month, int dayOfMonth) {
				endingRecord.setText((month + 1) + "/" + dayOfMonth + "/" + year);
			}
		};
		
		startingRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on today rather than on the date the caption shows.
				Calendar cal = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						ParamSalespersonCommission.this, 
						startingDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});
		
		endingRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						ParamSalespersonCommission.this, 
						endingDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});
	}
	
	// Download and open the PDF commission report for the salesperson
	private void runReport() {
		boolean isDatePopulated = true;
		
		// The S filter needs only a start date and R needs both; any other filter skips the check
		// and leaves isDatePopulated true.
		if(filterType.getSelectedItem().toString().startsWith("S")) {
			if(startingRecord.getText() == null || startingRecord.getText().equals("")) {
				isDatePopulated = false;
			}
		}
		else if(filterType.getSelectedItem().toString().startsWith("R")) {
			if(startingRecord.getText() == null || startingRecord.getText().equals("") || 
			   endingRecord.getText() == null || endingRecord.getText().equals("")) {
				isDatePopulated = false;
			}
		}
		
		if(!isDatePopulated) {
			new AlertDialog.Builder(this)
			.setTitle("Invalid parameter")
			.setMessage("Date(s) must be set to run the report.")
			.setPositiveButton(android.R.string.ok, null)
			.show();
		}
		else {
			DataFormatter formatter = new DataFormatter();
			// Both captions are parsed even when the filter sends fewer dates. A start equal to
			// the end passes, and only a later start is rejected.
			Date startDate = formatter.paramDateConvert(startingRecord.getText().toString());
			Date endDate = formatter.paramDateConvert(endingRecord.getText().toString());

			if (startDate.after(endDate)) {
				Toast.makeText(getApplicationContext(), "Start date must be before the end date", Toast.LENGTH_SHORT).show();
			}
			else {
				// Parameters to pass to server
				final HashMap<String, String> params = new HashMap<String, String>();
				// Date type and report type are each sent as the first character of the selected
				// spinner entry.
				params.put("dateType", String.valueOf(dateType.getSelectedItem().toString().charAt(0)));
				params.put("reportType", String.valueOf(reportType.getSelectedItem().toString().charAt(0)));
				
				// Which dates are sent depends on the filter: R sends both, S sends only startDate
				// and any other filter sends none.
				if(filterType.getSelectedItem().toString().startsWith("R")) {
					params.put("startDate", startingRecord.getText().toString());
					params.put("endDate", endingRecord.getText().toString());
				}
				else if(filterType.getSelectedItem().toString().startsWith("S")) {
					params.put("startDate", startingRecord.getText().toString());
				}
				
				pb.setVisibility(View.VISIBLE);
				
				// Download the file on a background thread
				Thread t = new Thread() {
					@Override
					public void run() {
						// Gives this worker thread a Looper, which Android requires before a
						// Handler can be created on the thread.
						Looper.prepare();
						// Create pdf in cache
						File file = TmsHttpRequest.getFile(ParamSalespersonCommission.this.getApplicationContext(), "/salespersons/" + id.replace(" ", "%20") + "/commissionReport", params, "pdf");
						
						// Open pdf for viewing
						if(file != null && file.exists()) {
							// Reached only when the download returned a file that exists; the file
							// Uri is handed to whatever app views application/pdf.
							Uri path = Uri.fromFile(file);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(path, "application/pdf");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							try{
								// The progress bar is hidden before the viewer starts. If no PDF
								// viewer is installed, the exception is caught and a toast is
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
						
						// Posted on every completed path, so the bar is also hidden when no file
						// was returned.
						uiHandler.post(new DismissProgressRunnable());
					}
				};
				t.start();
			}
		}
	}
	
	/* Handles report by date range criteria drop down */
	private class FilterTypeSelectedListener implements AdapterView.OnItemSelectedListener {
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	// Row visibility follows the first letter of the entry. A hides both date rows, S
	    	// shows only the start row, labelled Date, and R shows both rows with start and end
	    	// labels.
	    	if(filterType.getSelectedItem().toString().startsWith("A")) {
	    		startingRecordRow.setVisibility(View.GONE);
	    		endingRecordRow.setVisibility(View.GONE);
	    	}
	    	else if(filterType.getSelectedItem().toString().startsWith("S")) {
	    		startingRecordRow.setVisibility(View.VISIBLE);
	    		endingRecordRow.setVisibility(View.GONE);
	    		startDateLabel.setText("Date");
	    	}
	    	else if(filterType.getSelectedItem().toString().startsWith("R")) {
	    		startingRecordRow.setVisibility(View.VISIBLE);
	    		endingRecordRow.setVisibility(View.VISIBLE);
	    		startDateLabel.setText("Start date");
	    		endDateLabel.setText("End date");
	    	}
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
		// True is returned for every item, so all menu selections count as handled.
		case R.id.menu_report_send: runReport(); break;
		}
		return true;
	}
	
	class DismissProgressRunnable implements Runnable {
		@Override
		public void run() {
			// Views may change only on the UI thread, so the download thread posts this through
			// uiHandler instead of calling it directly.
			pb.setVisibility(View.GONE);
		}
	}
}
