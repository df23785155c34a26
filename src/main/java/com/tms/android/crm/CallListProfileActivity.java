/*
 * Lets the user build a call-list filter, either starting from a saved profile sent in the
 * launching intent or by filling in fields by hand, and hands it back to the caller as a TableRow.
 * onCreate loads the profiles from the "data" extra into the profile spinner, and the selection
 * listener copies the chosen profile into the fields. setupThumbs gives each ThumbEdit a picker
 * intent, and onActivityResult writes each picked string back into the field that matches its
 * request code. The send menu item calls returnFilter, which gathers the non-empty fields into a
 * new "call_list_profile" row, sets it as the result and finishes. Each view's tag serves as the
 * column name both when loading a profile and when saving the filter, so the two directions stay
 * in step.
 */
package com.tms.android.crm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.activities.ThumbListActivity;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.ThumbEdit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CallListProfileActivity extends LmeActivity {
	Handler uiHandler;
	ProgressDialog pd;
	/**
	 * Saved profiles from the intent, kept in the same order they are added to profileAdapter,
	 * because the listener reads profiles.get(position) using the spinner position.
	 */
	ArrayList<TableRow> profiles;
	List<TableRow> levels;
	/**
	 * The intent that launched this screen; it is read only in onCreate.
	 */
	Intent i;
	ArrayAdapter<TableRow> profileAdapter, levelAdapter;
	
	/**
	 * Request codes for the pickers; onActivityResult uses them to route each result to its field,
	 * so every code must be distinct.
	 */
	public static final int CUSTOMER_REQUEST = 0;
	public static final int SALES_MANAGER_REQUEST = 1;
	public static final int SALESPERSON_REQUEST = 2;
	public static final int OPERATIONS_USER_REQUEST = 3;
	public static final int OPPORTUNITY_ID_REQUEST = 4;
	public static final int ACT_TYPE_REQUEST = 5;
	public static final int PROSPECT_TYPE_REQUEST = 6;
	public static final int STATUS_REQUEST = 7;
	public static final int ZONE_ID_REQUEST = 8;
	public static final int RESP_CODE_REQUEST = 9;
	public static final int RESP_LEVEL_REQUEST = 10;
	
	/**
	 * Each view's tag, set in the layout, is the TableRow column that view reads from and writes
	 * to.
	 */
	@InjectView(R.id.profile) Spinner profile;
	@InjectView(R.id.customerId) ThumbEdit customerId;
	@InjectView(R.id.salesManagerId) ThumbEdit salesManagerId;
	@InjectView(R.id.salespersonId) ThumbEdit salespersonId;
	@InjectView(R.id.operationsUserId) ThumbEdit operationsUserId;
	@InjectView(R.id.opportunityId) ThumbEdit opportunityId;
	@InjectView(R.id.typeOf) Spinner typeOf;
	@InjectView(R.id.actDays) EditText actDays;
	@InjectView(R.id.actType) ThumbEdit actType;
	@InjectView(R.id.prospectTypeId) ThumbEdit prospectTypeId;
	@InjectView(R.id.lastOrderDays) EditText lastOrderDays;
	@InjectView(R.id.minValue) EditText minValue;
	@InjectView(R.id.status) ThumbEdit status;
	@InjectView(R.id.zoneId) ThumbEdit zoneId;
	@InjectView(R.id.respCode) ThumbEdit respCode;
	@InjectView(R.id.respLevel) ThumbEdit respLevel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_list_profile);
		// Must run after setContentView so the layout views exist before any field below is used.
		ButterKnife.inject(this);
		i = getIntent();
		// Unchecked cast of the "data" extra; if the extra is absent, profiles is null and the
		// spinner gets no adapter.
		profiles = (ArrayList<TableRow>) i.getSerializableExtra("data");
		// Falls back to 0, the first profile, when the caller passes no default.
		int defaultPosition = i.getIntExtra("defaultPosition", 0);
		
		uiHandler = new Handler();
		
		profileAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
		profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		if (profiles != null){
			for (TableRow p : profiles)
				profileAdapter.add(p);
			profile.setAdapter(profileAdapter);
		}
		
		// The listener is attached before setSelection, so the selected default profile's values
		// are copied into the fields when the spinner reports that selection.
		profile.setOnItemSelectedListener(new ProfileSelectedListener());
		profile.setSelection(defaultPosition);
		
		levelAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
		levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		setupThumbs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_report_send:
				returnFilter();
				break;
			default:
				break;
		}
		// Returns true for every item, so every menu item counts as handled.
		return true;
	}
	
	/**
	 * Fills the filter fields from the selected saved profile.
	 */
	private class ProfileSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// position is used directly as an index into profiles, which only works while the
			// adapter and the list hold the same rows in the same order.
			TableRow p = profiles.get(position);
			// A row whose "id" is empty leaves every field as it is, so such an entry keeps
			// whatever is already on screen.
			if (!Util.isEmptyString(p.getString("id"))) {
				customerId.setText(p.getString(customerId.getTag().toString()));
				salesManagerId.setText(p.getString(salesManagerId.getTag().toString()));
				salespersonId.setText(p.getString(salespersonId.getTag().toString()));
				operationsUserId.setText(p.getString(operationsUserId.getTag().toString()));
				opportunityId.setText(p.getString(opportunityId.getTag().toString()));
				// The three plain number fields are overwritten only when the profile has a value,
				// so existing text stays put; the ThumbEdits are always set, even to empty values.
				if (!Util.isEmptyString(p.getString(actDays.getTag().toString())))
					actDays.setText(p.getString(actDays.getTag().toString()));
				actType.setText(p.getString(actType.getTag().toString()));
				prospectTypeId.setText(p.getString(prospectTypeId.getTag().toString()));
				if (!Util.isEmptyString(p.getString(lastOrderDays.getTag().toString())))
					lastOrderDays.setText(p.getString(lastOrderDays.getTag().toString()));
				if (!Util.isEmptyString(p.getString(minValue.getTag().toString())))
					minValue.setText(p.getString(minValue.getTag().toString()));
				status.setText(p.getString(status.getTag().toString()));
				zoneId.setText(p.getString(zoneId.getTag().toString()));
				respCode.setText(p.getString(respCode.getTag().toString()));
				// Converts the stored type code to a spinner index; for example, "P" selects
				// position 2.
				typeOf.setSelection(getTypeOfIndex(p.getString(typeOf.getTag().toString())));
				respLevel.setText(p.getString(respLevel.getTag().toString()));
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	}
	
	/**
	 * Maps "C" to 1, "P" to 2 and "B" to 3; any other code gives 0, the first entry, which
	 * returnFilter treats as no type. A null argument throws NullPointerException, because a
	 * switch on a String dereferences it.
	 */
	public int getTypeOfIndex(String typeOf){
		int position = 0;

		switch (typeOf){
			case("C"):
				position = 1;
				break;
			case("P"):
				position = 2;
				break;
			case("B"):
				position = 3;
				break;
		}

		return position;
	}
	
	/**
	 * The inverse of getTypeOfIndex: 1, 2 and 3 give "C", "P" and "B", while 0 or any other index
	 * gives "". For example, getTypeOfForIndex(getTypeOfIndex("B")) returns "B".
	 */
	public static String getTypeOfForIndex(int index){
		String result = "";
		
		switch (index) {
			case 1:
				result = "C";
				break;
			case 2:
				result =  "P";
				break;
			case 3:
				result =  "B";
				break;
		}
		
		return result;
	}
	
	/**
	 * Each picker gets a kind string, ThumbListActivity as its target, and usually the
	 * multi-select flag; its button then starts that same intent for result. The intent belongs to
	 * the ThumbEdit, so these settings carry over to every click.
	 */
	private void setupThumbs(){
		// Customer Id
    	customerId.setThumbKind("PROSP_CUST");
    	// Changes the ThumbEdit's own intent in place rather than building a new one.
    	customerId.getIntent().setClass(this, ThumbListActivity.class);
    	customerId.getIntent().putExtra("isMultiSelect", true);
    	customerId.setButtonOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(customerId.getIntent(), CUSTOMER_REQUEST);
			}
    		
    	});
    	
    	// Sales Manager Id
    	salesManagerId.setThumbKind("SALES_MANAGER");
    	salesManagerId.getIntent().setClass(this, ThumbListActivity.class);
    	salesManagerId.getIntent().putExtra("isMultiSelect", true);
    	salesManagerId.setButtonOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(salesManagerId.getIntent(), SALES_MANAGER_REQUEST);
			}
    		
    	});
    	
    	// Salesperson Id
    	salespersonId.setThumbKind("SALESPERSON");
    	salespersonId.getIntent().setClass(this, ThumbListActivity.class);
    	salespersonId.getIntent().putExtra("isMultiSelect", true);
    	salespersonId.setButtonOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(salespersonId.getIntent(), SALESPERSON_REQUEST);
			}
    		
    	});
    	
    	// Operations User Id
    	operationsUserId.setThumbKind("USER");
    	operationsUserId.getIntent().setClass(this, ThumbListActivity.class);
    	operationsUserId.getIntent().putExtra("isMultiSelect", true);
    	operationsUserId.setButtonOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(operationsUserId.getIntent(), OPERATIONS_USER_REQUEST);
			}
    		
    	});
    	
     	// Opportunity Id
    	opportunityId.setThumbKind("OPPORTUNITIES");
    	opportunityId.getIntent().setClass(this, ThumbListActivity.class);
    	opportunityId.getIntent().putExtra("isMultiSelect", true);
    	opportunityId.setButtonOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(opportunityId.getIntent(), OPPORTUNITY_ID_REQUEST);
			}
    		
    	});
    	
    	// Activity Type
    	actType.setThumbKind("MARKET_ACTIVITY");
    	actType.getIntent().setClass(this, ThumbListActivity.class);
    	actType.getIntent().putExtra("isMultiSelect", true);
    	actType.setButtonOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(actType.getIntent(), ACT_TYPE_REQUEST);
			}
    		
    	});
    	
    	// Prospect Type Id
    	prospectTypeId.setThumbKind("PROSPECT_TYPE");
    	prospectTypeId.getIntent().setClass(this, ThumbListActivity.class);
    	prospectTypeId.getIntent().putExtra("isMultiSelect", true);
    	prospectTypeId.setButtonOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(prospectTypeId.getIntent(), PROSPECT_TYPE_REQUEST);
			}
    		
    	});
    	
    	// Status
    	status.setThumbKind("SALES_STATUS");
    	status.getIntent().setClass(this, ThumbListActivity.class);
    	status.getIntent().putExtra("isMultiSelect", true);
    	status.setButtonOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(status.getIntent(), STATUS_REQUEST);
			}
    		
    	});
    	
    	// Zone Id
    	zoneId.setThumbKind("ZONE");
    	zoneId.getIntent().setClass(this, ThumbListActivity.class);
    	zoneId.getIntent().putExtra("isMultiSelect", true);
    	zoneId.setButtonOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(zoneId.getIntent(), ZONE_ID_REQUEST);
			}
    		
    	});
    	
    	// Resp Level
		respLevel.setThumbKind("HIERARCHY_LEVEL");
		respLevel.getIntent().setClass(this, ThumbListActivity.class);
		respLevel.setButtonOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(respLevel.getIntent(), RESP_LEVEL_REQUEST);
			}
			
		});

		// Resp Code
		respCode.setThumbKind("HIERARCHY");
		respCode.getIntent().setClass(this, ThumbListActivity.class);
		respCode.getIntent().putExtra("isMultiSelect", true);
		respCode.setButtonOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivityForResult(respCode.getIntent(), RESP_CODE_REQUEST);
			}
			
		});
	}
	
    /**
     * Puts the field's whole number into the profile under the field's tag; an empty field puts
     * nothing. Text that is not an integer or that overflows an int (for example "99999999999")
     * gives the field focus and returns false, so the screen stays open.
     */
    private static boolean putDays(TableRow profile, EditText field) {
		if (Util.isEmptyString(field.getText().toString()))
			return true;
		try {
			profile.setInt(field.getTag().toString(), Integer.parseInt(field.getText().toString()));
			return true;
		} catch (NumberFormatException e) {
			field.requestFocus();
			return false;
		}
	}

    /**
     * Builds a new row instead of changing the selected profile. Empty fields are left out, so the
     * caller finds the key absent rather than an empty string.
     */
    private void returnFilter() {
    	TableRow profile = new TableRow();    	
		profile.setTableName("call_list_profile");
		
		if (!Util.isEmptyString(customerId.getText()))
			profile.setString(customerId.getTag().toString(), customerId.getText());

		if (!Util.isEmptyString(salesManagerId.getText()))
			profile.setString(salesManagerId.getTag().toString(), salesManagerId.getText());

		if (!Util.isEmptyString(salespersonId.getText()))
			profile.setString(salespersonId.getTag().toString(), salespersonId.getText());

		if (!Util.isEmptyString(operationsUserId.getText()))
			profile.setString(operationsUserId.getTag().toString(), operationsUserId.getText());

		if (!Util.isEmptyString(opportunityId.getText()))
			profile.setString(opportunityId.getTag().toString(), opportunityId.getText());

		if (!putDays(profile, actDays))
			return;

		if (!Util.isEmptyString(actType.getText()))
			profile.setString(actType.getTag().toString(), actType.getText());

		if (!Util.isEmptyString(prospectTypeId.getText()))
			profile.setString(prospectTypeId.getTag().toString(), prospectTypeId.getText());

		if (!putDays(profile, lastOrderDays))
			return;

		// BigDecimal keeps the typed text exactly, so "12.50" stays at scale 2; text that is not a
		// number throws NumberFormatException.
		if (!Util.isEmptyString(minValue.getText().toString()))
			profile.setDecimal(minValue.getTag().toString(), new BigDecimal(minValue.getText().toString()));

		if (!Util.isEmptyString(status.getText()))
			profile.setString(status.getTag().toString(), status.getText());

		if (!Util.isEmptyString(zoneId.getText()))
			profile.setString(zoneId.getTag().toString(), zoneId.getText());

		if (!Util.isEmptyString(respCode.getText()))
			profile.setString(respCode.getTag().toString(), respCode.getText());

		if (!Util.isEmptyString(respLevel.getText()))
			profile.setString(respLevel.getTag().toString(), respLevel.getText());

		// Position 0 means no type, so the key is left out; positions 1 to 3 are saved as "C", "P"
		// or "B".
		if (typeOf.getSelectedItemPosition() != 0)
			profile.setString(typeOf.getTag().toString(), CallListProfileActivity.getTypeOfForIndex(typeOf.getSelectedItemPosition()));

    	Intent returnIntent = new Intent();
    	// The row goes back under the "result" extra; setResult must come before finish for the
    	// caller to receive it.
    	returnIntent.putExtra("result", profile);
    	setResult(RESULT_OK, returnIntent);
    	finish();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch(requestCode){
				case CUSTOMER_REQUEST:
					customerId.setText(data.getStringExtra("result"));
					break;
				case SALES_MANAGER_REQUEST:
					salesManagerId.setText(data.getStringExtra("result"));
					break;
				case SALESPERSON_REQUEST:
					salespersonId.setText(data.getStringExtra("result"));
					break;
				case OPERATIONS_USER_REQUEST:
					operationsUserId.setText(data.getStringExtra("result"));
					break;
				case OPPORTUNITY_ID_REQUEST:
					opportunityId.setText(data.getStringExtra("result"));
					break;
				case ACT_TYPE_REQUEST:
					actType.setText(data.getStringExtra("result"));
					break;
				case PROSPECT_TYPE_REQUEST:
					prospectTypeId.setText(data.getStringExtra("result"));
					break;
				case STATUS_REQUEST:
					status.setText(data.getStringExtra("result"));
					break;
				case ZONE_ID_REQUEST:
					zoneId.setText(data.getStringExtra("result"));
					break;
				case RESP_LEVEL_REQUEST:
					respLevel.setText(data.getStringExtra("result"));
					break;
				case RESP_CODE_REQUEST:
					respCode.setText(data.getStringExtra("result"));
					break;
			}
		}
	}
}
