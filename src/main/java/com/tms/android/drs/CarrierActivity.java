/*
 * Shows one carrier, a payee record, in a tabbed pager, and lets the user search, view, create or
 * edit it according to an integer mode passed in the launching intent. The activity reads the
 * carrier from the intent's "data" extra and the mode into the static MODE field. It builds a
 * pager whose first page is the general-fields fragment, and routes toolbar actions to that
 * fragment through the frag field. The fragment fills its views from the carrier and switches them
 * between display and edit. It then compares the views against the carrier to build a payee XML
 * document with a nested drs_payee element, and sends that document with a background PUT. MODE
 * and the progress widgets are static, so the activity, the fragment, its tasks and the adapter
 * all share them, and each of these reads or changes MODE as the screen moves between modes.
 */
package com.tms.android.drs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.dsp.CallinListActivity;
import com.tms.android.dsp.report.ParamBrokerageRevenue;
import com.tms.android.dsp.report.ParamServiceFailures;
import com.tms.android.general.AutoGenSettings;
import com.tms.android.general.CommentListFragment;
import com.tms.android.general.ContactListFragment;
import com.tms.android.imaging.ImagesListActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.filters.DateInputFilter;
import com.tms.android.lib.filters.DecimalInputFilter;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowPayee;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.PayeeParser;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.PhoneNumberEdit;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Host screen that holds the carrier record and the mode, and hands every search, save, cancel and
 * edit action to the page-0 general fragment.
 */
public class CarrierActivity extends LmeActivity {
	
	/**
	 * Request code the fragment uses when it starts the city picker; onActivityResult matches it
	 * before applying the returned city.
	 */
	final static int CITY_REQUEST = 1;

	/**
	 * Launching intent; the fragment's tasks overwrite its "data" extra with the newest record
	 * from the server.
	 */
	Intent i;
	/**
	 * True while fields are editable; onCreateOptionsMenu uses it to choose which items show. The
	 * fragment sets it through setEditMode, and insert mode forces it to true.
	 */
	boolean editMode;
	// 0 = insert, 1 = update, 2 = display, 3 = search
	static int MODE;
	
	/**
	 * Only hidden in onCreate; the background tasks report progress through the dialog below
	 * instead.
	 */
	static ProgressBar pb;
	/**
	 * Shared by both background tasks: onPreExecute stores its dialog here and onPostExecute
	 * dismisses whatever is stored, so only one task's dialog can be tracked at a time.
	 */
	static ProgressDialog pd;
	/**
	 * Record from the intent's "data" extra, kept across instance state; the fragment holds its
	 * own reference, which its tasks replace after server responses.
	 */
	RowPayee carrier;
	
	/**
	 * Shared filter arrays that setupSearch installs on the phone, amount and date fields.
	 */
	static InputFilter[] decimalFilter = {new DecimalInputFilter()};
	static InputFilter[] dateFilter = {new DateInputFilter()};
	
	/**
	 * Page-0 fragment that the menu handlers call into; set by the adapter in both getItem and
	 * instantiateItem.
	 */
	CarrierGeneralFragment frag;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	
	/**
	 * Order matters: MODE must be read before the SectionsPagerAdapter is built, because the
	 * adapter copies the search and add flags from MODE in its constructor and they fix the page
	 * count.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_generic_view_pager);
		// May be null in insert mode, where the fragment fetches default values from the server
		// instead.
		this.carrier = (RowPayee) getIntent().getSerializableExtra("data");
		this.i = getIntent();
		
		pb = (ProgressBar)this.findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
		// A missing "mode" extra falls back to 2, display.
		MODE = this.getIntent().getIntExtra("mode", 2);
				
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}
	
	/**
	 * Called by the fragment's changeEditMode just before it invalidates the options menu, so the
	 * rebuilt menu sees the new state.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	public void showMessageToast(String msg) {
    	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
	
	/**
	 * Runs again each time the menu is invalidated. Outside search mode, send and cancel show only
	 * while editing. Edit, call-ins, both reports and images show only while not editing and when
	 * their permission check passes. Advanced search is hidden outside search mode. In search mode
	 * the per-item checks are skipped and the main carrier group is hidden as a whole.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.carrier, menu);
		
		if (MODE != 3) {
			if (MODE == 0) {
				// Insert mode starts in the edit state, so send and cancel are offered from the
				// first build, even before the default-carrier task has returned.
				this.editMode = true;
			}
			
			for (int i = 0; i < menu.size(); i++) {
				switch(menu.getItem(i).getItemId()) {
					case R.id.menu_send:
						if (!editMode) {
							menu.getItem(i).setVisible(false);
						}
						break;
						
					case R.id.menu_cancel:
						if (!editMode) {
							menu.getItem(i).setVisible(false);
						}
						
						break;
						
					case R.id.menu_edit:
						// Edit also needs the update action on the carrier entry screen to be
						// permitted.
						if (editMode || !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.brdsp.EntryCarrierPayee", "toolbar:updateAction")) {
							menu.getItem(i).setVisible(false);
						}
						
						break;
						
					case R.id.menu_advanced_search:
						menu.getItem(i).setVisible(false);
						break;
						
					case R.id.menu_callins:
						// Each report or list item needs its target screen to be allowed; images
						// need imaging permission for the "payee" type.
						if (editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryCallin")) {
							menu.getItem(i).setVisible(false);
						}
						break;
						
					case R.id.menu_brokerage_rev_report:
						if (editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.ParamBrokerageRevenue")) {
							menu.getItem(i).setVisible(false);
						}
						break;
					
					case R.id.menu_report_service_failures:
						if (editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.ParamServiceFailures")) {
							menu.getItem(i).setVisible(false);
						}
						
						break;
					
					case R.id.menu_images:
						if (editMode || !ContextWrapper.META.hasImagingPerms("payee")) {
							menu.getItem(i).setVisible(false);
						}
						
						break;
				}
			}
		} else {
			menu.setGroupVisible(R.id.menuGroup_carrier_main, false);
		}
	    
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reads the carrier from the intent each time rather than from the field, because the
		// fragment's tasks rewrite the "data" extra after loading or saving. The call-in, report
		// and images cases send its id.
		Intent i = this.getIntent();
	    RowPayee carrier  = (RowPayee) i.getExtras().getSerializable("data");
	    Intent paramActivity = new Intent();
	    
		switch(item.getItemId()) {
			case R.id.menu_send:
				// frag is set when the adapter instantiates page 0. Menu actions assume that page
				// has already been built.
				frag.sendUpdateRequest();
				break;
				
			case R.id.menu_cancel:
				frag.cancelEdit();
				break;
				
			case R.id.menu_edit:
				// MODE must be set to update before the fragment toggles edit, because
				// changeEditMode reads MODE to keep the id field locked when it is 1.
				this.MODE = 1;
				frag.changeEditMode(true);
				break;
				
			case R.id.menu_advanced_search:
				frag.performSearch();
				break;
				
			case R.id.menu_callins:    
				Intent callinListActivity = new Intent();
				callinListActivity.setClass(this.getApplicationContext(), CallinListActivity.class);
	 		    // The call-in list receives a two-element array: the code "R" followed by the
	 		    // carrier id.
	 		    String[] callinParams = {"R", carrier.getId()};
	 		    callinListActivity.putExtra("params", callinParams);
	 		    this.startActivity(callinListActivity);
				break;
				
			case R.id.menu_brokerage_rev_report:
				paramActivity = new Intent();
				paramActivity.setClass(this.getApplicationContext(), ParamBrokerageRevenue.class);
 			    paramActivity.putExtra("id", carrier.getId());
 			    startActivity(paramActivity);
				break;
				
			case R.id.menu_report_service_failures:
				// Reuses the paramActivity intent created at the top of the method and passes the
				// id with a row type of "P".
				paramActivity.setClass(this.getApplicationContext(), ParamServiceFailures.class);
				paramActivity.putExtra("id", carrier.getId());
				paramActivity.putExtra("rowType", "P");
				startActivity(paramActivity);
				break;
				
			case R.id.menu_images:
				Intent imagesIntent = new Intent();
 			    imagesIntent.setClass(this.getApplicationContext(), ImagesListActivity.class);
 			    // The images list is keyed by type "P" and the carrier id.
 			    imagesIntent.putExtra("type", "P");
				imagesIntent.putExtra("id", carrier.getId());
 			    this.startActivity(imagesIntent);
 			    
				break;

		}
		
		// Returns true for every item, including ids no case handles, so the event is always
		// reported as consumed.
		return true;		
	}

	/**
	 * While inserting or updating, back goes through cancelEdit, which may ask before discarding
	 * changes, instead of leaving the screen.
	 */
	public void onBackPressed() {
		if (MODE == 0 || MODE == 1) {
			frag.cancelEdit();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override  
	protected void onSaveInstanceState(Bundle outState) {    
		super.onSaveInstanceState(outState);

		if (carrier != null) {
			// Stored under "carrier" so onRestoreInstanceState can recover it if the recreated
			// activity has none.
			outState.putSerializable("carrier", carrier);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restores only when the intent supplied no carrier, so the intent's record wins over the
		// saved one.
		if (carrier == null && savedInstanceState.containsKey("carrier")) {
			carrier = (RowPayee) savedInstanceState.getSerializable("carrier");
		}
	}
	
	/**
	 * A fragment containing the general fields about the carrier
	 *
	 */
	public static class CarrierGeneralFragment extends Fragment {
		/**
		 * The fragment's own copy of the record. getChanges compares the views against it, and it
		 * is replaced by the server's response after a default fetch or a save.
		 */
		RowPayee carrier;
		Activity activity;
		Intent i;
		
		/**
		 * Edit-denial rows for the payee and drs_payee tables; setEditPermissions matches each
		 * row's "item" against view tags.
		 */
		List<TableRow> payeePerms;
		List<TableRow> drsPayeePerms;
		
		/**
		 * Root table, used to hide fields per table and to gather search values.
		 */
		@InjectView(R.id.tableLayout) TableLayout layout;
		
		/**
		 * Each view's tag is the field key used to read the carrier: payee fields use the tag
		 * alone, and drs_payee fields use "drs_payee." plus the tag.
		 */
		@InjectView(R.id.id) EditText carrierId;
    	@InjectView(R.id.name) EditText carrierName;
    	@InjectView(R.id.legalName) EditText legalName;
    	@InjectView(R.id.addr1) GeocodedEdit addr1;
    	@InjectView(R.id.addr2) GeocodedEdit addr2;
    	@InjectView(R.id.csz) GeocodedCityEdit csz;
		@InjectView(R.id.phone) PhoneNumberEdit phone;
		
		@InjectView(R.id.status) Spinner status;
		
		@InjectView(R.id.advance) CheckBox advance;
		@InjectView(R.id.dotNumber) EditText dotNumber;
		@InjectView(R.id.mcNumber) EditText mcNumber;
		@InjectView(R.id.searchCity) EditText searchCity;
		@InjectView(R.id.searchState) EditText searchState;
		@InjectView(R.id.searchZip) EditText searchZip;
		
		@InjectView(R.id.liabilityAmount) CurrencyEdit liabilityAmount;
		@InjectView(R.id.liabiltyExpireDate) DateEdit liabilityExpireDate;
		@InjectView(R.id.cargoAmount) CurrencyEdit cargoInsAmount;
		@InjectView(R.id.cargoRenewDate) DateEdit cargoRenewDate;
		@InjectView(R.id.hazmatCertNumber) EditText hazmatCertNumber;
		@InjectView(R.id.hazmatExpireDate) DateEdit hazmatExpireDate;
		
		@InjectView(R.id.safetyRating) Spinner safetyRating;
		@InjectView(R.id.brokerageAuthStatus) Spinner brokerAuthStatus;
		@InjectView(R.id.commonAuthStatus) Spinner commonAuthStatus;
		@InjectView(R.id.contractAuthStatus) Spinner contractAuthStatus;
		
		View rootView;
		
		public CarrierGeneralFragment() { }
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The views must be injected before anything below touches them, and ButterKnife.reset
			// in onDestroy clears them again.
			rootView = inflater.inflate(R.layout.fragment_carrier_general,  container, false);
			ButterKnife.inject(this, rootView);
			
			activity = getActivity();
			this.i = activity.getIntent();
			// Keeps a record this fragment instance already holds rather than reloading it from
			// the intent.
			if (carrier == null) {
				this.carrier = (RowPayee) i.getSerializableExtra("data");
			}
			
			payeePerms = ContextWrapper.META.getTableEditDenies("payee");
			drsPayeePerms = ContextWrapper.META.getTableEditDenies("drs_payee");
			
			// Hides the fields the metadata marks hidden for each of the two tables.
			LmeUtil.setFieldsHidden(layout, "payee");
			LmeUtil.setFieldsHidden(layout, "drs_payee");
			
			// Search mode unlocks fields as criteria. Insert mode leaves the views empty until
			// GetDefaultCarrierTask fills and unlocks them. Modes 1 and 2 both start read-only
			// here, and editing begins only through changeEditMode(true).
			if (MODE == 3) {
				liabilityAmount.setSearchMode(true);
				cargoInsAmount.setSearchMode(true);
				setupSearch();
			} else if (MODE == 0) {
				new GetDefaultCarrierTask().execute();
			} else {
				liabilityAmount.setSearchMode(false);
				cargoInsAmount.setSearchMode(false);
				setupDisplay();
			}
			
			return rootView;
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			ButterKnife.reset(this);
		}
		
		/**
		 * Unlocks every field and switches the composite views to search mode so their raw text
		 * can be read back as criteria by performSearch.
		 */
		private void setupSearch() {
			setFieldsEnabled(true);
			activity.setTitle("Carrier Search");
			
			phone.setSearchMode(true);
			addr1.setSearchMode(true);
			addr2.setSearchMode(true);
			csz.setSearchMode();
			
			phone.setTextColor(Color.BLACK);
			// In search mode the phone field takes the decimal filter, the same one used on the
			// two amount fields.
			phone.setFilters(decimalFilter);
			liabilityAmount.getEdit().setFilters(decimalFilter);
			liabilityExpireDate.getEditText().setFilters(dateFilter);
			cargoInsAmount.getEdit().setFilters(decimalFilter);
			cargoRenewDate.getEditText().setFilters(dateFilter);
			hazmatExpireDate.getEditText().setFilters(dateFilter);
		}
		
		/**
		 * Fills every view from carrier and leaves all fields read-only. Called on first show,
		 * after a discarded edit, and after a save or default fetch, so the views match the record
		 * again. Needs a non-null carrier; the fallback below reads the intent extra that the
		 * tasks keep current.
		 */
		private void setupDisplay() {
			setFieldsEnabled(false);
			activity.setTitle("Carrier");
			
			if (carrier == null) {
				carrier = (RowPayee) this.getActivity().getIntent().getSerializableExtra("data");
			}
	    	
			carrierId.setText(carrier.getId());
			carrierName.setText(carrier.getString(carrierName.getTag().toString()));
			legalName.setText(carrier.getString(legalName.getTag().toString()));
	    	
	    	addr1.setGeocodable(carrier);
	    	addr2.setGeocodable(carrier);
	    	csz.setGeocodable(carrier);
	    	
	    	// If reading the address parts throws, the error is logged and the address views are
	    	// set to black text, and the rest of the fill still runs.
	    	try {
				addr1.setText(carrier.getAddr1());
				addr2.setText(carrier.getAddr2());
				csz.setText(carrier.getCSZ());
			} catch (Exception ex) {
				Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get customer address.");
				addr1.setTextColor(Color.BLACK);
				addr2.setTextColor(Color.BLACK);
				csz.getEditText().setTextColor(Color.BLACK);
			}
	    	
	    	phone.setText(carrier.getString(phone.getTag().toString()));
	    	
			dotNumber.setText(carrier.getString("drs_payee." + dotNumber.getTag().toString()));
			mcNumber.setText(carrier.getString("drs_payee." + mcNumber.getTag().toString()));
			searchCity.setText(carrier.getString("drs_payee." + searchCity.getTag().toString()));
			searchState.setText(carrier.getString("drs_payee." + searchState.getTag().toString()));
			searchZip.setText(carrier.getString("drs_payee." + searchZip.getTag().toString()));
			
			liabilityAmount.setCurrency(carrier.getCurrency("drs_payee." + liabilityAmount.getTag().toString()));
			liabilityExpireDate.setDate(carrier.getDate("drs_payee." + liabilityExpireDate.getTag().toString()));
			// Each date view is switched to display mode after its date is set; changeEditMode
			// later moves it to edit mode.
			liabilityExpireDate.setDisplayMode();
			
			cargoInsAmount.setCurrency(carrier.getCurrency("drs_payee." + cargoInsAmount.getTag().toString()));
			cargoRenewDate.setDate(carrier.getDate("drs_payee." + cargoRenewDate.getTag().toString()));
			cargoRenewDate.setDisplayMode();
			
	    	hazmatCertNumber.setText(carrier.getString("drs_payee." + hazmatCertNumber.getTag().toString()));
			hazmatExpireDate.setDate(carrier.getDate("drs_payee." + hazmatExpireDate.getTag().toString()));
			hazmatExpireDate.setDisplayMode();
			
			// Spinners are positioned by turning stored codes into indexes with the RowPayee
			// helpers; getChanges uses the same helpers to detect a changed selection.
			status.setSelection(RowPayee.getPayeeStatusIndex(carrier.getString(status.getTag().toString())));
			advance.setChecked(carrier.getBoolean("drs_payee." + advance.getTag().toString()));
			safetyRating.setSelection(RowPayee.getSafetyRatingIndex(carrier.getString("drs_payee." + safetyRating.getTag().toString())));
			
			brokerAuthStatus.setSelection(RowPayee.getAuthStatusIndex(carrier.getString("drs_payee." + brokerAuthStatus.getTag().toString())));
			commonAuthStatus.setSelection(RowPayee.getAuthStatusIndex(carrier.getString("drs_payee." + commonAuthStatus.getTag().toString())));
			contractAuthStatus.setSelection(RowPayee.getAuthStatusIndex(carrier.getString("drs_payee." + contractAuthStatus.getTag().toString())));
    	}
		
		/**
		 * Spinners and the checkbox are enabled or disabled, while text fields only gain or lose
		 * focusability, so they keep their look while read-only. The id field is included, so
		 * callers that must keep it locked disable it afterwards, as changeEditMode does.
		 */
		private void setFieldsEnabled(boolean isEnabled) {
			status.setEnabled(isEnabled);
			advance.setEnabled(isEnabled);
			safetyRating.setEnabled(isEnabled);
			brokerAuthStatus.setEnabled(isEnabled);
			commonAuthStatus.setEnabled(isEnabled);
			contractAuthStatus.setEnabled(isEnabled);
			
			carrierName.setFocusable(isEnabled);
			carrierName.setFocusableInTouchMode(isEnabled);
			legalName.setFocusable(isEnabled);
			legalName.setFocusableInTouchMode(isEnabled);
			addr1.setFocusable(isEnabled);
			addr1.setFocusableInTouchMode(isEnabled);
			addr2.setFocusable(isEnabled);
			addr2.setFocusableInTouchMode(isEnabled);
			csz.setFocusable(isEnabled);
			csz.setFocusableInTouchMode(isEnabled);
			phone.setFocusable(isEnabled);
			phone.setFocusableInTouchMode(isEnabled);
			dotNumber.setFocusable(isEnabled);
			dotNumber.setFocusableInTouchMode(isEnabled);
			mcNumber.setFocusable(isEnabled);
			mcNumber.setFocusableInTouchMode(isEnabled);
			searchCity.setFocusable(isEnabled);
			searchCity.setFocusableInTouchMode(isEnabled);
			searchState.setFocusable(isEnabled);
			searchState.setFocusableInTouchMode(isEnabled);
			searchZip.setFocusable(isEnabled);
			searchZip.setFocusableInTouchMode(isEnabled);
			
			liabilityAmount.setEditEnabled(isEnabled);
			liabilityExpireDate.setFocusable(isEnabled);
			cargoInsAmount.setEditEnabled(isEnabled);
			cargoRenewDate.setFocusable(isEnabled);
			hazmatCertNumber.setFocusable(isEnabled);
			hazmatCertNumber.setFocusableInTouchMode(isEnabled);
			hazmatExpireDate.setFocusable(isEnabled);
			
			carrierId.setFocusable(isEnabled);
			carrierId.setFocusableInTouchMode(isEnabled);
		}
		
		/**
		 * Turns the layout's search values into request parameters and opens the search results
		 * screen; this screen stays in search mode.
		 */
		private void performSearch() {
			HashMap<String, String> params = RowPayee.getSearchParams(LmeUtil.getSearchValuesAsMap(layout));
			Intent searchIntent = new Intent();
			searchIntent.setClass(this.getActivity().getApplicationContext(), CarrierSearchActivity.class);
			searchIntent.putExtra("params", params);
			startActivity(searchIntent);
		}
		
		/**
		 * Main switch between editing and display. It tells the activity and rebuilds the menu,
		 * changes field focusability, swaps the currency fields between typing and their button,
		 * and recolours the address and phone. On entering edit it then applies the table
		 * permissions. The id rules at the end depend on MODE, so callers set MODE before calling.
		 */
		private void changeEditMode(boolean isEditMode) {
			((CarrierActivity) this.getActivity()).setEditMode(isEditMode);
			ActivityCompat.invalidateOptionsMenu(this.getActivity());
			
			setFieldsEnabled(isEditMode);
			liabilityAmount.setEditEnabled(isEditMode);
			// The currency button is enabled only while not editing, the opposite of the text
			// entry.
			liabilityAmount.setButtonEnabled(!isEditMode);
			
			cargoInsAmount.setEditEnabled(isEditMode);
			cargoInsAmount.setButtonEnabled(!isEditMode);
			
			if (isEditMode) {
				addr1.setTextColor(Color.BLACK);
				addr2.setTextColor(Color.BLACK);
				phone.setTextColor(Color.BLACK);
				csz.setUpdateMode();
				
				// The city-button listener is attached only once and reused by later edit
				// sessions; the picker's result comes back in onActivityResult under CITY_REQUEST.
				if (csz.getButtonOnClickListener() == null) {
					csz.setButtonOnClickListener(new View.OnClickListener() {
						public void onClick(View e) {
							startActivityForResult(csz.getIntent(), CITY_REQUEST);
						}
					});
				}
				
				liabilityExpireDate.setEditMode();
				cargoRenewDate.setEditMode();
				hazmatExpireDate.setEditMode();
				
				// Must run after setFieldsEnabled(true) above, so that denied fields are locked
				// again rather than left unlocked.
				setEditPermissions();
			} else {
				addr1.setTextColor(getResources().getColor(R.color.link_blue));
				addr2.setTextColor(getResources().getColor(R.color.link_blue));
				phone.setTextColor(getResources().getColor(R.color.link_blue));
				csz.setDisplayMode();
				
				liabilityExpireDate.setDisplayMode();
				cargoRenewDate.setDisplayMode();
				hazmatExpireDate.setDisplayMode();
			}
			
			// In update mode the id stays locked. In insert mode, when the record's "__autogen"
			// settings show the id is generated and manual entry is not allowed, the id is locked
			// and focus moves to the name. Otherwise focus goes to the id.
			if (MODE == 1) {
				carrierId.setEnabled(false);
				carrierId.setFocusableInTouchMode(false);
			} else if (MODE == 0) {
				if (carrier != null && carrier.containsKey("__autogen")) {
					Long autogen = carrier.getLong("__autogen");
					if (AutoGenSettings.isAutogenActive(autogen) && !AutoGenSettings.isManualEntryAllowed(autogen)) {
						carrierName.requestFocus();
						carrierId.setEnabled(false);
						carrierId.setFocusableInTouchMode(false);
						carrierId.setFocusable(false);
					} else {
						carrierId.requestFocus();
					}
				}
			}
		}
		
		/**
		 * Each denial row names one field in "item"; the first view whose tag matches is locked,
		 * and rows matching no view are ignored. The city and date views go back to display mode
		 * instead of losing focus, and the amounts also lose their button.
		 */
		private void setEditPermissions() {
			for(TableRow row : payeePerms) {
				if (row.getString("item").equals(carrierId.getTag().toString())) {
					carrierId.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(carrierName.getTag().toString())) {
					carrierName.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(legalName.getTag().toString())) {
					legalName.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(addr1.getTag().toString())) {
					addr1.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(addr2.getTag().toString())) {
					addr2.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(csz.getTag().toString())) {
					csz.setDisplayMode();
				} else if (row.getString("item").equals(phone.getTag().toString())) {
					phone.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(status.getTag().toString())) {
					status.setEnabled(false);
				}
			}
			
			for(TableRow row : drsPayeePerms) {
				if (row.getString("item").equals(dotNumber.getTag().toString())) {
					dotNumber.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(mcNumber.getTag().toString())) {
					mcNumber.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(searchCity.getTag().toString())) {
					searchCity.setFocusableInTouchMode(false);
				}  else if (row.getString("item").equals(searchState.getTag().toString())) {
					searchState.setFocusableInTouchMode(false);
				}  else if (row.getString("item").equals(searchZip.getTag().toString())) {
					searchZip.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(liabilityAmount.getTag().toString())) {
					liabilityAmount.setButtonEnabled(false);
					liabilityAmount.getEdit().setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(liabilityExpireDate.getTag().toString())) {
					liabilityExpireDate.setDisplayMode();
				} else if (row.getString("item").equals(cargoInsAmount.getTag().toString())) {
					cargoInsAmount.getEdit().setFocusableInTouchMode(false);
					cargoInsAmount.setButtonEnabled(false);
				} else if (row.getString("item").equals(hazmatCertNumber.getTag().toString())) {
					hazmatCertNumber.setFocusableInTouchMode(false);
				} else if (row.getString("item").equals(hazmatExpireDate.getTag().toString())) {
					hazmatExpireDate.setDisplayMode();
				} else if (row.getString("item").equals(safetyRating.getTag().toString())) {
					safetyRating.setEnabled(false);
				} else if (row.getString("item").equals(brokerAuthStatus.getTag().toString())) {
					brokerAuthStatus.setEnabled(false);
				} else if (row.getString("item").equals(commonAuthStatus.getTag().toString())) {
					commonAuthStatus.setEnabled(false);
				} else if (row.getString("item").equals(contractAuthStatus.getTag().toString())) {
					contractAuthStatus.setEnabled(false);
				} else if (row.getString("item").equals(advance.getTag().toString())) {
					advance.setEnabled(false);
				}
			}
		}
			
		/**
		 * With no changes, update mode returns to display (MODE 2) and insert mode closes the
		 * activity. With changes, a dialog asks first. Discarding in update mode also reruns
		 * setupDisplay so the edited views revert to the stored record. changeEditMode runs while
		 * MODE is still 1, so the id stays locked.
		 */
		private void cancelEdit() {
			if (!((Boolean) getChanges().get("hasChanged"))) {
				if (MODE == 1) {
					changeEditMode(false);
					MODE = 2;
				} else if (MODE == 0) {
					getActivity().finish();
				}
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        
				alert.setMessage(getResources().getString(R.string.cancel_message));
			
				alert.setCancelable(true)
		    		.setPositiveButton(getResources().getString(R.string.menu_discard), 
		                   new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int whichButton) {
		            	   if (MODE == 1) {
		            		   changeEditMode(false);
		            		   MODE = 2;
		            		   setupDisplay();
		            	   } else if (MODE == 0) {
		            		   getActivity().finish();
		            	   }
		               }
					})
					.setNegativeButton(getResources().getString(R.string.menu_cancel), 
		                new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int whichButton) {
		            		dialog.dismiss();
		            	}
					}).show();
			}
		}
			
		/**
		 * Compares each view with carrier to build the update document and a changed flag. Payee
		 * columns go on the payee element and drs_payee columns on a nested drs_payee element, and
		 * both carry the id. The returned map holds "hasChanged" (Boolean) and "xml" (String).
		 * With a null carrier, both elements hold only the closing parts and hasChanged is false.
		 */
		private HashMap<String, Object> getChanges() {
		boolean hasChanged = false;
		StringBuilder xml = new StringBuilder();
		StringBuilder drsPayeeXml = new StringBuilder();
		xml.append("<payee ");
		drsPayeeXml.append("<drs_payee ");
		// Written as the value when a spinner is set back to position 0 while the record held a
		// code.
		final String NULL = "NULL";
			
		if (carrier != null) {
			// With a known id, both elements use it. Without one, as for a new record, the id
			// field's text is written instead. The id alone never sets hasChanged.
			if (!Util.isEmptyString(carrier.getId())) {
				xml.append("id=\"").append(carrier.getId()).append("\" ");
				drsPayeeXml.append("id=\"").append(carrier.getId()).append("\" ");
			} else {
				XmlHelper.getEditTextXmlForUpdate(xml, carrierId);
				XmlHelper.getEditTextXmlForUpdate(drsPayeeXml, carrierId);
			}
				
			if (Util.hasChanged(carrier.getString(carrierName.getTag().toString()), carrierName.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, carrierName);
				hasChanged = true;
			}	
						
			if (Util.hasChanged(carrier.getString(legalName.getTag().toString()), legalName.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, legalName);
				hasChanged = true;
			}
			
			if (Util.hasChanged(carrier.getAddr1(), addr1.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, addr1);
				hasChanged = true;
			}
			
			if (Util.hasChanged(carrier.getAddr2(), addr2.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, addr2); 
				hasChanged = true;
			}
				
			// The city, state and zip are written whenever csz reports a city object, with no
			// comparison against the stored city.
			if (csz.getCity() != null) {
				XmlHelper.getGeocodedCityEditXmlForUpdate(xml, csz, "city", "state", "zip_code");
				hasChanged = true;
			}
				
			if (Util.hasChanged(carrier.getString(phone.getTag().toString()), phone.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, phone);
				hasChanged = true;
			}
	    
			// Rule shared by all four spinners: position 0 means no choice. A non-zero position is
			// written only if it differs from the stored code's index, and the value sent is the
			// first character of the selected label. Position 0 writes NULL only if the record
			// held a code. Example: a stored code at index 2 with position 3 selected writes the
			// first letter of the label at position 3.
			if (status.getSelectedItemPosition() != 0) {
				if (RowPayee.getPayeeStatusIndex(carrier.getString(status.getTag().toString())) != status.getSelectedItemPosition()) {
					xml.append(status.getTag().toString()).append("=\"")
					.append(status.getSelectedItem().toString().charAt(0)).append("\" ");
					hasChanged = true;
				}
			} else if (!Util.isEmptyString(carrier.getString(status.getTag().toString()))) {
				xml.append(status.getTag().toString()).append("=\"").append(NULL).append("\" ");
				hasChanged = true;
			}
			
			// The advance flag is compared as a boolean and goes on the drs_payee element.
			if (Util.hasChanged(carrier.getBoolean("drs_payee." + advance.getTag().toString()), advance.isChecked())) {
				XmlHelper.getBooleanCheckBoxXmlForUpdate(drsPayeeXml, advance);
				hasChanged = true;
			}
	    
			if (Util.hasChanged(carrier.getString("drs_payee." + dotNumber.getTag().toString()), dotNumber.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(drsPayeeXml, dotNumber);
				hasChanged = true;
			}
			
			if (Util.hasChanged(carrier.getString("drs_payee." + mcNumber.getTag().toString()), mcNumber.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(drsPayeeXml, mcNumber);
				hasChanged = true;
			}
			
			if (Util.hasChanged(carrier.getString("drs_payee." + searchCity.getTag().toString()), searchCity.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(drsPayeeXml, searchCity);
				hasChanged = true;
			}
	    
			if (Util.hasChanged(carrier.getString("drs_payee." + searchState.getTag().toString()), searchState.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(drsPayeeXml, searchState);
				hasChanged = true;
			}
			
			if (Util.hasChanged(carrier.getString("drs_payee." + searchZip.getTag().toString()), searchZip.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(drsPayeeXml, searchZip);
				hasChanged = true;
			}
			
			if (Util.hasChanged(carrier.getString("drs_payee." + hazmatCertNumber.getTag().toString()), hazmatCertNumber.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(drsPayeeXml, hazmatCertNumber);
				hasChanged = true;
			}
			
			// Dates are compared as the stored date against the date view's value; only changed
			// dates are written.
			if (Util.hasChanged(carrier.getDate("drs_payee." + cargoRenewDate.getTag().toString()), (cargoRenewDate.getDate()))) {
				XmlHelper.getDateEditXmlForUpdate(drsPayeeXml, cargoRenewDate);
				hasChanged = true;
			}
			
			if (Util.hasChanged(carrier.getDate("drs_payee." + hazmatExpireDate.getTag().toString()), hazmatExpireDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(drsPayeeXml, hazmatExpireDate);
				hasChanged = true;
			}
			
			if (Util.hasChanged(carrier.getDate("drs_payee." + liabilityExpireDate.getTag().toString()), liabilityExpireDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(drsPayeeXml, liabilityExpireDate);
				hasChanged = true;
			}
			
			// Currency rule: with no stored amount, any typed text counts as a change. With a
			// stored amount, its display string is compared with the typed text. Example: no
			// stored amount and an empty field writes nothing, while no stored amount and "500"
			// writes the amount.
			if ((carrier.getCurrency("drs_payee." + liabilityAmount.getTag().toString()) == null && !Util.isEmptyString(liabilityAmount.getText())) ||
					(carrier.getCurrency("drs_payee." + liabilityAmount.getTag().toString()) != null) && 
						Util.hasChanged(carrier.getCurrency("drs_payee." + liabilityAmount.getTag().toString()).getDisplayAmount(), liabilityAmount.getEdit().getText().toString())) {
				XmlHelper.getCurrencyEditXmlForUpdate(drsPayeeXml, liabilityAmount);
				hasChanged = true;
			}
			
			if ((carrier.getCurrency("drs_payee." +  cargoInsAmount.getTag().toString()) == null &&!Util.isEmptyString(cargoInsAmount.getText())) ||
					(carrier.getCurrency("drs_payee." +  cargoInsAmount.getTag().toString()) != null) && 
						Util.hasChanged(carrier.getCurrency("drs_payee." +  cargoInsAmount.getTag().toString()).getDisplayAmount(), cargoInsAmount.getEdit().getText().toString())) {
				XmlHelper.getCurrencyEditXmlForUpdate(drsPayeeXml, cargoInsAmount); 
				hasChanged = true;
			}
			
			if (safetyRating.getSelectedItemPosition() != 0) {
				if (RowPayee.getSafetyRatingIndex(carrier.getString("drs_payee." + safetyRating.getTag().toString())) != safetyRating.getSelectedItemPosition()) {
					drsPayeeXml.append(safetyRating.getTag().toString()).append("=\"")
					.append(safetyRating.getSelectedItem().toString().charAt(0)).append("\" ");
					hasChanged = true;
				}
			} else if (!Util.isEmptyString(carrier.getString("drs_payee." + safetyRating.getTag().toString()))) {
				drsPayeeXml.append(safetyRating.getTag().toString()).append("=\"").append(NULL).append("\" ");
				hasChanged = true;
			}
			
			if (brokerAuthStatus.getSelectedItemPosition() != 0) {
				if (RowPayee.getAuthStatusIndex(carrier.getString("drs_payee." + brokerAuthStatus.getTag().toString())) != brokerAuthStatus.getSelectedItemPosition()) {
					drsPayeeXml.append(brokerAuthStatus.getTag().toString()).append("=\"")
					.append(brokerAuthStatus.getSelectedItem().toString().charAt(0)).append("\" ");
					hasChanged = true;
				}
			} else if (!Util.isEmptyString(carrier.getString("drs_payee." + brokerAuthStatus.getTag().toString()))) {
				drsPayeeXml.append(brokerAuthStatus.getTag().toString()).append("=\"").append(NULL).append("\" ");
				hasChanged = true;
			}
				
			if (commonAuthStatus.getSelectedItemPosition() != 0) {
				if (RowPayee.getAuthStatusIndex(carrier.getString("drs_payee." + commonAuthStatus.getTag().toString())) != commonAuthStatus.getSelectedItemPosition()) {
					drsPayeeXml.append(commonAuthStatus.getTag().toString()).append("=\"")
					.append(commonAuthStatus.getSelectedItem().toString().charAt(0)).append("\" ");
					hasChanged = true;
				}
			} else if (!Util.isEmptyString(carrier.getString("drs_payee." + commonAuthStatus.getTag().toString()))) {
				drsPayeeXml.append(commonAuthStatus.getTag().toString()).append("=\"").append(NULL).append("\" ");
				hasChanged = true;
			}
				
			if (contractAuthStatus.getSelectedItemPosition() != 0) {
				if (RowPayee.getAuthStatusIndex(carrier.getString("drs_payee." + contractAuthStatus.getTag().toString())) != contractAuthStatus.getSelectedItemPosition()) {
					drsPayeeXml.append(contractAuthStatus.getTag().toString()).append("=\"")
					.append(contractAuthStatus.getSelectedItem().toString().charAt(0)).append("\" ");
					hasChanged = true;
				}
			} else if (!Util.isEmptyString(carrier.getString("drs_payee." + contractAuthStatus.getTag().toString()))) {
				drsPayeeXml.append(contractAuthStatus.getTag().toString()).append("=\"").append(NULL).append("\" ");
				hasChanged = true;
			}
			
		}
			
			// The drs_payee element is always included, even with only the id, tagged with __name
			// and nested inside payee.
			drsPayeeXml.append(" __name=\"drsPayee\" />");
			xml.append("> ").append(drsPayeeXml).append(" </payee>");
			
			HashMap<String,Object> results = new HashMap<String,Object>();
			
			results.put("hasChanged", hasChanged);
			results.put("xml", xml.toString());
			return results;
		}

		/**
		 * With no change, a toast is shown and edit mode ends. Otherwise, when inserting with
		 * active autogen settings, the required city or state text is checked first, and the
		 * method returns early so the user's input stays in edit mode. Then the XML goes to
		 * SendUpdateCarrierTask.
		 */
		private void sendUpdateRequest() {
			HashMap<String,Object> results = getChanges();
			
			if (results == null) {
				changeEditMode(false);
			} else if (!((Boolean) results.get("hasChanged"))) {
				((CarrierActivity) getActivity()).showMessageToast("No values have changed.");
				changeEditMode(false);
			} else {
				// The "__autogen" settings are consulted only when MODE is 0.
				Long autogenSettings = carrier.getLong("__autogen");
				if (MODE == 0 && autogenSettings != null && AutoGenSettings.isAutogenActive(carrier.getLong("__autogen"))) {
					if (AutoGenSettings.isCityRequired(autogenSettings) && Util.isEmptyString(csz.getText())) {
						Toast.makeText(getActivity(), "City is required to autogenerate the ID for this record.", Toast.LENGTH_SHORT).show();
						return;
					} else if (AutoGenSettings.isStateRequired(autogenSettings) && Util.isEmptyString(csz.getText())){
						Toast.makeText(getActivity(), "State is required to autogenerate the ID for this record.", Toast.LENGTH_SHORT).show();
						return;
					}
				} 
			
				String xml = (String) results.get("xml");
				new SendUpdateCarrierTask().execute(new String[] { xml });
			}
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// Only a successful city pick is applied, so a cancelled picker leaves csz unchanged;
			// the new city then makes getChanges write city, state and zip.
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == CITY_REQUEST) {
					csz.setCity((RowCity) data.getSerializableExtra("CITY"));
				}
			}
		}
		
		/**
		 * Performs the GET request to get the default carrier information
		 */
		class GetDefaultCarrierTask extends AsyncTask<Void, Void, Void>{
			protected void onPreExecute() {
				// Stores the dialog in the shared static so onPostExecute can dismiss it.
				pd = ProgressDialog.show(getActivity(), "", "Getting default carrier information...");
			}

			/**
			 * GETs /carriers/new. An empty body or a status of 400 or above leaves carrier as it
			 * was, and an exception is only logged. Otherwise the first parsed record becomes
			 * carrier and is written back to the intent, so setupDisplay's fallback and the
			 * activity's menu handler read the same record.
			 */
			protected Void doInBackground(Void... v) {
				try {
				HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), 
						"/carriers/new", 
						null);
				
				if (request.isBodyEmpty() || request.code() >= 400) {	
				} else {
					PayeeParser parser = new PayeeParser(PayeeParser.CARRIER_DETAIL);
	                List<RowPayee> carriers = parser.parseDataSet(request.body()); 
	               
	                if (carriers.size() > 0) {
	                	carrier = carriers.get(0);
	                	getActivity().getIntent().putExtra("data", carrier);
	                }
				}
				} catch (Exception ex) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get default carrier data due to " + ex.getMessage());
				}
				
				return null;
			}
			
			/**
			 * Runs on the UI thread. Carrier may still be the intent's record if the fetch failed,
			 * and then that record is shown. MODE stays 0, so changeEditMode applies the insert id
			 * rules before focus is put on the id.
			 */
			protected void onPostExecute(Void v) {
				pd.dismiss();
				if (carrier != null) {
					setupDisplay();
					changeEditMode(true);
					carrierId.requestFocus();
				} else {
					((CarrierActivity) getActivity()).showMessageToast("Could not get default carrier values.");
				}
			}
		}
		
		/**
		 * Performs the PUT request to create or update the carrier with the data in the xml
		 */
		class SendUpdateCarrierTask extends AsyncTask<String, Void, Void>{
			/**
			 * Both fields are set in doInBackground and read in onPostExecute, which AsyncTask
			 * runs after it.
			 */
			boolean updateSuccess = false;
			String message = "";
			
			protected void onPreExecute() {
				pd = ProgressDialog.show(getActivity(), "", "Updating carrier...");
			}

			/**
			 * Insert mode PUTs the XML to /carriers/create. Other modes PUT to /carriers/update
			 * with flags asking the server to include comments and contacts. xml[0] is the
			 * document from getChanges.
			 */
			protected Void doInBackground(String...xml) {
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("includeComments", "true");
					params.put("includeContacts", "true");
					
					HttpRequest request = null;
					if (MODE == 0) {
						request = TmsHttpRequest.put(getActivity().getApplicationContext(), 
								"/carriers/create", 
								xml[0]);
					} else {
						request = TmsHttpRequest.put(getActivity().getApplicationContext(), 
								"/carriers/update", 
								params, 
								xml[0]);
					}
					
	                // The throw lands in the catch below, which replaces message with the generic
	                // reload text shown to the user.
	                if (request.isBodyEmpty()) {
	                	this.updateSuccess = false; 
	                	throw new Exception("Carrier data could not be received from the server.");
	                }
	                
	                if (request.code() < 400) {
	                	PayeeParser parser = new PayeeParser(PayeeParser.CARRIER_DETAIL);
		                List<RowPayee> carriers = parser.parseDataSet(request.body());
		                
		                // If the response parses to no records, carrier and the intent keep the
		                // previous record but the save still counts as successful.
		                if (carriers.size() > 0) {
		                	carrier = carriers.get(0);
		                	getActivity().getIntent().putExtra("data", carrier);
		                }
		                
		                this.updateSuccess = true;
	                } else {
	                	this.updateSuccess = false;
	                	this.message = request.body();
	                }
                    
				} catch (Exception ex) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to reload carrier data due to " + ex.getMessage());
	                this.message = "Unable to reload carrier data. Please requery the carrier manually.";
				}
				
				return null;
			}
			
			/**
			 * On success the views are redrawn from the returned record and the screen goes back
			 * to display. The "added" toast depends on MODE before it is reset. MODE becomes 2
			 * before changeEditMode, so neither id branch runs. On failure the screen stays in
			 * edit mode, the cleaned server message is shown, and both the cleaned and raw
			 * versions are logged.
			 */
			protected void onPostExecute(Void v) {
				pd.dismiss();
				
				if (this.updateSuccess) {
					setupDisplay();
					if (MODE == 0) {
						Toast.makeText(getActivity(), "Carrier added successfully.", Toast.LENGTH_SHORT).show();
					}
					MODE = 2;
					changeEditMode(false);
				} else {
					Toast.makeText(getActivity(), TmsHttpRequest.cleanErrorResponse(this.message), Toast.LENGTH_SHORT).show();
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Cleaned message: [" + TmsHttpRequest.cleanErrorResponse(this.message) + "]");
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Message: [" + this.message + "]");
				}
				
			}
		}
	}
	
	/**
	 * Pages are the general fields, contacts and comments; search and insert modes show only the
	 * general page.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Both flags are copied from MODE once, at construction, so later MODE changes, such as an
		 * insert becoming a display after a save, leave the page count unchanged.
		 */
		boolean searchMode = false;
		boolean addMode = false;
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			this.searchMode = (CarrierActivity.MODE == 3);
			this.addMode = (CarrierActivity.MODE == 0);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			
			switch(position) {
				case 0:
					 fragment = new CarrierGeneralFragment();
					 frag = (CarrierGeneralFragment) fragment;
					 break;
					 
				case 1:
					if (!this.searchMode && !this.addMode) {
						fragment = new ContactListFragment();
					}
					break;
					
				case 2:
					if (!this.searchMode && !this.addMode) {
						fragment = new CommentListFragment();
					}
					break;
			}
			return fragment;
		}

		/**
		 * FragmentPagerAdapter hands back a fragment already in the FragmentManager without
		 * calling getItem, for example after recreation, so frag is refreshed here too and the
		 * menu keeps reaching the live page-0 fragment.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if (position == 0) {
				frag = (CarrierGeneralFragment) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			// One page in search or add mode, otherwise three.
			return (this.searchMode || this.addMode ? 1 : 3);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come from string resources, upper-cased with the default locale.
			Locale l = Locale.getDefault();
			String s = null;
			switch (position) {
				case 0:
	            	s = getString(R.string.activity_general_general_title).toUpperCase(l);
	            	break;
	            	
	            case 1:
	            	s = getString(R.string.activity_contacts_list_title).toUpperCase(l);
	            	break;
	            	
	            case 2:
	            	s = getString(R.string.activity_comments_list_title).toUpperCase(l);
	            	break;
	        }
			
			return s;
		}
	}
}
