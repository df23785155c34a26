/*
 * Lists a driver's paid payroll checks, fetched from the server, under a fixed first row that
 * leads to unpaid settlements. onCreate reads three screen permissions into static flags, builds a
 * default start-date filter and starts GetPayrollHistoryTask, whose result replaces the shared
 * checks list and installs a fresh PayrollAdapter; the filter screen can return a new parameter
 * map that triggers another load. Because row 0 is the extra row, list position i maps to checks
 * index i - 1 in the click handlers, the adapter and the report action. A long press on a check
 * opens a contextual action bar whose report item downloads a PDF summary through RunReportTask.
 */
package com.tms.android.drs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayrollListActivity extends LmeDriverActivity {
	/**
	 * Request code for the filter screen, matched in onActivityResult.
	 */
	private static final int PARAM_REQUEST = 1000;
	

	ProgressBar pb;
	/**
	 * Query parameters for the payroll history request; holds only startDate after onCreate and is
	 * replaced whole by the filter screen's result.
	 */
	HashMap<String,String> params = new HashMap<String,String>();
	
	ListView listView;
	PayrollAdapter adapter;
	/**
	 * Checks from the last successful load; null until then, and read by the click handlers and
	 * the report action.
	 */
	List<TableRow> checks;
	/**
	 * List position of the long-pressed row, saved for runPaidSettlementSummary after the action
	 * bar item is chosen.
	 */
	int position;
	/**
	 * Static so the static PayrollAdapter can read them; they are shared across instances, last
	 * set by the most recent onCreate, and are false when ContextWrapper.META is null.
	 */
	static boolean isAllowedViewPendingSettlements;
	static boolean isAllowedViewChecks;
	static boolean isAllowedReport;
	/**
	 * Non-null while the contextual action bar is open; the long-click handler refuses to open a
	 * second one.
	 */
	ActionMode mActionMode;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filter, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected item, whatever its id, opens the filter screen for a result.
		Intent intent = new Intent(getApplicationContext(), PayrollListFilterActivity.class);
		startActivityForResult(intent, PARAM_REQUEST);
		return true;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_progress);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.listView);
		// Starts with no checks, so getCount is 1 and only the unpaid-settlements row shows until
		// the first load finishes.
		adapter = new PayrollAdapter(this, null);
		listView.setAdapter(adapter);
		isAllowedViewPendingSettlements = ContextWrapper.META != null && ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.drs.EntrySettlement");
		isAllowedViewChecks = ContextWrapper.META != null && ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.drs.EntryDrsPayrollHist");
		isAllowedReport = ContextWrapper.META != null && ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.drs.ParamPaidSettlement");
		// Default look-back window; for example with default_search set to 30, the start date
		// below becomes 30 days before now.
		int days = 14;
		try {
			// getInt gives 0 for a user without the setting, which keeps the default.
			if (RowUsers.getCurrentUser().getInt("default_search") > 0) days = RowUsers.getCurrentUser().getInt("default_search");
		} catch (Exception e) {
			Log.d(Util.getTag(this), "Could not get default search days. " + e.getMessage());
		}
		Calendar sd = Calendar.getInstance();
		// Subtracting days from now gives the earliest check date requested; with the default 14
		// that is two weeks ago at the current time of day.
		sd.add(Calendar.DAY_OF_YEAR, days * -1);
		params.put("startDate", DataFormatter.DATETIME_SEND_FORMATTER.format(sd.getTime()));
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Row 0 opens the unpaid settlements only with permission; without it the tap does
				// nothing.
				if (i == 0 && isAllowedViewPendingSettlements) {
					startActivity(new Intent(getApplicationContext(), SettlementListActivity.class));
				} else if (i > 0) {
					TableRow check = checks.get(i - 1);
					if (check != null && isAllowedViewChecks) {
						// Only process type S checks have settlement details; any other type just
						// shows a message.
						if (!check.getString("process_type").equals("S")) {
							Toast.makeText(PayrollListActivity.this, "This check was manually entered or imported. Settlement details are unavailable.", Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(getApplicationContext(), SettlementListActivity.class);
							// Passing the check number distinguishes this from the row 0 path,
							// which starts the same screen without extras.
							intent.putExtra("checkNumber", check.getString("check_number"));
							startActivity(intent);
						}
					}
				}
			}
		};
		listView.setOnItemClickListener(listener);
		
		AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v, int i, long l) {
				boolean retval = false;
				// Row 0 never opens the action bar, nor does any row when reports are not allowed
				// or a mode is already active; returning false then leaves the press unconsumed.
				if (i != 0 && isAllowedReport && mActionMode == null) {
					// Saved because the action bar callback receives no row;
					// runPaidSettlementSummary reads it later.
					position = i;
					mActionMode = startActionMode(mActionModeCallback);
					v.setSelected(true);
					retval = true;
				}
				return retval;
			}
		};
		listView.setOnItemLongClickListener(longListener);
		GetPayrollHistoryTask t = new GetPayrollHistoryTask();
		// Loads with the default start date; a filter result later reloads with its own map.
		t.execute(params);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == PARAM_REQUEST) {
			// Replaces the whole map, so the default start date is dropped unless the filter set
			// one; an untouched filter sends no parameters at all.
			this.params = (HashMap<String, String>) data.getSerializableExtra("result");
			GetPayrollHistoryTask t = new GetPayrollHistoryTask();
			t.execute(params);
		}
	}

	/**
	 * Requests the paid settlement report for the check at the position stored by the long click and opens it.
	 * The report is loaded in an async task.
	 */
	private void runPaidSettlementSummary() {
		// position was set by the long press that opened the action bar, and is at least 1 there.
		TableRow check = checks.get(position - 1);
		if (check != null) {
			if (!check.getString("process_type").equals("S")) {
				Toast.makeText(this, "This check was manually entered or imported. The settlement summary is unavailable.", Toast.LENGTH_LONG).show();
			} else {
				RunReportTask t = new RunReportTask();
				// A missing check number is sent as an empty string.
				t.execute(check.getString("check_number", ""));
			}
		}
	}

	@Subscribe
	public void busEvent(Integer activityType) {
		// Only event type 0 is handled; when shouldCheckActivty says so, this screen is replaced
		// by the driver warning screen.
		if (activityType == 0) {
			if (shouldCheckActivty()) {
				startActivity(new Intent(getApplicationContext(), DriverWarningActivity.class));
				finish();
			}
		}
	}

	/**
	 * Fetches payroll history with the first parameter map and returns the HTTP status, or null
	 * when the request throws; the progress bar stays visible from onPreExecute until
	 * onPostExecute.
	 */
	class GetPayrollHistoryTask extends AsyncTask<HashMap<String, String>, Void, Integer> {
		/**
		 * Parsed rows from this run; each load uses a new task, so it starts null every time.
		 */
		List<TableRow> loaded;

		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		@SafeVarargs
		protected final Integer doInBackground(HashMap<String, String>... hashMaps) {
			try {
				// Only the first map is used; callers pass exactly one.
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/settlements/payrollHistory", hashMaps[0]);
				int retval = request.code();
				// A new list is parsed only when there is a body and the status is below 400. On
				// failure the earlier list is kept.
				if (!request.isBodyEmpty() && retval < 400) {
					GenericListParser parser = new GenericListParser("drs_payroll_hist");
					loaded = parser.parseDataSet(request.body());
				}
				return retval;
			} catch (HttpRequest.HttpRequestException e) {
				Log.d(Util.getTag(PayrollListActivity.this), "Could not load payroll history. " + e.getMessage());
				// null tells onPostExecute that the request failed before any status arrived.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Integer code) {
			pb.setVisibility(View.GONE);
			if (code == null) {
				Toast.makeText(getApplicationContext(), "Unable to load payroll history.", Toast.LENGTH_LONG).show();
			} else if (code < 400) {
				// A successful response without a body leaves loaded null, so the earlier checks
				// are shown again; for example a 204 reply rebuilds the adapter with the old list,
				// or with none on a first load.
				if (loaded != null) checks = loaded;
				// A new adapter is set instead of notifying the old one, since the adapter keeps
				// its own reference to the list.
				adapter = new PayrollAdapter(PayrollListActivity.this, checks);
				listView.setAdapter(adapter);
			} else if (code == 401) {
				Toast.makeText(getApplicationContext(), "Your permissions are not set to view settlements.", Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/**
	 * Feeds the ListView one fixed row at position 0 plus one row per check, reading the static
	 * permission flags to decide which views each row shows.
	 */
	static class PayrollAdapter extends BaseAdapter {
		Context context;
		List<TableRow> checks;
		public PayrollAdapter(Context context, List<TableRow> checks) {
			this.context = context;
			this.checks = checks;
		}

		public static class ViewHolder {
			@InjectView (R.id.tvViewUnpaidSettlements) TextView tvViewUnpaidSettlements;
			@InjectView (R.id.tvCheckInfo) TextView tvCheckInfo;
			@InjectView (R.id.tvGrossLabel) TextView tvGrossLabel;
			@InjectView (R.id.tvNetLabel) TextView tvNetLabel;
			@InjectView (R.id.tvGrossAmount) TextView tvGrossAmount;
			@InjectView (R.id.tvNetAmount) TextView tvNetAmount;

			public ViewHolder(View view) {
				ButterKnife.inject(this, view);
			}
		}

		@Override
		public int getCount() {
			// One extra for row 0; for example 5 checks give a count of 6, and a null list gives
			// just the one row.
			return (checks != null ? checks.size() + 1 : 1);
		}

		@Override
		public Object getItem(int i) {
			// Shifts by one past row 0, so position 1 returns the first check.
			return checks.get(i - 1);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;
			// Rows are recycled: a new row gets a ViewHolder stored in its tag, and a reused row
			// returns that holder so the views are not looked up again.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.payroll_check_listrow, viewGroup, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each branch sets the visibility of all six views, because a recycled row may have
			// been the other kind of row before.
			if (position == 0) {
				if (isAllowedViewPendingSettlements) {
					holder.tvViewUnpaidSettlements.setVisibility(View.VISIBLE);
					holder.tvCheckInfo.setVisibility(View.GONE);
					holder.tvGrossLabel.setVisibility(View.GONE);
					holder.tvNetLabel.setVisibility(View.GONE);
					holder.tvGrossAmount.setVisibility(View.GONE);
					holder.tvNetAmount.setVisibility(View.GONE);
				} else {
					holder.tvViewUnpaidSettlements.setVisibility(View.GONE);
					holder.tvCheckInfo.setVisibility(View.GONE);
					holder.tvGrossLabel.setVisibility(View.GONE);
					holder.tvNetLabel.setVisibility(View.GONE);
					holder.tvGrossAmount.setVisibility(View.GONE);
					holder.tvNetAmount.setVisibility(View.GONE);
				}
			} else {
				if (isAllowedViewChecks) {
					holder.tvViewUnpaidSettlements.setVisibility(View.GONE);
					holder.tvCheckInfo.setVisibility(View.VISIBLE);
					holder.tvGrossLabel.setVisibility(View.VISIBLE);
					holder.tvNetLabel.setVisibility(View.VISIBLE);
					holder.tvGrossAmount.setVisibility(View.VISIBLE);
					holder.tvNetAmount.setVisibility(View.VISIBLE);
					TableRow check = checks.get(position - 1);
					if (check != null) {
						// For example check_number 1234 gives "Check 1234 on " followed by the
						// formatted check_date, and the amounts get a dollar sign in front of the
						// value as received.
						holder.tvCheckInfo.setText("Check " + check.getString("check_number", "") + " on " + check.getDateAsString("check_date"));
						holder.tvGrossAmount.setText("$" + check.getString("tot_gross_pay"));
						holder.tvNetAmount.setText("$" +check.getString("net_pay"));
					}
				} else {
					// Without check permission, check rows stay in the list but show nothing.
					holder.tvViewUnpaidSettlements.setVisibility(View.GONE);
					holder.tvCheckInfo.setVisibility(View.GONE);
					holder.tvGrossLabel.setVisibility(View.GONE);
					holder.tvNetLabel.setVisibility(View.GONE);
					holder.tvGrossAmount.setVisibility(View.GONE);
					holder.tvNetAmount.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

	}

	/*
		During long press on an item, the user is presented with report option for that particular check. This is the callback to create
		the option.
	 */
	ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {


		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			// The menu for the bar; its menu_report_send item is handled in onActionItemClicked.
			inflater.inflate(R.menu.report_icon_only, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean retval = true;
			switch (item.getItemId()) {
				// Runs the report for the saved position before closing the bar.
				case R.id.menu_report_send:
					runPaidSettlementSummary();
					mode.finish(); // Action picked, so close the CAB
					break;
				default:
					retval = false;
					break;
			}
			return retval;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the field lets the next long press open the bar again, since
			// onItemLongClick checks it for null.
			mActionMode = null;
		}
	};

	/*
		Downloads the paid settlement report as a PDF and opens it in an installed viewer.
	 */
	private class RunReportTask extends AsyncTask<String, Void, File> {
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected File doInBackground(String... checkNumbers) {
			// A local map, separate from the activity's filter parameters, holding only the check
			// number.
			Map<String, String> params = new HashMap<String, String>();
			params.put("checkNumber", checkNumbers[0]);
			return TmsHttpRequest.getFile(getApplicationContext(), "/settlements/reports/paidSettlements", params, "pdf");
		}

		@Override
		protected void onPostExecute(File result) {
			pb.setVisibility(View.GONE);

			// A null result and a missing file both show the same failure message.
			if (result != null && result.exists()) {
				Uri path = Uri.fromFile(result);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The PDF MIME type lets any installed PDF viewer answer the view intent.
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(intent);
				}
				catch(ActivityNotFoundException e) {
					// No installed app can view PDFs, so the user is told to install one.
					Toast.makeText(PayrollListActivity.this, "Unable to find pdf reader. Please install one from the marketplace.", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(PayrollListActivity.this, "Unable to get report.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
