/*
 * Lets the driver choose a start date, an end date and a loaded-only flag, then returns them as
 * request parameters to the list activity. Pressing the send menu item builds a String-to-String
 * map. The map is attached to the "result" extra, the result is set to RESULT_OK, and the activity
 * closes. The list activity passes the map unchanged as the query of its next assignments request.
 * Leaving any other way sets no result, so the list stays as it was.
 */
package com.tms.android.drivers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeDriverActivity;
import com.tms.android.lib.views.DateEdit;

import java.util.HashMap;

public class DriverMyLoadsListFilterActivity extends LmeDriverActivity {

	@InjectView(R.id.startDate) DateEdit editStartDate;
	@InjectView(R.id.endDate) DateEdit editEndDate;
	@InjectView(R.id.isLoaded) CheckBox isLoaded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_my_loads_list_filter);
		// Must follow setContentView, because the date and checkbox fields are looked up in the
		// layout set there.
		ButterKnife.inject(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean result = true;
		int id = item.getItemId();
		if (id == R.id.menu_report_send) {
			returnParameters();
		} else result = super.onOptionsItemSelected(item);
		return result;
	}

	private void returnParameters() {
		HashMap<String, String> params = new HashMap<>();
		// A date left unset adds no key, so the server gets no bound for that side.
		if (editStartDate.getDate() != null) {
			try {
				params.put("startDate", DataFormatter.DATETIME_SEND_FORMATTER.format(editStartDate.getDate()));
			} catch (Exception e) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to set start date parameter");
			}
		}
		if (editEndDate.getDate() != null) {
			try {
				params.put("endDate", DataFormatter.DATETIME_SEND_FORMATTER.format(editEndDate.getDate()));
			} catch (Exception e) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to set end date parameter");
			}
		}
		try {
			// Always present, as "Y" when the box is checked and "N" when it is not.
			params.put("loadedOnly", isLoaded.isChecked() ? "Y" : "N");
		} catch (Exception e) {
			Log.e(Util.getTag(getApplicationContext()), "Unable to set loaded only parameter");
		}
		Intent returnIntent = new Intent();
		// The list activity reads this "result" extra and casts it back to a HashMap.
		returnIntent.putExtra("result", params);
		setResult(RESULT_OK,returnIntent);
		finish();
	}
}
