/*
 * Collects options for a location's trailer-pool PDF report and downloads and opens it when the
 * send menu item is chosen. Views are found by id in onCreate. The chosen dates live both on the
 * buttons and in paramStartDate and paramEndDate, which the date listeners keep in step. runReport
 * builds the parameters from those fields and the days text, then fetches the PDF on a worker
 * thread. The worker returns to the UI thread through uiHandler to hide the progress bar or show a
 * toast.
 */
package com.tms.android.dsp.report;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

public class ParamTrailerPool extends LmeActivity {
	/**
	 * The location id goes into the request path, not the parameter map.
	 */
	String id;
	EditText editNumOfDays;
	CheckBox checkIncludeInProgress;
	/**
	 * These strings, not the button text, are what runReport sends, so any code that changes a
	 * button's text must also update the matching field.
	 */
	String paramStartDate;
	String paramEndDate;
	ProgressBar pb;
	/**
	 * Created on the UI thread, so posts from the worker run on the UI thread.
	 */
	Handler uiHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_trailer_pool);

		Intent intent = getIntent();
		id = intent.getStringExtra("id");
    Calendar cal = Calendar.getInstance();

		pb = ((ProgressBar) findViewById(R.id.progressBar));
    pb.setVisibility(View.GONE);

    // Local finals are used here so the anonymous date listeners can capture them.
    final Button startDate = ((Button) findViewById(R.id.startDate));
    final Button endDate = ((Button) findViewById(R.id.endDate));
    checkIncludeInProgress = ((CheckBox) findViewById(R.id.includeInProgress));
    editNumOfDays = ((EditText) findViewById(R.id.days));

		String currentDate = (cal.get(Calendar.MONTH)+1) + "/" + cal.getActualMaximum(Calendar.DAY_OF_MONTH) + "/" + cal.get(Calendar.YEAR);
		
		// Month index +1 and the literal "01" day, so month index 3 gives a start that begins
		// "4/01/".
		paramStartDate = (cal.get(Calendar.MONTH)+1) + "/" + "01" + "/" + cal.get(Calendar.YEAR);
		paramEndDate = currentDate;
    startDate.setText(paramStartDate);
    endDate.setText(paramEndDate);
    checkIncludeInProgress.setChecked(false);
    // The days field starts at "0" and is sent later as raw text, without parsing.
    editNumOfDays.setText("0");

		DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				startDate.setText((monthOfYear+1) + "/" + dayOfMonth + "/" + year);
				// This keeps paramStartDate matching the button text, using the same unpadded
				// form.
				paramStartDate = (monthOfYear+1) + "/" + dayOfMonth + "/" + year;
			}
		};
		
		DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				endDate.setText((monthOfYear+1) + "/" + dayOfMonth + "/" + year);
				paramEndDate = (monthOfYear+1) + "/" + dayOfMonth + "/" + year;
			}
		};

		startDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				// The picker always opens on today's date rather than on the selected start date.
				DatePickerDialog datePickerDialog = new DatePickerDialog(ParamTrailerPool.this, startDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});

		endDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(ParamTrailerPool.this, endDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});
	}

	/**
	 * The dates are sent as stored, without checking that start is before end.
	 */
	private void runReport() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("startDate", paramStartDate);
		params.put("endDate", paramEndDate);
		// inprogress is sent as "yes" or "no", not as Y/N.
		params.put("inprogress", (checkIncludeInProgress.isChecked()) ? "yes" : "no");
		params.put("days", editNumOfDays.getText().toString());
    pb.setVisibility(View.VISIBLE);

		// The anonymous Thread can only capture a final local, so the map is rebound here.
		final HashMap<String, String> finalParams = params;

		Thread thread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// The path embeds id, so with id "12" the request goes to
				// "/locations/12/trailerPool".
				File myFile = TmsHttpRequest.getFile(getApplicationContext(), "/locations/" + ParamTrailerPool.this.id + "/trailerPool", finalParams, "pdf");
	
				// When no file came back, the viewer step is skipped and only the progress bar is
				// hidden.
				if (myFile != null && myFile.exists()) {
					Uri path = Uri.fromFile(myFile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(path, "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					try{
            uiHandler.post(new DissmissProgressRunnable());
            startActivity(intent);
          } catch(ActivityNotFoundException ae){
            // This shows a short toast on the UI thread after 500 ms when no activity can show
            // application/pdf.
            uiHandler.postDelayed(new Runnable() {           
              
              @Override
              public void run() {
                Toast.makeText(getApplicationContext(), "Unable to find pdf reader. Please install one from the marketplace.", Toast.LENGTH_SHORT).show();
              }
            }, 500);
            
            Log.i(Util.getTag(getApplicationContext()), "Cannot find activity to read the pdf!");
          }
				}
        // This runs on every path, so the progress bar ends GONE whether or not the PDF opened.
        uiHandler.post(new DissmissProgressRunnable());
			}
		};
		thread.start();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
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
	class DissmissProgressRunnable implements Runnable{
		public void run() {
			pb.setVisibility(View.GONE);
		}
	}
}
