/*
 * Lets a driver add, edit or delete one employment-history entry and returns the outcome to the
 * calling screen as an activity result. A serialized TableRow under the "data" extra fills the
 * form and turns on the delete item; without it the form starts blank. The city is chosen only
 * through a picker activity, whose result comes back in onActivityResult. Send validates, copies
 * every field into the row and returns it with the incoming "position"; cancel and delete set a
 * result code and finish.
 */
package com.tms.android.drivers;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.DateEdit;

import java.util.Date;

public class EmploymentRecordActivity extends LmeActivity {

	/**
	 * Request code for the city picker; onActivityResult matches on it to route the chosen city
	 * into editCSZ.
	 */
	static final int CITY_REQUEST = 0;
	/**
	 * Custom result code distinct from RESULT_CANCELED (0), RESULT_FIRST_USER (1) and RESULT_OK
	 * (-1), so a deletion is a separate outcome.
	 */
	static final int RESULT_DELETE = 2;

	@InjectView(R.id.company_name)
	EditText editCompanyName;
	@InjectView(R.id.address)
	EditText editAddress;
	@InjectView(R.id.csz)
	CityEdit editCSZ;
	@InjectView(R.id.phone)
	EditText editPhone;
	@InjectView(R.id.start_date)
	DateEdit editStartDate;
	@InjectView(R.id.end_date)
	DateEdit editEndDate;
	@InjectView(R.id.reason_for_leaving)
	EditText editReasonForLeaving;
	@InjectView(R.id.number_of_states)
	EditText editNumberOfStates;
	@InjectView(R.id.position_held)
	EditText editPositionHeld;

	/**
	 * Null in add mode until submit creates one; on edit the loaded row is reused, so keys the
	 * form never writes stay on it.
	 */
	TableRow record;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_cancel_delete, menu);

		// Delete is only offered when an existing record is being displayed
		boolean displayMode = getIntent().hasExtra("data");
		for (int i = 0; i < menu.size(); i++) {
			switch (menu.getItem(i).getItemId()) {
			case R.id.menu_delete:
				if (!displayMode)
					menu.getItem(i).setVisible(false);
				break;
			default:
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_cancel:
			cancelEdit();
			break;
		case R.id.menu_send:
			submit();
			break;
		case R.id.menu_delete:
			deleteRecord();
			break;
		}
		// Returns true for every item, including ids not matched above.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_employment_record);
		// Must follow setContentView because the views are looked up in the layout just set; every
		// injected field is null before this line.
		ButterKnife.inject(this);

		if (getIntent().hasExtra("data"))
			record = (TableRow) getIntent().getSerializableExtra("data");

		editCSZ.setEditFocusable(false);
		editCSZ.setButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(editCSZ.getIntent(), CITY_REQUEST);
			}
		});

		if (record != null)
			setupDisplay();
	}

	private void setupDisplay() {
		editCompanyName.setText(record.getString("employer_name"));
		editAddress.setText(record.getString("address1"));
		editPhone.setText(record.getString("phone"));
		editStartDate.setDate(record.getDate("from_date"));
		editEndDate.setDate(record.getDate("to_date"));
		editReasonForLeaving.setText(record.getString("leave_reason"));
		editPositionHeld.setText(record.getString("position_held"));
		editNumberOfStates.setText(record.getString("number_states"));
		// The stored city, state and zip columns are packed into a RowCity under name, state_id
		// and zip_code so editCSZ shows them as one value.
		RowCity city = new RowCity();
		city.setString("name", record.getString("city"));
		city.setString("state_id", record.getString("state"));
		city.setString("zip_code", record.getString("zip_code"));
		editCSZ.setCity(city);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancelled picker, is dropped without reaching super and
		// leaves the current city in place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CITY_REQUEST:
				editCSZ.setCity((RowCity) data.getSerializableExtra("CITY"));
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	private void cancelEdit() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void deleteRecord() {
		Intent i = new Intent();
		// Echoes the caller's position, or -1 when none was passed, so the result identifies which
		// entry to remove.
		i.putExtra("position", getIntent().getIntExtra("position", -1));
		setResult(RESULT_DELETE, i);
		finish();
	}

	private void submit() {
		// Company name is the only required text; a failed check shows a toast and keeps the
		// activity open for correction.
		if (Util.isEmptyString(editCompanyName.getText().toString())) {
			Toast.makeText(this, "Company Name is required to save this record.", Toast.LENGTH_LONG).show();
		} else if (!startDateBeforeEndDate()) {
			Toast.makeText(this, "The start date must be before the end date to save this record.", Toast.LENGTH_LONG).show();
		} else {
			if (record == null)
				record = new TableRow();

			record.setTableName("driver_emphistory");
			record.setString("__name", "employments");

			record.setString("employer_name", editCompanyName.getText().toString());
			record.setString("address1", editAddress.getText().toString());
			record.setString("phone", editPhone.getText().toString());
			// Dates are written only when chosen, so an empty date field leaves any value already
			// on the row as it was.
			if (editStartDate.getDate() != null)
				record.setDateTime("from_date", editStartDate.getDate());
			if (editEndDate.getDate() != null)
				record.setDateTime("to_date", editEndDate.getDate());
			record.setString("leave_reason", editReasonForLeaving.getText().toString());
			record.setString("position_held", editPositionHeld.getText().toString());
			record.setString("number_states", editNumberOfStates.getText().toString());

			RowCity city = editCSZ.getCity();
			// Without a chosen city, the city, zip and state columns keep whatever the row already
			// held.
			if (city != null) {
				record.setString("city", city.getCity());
				record.setString("zip_code", city.getZip());
				record.setString("state", city.getState());
			}

			Intent i = new Intent();
			i.putExtra("result", record);
			i.putExtra("position", getIntent().getIntExtra("position", -1));
			setResult(RESULT_OK, i);
			finish();
		}
	}

	// Missing dates pass; otherwise the start must not be after the end
	private boolean startDateBeforeEndDate() {
		Date startDate = editStartDate.getDate();
		Date endDate = editEndDate.getDate();
		// Equal dates make compareTo return 0, which is below 1, so a start equal to the end
		// passes; a start one day later returns 1 and fails.
		return (startDate == null && endDate == null) || startDate == null || endDate == null || startDate.compareTo(endDate) < 1;
	}

}
