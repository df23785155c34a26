/*
 * Shows one stop record (a RowStop passed in the intent) and, in insert or update mode, lets the
 * user edit it and send it back to the caller. onCreate fills every widget from the stop through
 * setupDisplay. In edit modes, setupAddUpdate then wires up the location and city pickers. Typing
 * or picking a location id runs UpdateLocationFieldsTask, which loads that location from the
 * server, fills name, address, city, zone and contact, and locks those fields. On send, getChanges
 * copies widget values back into the shared stop field, and returnChanges returns it with the
 * caller's "position". Notes and reference numbers edited in child activities are stored in the
 * stop's child rows.
 */
package com.tms.android.dsp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.LocationParser;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.PhoneNumberEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StopActivity extends LmeActivity {
	// 0 = insert, 1 = update, 2 = display
	static int MODE;
	@InjectView(R.id.locationId)      ThumbEdit locationId;
	@InjectView(R.id.stopName)        EditText stopName;
	@InjectView(R.id.address)         GeocodedEdit	address;
	@InjectView(R.id.csz)             GeocodedCityEdit csz;
	@InjectView(R.id.zone)            EditText zone;
	@InjectView(R.id.contactName)     EditText contactName;
	@InjectView(R.id.phone)           PhoneNumberEdit phone;
	@InjectView(R.id.stopCases)       EditText cases;
	@InjectView(R.id.isApptRequired)  Spinner  apptRequired;
	@InjectView(R.id.apptConfirmed)   Spinner  apptConfirmed;
	@InjectView(R.id.status)          Spinner  status;
	@InjectView(R.id.type)            Spinner  type;
	@InjectView(R.id.stopHub)         EditText hub;
	@InjectView(R.id.stopVolume)      EditText volume;
	@InjectView(R.id.stopWeight)      EditText weight;
	@InjectView(R.id.actualArrival)   EditText actualArrival;
	@InjectView(R.id.actualDeparture) EditText actualDeparture;
	@InjectView(R.id.scheduledArrivalEarly) DateTimeEdit scheduledArrivalEarly;
	@InjectView(R.id.scheduledArrivalLate)  DateTimeEdit scheduledArriveLate;
	@InjectView(R.id.ediLoc)          EditText ediLoc;
	private static final int LOCATION_REQUEST = 0;
	private static final int CITY_REQUEST = 1;
	private static final int REFNO_REQUEST = 2;
	private static final int STOPNOTE_REQUEST = 3;
	Intent intent;
	Resources res;
	ProgressDialog pd;
	RowStop stop;
	/**
	 * Last location id the focus-loss handler and location fetch accepted, used to tell whether
	 * the user actually changed the id.
	 */
	String oldLocationId;
	int disabledTextColor;
	String cityId;
	boolean isEdiStop = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop);
		ButterKnife.inject(this);

		// get intents and resources
		intent = getIntent();
		res = getResources();

		// disable read-only controls
		status.setEnabled(false);
		zone.setFocusableInTouchMode(false);
        actualArrival.setFocusableInTouchMode(false);
        actualDeparture.setFocusableInTouchMode(false);
        ediLoc.setFocusableInTouchMode(false);

		// With no "mode" extra the screen opens read-only in display mode.
		MODE = intent.getIntExtra("mode", 2);

		LmeUtil.setFieldsHidden((TableLayout)findViewById(R.id.tableLayoutStop), "stop");

		// Must run before the edit setup below, because it loads the stop field that
		// setFieldsEnabled and setupAddUpdate read.
		setupDisplay();

		if(MODE == 0 || MODE == 1) {
			setFieldsEnabled(true);
			address.setSearchMode(true);
			csz.setSearchMode();
			phone.setSearchMode(true);
			phone.setTextColor(Color.BLACK);
			setupAddUpdate();

		}
	}

	/**
	 * Applies editability in layers, and later steps override earlier ones: the general enable
	 * flag, then the order status extra, then the stop status for the scheduled dates, then the
	 * location lock. setupDisplay calls this before locationId has text, so that first call always
	 * takes the final else branch.
	 */
	public void setFieldsEnabled(boolean enabled) {
		type.setEnabled(enabled);
		apptRequired.setEnabled(enabled);
		apptConfirmed.setEnabled(enabled);
		locationId.setFocusableInTouchMode(enabled);
		scheduledArrivalEarly.setFocusableInTouchMode(enabled);
		scheduledArriveLate.setFocusableInTouchMode(enabled);
		volume.setFocusableInTouchMode(enabled);
		weight.setFocusableInTouchMode(enabled);
		cases.setFocusableInTouchMode(enabled);
		hub.setFocusableInTouchMode(enabled);

		// In update and display modes the location id and city widgets go to display mode; the
		// order status check below can still reopen them.
		if(MODE != 0) {
			locationId.setDisplayMode();
			csz.setDisplayMode();
		}

		// if the order status was passed in
		if(getIntent().hasExtra("orderStatus")) {

			// if order is active
			if("A".equals(getIntent().getStringExtra("orderStatus"))) {
				locationId.setSearchMode();
				stopName.setFocusableInTouchMode(true);
				address.setSearchMode(true);
				csz.setSearchMode();

			} else { // order is not active
				locationId.setDisplayMode();
				stopName.setFocusableInTouchMode(false);
				address.setSearchMode(false);
				csz.setDisplayMode();
			}
		}
		// Only an active stop ("A") gets editable scheduled dates here. setupDisplay later forces
		// display mode, and setupAddUpdate sets search mode, so the final state depends on which
		// ran last.
		if("A".equals(stop.getString("status"))) {
			scheduledArrivalEarly.setEditMode();
			scheduledArriveLate.setEditMode();
		} else {
			scheduledArrivalEarly.setDisplayMode();
			scheduledArriveLate.setDisplayMode();
		}

		// When a location id is already present, the location-derived fields stay locked, and so
		// does locationId itself, since setLocationFieldsFocusable covers it too.
		if(enabled && !Util.isEmptyString(locationId.getText())) {
			setLocationFieldsFocusable(false);
		} else {
			stopName.setFocusableInTouchMode(enabled);
			address.setFocusableInTouchMode(enabled);
			csz.setFocusableInTouchMode(enabled);
			phone.setFocusableInTouchMode(enabled);
			contactName.setFocusableInTouchMode(enabled);
		}
	}

	public void setupDisplay() {
		// get the stop passed in
		stop = (RowStop) ((RowStop) intent.getExtras().getSerializable("stop")).clone();
		setFieldsEnabled(false);

		if(!Util.isEmptyString(stop.getString("location_id"))) {
			oldLocationId = stop.getString("location_id");
		}

		if(intent.hasExtra("isEdiStop")) {
			isEdiStop = intent.getExtras().getBoolean("isEdiStop");
		}

		// Each widget's tag holds the RowStop column key, and getChanges writes back under the
		// same tag, so a layout tag and its column name must match.
		locationId.setText(stop.getString(locationId.getTag().toString()));
		stopName.setText(stop.getString(stopName.getTag().toString()));

		// enable auto-correct on the stop name text field
		stopName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

		// only allow linking to the location in display mode when the location screen is allowed
		if(!Util.isEmptyString(stop.getString("location_id")) &&
		   ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryLocation") &&
		   MODE == 2) {
			// A click fetches the full location in LaunchLocationTask and opens it in
			// LocationActivity.
			locationId.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new LaunchLocationTask().execute(stop.getString("location_id"));
				}
			});
		} else {
			locationId.getEditText().setTextColor(Color.BLACK);
		}
		// only allow linking to the location in display mode when the location screen is allowed
		if(!Util.isEmptyString(stop.getString("location_id")) &&
		   ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryLocation") &&
		   MODE == 2) {
			stopName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new LaunchLocationTask().execute(stop.getString("location_id"));
				}
			});
		} else {
			stopName.setTextColor(Color.BLACK);
		}

		address.setText(stop.getAddr1());
		csz.setText(stop.getCityStateZip());
		address.setGeocodable(stop);
		csz.setGeocodable(stop);

		List<String> statusArray = Arrays.asList(res.getStringArray(R.array.stop_status));
		// The spinner is chosen by matching the stored description text against the stop_status
		// array. If there is no match, indexOf returns -1, and that value goes straight to
		// setSelection.
		int index = statusArray.indexOf(stop.getString("__statusDescr"));
		status.setSelection(index);

		List<String> typeArray = Arrays.asList(res.getStringArray(R.array.stop_type));
		index = typeArray.indexOf(stop.getString("__typeDescr"));
		type.setSelection(index);

		contactName.setText(stop.getString(contactName.getTag().toString()));
		scheduledArrivalEarly.setDate(stop.getDate(scheduledArrivalEarly.getTag().toString()));

		actualArrival.setText(stop.getDateTimeAsString(actualArrival.getTag().toString()));
		actualDeparture.setText(stop.getDateTimeAsString(actualDeparture.getTag().toString()));

		scheduledArriveLate.setDate(stop.getDate(scheduledArriveLate.getTag().toString()));
		zone.setText(stop.getString(zone.getTag().toString()));
		// True maps to position 1 and false to position 2. getChanges reads only position 1 as
		// true, so a stop with the flag set shows position 1 and reports no change.
		apptRequired.setSelection(stop.getBoolean(apptRequired.getTag().toString()) ? 1 : 2);
		apptConfirmed.setSelection((stop.getBoolean(apptConfirmed.getTag().toString()) ? 1 : 2));

		volume.setText(stop.getString(volume.getTag().toString()));
		weight.setText(stop.getString(weight.getTag().toString()));
		cases.setText(stop.getString(cases.getTag().toString()));
		ediLoc.setText(stop.getString(ediLoc.getTag().toString()));
		phone.setText(stop.getString(phone.getTag().toString()));
		hub.setText(stop.getString(hub.getTag().toString()));

		// Dates always end up read-only here; setupAddUpdate switches them to search mode again in
		// edit modes.
		scheduledArrivalEarly.setDisplayMode();
		scheduledArriveLate.setDisplayMode();

		// Giving csz a RowCity lets getChanges copy id, name, zip and state from it rather than
		// clearing them.
		if(!Util.isEmptyString(stop.getCity())) {
			csz.setCity(stop.getRowCity());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.stop, menu);

		//hide some unused menu buttons
		boolean editMode = (MODE != 2);
		for( int x = 0; x < menu.size(); x++ ){
			switch (menu.getItem(x).getItemId()){
			case R.id.menu_cancel:
			  if(!editMode) menu.getItem(x).setVisible(false);
			  break;
			case R.id.menu_send:
				if(!editMode) menu.getItem(x).setVisible(false);
				break;
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Child activities receive the stop field, with the notes and reference numbers already
		// returned by them.
		switch (item.getItemId()) {
			case R.id.menu_cancel:
				cancelEdit();
				break;
			case R.id.menu_send:
				returnChanges();
				break;
			case R.id.menu_note: {
				Intent stopNoteListActivity = new Intent();
				stopNoteListActivity.setClass(this.getApplicationContext(), StopNoteListActivity.class);
				stopNoteListActivity.putExtra("stop", stop);
				if(isEdiStop)
					stopNoteListActivity.putExtra("isEdiStop", true);
				// The child list opens in the same mode as this screen.
				stopNoteListActivity.putExtra("mode", MODE);

				startActivityForResult(stopNoteListActivity, STOPNOTE_REQUEST);
				break;
			} case R.id.menu_refno: {
				Intent referenceNumberActivity = new Intent();
				referenceNumberActivity.setClass(this.getApplicationContext(), ReferenceNumberListActivity.class);
				referenceNumberActivity.putExtra("stop", stop);
				if(isEdiStop)
					referenceNumberActivity.putExtra("isEdiStop", true);
				referenceNumberActivity.putExtra("mode", MODE);

				startActivityForResult(referenceNumberActivity, REFNO_REQUEST);
				break;
			}
		}

		return true;
	}

	/**
	 * Compares each widget with the stored value using Util.hasChanged, writes every differing
	 * value into the stop field, and reports whether any differed. The stop is changed even when
	 * this is called only to check, for example from cancelEdit.
	 */
	boolean getChanges() {
		boolean hasChanged = false;

		// put all data into the stop
		if( Util.hasChanged(stop.getString(locationId.getTag().toString()), locationId.getText()) ) {
			stop.put(locationId.getTag().toString(), locationId.getText());
			hasChanged = true;
		}
		if( Util.hasChanged(stop.getString(stopName.getTag().toString()), stopName.getText().toString()) ) {
			stop.put(stopName.getTag().toString(), stopName.getText().toString());
			hasChanged = true;
		}
		if( Util.hasChanged(stop.getString(address.getTag().toString()), address.getText().toString()) ) {
			stop.put(address.getTag().toString(), address.getText().toString());
			hasChanged = true;
		}
		// City, state and zip are compared as one combined text. If csz holds no picked RowCity,
		// the four city columns are cleared rather than parsed from the text.
		if( Util.hasChanged(stop.getCityStateZip(), csz.getText()) ) {
			// make sure we actually have a city object to draw from
			if(csz.getCity() != null) {
				stop.put("city_id", csz.getCity().get("id"));
				stop.put("city_name", csz.getCity().getCity());
				stop.put("zip_code", csz.getCity().getZip());
				stop.put("state", csz.getCity().getState());
			} else { // if we don't have a city object, then clear city, state, and zip
				stop.put("city_id", "");
				stop.put("city_name", "");
				stop.put("zip_code", "");
				stop.put("state", "");
			}
			hasChanged = true;
		}
		if( Util.hasChanged(stop.getString(contactName.getTag().toString()), contactName.getText().toString()) ) {
			stop.put(contactName.getTag().toString(), contactName.getText().toString());
			hasChanged = true;
		}
		// Dates are compared as Date values but stored as XML date strings; an empty picker stores
		// "" to clear the column.
		if( Util.hasChanged(stop.getDate(scheduledArrivalEarly.getTag().toString()), scheduledArrivalEarly.getDate()) ) {
			if(scheduledArrivalEarly.getDate() != null) {
			   stop.put(scheduledArrivalEarly.getTag().toString(), DataFormatter.dateXmlConvert(scheduledArrivalEarly.getDate()));
			} else { // clear it
				stop.put(scheduledArrivalEarly.getTag().toString(), "");
			}
			hasChanged = true;
		}
		if( Util.hasChanged(stop.getDate(scheduledArriveLate.getTag().toString()), scheduledArriveLate.getDate()) ) {
			if(scheduledArriveLate.getDate() != null) {
				stop.put(scheduledArriveLate.getTag().toString(), DataFormatter.dateXmlConvert(scheduledArriveLate.getDate()));
			} else { // clear it
				stop.put(scheduledArriveLate.getTag().toString(), "");
			}
			hasChanged = true;
		}
		if( Util.hasChanged(stop.getString(volume.getTag().toString()), volume.getText().toString()) ) {
			stop.put(volume.getTag().toString(), volume.getText().toString());
			hasChanged = true;
		}
		if( Util.hasChanged(stop.getString(weight.getTag().toString()), weight.getText().toString()) ) {
			stop.put(weight.getTag().toString(), weight.getText().toString());
			hasChanged = true;
		}
		if( Util.hasChanged(stop.getString(cases.getTag().toString()), cases.getText().toString()) ) {
			stop.put(cases.getTag().toString(), cases.getText().toString());
			hasChanged = true;
		}
		if( Util.hasChanged(stop.getString(phone.getTag().toString()), phone.getText().toString()) ) {
			stop.put(phone.getTag().toString(), phone.getText().toString());
			hasChanged = true;
		}
		if( Util.hasChanged(stop.getString(hub.getTag().toString()), hub.getText().toString()) ) {
			stop.put(hub.getTag().toString(), hub.getText().toString());
			hasChanged = true;
		}
		// The spinner state is stored as "Y" for position 1 and "N" for anything else.
		if(Util.hasChanged(stop.getBoolean(apptRequired.getTag().toString()), apptRequired.getSelectedItemPosition() == 1)) {
			stop.put(apptRequired.getTag().toString(), (apptRequired.getSelectedItemPosition() == 1) ? "Y" : "N");
			hasChanged = true;
		}
		if(Util.hasChanged(stop.getBoolean(apptConfirmed.getTag().toString()), apptConfirmed.getSelectedItemPosition() == 1)) {
			stop.put(apptConfirmed.getTag().toString(), (apptConfirmed.getSelectedItemPosition() == 1) ? "Y" : "N");
			hasChanged = true;
		}

		// insert the xml values for stop type descriptions for insertions
		if(Util.isEmptyString(stop.getString("__typeDescr"))) {
			List<String> typeArray = Arrays.asList(res.getStringArray(R.array.stop_type_db_values));
			stop.put(type.getTag().toString(), typeArray.get(type.getSelectedItemPosition()));
			stop.put("__typeDescr", type.getSelectedItem().toString());
		}

		return hasChanged;
	}

	/**
	 * Finishes at once when nothing differs; otherwise asks the user first. Discard in update mode
	 * goes back to display mode and reloads the stop from the intent, dropping the edits
	 * getChanges just wrote. In insert mode discard finishes without a result. In display mode
	 * discard only closes the dialog.
	 */
	private void cancelEdit() {
		boolean hasChanged = getChanges();
		if(!hasChanged) {
			// nothing changed, so finish activity
			finish();
		} else {
			// something changed, so alert user
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getResources().getString(R.string.cancel_message));
			alert.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.menu_discard), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(MODE == 1) {
							changeEditMode(false);
							setupDisplay();
						} else if(MODE == 0) {
							finish();
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
			.show();
		}
	}

	/**
	 * Toggles the widgets and switches MODE between 1 and 2, then rebuilds the options menu.
	 */
	private void changeEditMode(boolean enable) {
		this.setFieldsEnabled(enable);
		if(!enable) {
			MODE = 2;
		} else {
			MODE = 1;
		}
		address.setSearchMode(enable);
		if(enable) {
			csz.setSearchMode();
		} else {
			csz.setDisplayMode();
		}

		// this causes the options menu to be reset
		ActivityCompat.invalidateOptionsMenu(this);
	}

	/**
	 * Each row of the "stop" edit-deny table names a column. The widget whose tag matches it is
	 * locked, and items that match no widget are ignored. It runs last in setupAddUpdate so these
	 * locks win over the earlier enabling.
	 */
	private void setEditPermissions() {
		// disable fields user is not allowed to edit
		for(TableRow row : ContextWrapper.META.getTableEditDenies("stop")) {
			if(row.getString("item").equals(locationId.getTag().toString())) {
				locationId.setDisplayMode();
			}
			else
			if(row.getString("item").equals(stopName.getTag().toString())) {
				stopName.setFocusableInTouchMode(false);
			}
			else
			if(row.getString("item").equals(address.getTag().toString())) {
				address.setFocusableInTouchMode(false);
			}
			else
			if(row.getString("item").equals(csz.getTag().toString())) {
				csz.setDisplayMode();
			}
			else
			if(row.getString("item").equals(zone.getTag().toString())) {
				zone.setFocusableInTouchMode(false);
			}
			else
			if(row.getString("item").equals(contactName.getTag().toString())) {
				contactName.setFocusableInTouchMode(false);
			}
			else
			if(row.getString("item").equals(phone.getTag().toString())) {
				phone.setFocusableInTouchMode(false);
			}
			else
			if(row.getString("item").equals(ediLoc.getTag().toString())) {
				ediLoc.setFocusableInTouchMode(false);
			}
			else
			if(row.getString("item").equals(scheduledArrivalEarly.getTag().toString())) {
				scheduledArrivalEarly.setDisplayMode();
			}
			else
			if(row.getString("item").equals(scheduledArriveLate.getTag().toString())) {
				scheduledArriveLate.setDisplayMode();
			}
			else
			if(row.getString("item").equals(apptRequired.getTag().toString())) {
				apptRequired.setEnabled(false);
			}
			else
			if(row.getString("item").equals(apptConfirmed.getTag().toString())) {
				apptConfirmed.setFocusableInTouchMode(false);
			}
			else
			if(row.getString("item").equals(cases.getTag().toString())) {
				cases.setFocusableInTouchMode(false);
			}
			else
			if(row.getString("item").equals(weight.getTag().toString())) {
				weight.setFocusableInTouchMode(false);
			}
			else
			if(row.getString("item").equals(volume.getTag().toString())) {
				volume.setFocusableInTouchMode(false);
			}
			else
			if(row.getString("item").equals(hub.getTag().toString())) {
				hub.setFocusableInTouchMode(false);
			}
		}
	}

	/**
	 * Nothing is returned until the required fields pass. The caller's "position" (0 if absent)
	 * goes back with the edited stop so the caller can replace the matching row.
	 */
	private void returnChanges() {
        if(verifyRequiredData()) {
            // get any tracked changes
            getChanges();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("position", getIntent().getIntExtra("position", 0));
            returnIntent.putExtra("result", stop);
            setResult(RESULT_OK, returnIntent);
            // finish the activity
            finish();
        }
	}

	@Override
	public void onBackPressed() {
		// In insert mode, back goes through the unsaved-changes check instead of the default back
		// handling.
		if(MODE == 0) {
			cancelEdit();
		} else
		super.onBackPressed();
	}

	/**
	 * Called only in insert or update mode, after setupDisplay has filled the widgets.
	 */
	private void setupAddUpdate() {
		disabledTextColor = res.getColor(R.color.disabled_text);

		// enable widgets that were previously disabled
		locationId.setThumbKind("LOCATION");
		locationId.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		locationId.setTitle("Locations");
		locationId.setButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The picked id arrives in onActivityResult under LOCATION_REQUEST.
				startActivityForResult(locationId.getIntent(), LOCATION_REQUEST);
			}
		});

		locationId.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Compares the text on focus loss with oldLocationId. For example, with old "ABC":
				// clearing the text wipes the location fields, typing "abc" matches ignoring case
				// and does nothing, and typing "DEF" starts a fetch.
				if(hasFocus == false) { // if the widget lost focus
					// clear fields if location id was empty and previous id was not
					if(Util.isEmptyString(((EditText)v).getText().toString()) && !Util.isEmptyString(oldLocationId)) {
						clearLocationFields();
					} else // location id was not empty and new id is not the same as old id
					if(!Util.isEmptyString(((EditText)v).getText().toString()) &&
					  (oldLocationId == null || !oldLocationId.equalsIgnoreCase(((EditText)v).getText().toString()))) {
						new UpdateLocationFieldsTask().execute(((EditText)v).getText().toString());
					}

					//must set this on focus lost
					oldLocationId = ((EditText)v).getText().toString();

					// we enable the location fields if the location Id is empty
					if(Util.isEmptyString(((EditText)v).getText().toString())) {
						// An empty id reopens the location fields for manual entry.
						setLocationFieldsFocusable(true);
					}
				}

			}
		});

		csz.setUpdateMode();
		// The city text cannot be typed; it is set only through the picker button, whose result
		// arrives under CITY_REQUEST.
		csz.setEditFocusable(false);
		csz.setButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(csz.getIntent(), CITY_REQUEST);
			}
		});

		scheduledArrivalEarly.setSearchMode();
		scheduledArriveLate.setSearchMode();

		// we don't allow users to change the stop type once selected
		if(!Util.isEmptyString(stop.getString("__typeDescr"))) {
			type.setEnabled(false);
		}

		setEditPermissions();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed child activities are ignored and leave the fields unchanged.
		if( resultCode == RESULT_OK ) {
			switch( requestCode ) {
			case LOCATION_REQUEST:
				// set old location id
				oldLocationId = locationId.getText();
				// update location controls
				new UpdateLocationFieldsTask().execute(data.getStringExtra("result"));
				break;
			case CITY_REQUEST:
				csz.setCity((RowCity) data.getSerializableExtra("CITY"));
				break;
			case REFNO_REQUEST:
				// Edited child lists are kept on the stop itself, so they go back to the caller
				// with it in returnChanges.
				stop.getChildRows().put("referenceNumbers", data.getSerializableExtra("result"));
				break;
			case STOPNOTE_REQUEST:
				stop.getChildRows().put("stopNotes", data.getSerializableExtra("result"));
				break;
			}

		}

	}

	/**
	 * Loads the location with the given id and copies its details into the stop's location
	 * widgets, or shows a toast so the user can type them.
	 */
	class UpdateLocationFieldsTask extends AsyncTask<String, Void, RowLocation> {
		String errorResponse;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Uses the shared pd field, which LaunchLocationTask also assigns.
			pd = ProgressDialog.show(StopActivity.this, "", "Getting location details...");

			// clear the fields before getting info from location
			clearLocationFields();
		}

		@Override
		protected RowLocation doInBackground(String... params) {
			RowLocation location = null;
			HashMap<String, String> qParams = new HashMap<String, String>();
			qParams.put("includeContacts", "true");
			String id;
			try {
				id = URLEncoder.encode(params[0], "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				id = params[0];
			}
			try {
			HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/locations/" + id, qParams);
			// parse response
			if(!request.isBodyEmpty() && request.code() == 200) {
				LocationParser parser = new LocationParser(LocationParser.LOCATION_DETAILS);
				List<RowLocation> locs = parser.parseDataSet(request.body());

				if(locs.size() > 0) {
					location = locs.get(0);
				}
			}
			} catch (HttpRequest.HttpRequestException e) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to get location details", e);
			}
			return location;
		}

		@Override
		protected void onPostExecute(RowLocation loc) {
			super.onPostExecute(loc);
			if(pd != null) {
				pd.dismiss();
			}

			if(loc != null) {
				// set fields with loc information
				locationId.setText(loc.getId());
                stopName.setText(loc.getString("name"));
				address.setText(loc.getAddr1());
                cityId = loc.getString("city_id");

				zone.setText(loc.getString("__dispatchZone"));

				// Builds a RowCity so csz has a city object and getChanges can store the city id,
				// name, zip and state.
				RowCity city = new RowCity();
				city.put("id", loc.getString("city_id"));
				city.put("name", loc.getCity());
				city.put("state_id", loc.getState());
				city.put("zip_code", loc.getZip());
				csz.setCity(city);

				// Only the first contact fills the contact name and phone.
				if(loc.getContacts() != null && loc.getContacts().size() > 0) {
					contactName.setText(loc.getContacts().get(0).getString("name"));
					phone.setText(loc.getContacts().get(0).getString("phone"));
				}

				// set old location id
				oldLocationId = loc.getId();

				// disable the fields for location
				setLocationFieldsFocusable(false);

			} else {
				Log.e(Util.getTag(getApplicationContext()), "Could not get location details. " + errorResponse);
				Toast.makeText(StopActivity.this, "Unable to get location details. Please enter location details manually.", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Leaves locationId itself alone; callers either keep it or are about to replace it.
	 */
	private void clearLocationFields() {
		stopName.setText("");
		address.setText("");
		csz.setText("");
		contactName.setText("");
		phone.setText("");
		zone.setText("");
	}

	/**
	 * Locks or unlocks the location id and its derived fields together, including the city picker
	 * button. Text is black in both states.
	 */
	private void setLocationFieldsFocusable(boolean enabled) {
		locationId.setFocusableInTouchMode(enabled);
		stopName.setFocusableInTouchMode(enabled);
		address.setFocusableInTouchMode(enabled);
		csz.setFocusableInTouchMode(enabled);
		contactName.setFocusableInTouchMode(enabled);
		phone.setFocusableInTouchMode(enabled);
		csz.setButtonEnabled(enabled);

		locationId.getEditText().setTextColor(Color.BLACK);
		stopName.setTextColor(Color.BLACK);
		address.setTextColor(Color.BLACK);
		csz.getEditText().setTextColor(Color.BLACK);
		contactName.setTextColor(Color.BLACK);
		phone.setTextColor(Color.BLACK);
	}

    /**
     * Checks in this order and stops at the first failure with a toast: city/state/zip text, early
     * scheduled arrival, then stop type. Position 0 of the type spinner counts as no type chosen.
     */
    private boolean verifyRequiredData() {
        boolean validData = false;

        // verify crucial data was entered
        if(Util.isEmptyString(csz.getText())) {
            Toast.makeText(getApplicationContext(), "City/State/Zip is required to update this stop.", Toast.LENGTH_SHORT).show();
        } else
        if(scheduledArrivalEarly.getDate() == null) {
            Toast.makeText(getApplicationContext(), "Scheduled arrival time is required to update this stop.", Toast.LENGTH_SHORT).show();
        } else if(type.getSelectedItemPosition() == 0) {
            Toast.makeText(getApplicationContext(), "Stop type is required to update this stop.", Toast.LENGTH_SHORT).show();
        } else {
            validData = true;
        }

        return validData;
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(stop != null) {
			// Saves the stop along with any edits getChanges has already written into it.
			outState.putSerializable("stop", stop);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, which has already loaded stop from the intent, so the saved copy is
		// used only when that left stop null.
		if(stop == null && savedInstanceState.containsKey("stop")) {
			stop = (RowStop) savedInstanceState.getSerializable("stop");
		}
	}

	/**
	 * Fetches a location with contacts and comments, then opens it in LocationActivity.
	 */
	class LaunchLocationTask extends AsyncTask<String, Void, Void> {
		Intent intent;

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(StopActivity.this, "", "Searching...", true);
		}

		@Override
		protected Void doInBackground(String... params) {

			// encode the param
			String locationId;
			try {
				// The id is URL-encoded for the request path; if UTF-8 is reported unsupported,
				// the raw id is used.
				locationId = URLEncoder.encode(params[0], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				locationId = params[0];
			}

			// get xml
			HashMap<String, String> qParams = new HashMap<String, String>();
			qParams.put("includeContacts", "true");
			qParams.put("includeComments", "true");
			try {
			HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/locations/" + locationId, qParams);
			// parse response
			if(!request.isBodyEmpty()) {
				LocationParser parser = new LocationParser(LocationParser.LOCATION_DETAILS);
				List<RowLocation> singleLocation = parser.parseDataSet(request.body());

				if(singleLocation.size() > 0) {
					intent = new Intent(getApplicationContext(), LocationActivity.class);
					intent.putExtra("data", singleLocation.get(0));
				}
			}
			} catch (HttpRequest.HttpRequestException e) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to get location details", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// pd was assigned in onPreExecute, so it is set by the time this runs.
			pd.dismiss();

			// start the activity
			if(intent != null) {
				startActivity(intent);
			}
		}

	}

}
