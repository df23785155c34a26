/*
 * Collects the parameters for an unbilled orders report for one customer, downloads the report as
 * a PDF and hands it to a PDF viewer. onCreate fills the two spinners from array resources and
 * sets the defaults: today as the cutoff date, the second "report by" entry and voided orders left
 * out. The report menu item calls runReport, which copies the current selections into a map and
 * shows the progress bar. A background thread then fetches the file and starts a viewer for it.
 * The shared Handler posts the progress-bar and toast updates back to the main thread.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

public class ParamUnbilledOrders extends LmeActivity
{
	/**
	 * Customer id from the launching intent's "id" extra. It is placed in the report URL path as
	 * is, so a missing extra puts "null" into the path.
	 */
	String paramCustomerId;
	/**
	 * Cutoff date as month/day/year with no zero padding. It is set once in onCreate and again on
	 * every date-picker pick, and runReport sends it as given.
	 */
	String paramCutoffDate;
	ProgressBar pb;
	/**
	 * Created while the activity is built on the main thread, so its posts run on the UI thread;
	 * the worker thread uses it to reach the views.
	 */
	Handler uiHandler = new Handler();
	
	Spinner reportBy;
	Spinner transferStatus;
	CheckBox includeVoidedOrders;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_unbilled_orders);
		
		Intent i = getIntent();
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
		paramCustomerId = i.getStringExtra("id");
		
		final Calendar cal = Calendar.getInstance();
		
		final Button cutoffDate = (Button) findViewById(R.id.cutoffDate);
		reportBy = (Spinner) findViewById(R.id.reportBy);
		transferStatus = (Spinner) findViewById(R.id.transferStatus);
		includeVoidedOrders = (CheckBox) findViewById(R.id.includeVoidedOrders);
		
		ArrayAdapter<CharSequence> reportByAdapter = ArrayAdapter.createFromResource(
				this,
				R.array.report_unbilled_orders_date_type,
				android.R.layout.simple_spinner_item);
		reportByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reportBy.setAdapter(reportByAdapter);
		// Index 1 picks the second entry of the array resource as the default, so the resource
		// needs at least two items.
		reportBy.setSelection(1);
		
		ArrayAdapter<CharSequence> transferTypeAdapter = ArrayAdapter.createFromResource(
				this,
				R.array.report_unbilled_orders_transfer_type,
				android.R.layout.simple_spinner_item);
		transferTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		transferStatus.setAdapter(transferTypeAdapter);
		
		// set defaults
		String currentDate = (cal.get(Calendar.MONTH) + 1)
				+ "/" + cal.get(Calendar.DAY_OF_MONTH) + 
				"/" + cal.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added: a MONTH of 0 and a DAY_OF_MONTH of 9 give
		// "1/9/" followed by the year.
		paramCutoffDate = currentDate;
		cutoffDate.setText(currentDate);
		includeVoidedOrders.setChecked(false);
		
		final DatePickerDialog.OnDateSetListener cutoffDateSetListener = 
				new DatePickerDialog.OnDateSetListener() 
				{
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day)
					{
						// The picker also reports a zero-based month, so it gets the same +1 as
						// the default in onCreate.
						paramCutoffDate = (month + 1) + "/" + day + "/" + year;
						cutoffDate.setText(paramCutoffDate);
					}
				};
				
		cutoffDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog always opens on today's date, not on the date picked last.
				Calendar cal = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(ParamUnbilledOrders.this, cutoffDateSetListener,
						cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});
	}
	
	private void runReport()
	{
		// build parameter list
		final HashMap<String, String> params = new HashMap<String, String>();
		// Only the first character of each spinner's display text is sent. Entries that share a
		// first letter therefore cannot be told apart in the request.
		params.put("reportBy", String.valueOf(reportBy.getSelectedItem().toString().charAt(0)));
		params.put("cutoffDate", this.paramCutoffDate);
		params.put("transferStatus", String.valueOf(transferStatus.getSelectedItem().toString().charAt(0)));
		
		String paramIncludeVoidedOrders = includeVoidedOrders.isChecked() ? "yes" : "no";
		params.put("includeVoided", paramIncludeVoidedOrders);
		
		// show a spinner
		pb.setVisibility(View.VISIBLE);
		
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// request report in background
				File file = TmsHttpRequest.getFile(ParamUnbilledOrders.this.getApplicationContext(),
							"/customers/" + paramCustomerId + "/unbilledOrdersReport",
							params, "pdf");
				
				// Gives the worker thread a Looper before any code that needs one runs on it.
				Looper.prepare();
				
				// display acquired file
				if (file != null && file.exists())
				{
					Uri path = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
		        	intent.setDataAndType(path, "application/pdf");
		        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	
		        	try
		        	{
		        		// Hides the progress bar before the viewer starts. It is posted again
		        		// after this block, so it is also hidden when the file is missing or no
		        		// viewer exists.
		        		uiHandler.post(new DismissProgressRunnable());
		        		ParamUnbilledOrders.this.startActivity(intent);
		        	}
		        	catch(ActivityNotFoundException e)
		        	{
		        		// The toast is posted to the UI thread after 500 ms, because this code
		        		// runs on the worker thread.
		        		uiHandler.postDelayed(new Runnable()
		        		{
		        			@Override
		        			public void run()
				        	{
		        				Toast.makeText(getApplicationContext(), 
			            				"Unable to find pdf reader. Please install one from the marketplace.", 
			            				Toast.LENGTH_SHORT).show();
				        	}
		        		}, 500);
		        		Log.i(Util.getTag(ParamUnbilledOrders.this.getApplicationContext()),
		        				"Cannot find activity to read the pdf!");
		        	}
				}
				
				uiHandler.post(new DismissProgressRunnable());
				
			}
		};
		
		t.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.report_send, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	   switch(item.getItemId())
	   {
		   case R.id.menu_report_send:
			   runReport();
			   break;
	   }
	   
	   return true;
	}
	
	/**
	 * Hides the progress bar. Its pb access must run on the UI thread, so it is always posted
	 * through uiHandler.
	 */
	class DismissProgressRunnable implements Runnable
	{
		@Override
		public void run()
		{
			pb.setVisibility(View.GONE);
		}
	}
}
