/*
 * Shows a driver's settlements fetched from the server as a list and, for a single check, can
 * download the paid-settlement PDF report. onCreate reads the optional checkNumber extra, decides
 * whether reporting is allowed, installs an empty adapter and starts GetSettlementsTask. That task
 * queries either the history for the check or a date range ending now, parses the rows into the
 * shared settlements field and, back on the UI thread, wraps them in a new SettlementAdapter. The
 * report menu item starts RunReportTask, which downloads the PDF and hands it to a viewer.
 */
package com.tms.android.drs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.squareup.otto.Subscribe;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.DriverWarningActivity;
import com.tms.android.lib.activities.LmeDriverActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.GenericListParser;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettlementListActivity extends LmeDriverActivity {
	/**
	 * Hidden at start and shown only while a background task runs.
	 */
	ProgressBar pb;
	ListView listView;
	SettlementAdapter adapter;
	/**
	 * Written by GetSettlementsTask off the UI thread and read in its onPostExecute; stays null
	 * until a successful non-empty response.
	 */
	List<TableRow> settlements;
	/**
	 * Null unless the starting intent carries the extra; when set it selects history mode and is
	 * the report's only parameter.
	 */
	String checkNumber;
	/**
	 * Set in onCreate from the screen permission; read when the menu is built.
	 */
	boolean isAllowedReport;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_icon_only, menu);
		
		// The report item is only shown for a specific check when reporting is allowed
		if (!getIntent().hasExtra("checkNumber") || !isAllowedReport) {
			// Scans the items rather than calling findItem; only the report item is affected, and
			// it is only hidden, so the switch's other ids fall through untouched.
			for (int i = 0; i < menu.size(); i++) {
				switch (menu.getItem(i).getItemId()) {
					case R.id.menu_report_send: {
						menu.getItem(i).setVisible(false);
					} break;
				}
			}
		}

		return true;
	}
	
	/**
	 * The report item starts a download; any other item goes to the parent activity's handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		case R.id.menu_report_send: {
			RunReportTask task = new RunReportTask();
			task.execute();
			result = true;
		} break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_progress);
		
		if (getIntent().hasExtra("checkNumber")) {
			checkNumber = getIntent().getStringExtra("checkNumber");
			setTitle("Settlements");
		}
		
		pb = (ProgressBar)findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		listView = (ListView)findViewById(R.id.listView);		
		// A null list makes getCount return 0, so the list is empty until GetSettlementsTask
		// replaces this adapter.
		adapter = new SettlementAdapter(this, null);
		listView.setAdapter(adapter);
		
		// A null META counts as not allowed, so the report item stays hidden.
		isAllowedReport = ContextWrapper.META != null && ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.drs.ParamPaidSettlement");
		
		GetSettlementsTask task = new GetSettlementsTask();
		task.execute();
	}
	
	/**
	 * Receives Integer events posted on the Otto bus; a value of 0, when shouldCheckActivty() also
	 * returns true, replaces this screen with DriverWarningActivity.
	 */
	@Subscribe
	public void busEvent(Integer activityType) {
		if (activityType == 0 && shouldCheckActivty()) {
			startActivity(new Intent(getApplicationContext(), DriverWarningActivity.class));
			finish();
		}
	}
	
	/**
	 * Renders each TableRow as one list row, reusing recycled views through a ViewHolder kept in
	 * the view's tag.
	 */
	static class SettlementAdapter extends BaseAdapter {
		Context context;
		List<TableRow> settlements;
		
		public SettlementAdapter(Context ctx, List<TableRow> items) {
			context = ctx;
			settlements = items;
		}
		
		@Override
		public int getCount() {
			return settlements != null ? settlements.size() : 0;
		}
		

		@Override
		public Object getItem(int position) {
			return settlements.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so ids follow list order rather than the settlement.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;
			
			// Inflates and binds a holder only for a new view; a recycled view already carries its
			// holder in the tag.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.settlement_details_listrow, parent, false);
				holder = new ViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}

			TableRow row = settlements.get(position);
			if (row != null) {
				holder.tvOrderId.setText(row.getString("order_id"));
				// Prefixes the raw total with a dollar sign, e.g. "125.50" becomes "$125.50"; no
				// number formatting is applied.
				holder.tvAmount.setText("$" + row.getString("__total_pay"));
				holder.tvShipDate.setText(row.getDateTimeAsString("ship_date"));
				// Joins city and state with ", " into a single text.
				holder.tvShipCSZ.setText(row.getString("origin_city") + ", " + row.getString("origin_state"));
				holder.tvDelDate.setText(row.getDateTimeAsString("delivery_date"));
				holder.tvDelCSZ.setText(row.getString("destination_city") + ", " + row.getString("destination_state"));
			}
			
			return v;
		}
		
		public static class ViewHolder {		
			@InjectView(R.id.tvOrderId) TextView tvOrderId;
			@InjectView(R.id.tvAmount) TextView tvAmount;
			@InjectView(R.id.tvShipDate) TextView tvShipDate;
			@InjectView(R.id.tvShipCSZ) TextView tvShipCSZ;			
			@InjectView(R.id.tvDelDate) TextView tvDelDate;
			@InjectView(R.id.tvDelCSZ) TextView tvDelCSZ;
			
			/**
			 * ButterKnife fills the six annotated fields from the row view.
			 */
			public ViewHolder(View v) {
				ButterKnife.inject(this, v);
			}
		}
	}
	
	class GetSettlementsTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// A non-empty checkNumber switches to the history endpoint for that one check instead
			// of a date range.
			boolean isHistory = false;
			
			if (!Util.isEmptyString(checkNumber)) {
				isHistory = true;
			}
			
			HashMap<String, String> reqParams = new HashMap<String, String>();
			
			if (isHistory) {
				reqParams.put("checkNumber", checkNumber);
			} else {
				// Assumes the "currentUser" child row is present when META is; a null META, as
				// tolerated in onCreate, leaves default_search missing.
				String defaultSearch = ContextWrapper.META != null ? ((RowUsers) ContextWrapper.META.getChildRows().get("currentUser")).getString("default_search") : null;
				
				if (defaultSearch == null || defaultSearch.isEmpty()) {
					// Falls back to a 30-day window when the user has no default_search value.
					defaultSearch = "30";
				}
				
				Calendar calendar = Calendar.getInstance();
				// Steps back the given number of days from now; with "30" the range runs from
				// thirty days before the current time to the current time, both sent in the
				// DataFormatter send format.
				calendar.add(Calendar.DATE, -Integer.valueOf(defaultSearch));
				Date dateDefault = calendar.getTime();
				
				reqParams.put("startDate", DataFormatter.DATETIME_SEND_FORMATTER.format(dateDefault));
				reqParams.put("endDate", DataFormatter.DATETIME_SEND_FORMATTER.format(new Date()));
			}
			
			try {
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), isHistory ? "/settlements/history" : "/settlements", reqParams);
				int response = request.code();

				// Parses only a non-empty body with a status below 400; an empty success body
				// leaves settlements as it was.
				if (!request.isBodyEmpty() && response < 400) {
					GenericListParser parser = new GenericListParser("row");
					settlements = parser.parseDataSet(request.body());
				}

				// The status is returned even when it is 400 or higher; onPostExecute then does
				// nothing, so no message is shown.
				return response;
			} catch (HttpRequest.HttpRequestException e) {
				// Null marks a transport failure, which onPostExecute reports with a toast.
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Integer response) {
			pb.setVisibility(View.GONE);
			
			if (response == null) {
				Toast.makeText(getApplicationContext(), "Unable to load settlements.", Toast.LENGTH_LONG).show();
			} else if (response < 400) {
				// A new adapter is built because the adapter keeps the list reference it was
				// given, and the background task assigned a fresh list to settlements.
				adapter = new SettlementAdapter(SettlementListActivity.this, settlements);
				listView.setAdapter(adapter);
			}
		}
	}

	private class RunReportTask extends AsyncTask<Void, Void, File> {
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected File doInBackground(Void... params) {
			Map<String, String> urlParams = new HashMap<String, String>();
			urlParams.put("checkNumber", checkNumber);

			// Downloads the paid-settlements report for this check as a PDF file; a null result is
			// treated as failure below.
			return TmsHttpRequest.getFile(getApplicationContext(), "/settlements/reports/paidSettlements", urlParams, "pdf");
		}

		@Override
		protected void onPostExecute(File file) {
			pb.setVisibility(View.GONE);

			if (file != null && file.exists()) {
				Uri uri = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/pdf");
				// Hands the file to any installed app that handles application/pdf; if none
				// exists, ActivityNotFoundException is caught and a toast asks for a PDF reader.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				try {
		    		startActivity(intent);
		    	}
		    	catch (ActivityNotFoundException e) {
		    		Toast.makeText(SettlementListActivity.this, "Unable to find pdf reader. Please install one from the marketplace.", Toast.LENGTH_SHORT).show();
		    	}

			} else {
	    		Toast.makeText(SettlementListActivity.this, "Unable to get report.", Toast.LENGTH_SHORT).show();
	    	}

		}

	}
}
