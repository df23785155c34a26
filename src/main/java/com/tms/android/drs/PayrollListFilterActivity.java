/*
 * Shows a form for filtering payroll checks by check number and a date range, and returns the
 * entered values to the screen that started it. When the send menu item is chosen,
 * returnParameters collects only the filled-in fields into a map of request parameters, puts it in
 * the result intent under "result" with RESULT_OK and finishes; PayrollListActivity then uses that
 * map as its whole query. Views are bound by ButterKnife in onCreate, so they are null until then.
 */
package com.tms.android.drs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.otto.Subscribe;
import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.DriverWarningActivity;
import com.tms.android.lib.activities.LmeDriverActivity;
import com.tms.android.lib.views.DateEdit;

import java.util.HashMap;

public class PayrollListFilterActivity extends LmeDriverActivity {
	@InjectView(R.id.checkNumber) EditText checkNumber;
	@InjectView(R.id.checkStartDate) DateEdit startDate;
	@InjectView(R.id.checkEndDate) DateEdit endDate;
	@InjectView(R.id.progressBar) ProgressBar pb;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		if (item.getItemId() == R.id.menu_report_send) {
			returnParameters();
		} else {
			// Any other item is left to the superclass handling.
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_param_paid_settlement_summary);
		// Must follow setContentView, since the views are looked up in the layout just set.
		ButterKnife.inject(this);
		pb.setVisibility(View.GONE);

	}
	/**
	 * Keys are put only for non-empty input: a blank check number or an unset date leaves its key
	 * out, and a date that fails to format is logged and left out too, so an untouched form
	 * returns an empty map.
	 */
	private void returnParameters() {
		HashMap<String, String> params = new HashMap<String, String>();
		if (!Util.isEmptyString(checkNumber.getText().toString())) {
			params.put("checkNumber", checkNumber.getText().toString());
		}
		if (startDate.getDate() != null) {
			try {
				params.put("startDate", DataFormatter.DATETIME_SEND_FORMATTER.format(startDate.getDate()));
			} catch (Exception e) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to set start date parameter");
			}
		}
		if (endDate.getDate() != null) {
			try {
				params.put("endDate", DataFormatter.DATETIME_SEND_FORMATTER.format(endDate.getDate()));
			} catch (Exception e) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to set end date parameter");
			}
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", params);
		setResult(Activity.RESULT_OK,returnIntent);
		finish();
	}

	/**
	 * Listener for activity events; on event type 0 the driver is sent to the warning screen when activity
	 * should be checked.
	 */
	@Subscribe
	public void busEvent(Integer activityType) {
		if (activityType == 0) {
			if (shouldCheckActivty()) {
				startActivity(new Intent(getApplicationContext(), DriverWarningActivity.class));
				finish();
			}
		}
	}

}
