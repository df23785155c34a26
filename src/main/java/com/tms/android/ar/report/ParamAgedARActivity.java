/*
 * Collects the parameters for an aged accounts receivable report for one customer, downloads the
 * report as a PDF and hands it to a PDF viewer. The customer comes in the "id" extra from
 * CustomerActivity's aged A/R menu item. The report is aged as of a date (today unless another
 * is picked) and is either detailed or summary only. The report menu item calls runReport, which
 * fetches /customers/{id}/agedARReport on a background thread, as the other customer reports do.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

public class ParamAgedARActivity extends LmeActivity
{
	/**
	 * Customer id from the launching intent's "id" extra, placed in the report URL path.
	 */
	String paramCustomerId;
	/**
	 * Aging date as month/day/year, the same form the other customer reports send.
	 */
	String paramAsOfDate;
	ProgressBar pb;
	Handler uiHandler = new Handler();
	
	CheckBox checkSummaryOnly;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_aged_ar);
		
		Intent i = getIntent();
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
		paramCustomerId = i.getStringExtra("id");
		
		final Calendar cal = Calendar.getInstance();
		
		final Button asOfDate = (Button) findViewById(R.id.asOfDate);
		checkSummaryOnly = (CheckBox) findViewById(R.id.checkSummaryOnly);
		
		// set defaults
		paramAsOfDate = (cal.get(Calendar.MONTH) + 1)
				+ "/" + cal.get(Calendar.DAY_OF_MONTH) + 
				"/" + cal.get(Calendar.YEAR);
		asOfDate.setText(paramAsOfDate);
		checkSummaryOnly.setChecked(false);
		
		final DatePickerDialog.OnDateSetListener asOfDateSetListener = 
				new DatePickerDialog.OnDateSetListener() 
				{
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day)
					{
						paramAsOfDate = (month + 1) + "/" + day + "/" + year;
						asOfDate.setText(paramAsOfDate);
					}
				};
				
		asOfDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Calendar cal = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(ParamAgedARActivity.this, asOfDateSetListener,
						cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});
	}
	
	private void runReport()
	{
		// build parameter list
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("asOfDate", this.paramAsOfDate);
		params.put("reportType", (checkSummaryOnly.isChecked() ? "S" : "D"));
		
		// show a spinner
		pb.setVisibility(View.VISIBLE);
		
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// request report in background
				File file = TmsHttpRequest.getFile(ParamAgedARActivity.this.getApplicationContext(),
							"/customers/" + paramCustomerId + "/agedARReport",
							params, "pdf");
				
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
		        		uiHandler.post(new DismissProgressRunnable());
		        		ParamAgedARActivity.this.startActivity(intent);
		        	}
		        	catch(ActivityNotFoundException e)
		        	{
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
		        		Log.i(Util.getTag(ParamAgedARActivity.this.getApplicationContext()),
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
	 * Hides the progress bar; always posted through uiHandler from the worker thread.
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
