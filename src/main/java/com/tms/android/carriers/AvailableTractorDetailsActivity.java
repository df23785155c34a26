/*
 * Shows, creates or deletes one available tractor record. The mode comes from the intent's "mode"
 * extra and decides what the screen does: 2 fills read-only fields from the "tractor" extra, and 0
 * loads a default record from the server and then makes the fields editable. The options menu
 * shows send and cancel in add or edit mode and delete otherwise. Send checks that a location is
 * set, builds an XML element from the fields and PUTs it. Delete sends the intent record's id.
 * Three AsyncTasks do the network work and share one ProgressDialog field. Each finishes the
 * activity with RESULT_OK when the server answers below 400.
 */
package com.tms.android.carriers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.PhoneNumberEdit;
import com.tms.android.lib.views.ThumbEdit;
import com.tms.android.parsers.AvailableTractorParser;

import java.util.HashMap;
import java.util.List;

public class AvailableTractorDetailsActivity extends LmeActivity
{
	
	// 0 = add, 1 = edit, 2 = display, 3 = search
	public static int MODE;
	
	/**
	 * Request codes for the picker activities. onActivityResult matches on them to decide which
	 * view receives the returned value.
	 */
	static final int CITY_REQUEST = 0;
	static final int TRAILER_TYPE_REQUEST = 1;
	
	@InjectView(R.id.tractor_id) EditText editTractorId;
	@InjectView(R.id.trailer_type) ThumbEdit editTrailerType;
	@InjectView(R.id.location) CityEdit editLocation;
	@InjectView(R.id.load_to_city) EditText editLoadToCity;
	@InjectView(R.id.load_to_state) EditText editLoadToState;
	@InjectView(R.id.contact_name) EditText editContactName;
	@InjectView(R.id.phone) PhoneNumberEdit editPhone;
	@InjectView(R.id.fax) EditText editFax;
	@InjectView(R.id.status) EditText editStatus;
	@InjectView(R.id.available_date) DateEdit editAvailable;
	@InjectView(R.id.expiration_date) DateEdit editExpires;
	@InjectView(R.id.dispatcher) EditText editDispatcher;
	@InjectView(R.id.team_drivers) Spinner spinTeamDrivers;
	@InjectView(R.id.comments) EditText editComments;
	
	/**
	 * Shared by all three tasks. Each onPreExecute replaces it, and the matching onPostExecute
	 * dismisses whatever it holds then.
	 */
	ProgressDialog pd;
	
	/**
	 * Set from the intent in onCreate, or replaced by the server default in add mode. setupDisplay
	 * reads from it and needs it to be non-null.
	 */
	TableRow tractor;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.send_cancel_delete, menu);
		// Add (0) and edit (1) count as edit mode. Display (2) and search (3) do not, so they show
		// only delete.
		boolean editMode = false;
		
		// add or edit mode
		if (MODE == 0 || MODE == 1)
			editMode = true;
		
		for (int i = 0; i < menu.size(); i++)
		{
			switch (menu.getItem(i).getItemId())
			{
			case R.id.menu_cancel:
				if (!editMode)
					menu.getItem(i).setVisible(false);
				break;
			case R.id.menu_send:
				if (!editMode)
					menu.getItem(i).setVisible(false);
				break;
			case R.id.menu_delete:
				if (editMode)
					menu.getItem(i).setVisible(false);
				break;
			}
		}
		
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Read from the intent, not from the tractor field. Delete therefore only works when the
		// caller passed a record, and a server default loaded in add mode is never deleted.
		TableRow tractor = (TableRow) getIntent().getSerializableExtra("tractor");
		switch (item.getItemId())
		{
		case R.id.menu_cancel:
			finish();
			break;
		case R.id.menu_send:
			verifyAndPost();
			break;
		case R.id.menu_delete:
			if (tractor != null)
				new DeleteTractorTask().execute(tractor.getString("id"));
			break;
		}
		
		// Every item falls through to the superclass, whatever was handled above.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_available_tractor_details);
		// Must follow setContentView, which creates the views, and come before any use of the
		// injected fields below.
		ButterKnife.inject(this);
		
		// determine mode, display by default
		MODE = getIntent().getIntExtra("mode", 2);
		
		// May be null, for example in add mode. Only display mode reads it right away.
		tractor = (TableRow) getIntent().getSerializableExtra("tractor");
		
		// setup custom edit textviews
		editTrailerType.setThumbKind("TRAILER_EQUIPTYPE");
		editTrailerType.setButtonOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivityForResult(editTrailerType.getIntent(), TRAILER_TYPE_REQUEST);
			}
		});
		
		editLocation.setButtonOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivityForResult(editLocation.getIntent(), CITY_REQUEST);
			}
		});
		
		// check mode and setup accordingly
		if (MODE == 2)
			setupDisplay();
		else if (MODE == 0)
			setupAdd();
	}
	
	/**
	 * Add mode waits for the server default. The task's onPostExecute fills and enables the
	 * fields.
	 */
	private void setupAdd()
	{
		new GetDefaultRecordTask().execute();
	}
	
	public void setTractor(TableRow tractor)
	{
		this.tractor = tractor;
	}
	
	/**
	 * Fills every view from the tractor row and disables editing first. The GetDefaultRecordTask
	 * then re-enables the fields for add mode, so that order matters.
	 */
	private void setupDisplay()
	{
		setFieldsEnabled(false);
		editTractorId.setText(tractor.getString("tractor_id"));
		editTrailerType.setText(tractor.getString("equipment_type_id"));
		
		RowCity locationCity = new RowCity();
		locationCity.setString("name", tractor.getString("location_city"));
		locationCity.setString("state_id", tractor.getString("location_state"));
		locationCity.setString("id", tractor.getString("city_id"));
		editLocation.setCity(locationCity);
		
		editLoadToCity.setText(tractor.getString("load_to_city"));
		editLoadToState.setText(tractor.getString("load_to_state"));
		editContactName.setText(tractor.getString("contact"));
		editPhone.setText(tractor.getString("carrier_phone"));
		editFax.setText(tractor.getString("carrier_fax"));
		editStatus.setText(tractor.getString("status"));
		editAvailable.setDate(tractor.getDate("available_date"));
		editExpires.setDate(tractor.getDate("expires_date"));
		editDispatcher.setText(tractor.getString("dispatcher"));
		// True maps to position 1 and false to position 2. getPostXml sends "Y" only for position
		// 1, so a shown record posts back the same value.
		spinTeamDrivers.setSelection(tractor.getBoolean("teams") ? 1 : 2);
		editComments.setText(tractor.getString("comments"));
		
		// fill in defaults from user if adding
		if (MODE == 0)
		{
			// In add mode the first "contacts" child row replaces the contact name, phone and fax
			// copied from the record. Nothing changes when that list is missing or empty.
			List<TableRow> contacts = (List)tractor.getChildRows().get("contacts");
			if (contacts != null && contacts.size() > 0)
			{
				TableRow defaultContact = contacts.get(0);
				editContactName.setText(defaultContact.getString("name"));
				editPhone.setText(defaultContact.getString("phone"));
				editFax.setText(defaultContact.getString("fax"));
			}
		}
	}
	
	/**
	 * Status, dispatcher, location text and tractor id are never touch-focusable, whatever the
	 * flag. The other fields follow enabled, and date fields switch to search or edit mode by
	 * MODE.
	 */
	private void setFieldsEnabled(boolean enabled)
	{
		editStatus.setFocusableInTouchMode(false);
		editDispatcher.setFocusableInTouchMode(false);
		editLocation.setEditFocusable(false);
		editTractorId.setFocusableInTouchMode(false);
		
		editLocation.setButtonVisible(enabled);
		editLoadToCity.setFocusableInTouchMode(enabled);
		editLoadToState.setFocusableInTouchMode(enabled);
		editContactName.setFocusableInTouchMode(enabled);
		editPhone.setFocusableInTouchMode(enabled);
		editFax.setFocusableInTouchMode(enabled);
		spinTeamDrivers.setEnabled(enabled);
		editComments.setFocusableInTouchMode(enabled);
		
		if (enabled)
		{
			editTrailerType.setSearchMode();
			editPhone.setTextColor(Color.BLACK);
			editPhone.setSearchMode(true);
			
			// search mode
			if (MODE == 3)
			{
				editAvailable.setSearchMode();
				editExpires.setSearchMode();
			}
			else
			{
				editAvailable.setEditMode();
				editExpires.setEditMode();
			}
				
		}
		else
		{
			// In read-only mode the phone is drawn in the link colour and leaves search mode.
			editPhone.setTextColor(getResources().getColor(R.color.link_blue));
			editPhone.setSearchMode(false);
			editTrailerType.setDisplayMode();
			editAvailable.setDisplayMode();
			editExpires.setDisplayMode();
		}
	}
	
	/*
	 *  (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed picker results are ignored, so the current value stays.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case CITY_REQUEST:
				editLocation.setCity((RowCity) data.getSerializableExtra("CITY"));
				break;
			case TRAILER_TYPE_REQUEST:
				editTrailerType.setText(data.getStringExtra("result"));
				break;
			}
		}
	}
	
	/**
	 * Verifies that a location is selected and posts the new 
	 * available tractor.
	 */
	void verifyAndPost()
	{
		// The location's city id is the only required field. Without it nothing is sent and a
		// toast is shown.
		if (Util.isEmptyString(editLocation.getCity().getString("id")))
		{
			Toast.makeText(this, 
					"You must select a location to create a new tractor.", 
					Toast.LENGTH_SHORT).show();
		}
		else
			new CreateTractorTask().execute(getPostXml());
	}
	
	/**
	 * Builds one self-closing avail_tract_detail element. Text attributes are added only when
	 * non-empty and are HTML-encoded, so a comment of a&b becomes comments="a&amp;b". Dates go
	 * through DataFormatter. The teams, location and carrier_id attributes are always written.
	 */
	String getPostXml()
	{
		StringBuilder xml = new StringBuilder("<avail_tract_detail ");
		
		if (!Util.isEmptyString(editTrailerType.getText()))
			xml.append("equipment_type_id=\"").append(TextUtils.htmlEncode(editTrailerType.getText())).append("\" ");
		if (!Util.isEmptyString(editLoadToCity.getText().toString()))
			xml.append("load_to_city=\"").append(TextUtils.htmlEncode(editLoadToCity.getText().toString())).append("\" ");
		if (!Util.isEmptyString(editLoadToState.getText().toString()))
			xml.append("load_to_state=\"").append(TextUtils.htmlEncode(editLoadToState.getText().toString())).append("\" ");
		if (!Util.isEmptyString(editContactName.getText().toString()))
			xml.append("contact=\"").append(TextUtils.htmlEncode(editContactName.getText().toString())).append("\" ");
		if (!Util.isEmptyString(editPhone.getText().toString()))
			xml.append("carrier_phone=\"").append(TextUtils.htmlEncode(editPhone.getText().toString())).append("\" ");
		if (!Util.isEmptyString(editFax.getText().toString()))
			xml.append("carrier_fax=\"").append(TextUtils.htmlEncode(editFax.getText().toString())).append("\" ");
		if (editAvailable.getDate() != null)
			xml.append("available_date=\"").append(DataFormatter.dateXmlConvert(editAvailable.getDate())).append("\" ");
		if (editExpires.getDate() != null)
			xml.append("expires_date=\"").append(DataFormatter.dateXmlConvert(editExpires.getDate())).append("\" ");
		if (!Util.isEmptyString(editComments.getText().toString()))
			xml.append("comments=\"").append(TextUtils.htmlEncode(editComments.getText().toString())).append("\" ");
		
		// Any spinner position other than 1 sends "N".
		xml.append("teams=\"").append((spinTeamDrivers.getSelectedItemPosition() == 1) ? "Y" : "N").append("\" ");
		
		XmlHelper.getCityEditXmlForUpdate(xml, editLocation, "location_city", 
				"location_state", "location_zip");
		// The carrier is the current user's type master code. CreateTractorTask also sends it as
		// the carrierId query value.
		xml.append("carrier_id=\"").append(RowUsers.getCurrentUser().getTypeMasterCode()).append("\" ");
		
		xml.append("/>");
		
		return xml.toString();
	}
	
	/**
	 * Takes the record id as its only parameter and DELETEs it. A null request or a status of 400
	 * or higher counts as failure.
	 */
	class DeleteTractorTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPreExecute() 
		{
			pd = ProgressDialog.show(AvailableTractorDetailsActivity.this,
					"",
					"Deleting available tractor...");	
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			HttpRequest request = TmsHttpRequest.delete(
					getApplicationContext(),
					"/availableTractors/" + params[0],
					null);
			
			return (request != null && request.code() < 400);
		}
		
		@Override
		protected void onPostExecute(Boolean isSuccess)
		{
			pd.dismiss();
			if (isSuccess)
			{
				// Success closes the screen with RESULT_OK for the caller. Failure keeps the
				// screen open and shows a toast.
				setResult(Activity.RESULT_OK);
				finish();
			}
			else
			{
				Toast.makeText(AvailableTractorDetailsActivity.this,
						"Could not remove available tractor, please try again later.",
						Toast.LENGTH_LONG).show();
			}
				
		}
	}
	
	/**
	 * Takes the XML from getPostXml as its single parameter and sends it as the PUT body to the
	 * create endpoint.
	 */
	class CreateTractorTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPreExecute()
		{
			pd = ProgressDialog.show(AvailableTractorDetailsActivity.this,
					"",
					"Creating available tractor...");
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			HashMap<String, String> qParams = new HashMap<String, String>();
			qParams.put("carrierId", RowUsers.getCurrentUser().getTypeMasterCode());
			
			HttpRequest request = TmsHttpRequest.put(
					getApplicationContext(),
					"/availableTractors/create",
					qParams,
					params[0]);
			
			// Same success rule as delete: a response exists and its status is below 400.
			return (request != null && request.code() < 400);
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			pd.dismiss();
			if (success)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
			else
			{
				Toast.makeText(AvailableTractorDetailsActivity.this,
						"Could not create available tractor.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Fetches the default record for the current carrier. It returns null for an empty body, a
	 * status of 400 or higher, or a parse that yields no row.
	 */
	class GetDefaultRecordTask extends AsyncTask<Void, Void, TableRow>
    {
		@Override
		protected void onPreExecute()
		{
			AvailableTractorDetailsActivity.this.pd = ProgressDialog.show(
					AvailableTractorDetailsActivity.this,
					"",
					"Getting default information...");
		}
		
		@Override
		protected TableRow doInBackground(Void... params) {
			HashMap<String, String> qParams = new HashMap<String, String>();
			qParams.put("carrierId", RowUsers.getCurrentUser().getTypeMasterCode());
			
			HttpRequest request = TmsHttpRequest.get(
					getApplicationContext(),
					"/availableTractors/new",
					qParams);
			
			// A request that cannot be made (no network) counts as failure, like an empty body
			// or an error status.
			try
			{
				if (request.isBodyEmpty() || request.code() >= 400)
					return null;
				else
				{
					AvailableTractorParser parser = new AvailableTractorParser();
					TableRow row = parser.parseDataSet(request.body());
					if (row != null)
						return row;
				}
			}
			catch (HttpRequest.HttpRequestException e)
			{
				return null;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(TableRow tableRow)
		{
			AvailableTractorDetailsActivity.this.pd.dismiss();
			if (tableRow != null)
			{
				// The order matters: the row must be stored before setupDisplay reads it.
				// setupDisplay disables the fields, then setFieldsEnabled(true) makes them
				// editable for add mode.
				AvailableTractorDetailsActivity.this.setTractor(tableRow);
				AvailableTractorDetailsActivity.this.setupDisplay();
				AvailableTractorDetailsActivity.this.setFieldsEnabled(true);
			}
			else
			{
				Toast.makeText(AvailableTractorDetailsActivity.this,
						"Could not get default tractor details.",
						Toast.LENGTH_SHORT).show();
			}
		}
    }

}
