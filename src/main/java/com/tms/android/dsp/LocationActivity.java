/*
 * Runs a location screen in one of four modes held in the static MODE: 0 creates, 1 updates, 2
 * displays and 3 collects search criteria. onCreate reads the mode, the serialized RowLocation and
 * the edit denials, then a pager shows one, two or four pages by mode while the menu switches the
 * general page between display and edit. The general fragment fills its widgets from the record
 * and compares them back against it to build one XML element of changed attributes. It sends that
 * element by PUT on a background task, and reloaded records go back into the intent under "data",
 * which later steps reread.
 */
package com.tms.android.dsp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.ar.CustomerActivity;
import com.tms.android.ar.SalespersonActivity;
import com.tms.android.dsp.report.ParamTrailerPool;
import com.tms.android.general.AutoGenSettings;
import com.tms.android.general.CommentListFragment;
import com.tms.android.general.ContactListFragment;
import com.tms.android.imaging.ImagesListActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.activities.ThumbListActivity;
import com.tms.android.lib.filters.DecimalInputFilter;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.models.RowSalesperson;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.CustomerParser;
import com.tms.android.lib.parsers.LocationParser;
import com.tms.android.lib.parsers.SalespersonParser;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Provides functionality for locations, including the ability to search, add, and edit locations depending
 * on the screen mode. Also allows for viewing contact information for a particular location, as well
 * as attach comments.
 */
public class LocationActivity extends LmeActivity {

	/**
	 * Intent that launched the activity; its "data" extra carries the RowLocation and its "mode"
	 * extra the screen mode.
	 */
	Intent i;
	/**
	 * The activity's own copy of the record, used only when saving and restoring instance state;
	 * each fragment keeps a separate copy and the menu handler rereads the intent.
	 */
	RowLocation location;
	
	/**
	 * References to the first two pager pages, assigned by the adapter in both getItem and
	 * instantiateItem; locFrag stays null in search mode, where page 1 is never built, and until
	 * the pager creates that page.
	 */
	LocationGeneralFragment genFrag;
	LocationDirectionsFragment locFrag;

	/**
	 * Denied-edit rows for the location table, loaded in onCreate; setEditPermissions matches each
	 * row's "item" value against widget tags. Being static, it holds whatever the most recent
	 * activity loaded.
	 */
	static List<TableRow> PERMS;
	
	/**
	 * Request codes the general fragment passes to startActivityForResult and switches on in its
	 * onActivityResult, so each picker result lands in the matching widget.
	 */
	static final int CITY_REQUEST = 1, CATEGORY_REQUEST = 2, COMMODITY_REQUEST = 3,
			 CUSTOMER_REQUEST = 4, SALESPERSON_REQUEST = 5;
	

	/**
	 * Static progress dialog shared by the two tasks that fetch or save a record; each
	 * onPreExecute assigns it and the matching onPostExecute dismisses it.
	 */
	static ProgressDialog pd;
	/**
	 * Static progress bar found in onCreate and shown while the customer or salesperson lookup
	 * runs, so the nested fragment classes can reach it directly.
	 */
	static ProgressBar pb;
	EmptyListHandler emptyListHandler = new EmptyListHandler();
	
	/**
	 * Read by onCreateOptionsMenu to pick visible items; set through setEditMode by the general
	 * fragment and forced to true when MODE is 0.
	 */
	boolean editMode;
	// Screen mode: 0 = new, 1 = update, 2 = display, 3 = search
	static int MODE;
	static boolean updateSuccess = false;
	
	/** 
	 * Key handler that can be used to run tasks on the UI thread.
	 */
	static Handler uiHandler = new Handler();
	
	/**
	 * A single shared array handed to each numeric field that setupSearch restricts.
	 */
	static InputFilter[] decimalFilter = {new DecimalInputFilter()};
    
	
    /**
     * Standard Android activity method. Sets up the view pager with the location fragments.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_view_pager);
		
		i = getIntent();
        location = (RowLocation) i.getSerializableExtra("data");
		
		// Defaults to display mode (2) when the caller passes no "mode" extra. MODE must be set
		// here before the adapter is created, because the adapter fixes its page count from it in
		// its constructor.
		MODE = getIntent().getIntExtra("mode", 2);
		pb = (ProgressBar) findViewById(R.id.progressBar);
        pb.setVisibility(View.GONE);

		// Loaded before the pager exists so the general fragment can apply these denials whenever
		// it enters edit mode.
		PERMS = ContextWrapper.META.getTableEditDenies("location");
		
		// The adapter reads MODE once, so later MODE changes from editing or saving do not change
		// how many pages exist.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
	}
	
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link FragmentPagerAdapter} derivative, which will keep every
	 * loaded fragment in memory. If this becomes too memory intensive, it
	 * may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;
	
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Captured from MODE at construction; getItem and getCount both rely on these, so the page
		 * set stays consistent for the adapter's lifetime.
		 */
		boolean searchMode = false;
		boolean addMode = false;
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			searchMode = LocationActivity.MODE == 3;
			addMode = LocationActivity.MODE == 0;
		}

		@Override
		public Fragment getItem(int position) {
			
			// getItem returns null for a position the current mode excludes; getCount keeps the
			// pager from asking for those, e.g. in add mode the count is 2, so positions 2 and 3
			// are not built.
			Fragment fragment = null;
			
			switch (position) {
				case 0:
					fragment = new LocationGeneralFragment();
					// Stored so the activity's menu and back handlers can call into the general
					// page.
					genFrag = (LocationGeneralFragment) fragment;
					break;
				case 1:
					if (!searchMode) {
						fragment = new LocationDirectionsFragment();
						locFrag = (LocationDirectionsFragment) fragment;
					}
					break;
				case 2:
					if (!searchMode && !addMode) {
						fragment = new ContactListFragment();
					}
					break;
				case 3:
					if (!searchMode && !addMode) {
						fragment = new CommentListFragment();
					}
					break;

			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A restored pager reuses its fragments without calling getItem, so the references are
			// kept here as well.
			Object item = super.instantiateItem(container, position);
			if (item instanceof LocationGeneralFragment)
				genFrag = (LocationGeneralFragment) item;
			else if (item instanceof LocationDirectionsFragment)
				locFrag = (LocationDirectionsFragment) item;
			return item;
		}

		@Override
		public int getCount() {
			// Search shows only the general page (1), add shows general and directions (2), and
			// display or update shows all four, adding contacts and comments.
			int pageCount = 4;
			if (searchMode)
				pageCount = 1;
			else if (addMode)
				pageCount = 2;
			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the device's default locale; any position past 3 yields
			// a null title.
			Locale l = Locale.getDefault();
			String pageTitle = null;
			switch (position) {
				case 0:
					pageTitle = getString(R.string.activity_general_general_title).toUpperCase(l);
					break;
				case 1:
					pageTitle = getString(R.string.activity_location_directions).toUpperCase(l);
					break;
				case 2:
					pageTitle = getString(R.string.activity_contacts_list_title).toUpperCase(l);
					break;
				case 3:
					pageTitle = getString(R.string.activity_comments_list_title).toUpperCase(l);
					break;
			}
			
			return pageTitle;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.location, menu);
		
		// In search mode the whole main group is hidden; in every other mode each item is shown or
		// hidden from the edit state and the permission checks below.
		if (MODE != 3) {
			// A new record starts editable, so from the first menu build Send and Cancel appear
			// and Edit, Images and Trailer Pool are hidden.
			if (MODE == 0)
				editMode = true;
			
			// This loop reruns each time changeEditMode invalidates the menu, so visibility
			// follows the current editMode value.
			for (int i = 0; i < menu.size(); i++) {
				switch (menu.getItem(i).getItemId()) {
					case R.id.menu_send:
						if (!editMode)
							menu.getItem(i).setVisible(false);
						break;
					case R.id.menu_images:
						if (editMode || !ContextWrapper.META.hasImagingPerms("location"))
							menu.getItem(i).setVisible(false);
						break;
					case R.id.menu_trailer_pool:
						if (editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.ParamTrailerPool"))
							menu.getItem(i).setVisible(false);
						break;
					case R.id.menu_advanced_search:
						// Hidden in every non-search mode; this is the item whose handler calls
						// performSearch.
						menu.getItem(i).setVisible(false);
						break;
					case R.id.menu_cancel:
						if (!editMode)
							menu.getItem(i).setVisible(false);
						break;
					case R.id.menu_edit:
						// Edit appears only outside edit state and only when the update-action
						// permission check passes.
						if (editMode || !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.EntryLocation", "toolbar:updateAction"))
							menu.getItem(i).setVisible(false);
						break;
				}
			}
		} else {
			menu.setGroupVisible(R.id.menuGroup_location_main, false);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Reads the record from the intent instead of the field, because the server tasks write
		// each reloaded record back into the intent under "data"; these locals shadow the
		// activity's fields.
		Intent i = getIntent();
		RowLocation location = (RowLocation) i.getExtras().getSerializable("data");
		
		switch (item.getItemId()) {
			case R.id.menu_send:
				// genFrag decides whether anything changed before anything is sent.
				genFrag.sendUpdateRequest();
				break;
			case R.id.menu_images:
				Intent imagesIntent = new Intent();
				imagesIntent.setClass(getApplicationContext(), ImagesListActivity.class);
				imagesIntent.putExtra("type", "L");
				imagesIntent.putExtra("id", location.getId());
				startActivity(imagesIntent);
				break;
			case R.id.menu_advanced_search:
				genFrag.performSearch();
				break;
			case R.id.menu_cancel:
				genFrag.cancelEdit();
				break;
			case R.id.menu_trailer_pool:
				Intent trailerPoolReport = new Intent();
				trailerPoolReport.setClass(getApplicationContext(), ParamTrailerPool.class);
				trailerPoolReport.putExtra("id", location.getId());
				startActivity(trailerPoolReport);
	            break;
			case R.id.menu_edit: 
				// MODE must become 1 before changeEditMode runs, because changeEditMode locks the
				// id field only when it sees update mode.
				MODE = 1;
				genFrag.changeEditMode(true);
				break;		
		}
		
		return true;
		
	}
	
	/**
	 * Set whether or not this {@link Activity} is in editable mode.
	 * @param editable
	 */
	public void setEditMode(boolean editable) {
		// Only records the flag; the menu follows it after an invalidate, which changeEditMode
		// performs right after calling this.
		editMode = editable; 
	}
	
	public LocationGeneralFragment getGenFrag() {
		return genFrag;
	}
	
	public LocationDirectionsFragment getLocFrag() {
		return locFrag;
	}
	
	public void showMessageToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Returns proper output for a time field when constructing a PUT request XML entity.
	 * @param et the {@link EditText} field that contains the time
	 * @param model the date used for the time zone offset
	 */
	public static void getLocationTimeEditXmlForUpdate(StringBuilder xml, EditText et, Date model) {
		String val;
		
		if (Util.isEmptyString(et.getText().toString()))
			val = "NULL";
		else
			val = et.getText().toString();
		
		// Writes an attribute named by the field's tag whose value is the fixed prefix 19700101,
		// the escaped field text, then 00, then the zone offset. For example, text 0830 with a
		// model date at offset -0500 yields a value of 19700101083000-0500.
		xml.append(et.getTag().toString()).append("=\"").append("19700101")
			.append(XmlHelper.protectSpecialCharacters(val)).append("00").append(getTimeZone(model)).append("\" ");
	}
	
	/**
	 * Gets the time zone offset of a date, or of the current date if none is given.
	 * @param model
	 * @return String
	 */
	public static String getTimeZone(Date model) {
		// Pattern "Z" gives a signed four-digit offset such as +0100, and Locale.US keeps the
		// digits ASCII; formatting the given date rather than today picks the offset in force on
		// that date, so daylight-saving shifts follow the stored value.
		SimpleDateFormat formatter = new SimpleDateFormat("Z", Locale.US);
		
		return model != null ? formatter.format(model) : formatter.format(new Date());
	}
	
	@Override
	public void onBackPressed(){
		// While creating or updating, back goes through cancelEdit, which may ask before
		// discarding, close a new record, or return to display; in other modes back behaves
		// normally.
		if (MODE == 0 || MODE == 1)
			genFrag.cancelEdit();
		else
			super.onBackPressed();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under "location" so a recreated activity whose intent lacks the record can get it
		// back in onRestoreInstanceState.
		if (location != null) {
			outState.putSerializable("location", location);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only fills the field when onCreate found nothing in the intent, so the intent copy wins
		// when both exist.
		if (location == null && savedInstanceState.containsKey("location")) {
			location = (RowLocation) savedInstanceState.getSerializable("location");
		}
	}
	
	/**
	 * Handles updating the various fields in the General tab.
	 *
	 */
	public static class LocationGeneralFragment extends Fragment {
	
		/**
		 * Set in onCreateView; setupSearch posts to it so its work runs once the page is attached.
		 */
		View rootView;
		Activity activity;
		Intent i;
		
		/**
		 * This page's working copy of the record: taken from the intent when still null, replaced
		 * by the server tasks after a fetch or save, and used by getChanges as the baseline each
		 * field is compared against.
		 */
		RowLocation location;
		
		// General information fields
		@InjectView(R.id.id)					EditText id;
		@InjectView(R.id.name)					EditText name;
		@InjectView(R.id.fuelRegion)			Spinner  fuelRegion;
		@InjectView(R.id.category)				ThumbEdit category;
		@InjectView(R.id.commodity)				ThumbEdit commodity;
		/**
		 * Parent of the general widgets, read by performSearch and passed to the metadata hiding
		 * call. Each widget's tag is its column name, used to read the record, name the XML
		 * attribute and match edit denials, so changing a tag affects all three.
		 */
		@InjectView(R.id.locationGeneralTable)	TableLayout layoutGeneral;
		
		// Flags fields
		@InjectView(R.id.isShipper)				   Spinner shipper;
		@InjectView(R.id.isConsignee)			   Spinner consignee;
		@InjectView(R.id.isTerminal)			   Spinner terminal;
		@InjectView(R.id.isDistributionCenter)	   Spinner distributionCenter;
		@InjectView(R.id.isDropYard)			   Spinner dropYard;
		@InjectView(R.id.isCustomer)			   Spinner isCustomer;
		@InjectView(R.id.insurance)				   CurrencyEdit insurance;
		@InjectView(R.id.isProspect)			   Spinner isProspect;
		@InjectView(R.id.isCustomsBroker)		   Spinner isCustomsBroker;
		@InjectView(R.id.isManualExchangePosting)  Spinner isManualExchangePosting;
		@InjectView(R.id.isExclude)				   Spinner exclude;
		
		// Miscellaneous fields
		@InjectView(R.id.customerId)				ThumbEdit customerId;
		@InjectView(R.id.salesperson)				ThumbEdit salespersonId;
		@InjectView(R.id.isTripStarter)				Spinner tripStarter;
		@InjectView(R.id.isSteamshipLine)			Spinner steamshipLine;
		@InjectView(R.id.isApptRequired)			Spinner apptRequired;
		@InjectView(R.id.isPalletsRequired)			Spinner palletsRequired;
		/**
		 * Position 0 is rejected by getChanges, and positions 0 and 1 clear and lock the count
		 * once the initial selections have passed.
		 */
		@InjectView(R.id.loadUnloadParameter)		Spinner loadUnloadParameter;
		@InjectView(R.id.loadUnloadCount) 			EditText loadUnloadCount;
		@InjectView(R.id.maxBalance)				EditText maxBalance;
		/**
		 * Read-only in every mode: setupDisplay clears its focus flags and setFieldsEnabled never
		 * touches it.
		 */
		@InjectView(R.id.currentBalance)			EditText currentBalance;
		@InjectView(R.id.loadingTime)				EditText loadingTime;
		@InjectView(R.id.unloadingTime)				EditText unloadingTime;
		
		// fields for location hours
		@InjectView(R.id.sundayOpen)		EditText sundayOpen;
		@InjectView(R.id.sundayClose)		EditText sundayClose;
		@InjectView(R.id.mondayOpen)		EditText mondayOpen;
		@InjectView(R.id.mondayClose)		EditText mondayClose;
		@InjectView(R.id.tuesdayOpen)		EditText tuesdayOpen;
		@InjectView(R.id.tuesdayClose)		EditText tuesdayClose;
		@InjectView(R.id.wednesdayOpen)		EditText wednesdayOpen;
		@InjectView(R.id.wednesdayClose)	EditText wednesdayClose;
		@InjectView(R.id.thursdayOpen)		EditText thursdayOpen;
		@InjectView(R.id.thursdayClose)		EditText thursdayClose;
		@InjectView(R.id.fridayOpen)		EditText fridayOpen;
		@InjectView(R.id.fridayClose)		EditText fridayClose;
		@InjectView(R.id.saturdayOpen)		EditText saturdayOpen;
		@InjectView(R.id.saturdayClose)		EditText saturdayClose;
		@InjectView(R.id.locationHoursTable) TableLayout layoutHours;
		
		/**
		 * Bound to the record with setGeocodable in setupDisplay; csz is counted as changed in
		 * getChanges whenever it holds a city object.
		 */
		@InjectView(R.id.addr1)				GeocodedEdit addr1;
		@InjectView(R.id.addr2)				GeocodedEdit addr2;
		@InjectView(R.id.csz)				GeocodedCityEdit csz;
				
		/**
		 * Filled from resources in performSearch and passed to RowLocation.buildSearchParams
		 * together with the fuel region entry.
		 */
		List<String> fuelRegionArray;
		
		Resources res;
		
		/**
		 * Keeps the two spinner listeners from acting on the selections setupDisplay makes; only
		 * the exclude listener clears it.
		 */
		boolean isInitial = true;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_location_general, container, false);
			// Binds the injected fields; every later method assumes this has run, and onDestroy
			// resets the bindings.
			ButterKnife.inject(this, rootView);
			
			activity = getActivity();
			i = activity.getIntent();
			// Keeps a record already set by a task or an earlier view creation, so a recreated
			// view shows that copy rather than the intent's.
			if (location == null)
				location = (RowLocation) i.getSerializableExtra("data");
			res = getResources();
			
			// initialize ThumbEdits
			category.setThumbKind("LOCATION_CATEGORY");
			// Each ThumbEdit's intent opens ThumbListActivity for its kind; the button starts the
			// picker only while the inner edit text reports focusable, and the result returns to
			// onActivityResult under the request code given here.
			category.getIntent().setClass(getActivity().getApplicationContext(),ThumbListActivity.class);
			category.setButtonOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View arg0) {
	    			if (category.getEditText().isFocusable())
	    				startActivityForResult(category.getIntent(), CATEGORY_REQUEST);
				}
	    	});
			
			commodity.setThumbKind("COMMODITY");
			commodity.getIntent().setClass(getActivity().getApplicationContext(),ThumbListActivity.class);
			commodity.setButtonOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View arg0) {
	    			if (commodity.getEditText().isFocusable())
	    				startActivityForResult(commodity.getIntent(), COMMODITY_REQUEST);
				}
	    	});
				
			// The customer and salesperson pickers return an id that replaces the field text,
			// which getChanges then compares with the stored id.
			customerId.setThumbKind("CUST_ALL");
			customerId.getIntent().setClass(getActivity().getApplicationContext(),ThumbListActivity.class);
			customerId.setButtonOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View arg0) {
	    			if (customerId.getEditText().isFocusable())
	    				startActivityForResult(customerId.getIntent(), CUSTOMER_REQUEST);
				}
	    	});
			
			salespersonId.setThumbKind("SALESPERSON");
			salespersonId.getIntent().setClass(getActivity().getApplicationContext(),ThumbListActivity.class);
			salespersonId.setButtonOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View arg0) {
	    			if (salespersonId.getEditText().isFocusable())
	    				startActivityForResult(salespersonId.getIntent(), SALESPERSON_REQUEST);
				}
	    	});
								
			// hide fields depending on META data
			LmeUtil.setFieldsHidden(layoutGeneral, "location");
			LmeUtil.setFieldsHidden(layoutHours, "location");
			
			// set up the display depending on the activity mode
			if (MODE == 3) {
				// Search mode starts from empty, editable widgets whose text becomes the criteria.
				insurance.setSearchMode(true);
				setupSearch();
			} else if (MODE == 0) {
				// Retrieve a default new location from the server so the default values are loaded.
				new GetDefaultLocationTask().execute();
			} else {
				// Display and update both start read-only from the record; fields become editable
				// only through changeEditMode.
				insurance.setSearchMode(false);
				setupDisplay();
			}
															
			return rootView;
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Drops the injected view references when the fragment is destroyed.
			ButterKnife.reset(this);
		}
		
		/**
		 * Sets up the search fragment.
		 */
		public void setupSearch() {
			// Enable all fields
			setFieldsEnabled(true);
			
			activity.setTitle("Location Search");
			// Customer and salesperson text is forced black here because display mode colours it
			// link blue.
			customerId.getEditText().setTextColor(Color.BLACK);
			customerId.setThumbVisible(true);
			salespersonId.getEditText().setTextColor(Color.BLACK);
			salespersonId.setThumbVisible(true);
			category.setThumbVisible(true);
			commodity.setThumbVisible(true);
			
			addr1.setSearchMode(true);
			addr2.setSearchMode(true);
			csz.setSearchMode();
			
			// set filters
			insurance.getEdit().setFilters(decimalFilter);
			maxBalance.setFilters(decimalFilter);
			loadUnloadCount.setFilters(decimalFilter);
			sundayOpen.setFilters(decimalFilter);
			sundayClose.setFilters(decimalFilter);
			mondayOpen.setFilters(decimalFilter);
			mondayClose.setFilters(decimalFilter);
			tuesdayOpen.setFilters(decimalFilter);
			tuesdayClose.setFilters(decimalFilter);
			wednesdayOpen.setFilters(decimalFilter);
			wednesdayClose.setFilters(decimalFilter);
			thursdayOpen.setFilters(decimalFilter);
			thursdayClose.setFilters(decimalFilter);
			fridayOpen.setFilters(decimalFilter);
			fridayClose.setFilters(decimalFilter);
			saturdayOpen.setFilters(decimalFilter);
			saturdayClose.setFilters(decimalFilter);
			
			// Runs once the page is attached, because setupSearch is called from onCreateView.
			rootView.post(new Runnable() { public void run() {
				Util.fixSpinnerFocusIssues(getActivity(), R.id.generalFragmentScrollView);
			}});
		}
		
		/**
		 * Sets up the display when the activity is first loaded.
		 */
		public void setupDisplay() {
			// Starts locked; for a new record or an edit, changeEditMode enables the fields again
			// after this runs.
			setFieldsEnabled(false);
					
			// Reread from the intent only when null, so after a save the task's reloaded record is
			// the one shown.
			if (location == null)
				location = (RowLocation) getActivity().getIntent().getSerializableExtra("data");
			
			// Hide all the ThumbEdit buttons
			category.setThumbVisible(false);
			commodity.setThumbVisible(false);
			customerId.setThumbVisible(false);
			salespersonId.setThumbVisible(false);
			
			// Most fields show the value stored under the widget's tag, but category and commodity
			// show display text; changeEditMode swaps those to the raw codes once editing begins.
			id.setText(location.getId());
			name.setText(location.getString(name.getTag().toString()));
			category.setText(location.getCategoryDisplayText());
			commodity.setText(location.getCommodityDisplayText());
			
			// True selects position 1 and false selects 2. For example, a stored true for the
			// shipper column shows position 1, and getChanges sees no change while position 1
			// stays selected.
			shipper.setSelection(location.getBoolean(shipper.getTag().toString()) ? 1 : 2);
			consignee.setSelection(location.getBoolean(consignee.getTag().toString()) ? 1 : 2);
			terminal.setSelection(location.getBoolean(terminal.getTag().toString()) ? 1 : 2);
			distributionCenter.setSelection(location.getBoolean(distributionCenter.getTag().toString()) ? 1 : 2);
			dropYard.setSelection(location.getBoolean(dropYard.getTag().toString()) ? 1 : 2);
			isCustomer.setSelection(location.getBoolean(isCustomer.getTag().toString()) ? 1 : 2);
			apptRequired.setSelection(location.getBoolean(apptRequired.getTag().toString()) ? 1 : 2);
			tripStarter.setSelection(location.getBoolean(tripStarter.getTag().toString()) ? 1 : 2);
			steamshipLine.setSelection(location.getBoolean(steamshipLine.getTag().toString()) ? 1 : 2);

			insurance.setCurrency(location.getCurrency(insurance.getTag().toString()));
			isProspect.setSelection(location.getBoolean(isProspect.getTag().toString()) ? 1 : 2);
			isCustomsBroker.setSelection(location.getBoolean(isCustomsBroker.getTag().toString()) ? 1 : 2);
			isManualExchangePosting.setSelection(location.getBoolean(isManualExchangePosting.getTag().toString()) ? 1 : 2);
			
			// The selections made below fire these listeners later on the UI thread; isInitial
			// keeps that first round from clearing any field.
			loadUnloadParameter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!isInitial) {
						// Positions 0 and 1 take no count, so it is cleared and locked; any other
						// choice unlocks it.
						if (0 == position || 1 == position) {
							loadUnloadCount.setEnabled(false);
							loadUnloadCount.setText("");
						} else {
							loadUnloadCount.setEnabled(true);
						}
					}
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
				
			});
			
			exclude.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!isInitial) {
						// Excluded (position 1) clears and locks the count, the load/unload
						// parameter (reset to 0) and both times. Any other choice unlocks count
						// and parameter and moves a parameter at 0 up to 1, since getChanges
						// rejects 0; the times stay locked.
						if (1 == position) {
							loadUnloadCount.setText("");
							loadUnloadCount.setEnabled(false);
							loadUnloadParameter.setSelection(0);
							loadUnloadParameter.setEnabled(false);
							loadingTime.setText("");
							loadingTime.setEnabled(false);
							unloadingTime.setText("");
							unloadingTime.setEnabled(false);
						} else {
							loadUnloadCount.setEnabled(true);
							loadUnloadParameter.setEnabled(true);
							if (loadUnloadParameter.getSelectedItemPosition() == 0)
								loadUnloadParameter.setSelection(1);
						}
					}
					// Cleared after the first exclude callback, which comes from the programmatic
					// selection below; from then on both listeners react to the user. The
					// parameter listener never clears the flag, so it also waits for this one.
					isInitial = false;
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
				
			});
			
			// Have to do some special rules on the fuel region
			if (!Util.isEmptyString(location.getString(fuelRegion.getTag().toString()))) {
				// Spinner position is the stored region number plus one, leaving position 0 for no
				// region. For example, stored "3" selects position 4; a value that fails to parse
				// selects 0, and an empty value skips the selection entirely.
				int origRegionValue = 0;
				try {
					origRegionValue = Integer.parseInt(location.getString(fuelRegion.getTag().toString())) + 1;
				}  catch (NumberFormatException nfe) { }
				fuelRegion.setSelection(origRegionValue);
			}
			
			palletsRequired.setSelection(location.getBoolean(palletsRequired.getTag().toString()) ? 1 : 2);
			maxBalance.setText(location.getString(maxBalance.getTag().toString()));
			currentBalance.setFocusable(false);
			currentBalance.setFocusableInTouchMode(false);
			// Only written when the stored value is non-empty, so an empty balance leaves whatever
			// text the field already had.
			if (!Util.isEmptyString(location.getString(currentBalance.getTag().toString())))
				currentBalance.setText(String.valueOf(location.getString(currentBalance.getTag().toString())));
			// Both time fields are locked here and are not part of setFieldsEnabled, so entering
			// edit mode leaves them locked.
			loadingTime.setEnabled(false);
			loadingTime.setText(location.getString(loadingTime.getTag().toString()));
			unloadingTime.setEnabled(false);
			unloadingTime.setText(location.getString(unloadingTime.getTag().toString()));
			// getChanges compares this index with the current position and, when they differ,
			// converts the position back through getLoadUnloadParamFromIndex.
			loadUnloadParameter.setSelection(location.getLoadUnloadParamIndex());
			loadUnloadCount.setText(location.getString(loadUnloadCount.getTag().toString()));
			exclude.setSelection(location.getBoolean(exclude.getTag().toString()) ? 1 : 2);
			
			sundayOpen.setText(location.getTime(sundayOpen.getTag().toString()));
			sundayClose.setText(location.getTime(sundayClose.getTag().toString()));
			mondayOpen.setText(location.getTime(mondayOpen.getTag().toString()));
			mondayClose.setText(location.getTime(mondayClose.getTag().toString()));
			tuesdayOpen.setText(location.getTime(tuesdayOpen.getTag().toString()));
			tuesdayClose.setText(location.getTime(tuesdayClose.getTag().toString()));
			wednesdayOpen.setText(location.getTime(wednesdayOpen.getTag().toString()));
			wednesdayClose.setText(location.getTime(wednesdayClose.getTag().toString()));
			thursdayOpen.setText(location.getTime(thursdayOpen.getTag().toString()));
			thursdayClose.setText(location.getTime(thursdayClose.getTag().toString()));
			fridayOpen.setText(location.getTime(fridayOpen.getTag().toString()));
			fridayClose.setText(location.getTime(fridayClose.getTag().toString()));
			saturdayOpen.setText(location.getTime(saturdayOpen.getTag().toString()));
			saturdayClose.setText(location.getTime(saturdayClose.getTag().toString()));
			
			// Set up the geolocated views
			addr1.setGeocodable(location);
			addr2.setGeocodable(location);
			csz.setGeocodable(location);
			csz.setDisplayMode();
					
			// If reading any address part throws, the remaining parts are skipped, all three are
			// forced to black text, and the exception is only logged.
			try {
				addr1.setText(location.getAddr1());
				addr2.setText(location.getAddr2());
				csz.setText(location.getCSZ());
			} catch (Exception e) {
				Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get customer address.");
				
				// set them all to black if there's a problem getting the address
				addr1.setTextColor(Color.BLACK);
				addr2.setTextColor(Color.BLACK);
				csz.getEditText().setTextColor(Color.BLACK);
			}
						
			// If there's a customer associated with this location, set it here.
			if (!Util.isEmptyString(location.getString(customerId.getTag().toString()))) {
				// The stored id is shown first and stays if the name lookup below fails; link blue
				// marks the field as tappable.
				customerId.setText(location.getString(customerId.getTag().toString()));
				customerId.getEditText().setTextColor(getResources().getColor(R.color.link_blue));
				
				try {
					// Replaced by the name from the "customer" child row; a missing or differently
					// typed child throws and is caught, leaving the id. The tap that loads the
					// customer screen is attached only when that screen is allowed, otherwise the
					// text turns black.
					customerId.setText(((RowCustomer) location.getChildRows().get("customer")).getString("name"));
					if(ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.ar.EntryCustomer")) {
						customerId.setFocusable(true);
						customerId.getEditText().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								new CustomerOnClickTask().execute();
							}
						});											
					} else {
						customerId.getEditText().setTextColor(Color.BLACK);
					}
					
				} catch (Exception e) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to set customer ID");
				}
				
			}
			// If there's a salesperson associated with this location, make it open the salesperson screen.
			if (!Util.isEmptyString(location.getString(salespersonId.getTag().toString()))) {
				// Unlike the customer, the salesperson field keeps showing the id; the tap is
				// attached only when a "salesperson" child row exists, otherwise the id stays blue
				// with no action.
				salespersonId.setText(location.getString(salespersonId.getTag().toString()));
				salespersonId.getEditText().setTextColor(getResources().getColor(R.color.link_blue));
				try {
					if(!Util.isEmptyString(location.getString(
											salespersonId.getTag().toString()))
										&&
										location.getChildRows().get("salesperson") != null) {
						salespersonId.setFocusable(true);
						salespersonId.getEditText().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								new SalespersonOnClickTask().execute();
							}
						});
					}
					
				} catch (Exception ex) {
					Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
				}
			}
			
			// Done last so the parameter spinner stays locked in display mode; the
			// setFieldsEnabled(true) inside changeEditMode enables it again.
			loadUnloadParameter.setEnabled(false);
			loadUnloadParameter.setFocusable(false);
			loadUnloadParameter.setFocusableInTouchMode(false);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// Cancelled pickers leave each field unchanged. CITY_REQUEST comes from the csz button
			// attached in changeEditMode and delivers a RowCity object rather than text.
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
					case CITY_REQUEST:
						csz.setCity((RowCity) data.getSerializableExtra("CITY"));
						break;
					case CATEGORY_REQUEST:
						category.setText(data.getStringExtra("result"));
						break;
					case COMMODITY_REQUEST:
						commodity.setText(data.getStringExtra("result"));
						break;
					case CUSTOMER_REQUEST:
						customerId.setText(data.getStringExtra("result"));
						break;
					case SALESPERSON_REQUEST:
						salespersonId.setText(data.getStringExtra("result"));
						break;
				}
			}
		}
		/**
		 * Sets fields enabled or disabled.
		 */
		private void setFieldsEnabled(boolean enabled) {
			// Spinners are toggled with setEnabled, while text fields and ThumbEdits are toggled
			// through their focus flags.
			shipper.setEnabled(enabled);
			consignee.setEnabled(enabled);
			terminal.setEnabled(enabled);
			distributionCenter.setEnabled(enabled);
			dropYard.setEnabled(enabled);
			isCustomer.setEnabled(enabled);
			apptRequired.setEnabled(enabled);
			tripStarter.setEnabled(enabled);
			steamshipLine.setEnabled(enabled);
			fuelRegion.setEnabled(enabled);
			palletsRequired.setEnabled(enabled);
			loadUnloadParameter.setEnabled(enabled);
			exclude.setEnabled(enabled);
			
			name.setFocusable(enabled);
			name.setFocusableInTouchMode(enabled);
			category.setFocusable(enabled);
			category.getEditText().setFocusableInTouchMode(enabled);
			commodity.setFocusable(enabled);
			commodity.getEditText().setFocusableInTouchMode(enabled);
			insurance.setEditEnabled(enabled);
			insurance.setFocusableInTouchMode(enabled);
			
			// maxBalance gets only setFocusable and id only setFocusableInTouchMode;
			// currentBalance and the two time fields keep the state setupDisplay gave them.
			maxBalance.setFocusable(enabled);
			loadUnloadCount.setFocusable(enabled);
			loadUnloadCount.setFocusableInTouchMode(enabled);
			sundayOpen.setFocusable(enabled);
			sundayOpen.setFocusableInTouchMode(enabled);
			sundayClose.setFocusable(enabled);
			sundayClose.setFocusableInTouchMode(enabled);
			mondayOpen.setFocusable(enabled);
			mondayOpen.setFocusableInTouchMode(enabled);
			mondayClose.setFocusable(enabled);
			mondayClose.setFocusableInTouchMode(enabled);
			tuesdayOpen.setFocusable(enabled);
			tuesdayOpen.setFocusableInTouchMode(enabled);
			tuesdayClose.setFocusable(enabled);
			tuesdayClose.setFocusableInTouchMode(enabled);
			wednesdayOpen.setFocusable(enabled);
			wednesdayOpen.setFocusableInTouchMode(enabled);
			wednesdayClose.setFocusable(enabled);
			wednesdayClose.setFocusableInTouchMode(enabled);
			thursdayOpen.setFocusable(enabled);
			thursdayOpen.setFocusableInTouchMode(enabled);
			thursdayClose.setFocusable(enabled);
			thursdayClose.setFocusableInTouchMode(enabled);
			fridayOpen.setFocusable(enabled);
			fridayOpen.setFocusableInTouchMode(enabled);
			fridayClose.setFocusable(enabled);
			fridayClose.setFocusableInTouchMode(enabled);
			saturdayOpen.setFocusable(enabled);
			saturdayOpen.setFocusableInTouchMode(enabled);
			saturdayClose.setFocusable(enabled);
			saturdayClose.setFocusableInTouchMode(enabled);
			addr1.setFocusable(enabled);
			addr1.setFocusableInTouchMode(enabled);
			addr2.setFocusable(enabled);
			addr2.setFocusableInTouchMode(enabled);
			csz.setFocusable(enabled);
			
			customerId.setFocusable(enabled);
			customerId.getEditText().setFocusableInTouchMode(enabled);
			salespersonId.setFocusable(enabled);
			salespersonId.getEditText().setFocusableInTouchMode(enabled);
			isProspect.setEnabled(enabled);
			isCustomsBroker.setEnabled(enabled);
			isManualExchangePosting.setEnabled(enabled);
			
			// The id is unlocked here too; changeEditMode locks it again after this call when
			// updating, or when autogeneration forbids manual entry.
			id.setFocusableInTouchMode(enabled);
		}
		
		/**
		 * Gather up all of the search parameters and pass them along to the search results screen
		 */
		private void performSearch() {
			HashMap<String, String> map = new HashMap<String, String>();
			
			// Both tables are read by widget tag; a key present in both keeps the hours table's
			// value because it is merged second.
			map.putAll(LmeUtil.getSearchValuesAsMap(layoutGeneral));
			map.putAll(LmeUtil.getSearchValuesAsMap(layoutHours));
			
			fuelRegionArray = Arrays.asList(res.getStringArray(R.array.fuel_region_display_value));
			
			// The fuel region display array is handed over so buildSearchParams can interpret the
			// region the user chose.
			HashMap<String, String> params = RowLocation.buildSearchParams(map, fuelRegionArray);
						
			for (String s: params.keySet())
				Log.d(getString(R.string.tag), s + ": " + params.get(s));
			
			Intent searchIntent = new Intent();
			searchIntent.setClass(getActivity().getApplicationContext(), LocationSearchActivity.class);
			// The params map travels to the results screen as a Serializable extra.
			searchIntent.putExtra("params", params);
			startActivity(searchIntent);
		}
		
		/**
		 * Switches the activity to edit mode, where the user can modify values if they have permission.
		 */
		public void changeEditMode(boolean editMode) {
			((LocationActivity) getActivity()).setEditMode(editMode);
			// Rebuilding the menu makes onCreateOptionsMenu read the new editMode, swapping Edit
			// for Send and Cancel or back.
			ActivityCompat.invalidateOptionsMenu(getActivity());
			setFieldsEnabled(editMode);
			Util.fixSpinnerFocusIssues(getActivity(), R.id.generalFragmentScrollView);
			
			addr1.setSearchMode(editMode);
			addr2.setSearchMode(editMode);
			category.setThumbVisible(editMode);
			commodity.setThumbVisible(editMode);
			customerId.setThumbVisible(editMode);
			salespersonId.setThumbVisible(editMode);
			
			// Null until the pager builds the directions page, in which case its fields are
			// skipped here and in setEditPermissions.
			LocationDirectionsFragment locFrag = ((LocationActivity) getActivity()).locFrag;
			
			if (locFrag != null) {
				locFrag.directions.setFocusable(editMode);
				locFrag.directions.setFocusableInTouchMode(editMode);
				locFrag.loadingInstructions.setFocusable(editMode);
				locFrag.loadingInstructions.setFocusableInTouchMode(editMode);
				locFrag.unloadingInstructions.setFocusable(editMode);
				locFrag.unloadingInstructions.setFocusableInTouchMode(editMode);
			}
			
			// Editing shows raw codes for category, commodity and customer so getChanges can
			// compare the typed value with the stored one; the link listeners are removed so taps
			// edit the text instead of opening another screen.
			if (editMode) {
				csz.setUpdateMode();
				category.setText(location.getString(category.getTag().toString()));
				commodity.setText(location.getString(commodity.getTag().toString()));
				customerId.getEditText().setTextColor(Color.BLACK);
				customerId.setText(location.getString(customerId.getTag().toString()));
				
				salespersonId.getEditText().setTextColor(Color.BLACK);
				customerId.getEditText().setOnClickListener(null);
				salespersonId.getEditText().setOnClickListener(null);
				
				// The null check keeps repeated edit cycles from attaching the city picker more
				// than once.
				if (csz.getButtonOnClickListener() == null) {
					csz.setButtonOnClickListener(new View.OnClickListener() {
			    		@Override
						public void onClick(View v) {
			    			startActivityForResult(csz.getIntent(), CITY_REQUEST);
						}
			    	});
				}
								
				// Applied after the fields were enabled above, so each denied column ends up
				// locked.
				setEditPermissions(locFrag);
			} else {
				csz.setDisplayMode();
				customerId.getEditText().setTextColor(getResources().getColor(R.color.link_blue));
				salespersonId.getEditText().setTextColor(getResources().getColor(R.color.link_blue));
			}
			
			// Ids cannot change on update. For a new record with autogeneration active and manual
			// entry not allowed, the id is locked and focus goes to name; otherwise the id gets
			// focus.
			if (MODE == 1) {
				id.setEnabled(false);
				id.setFocusableInTouchMode(false);
			} else if (MODE == 0 && location != null && location.containsKey("__autogen")) {
				Long autogenSettings = location.getLong("__autogen");
				if (AutoGenSettings.isAutogenActive(autogenSettings) && !AutoGenSettings.isManualEntryAllowed(autogenSettings)) {
					name.requestFocus();
					id.setEnabled(false);
					id.setFocusableInTouchMode(false);
					id.setFocusable(false);
				} else 
					id.requestFocus();
			}
		}
		
		/**
		 * Gets the edit/non-edit permissions via the {@link List} of {@link TableRow}s,
		 * and sets whether or not each field is editable. If it is not editable, then
		 * regardless of if it's enabled or disabled, it cannot be edited by the user.
		 */
	 	private void setEditPermissions(LocationDirectionsFragment frag) {
			// Each denied row names one column, and the else-if chain locks the first widget whose
			// tag matches it. Directions-page fields are checked only when that fragment exists.
			// Text fields lose touch focus, spinners are disabled, and ThumbEdits and csz switch
			// to display mode.
			for (TableRow row : PERMS) {
				if (frag != null && row.getString("item").equals(frag.directions.getTag().toString()))
					frag.directions.setFocusableInTouchMode(false);
				else if (frag != null && row.getString("item").equals(frag.loadingInstructions.getTag().toString()))
					frag.loadingInstructions.setFocusableInTouchMode(false);
				else if (frag != null && row.getString("item").equals(frag.unloadingInstructions.getTag().toString()))
					frag.unloadingInstructions.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(name.getTag().toString()))
					name.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(addr1.getTag().toString()))
					addr1.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(addr2.getTag().toString()))
					addr2.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(csz.getTag().toString()))
					csz.setDisplayMode();
				else if (row.getString("item").equals(customerId.getTag().toString()))
					customerId.setDisplayMode();
				else if (row.getString("item").equals(category.getTag().toString()))
					category.setDisplayMode();
				else if (row.getString("item").equals(commodity.getTag().toString()))
					commodity.setDisplayMode();
				else if (row.getString("item").equals(shipper.getTag().toString()))
					shipper.setEnabled(false);
				else if (row.getString("item").equals(consignee.getTag().toString()))	
					consignee.setEnabled(false);
				else if (row.getString("item").equals(terminal.getTag().toString()))	
					terminal.setEnabled(false);
				else if (row.getString("item").equals(distributionCenter.getTag().toString()))
					distributionCenter.setEnabled(false);
				else if (row.getString("item").equals(dropYard.getTag().toString()))	
					dropYard.setEnabled(false);
				else if (row.getString("item").equals(isProspect.getTag().toString()))	
					isProspect.setEnabled(false);
				else if (row.getString("item").equals(isCustomer.getTag().toString()))	
					isCustomer.setEnabled(false);
				else if (row.getString("item").equals(apptRequired.getTag().toString()))
					apptRequired.setEnabled(false);
				else if (row.getString("item").equals(isCustomsBroker.getTag().toString()))
					isCustomsBroker.setEnabled(false);
				else if (row.getString("item").equals(tripStarter.getTag().toString()))		
					tripStarter.setEnabled(false);
				else if (row.getString("item").equals(steamshipLine.getTag().toString()))
					steamshipLine.setEnabled(false);
				else if (row.getString("item").equals(isManualExchangePosting.getTag().toString()))
					isManualExchangePosting.setEnabled(false);
				else if (row.getString("item").equals(insurance.getTag().toString())) {
					insurance.setButtonEnabled(false);
					insurance.getEdit().setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(salespersonId.getTag().toString()))
					salespersonId.setDisplayMode();
				else if (row.getString("item").equals(fuelRegion.getTag().toString()))
					fuelRegion.setEnabled(false);
				else if (row.getString("item").equals(palletsRequired.getTag().toString()))
					palletsRequired.setEnabled(false);
				else if (row.getString("item").equals(maxBalance.getTag().toString()))
					maxBalance.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(currentBalance.getTag().toString()))
					currentBalance.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(loadingTime.getTag().toString()))
					loadingTime.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(unloadingTime.getTag().toString()))
					unloadingTime.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(loadUnloadParameter.getTag().toString()))	
					loadUnloadParameter.setEnabled(false);
				else if (row.getString("item").equals(loadUnloadCount.getTag().toString()))
					loadUnloadCount.setEnabled(false);
				else if (row.getString("item").equals(exclude.getTag().toString()))
					exclude.setEnabled(false);
				else if (row.getString("item").equals(sundayOpen.getTag().toString()))
					sundayOpen.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(sundayClose.getTag().toString()))
					sundayClose.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(mondayOpen.getTag().toString()))
					mondayOpen.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(mondayClose.getTag().toString()))
					mondayClose.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(tuesdayOpen.getTag().toString()))
					tuesdayOpen.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(tuesdayClose.getTag().toString()))
					tuesdayClose.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(wednesdayOpen.getTag().toString()))	
					wednesdayOpen.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(wednesdayClose.getTag().toString()))
					wednesdayClose.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(thursdayOpen.getTag().toString()))
					thursdayOpen.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(thursdayClose.getTag().toString()))
					thursdayClose.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(fridayOpen.getTag().toString()))
					fridayOpen.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(fridayClose.getTag().toString()))
					fridayClose.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(saturdayOpen.getTag().toString()))
					saturdayOpen.setFocusableInTouchMode(false);
				else if (row.getString("item").equals(saturdayClose.getTag().toString()))					
					saturdayClose.setFocusableInTouchMode(false);
			}
			
		}
		
		/**
		 * Cancels the current edit and returns the activity to a non-editable state, showing
		 * each field as its original value.
		 */
		private void cancelEdit() {
			// getChanges returns null when the load/unload parameter is at position 0; that counts
			// as a change, so the user is asked before it is discarded.
			HashMap<String, Object> changes = getChanges();
			// With no changes, update mode returns straight to display and a new record closes the
			// screen; other modes take neither branch.
			if (changes != null && !(Boolean) changes.get("hasChanged")) {
				if (MODE == 1) {
					// changeEditMode runs while MODE is still 1 so it relocks the id, then MODE
					// becomes 2 and setupDisplay reloads every widget from the unchanged record.
					changeEditMode(false);
					MODE = 2;
					setupDisplay();
				} else if (MODE == 0) {
					getActivity().finish();
				}
			} else {
				// Otherwise the user confirms: discard runs the same steps as above, and cancel
				// keeps the edit open with its values.
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setMessage(getResources().getString(R.string.cancel_message));
				alert.setCancelable(true)
						.setPositiveButton(getResources().getString(R.string.menu_discard),
								new DialogInterface.OnClickListener() {
						            @Override
						            public void onClick(DialogInterface dialog, int which) {
						            	if (MODE == 1) {
											changeEditMode(false);
											MODE = 2;
											setupDisplay();
										} else if (MODE == 0) {
											getActivity().finish();
										}
						            }
				        		}).setNegativeButton(getResources().getString(R.string.menu_cancel),
				        				new DialogInterface.OnClickListener() {
				        					@Override
				        		            public void onClick(DialogInterface dialog, int which) {
				        		                dialog.dismiss();
				        		            }
				        		        }).show();
			}
		}
		
		
		/**
		 * Gets all values that have been changed and returns them as XML in a {@link HashMap}.
		 * @return HashMap containing information about changes
		 */
		public HashMap<String, Object> getChanges() {
			// Stays null only when the load/unload parameter check fails; every other path returns
			// a map with "hasChanged" and "xml".
			HashMap<String, Object> results = null;
			// Every changed field becomes an attribute of one location element, closed with "/>"
			// once all checks are done.
			StringBuilder xml = new StringBuilder("<location ");
			boolean hasChanged = false;
			
			// The id is always written: the stored one when the record has it, otherwise the typed
			// id for a new record.
			if (!Util.isEmptyString(location.getId()))
				xml.append("id=\"").append(location.getId()).append("\" ");
			else 
				XmlHelper.getEditTextXmlForUpdate(xml, id);
			
			// Check to see which fields were actually changed and only do string building if needed.
			
			if (Util.hasChanged(location.getString(name.getTag().toString()), name.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, name);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getString(loadUnloadCount.getTag().toString()), loadUnloadCount.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, loadUnloadCount);
				hasChanged = true;
			}
				
			if (Util.hasChanged(location.getString(loadingTime.getTag().toString()), loadingTime.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, loadingTime);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getString(unloadingTime.getTag().toString()), unloadingTime.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, unloadingTime);
				hasChanged = true;
			}
			
			// Each hour compares the formatted stored time with the field text and passes the
			// stored date, so the offset written matches that value's zone.
			if (Util.hasChanged(location.getTime(sundayOpen.getTag().toString()), sundayOpen.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, sundayOpen, location.getDate(sundayOpen.getTag().toString()));
				hasChanged = true;
			}

			if (Util.hasChanged(location.getTime(sundayClose.getTag().toString()), sundayClose.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, sundayClose, location.getDate(sundayClose.getTag().toString()));
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getTime(mondayOpen.getTag().toString()), mondayOpen.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, mondayOpen, location.getDate(mondayOpen.getTag().toString()));
				hasChanged = true;
			}

			if (Util.hasChanged(location.getTime(mondayClose.getTag().toString()), mondayClose.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, mondayClose, location.getDate(mondayClose.getTag().toString()));
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getTime(tuesdayOpen.getTag().toString()), tuesdayOpen.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, tuesdayOpen, location.getDate(tuesdayOpen.getTag().toString()));
				hasChanged = true;
			}

			if (Util.hasChanged(location.getTime(tuesdayClose.getTag().toString()), tuesdayClose.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, tuesdayClose, location.getDate(tuesdayClose.getTag().toString()));
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getTime(wednesdayOpen.getTag().toString()), wednesdayOpen.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, wednesdayOpen, location.getDate(wednesdayOpen.getTag().toString()));
				hasChanged = true;
			}

			if (Util.hasChanged(location.getTime(wednesdayClose.getTag().toString()), wednesdayClose.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, wednesdayClose, location.getDate(wednesdayClose.getTag().toString()));
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getTime(thursdayOpen.getTag().toString()), thursdayOpen.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, thursdayOpen, location.getDate(thursdayOpen.getTag().toString()));
				hasChanged = true;
			}

			if (Util.hasChanged(location.getTime(thursdayClose.getTag().toString()), thursdayClose.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, thursdayClose, location.getDate(thursdayClose.getTag().toString()));
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getTime(fridayOpen.getTag().toString()), fridayOpen.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, fridayOpen, location.getDate(fridayOpen.getTag().toString()));
				hasChanged = true;
			}

			if (Util.hasChanged(location.getTime(fridayClose.getTag().toString()), fridayClose.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, fridayClose, location.getDate(fridayClose.getTag().toString()));
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getTime(saturdayOpen.getTag().toString()), saturdayOpen.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, saturdayOpen, location.getDate(saturdayOpen.getTag().toString()));
				hasChanged = true;
			}

			if (Util.hasChanged(location.getTime(saturdayClose.getTag().toString()), saturdayClose.getText().toString())) {
				getLocationTimeEditXmlForUpdate(xml, saturdayClose, location.getDate(saturdayClose.getTag().toString()));
				hasChanged = true;
			}
			
			// ThumbEdits compare the stored code to the current text, which is why changeEditMode
			// swaps display names for codes before editing.
			if (Util.hasChanged(location.getString(customerId.getTag().toString()), customerId.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, customerId);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getString(salespersonId.getTag().toString()), salespersonId.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, salespersonId);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getString(category.getTag().toString()), category.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, category);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getString(commodity.getTag().toString()), commodity.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, commodity);
				hasChanged = true;
			}
			
			// Stored booleans are compared against position 1 only, so positions 0 and 2 both mean
			// false. For example, stored false with position 2 is unchanged, and switching to
			// position 1 writes the attribute.
			if (Util.hasChanged(location.getBoolean(shipper.getTag().toString()).booleanValue(), (shipper.getSelectedItemPosition() == 1))) {
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, shipper);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getBoolean(consignee.getTag().toString()).booleanValue(), (consignee.getSelectedItemPosition() == 1))) {	
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, consignee);
				hasChanged = true;
			}
				
			if (Util.hasChanged(location.getBoolean(terminal.getTag().toString()).booleanValue(), (terminal.getSelectedItemPosition() == 1))) {	
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, terminal);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getBoolean(distributionCenter.getTag().toString()).booleanValue(), (distributionCenter.getSelectedItemPosition() == 1))) {
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, distributionCenter);
				hasChanged = true;
			}

			if (Util.hasChanged(location.getBoolean(dropYard.getTag().toString()).booleanValue(), (dropYard.getSelectedItemPosition() == 1))) {	
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, dropYard);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getBoolean(isCustomer.getTag().toString()).booleanValue(), (isCustomer.getSelectedItemPosition() == 1))) {	
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, isCustomer);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getBoolean(apptRequired.getTag().toString()).booleanValue(), (apptRequired.getSelectedItemPosition() == 1))) {
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, apptRequired);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getBoolean(tripStarter.getTag().toString()).booleanValue(), (tripStarter.getSelectedItemPosition() == 1))) {	
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, tripStarter);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getBoolean(steamshipLine.getTag().toString()).booleanValue(), (steamshipLine.getSelectedItemPosition() == 1))) {	
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, steamshipLine);
				hasChanged = true;
			}

			if (Util.hasChanged(location.getBoolean(palletsRequired.getTag().toString()).booleanValue(), (palletsRequired.getSelectedItemPosition() == 1))) {	
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, palletsRequired);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getBoolean(isProspect.getTag().toString()).booleanValue(), (isProspect.getSelectedItemPosition() == 1))) {
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, isProspect);
				hasChanged = true;
			}
			
			if (Util.hasChanged(location.getBoolean(isCustomsBroker.getTag().toString()).booleanValue(), (isCustomsBroker.getSelectedItemPosition() == 1))) {
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, isCustomsBroker);
				hasChanged = true;
			}

			if (Util.hasChanged(location.getBoolean(isManualExchangePosting.getTag().toString()).booleanValue(), (isManualExchangePosting.getSelectedItemPosition() == 1))) {
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, isManualExchangePosting);
				hasChanged = true;
			}
				
			if (Util.hasChanged(location.getBoolean(exclude.getTag().toString()).booleanValue(), (exclude.getSelectedItemPosition() == 1))) {
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, exclude);
				hasChanged = true;
			}

			// CurrencyEdit values are compared manually
			if ((location.getCurrency(insurance.getTag().toString()) == null && !Util.isEmptyString(insurance.getText()))
						|| (location.getCurrency(insurance.getTag().toString()) != null && 
						Util.hasChanged(location.getCurrency(insurance.getTag().toString()).getDisplayAmount(), insurance.getEdit().getText().toString()))) {
				XmlHelper.getCurrencyEditXmlForUpdate(xml, insurance);
				hasChanged = true;
			}
				
			// Position 0 stops the build here: a toast is shown and null returned, so nothing
			// below is checked and the XML built so far is dropped.
			if (loadUnloadParameter.getSelectedItemPosition() == 0) {
				((LocationActivity) getActivity()).showMessageToast("You must select a valid load/unload parameter.");
			} else {
				// The attribute holds the value getLoadUnloadParamFromIndex gives for the new
				// position, not the index itself.
				if (Util.hasChanged(Integer.valueOf(location.getLoadUnloadParamIndex()), Integer.valueOf(loadUnloadParameter.getSelectedItemPosition()))) { 
					String val = location.getLoadUnloadParamFromIndex(loadUnloadParameter.getSelectedItemPosition());
					xml.append(loadUnloadParameter.getTag().toString()).append("=\"").append(XmlHelper.protectSpecialCharacters(val)).append("\" ");
					hasChanged = true;
		    	}
						
				// An empty or unparseable stored region counts as 0 in the comparison below.
				int origRegionValue = 0;
				try {
					origRegionValue = Integer.valueOf(location.getString(fuelRegion.getTag().toString()));
				}  catch (NumberFormatException nfe) { }
				
				// Position 0 with a stored 0 is skipped. Otherwise position minus one is compared
				// with the stored number: stored 3 and position 5 write 4, and position 0 gives
				// -1, which is written as NULL.
				if (!(fuelRegion.getSelectedItemPosition() == 0 && origRegionValue == 0)) {
					if (Util.hasChanged(Integer.valueOf(fuelRegion.getSelectedItemPosition() - 1), Integer.valueOf(origRegionValue))) {
						String val = String.valueOf(fuelRegion.getSelectedItemPosition() - 1);
						if ("-1".equals(val))
							val = "NULL";
						xml.append(fuelRegion.getTag().toString()).append("=\"").append(XmlHelper.protectSpecialCharacters(val)).append("\" ");
						hasChanged = true;
					}
				}
								
				if (Util.hasChanged(location.getAddr1(), addr1.getText().toString())) {
					XmlHelper.getEditTextXmlForUpdate(xml, addr1);
					hasChanged = true;
				}
				
				if (Util.hasChanged(location.getAddr2(), addr2.getText().toString())) {
					XmlHelper.getEditTextXmlForUpdate(xml, addr2);
					hasChanged = true;
				}
				
				// A city object counts as a change whenever present, without comparing it to the
				// stored city; the helper writes the city_name, state and zip_code attributes.
				if (csz.getCity() != null) {
					XmlHelper.getGeocodedCityEditXmlForUpdate(xml, csz, "city_name", "state", "zip_code");
					hasChanged = true;
				}
								
				// Directions-page fields are compared only if that page has been built.
				LocationDirectionsFragment locFrag = ((LocationActivity) getActivity()).getLocFrag();
				if (locFrag != null) {
				
					if (Util.hasChanged(location.getString(locFrag.directions.getTag().toString()), locFrag.directions.getText().toString())) {
						XmlHelper.getEditTextXmlForUpdate(xml, locFrag.directions);
						hasChanged = true;
					}
					if (Util.hasChanged(location.getString(locFrag.loadingInstructions.getTag().toString()), locFrag.loadingInstructions.getText().toString())) {
						XmlHelper.getEditTextXmlForUpdate(xml, locFrag.loadingInstructions);
						hasChanged = true;
					}
					if (Util.hasChanged(location.getString(locFrag.unloadingInstructions.getTag().toString()), locFrag.unloadingInstructions.getText().toString())) {
						XmlHelper.getEditTextXmlForUpdate(xml, locFrag.unloadingInstructions);
						hasChanged = true;
					}
				}
				xml.append("/>");
				
				results = new HashMap<String, Object>();
				results.put("hasChanged", hasChanged);
				results.put("xml", xml.toString());
			}
		
			return results;
		}
	
		/**
		 * Gathers up the editable values and creates an XML PUT request to replace the original values on the
		 * server with. This replacement is only done for fields that have had their values changed.
		 */
		public void sendUpdateRequest() {
			HashMap<String, Object> results = getChanges();

			// Null means getChanges already showed the parameter toast; the screen leaves edit
			// mode without sending anything.
			if (results == null)
				changeEditMode(false);
			else if ((Boolean) results.get("hasChanged") == false) {
				((LocationActivity) getActivity()).showMessageToast("No values have changed.");
				changeEditMode(false);
			} else {
				String xml = (String) results.get("xml");
							
				// For a new record with autogeneration active, a required city or state blocks the
				// send while the combined city/state/zip text is empty, and the user stays in edit
				// mode.
				Long autogenSettings = location.getLong("__autogen");
				
				if (MODE == 0 && autogenSettings != null && AutoGenSettings.isAutogenActive(location.getLong("__autogen"))) {
					if (AutoGenSettings.isCityRequired(autogenSettings) && Util.isEmptyString(csz.getText())) {
						Toast.makeText(getActivity(), "City is required to autogenerate the ID for this record.", Toast.LENGTH_SHORT).show();
						return;
					} else if (AutoGenSettings.isStateRequired(autogenSettings) && Util.isEmptyString(csz.getText())) {
						Toast.makeText(getActivity(), "State is required to autogenerate the ID for this record.", Toast.LENGTH_SHORT).show();
						return;
					}					
				}
				// The task picks the create or update endpoint from MODE.
				new SendUpdateLocationTask().execute(xml);							
			}
		}
		
		/**************************************** ASYNC / TIMER TASKS **************************************/
		
		/**
		 * Gets a default location record for use when adding a new location.
		 */
		class GetDefaultLocationTask extends AsyncTask<Void, Void, Void> {
			@Override
			protected void onPreExecute() {
				// Blocks the screen with the shared dialog until the default record arrives.
				pd = ProgressDialog.show(getActivity(), "",	"Getting default location information...");
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Fetches the server's template for a new location so its defaults fill the
					// form.
					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/locations/new", null);
					
					// Only a non-empty body with a status below 400 is parsed; anything else
					// leaves location as it was, and onPostExecute reports failure if it is still
					// null.
					if (!request.isBodyEmpty() && request.code() < java.net.HttpURLConnection.HTTP_BAD_REQUEST) {
						LocationParser parser = new LocationParser(LocationParser.LOCATION_DETAILS);
						List<RowLocation> locations = parser.parseDataSet(request.body());
						
						if (locations.size() > 0) {
							location = locations.get(0);
							// Also stored in the intent so the activity's menu handlers and a
							// recreated view see the same record.
							getActivity().getIntent().putExtra("data", location);
						}
					}
				} catch (HttpRequest.HttpRequestException e) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get default location information.");
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void response) {
				pd.dismiss();
				
				if (location != null) {
					// setupDisplay fills the widgets from the defaults and locks them, then
					// changeEditMode(true) unlocks them for entry while MODE is still 0.
					setupDisplay();
					changeEditMode(true);
					id.requestFocus();
				} else {
					((LocationActivity) getActivity()).showMessageToast("Could not get default location values.");
				}
								
			}
		}
		
		/**
		 * Sends the location XML to the server as a create or update request and reloads the
		 * returned location.
		 */
		class SendUpdateLocationTask extends AsyncTask<String, Void, Void> {
			
			/**
			 * Outcome flags set on the background thread and read in onPostExecute; message holds
			 * the server's error body or the generic reload text.
			 */
			boolean updateSuccess = false;
			String message = "";
			
			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(getActivity(), "",	"Updating location...");
			}
			
			@Override
			protected Void doInBackground(String... xml) {
				try {					
					HashMap<String, String> params = new HashMap<String, String>();
					
					params.put("includeComments", "true");
					params.put("includeContacts", "true");

					HttpRequest request;
					
					// Create sends the XML with no query parameters; update also asks for comments
					// and contacts in the returned record.
					if (MODE == 0) {
						request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/locations/create", xml[0]);
					} else {
						request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/locations/update", params, xml[0]);
					}
					
					// An empty body is treated as failure by throwing into the catch block, which
					// sets the generic requery message.
					if (request.isBodyEmpty()) {
						updateSuccess = false;
						throw new Exception("Location data could not be received from the server.");
					} else {
						// A status below 400 counts as success even if parsing yields no rows, in
						// which case the previous record stays in place.
						if (request.code() < java.net.HttpURLConnection.HTTP_BAD_REQUEST) {
							LocationParser parser = new LocationParser(LocationParser.LOCATION_DETAILS);
							List<RowLocation> locations = parser.parseDataSet(request.body());
							
							if (locations.size() > 0) {
								location = locations.get(0);
								getActivity().getIntent().putExtra("data", location);
							}
							
							updateSuccess = true;
						} else {
							updateSuccess = false;
							// The raw error body is kept and passed through cleanErrorResponse
							// before it is shown.
							message = request.body();
						}
					}
					
				} catch (Exception ex) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to reload location data due to " + ex.getMessage());
					message = "Unable to reload location data. Please requery the location manually.";
				}		
				
				return null;
			}

			@Override
			protected void onPostExecute(Void response) {
				pd.dismiss();
				
				if (updateSuccess) {
					// setupDisplay redraws from the reloaded record; the success toast is chosen
					// while MODE still means new, then MODE becomes 2 and changeEditMode(false)
					// rebuilds the menu for display.
					setupDisplay();
					if (MODE == 0) {
						Toast.makeText(getActivity(), "Location added successfully.", Toast.LENGTH_SHORT).show();
					}
					LocationActivity.MODE = 2;
					changeEditMode(false);
				} else {
					// On failure the screen stays in edit mode with the user's values still in
					// place.
					Toast.makeText(getActivity(), TmsHttpRequest.cleanErrorResponse(message), Toast.LENGTH_SHORT).show();
				}
				
			}
		}
		
		/**
		 * Removes the progress bar via the UI thread.
		 */
		class DismissProgressRunnable implements Runnable {
			@Override
			public void run() {
				// Touches a view, so it has to run on the UI thread, for example posted through
				// uiHandler.
				pb.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Loads the full salesperson record named by the location's stored salesperson id and
		 * opens the salesperson screen with the first parsed row.
		 */
		class SalespersonOnClickTask extends AsyncTask<Void, Void, List<RowSalesperson>> {
	        
	        @Override
	        protected void onPreExecute() {
	        	pb.setVisibility(View.VISIBLE);
	        }
	        
			@Override
			protected List<RowSalesperson> doInBackground(Void... params) {
				try {					
					List<RowSalesperson> salespersons = null;	        
					HashMap<String, String> qParams = new HashMap<String, String>();
					
					qParams.put("includeContacts", "true");
					
					// The stored id, not the field text, is URL-encoded into the path, so the
					// lookup follows the saved record even while the field is being edited.
					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), 
															 "/salespersons/" + 
															 URLEncoder.encode(location.getString(salespersonId.getTag().toString()), "UTF-8"), qParams);
					
					if (!request.isBodyEmpty()) {
						SalespersonParser sParser = new SalespersonParser(SalespersonParser.SALESPERSON_DETAIL);
										
						salespersons = sParser.parseDataSet(request.body());	
					}	
					
					return salespersons;
					
				} catch (Exception e) {
					// Any failure, including encoding or parsing, returns null, so onPostExecute
					// only hides the bar.
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(List<RowSalesperson> salespersons) {
				pb.setVisibility(View.GONE);
				
				// A null or empty result opens nothing and shows no message.
				if (salespersons != null && !salespersons.isEmpty()) {
					Intent salespersonActivity = new Intent();
					salespersonActivity.setClass(getActivity().getApplicationContext(), SalespersonActivity.class);
	 				salespersonActivity.putExtra("data", salespersons.get(0));
	 				startActivity(salespersonActivity);
				}
			}
		}

		/**
		 * Follows the same flow as the salesperson lookup for the customer screen, also requesting
		 * comments.
		 */
		class CustomerOnClickTask extends AsyncTask<Void, Void, List<RowCustomer>> {
	        
	        @Override
	        protected void onPreExecute() {
	        	pb.setVisibility(View.VISIBLE);
	        }
	        
			@Override
			protected List<RowCustomer> doInBackground(Void... params) {
				try {
					List<RowCustomer> singleCustomer =  null;
					HashMap<String, String> qParams = new HashMap<String, String>();
					
					qParams.put("includeComments", "true");
					qParams.put("includeContacts", "true");
					// The customer id is URL-encoded into the path, read from the fixed
					// "customer_id" key rather than from the field's tag.
					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), 
															 "/customers/" + 
															 URLEncoder.encode(location.getString("customer_id"), "UTF-8"), qParams);
					
					if (!request.isBodyEmpty()) {
						CustomerParser cParser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
				   		singleCustomer = cParser.parseDataSet(request.body());
					}
					
					return singleCustomer;
					
				} catch (Exception e) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(List<RowCustomer> singleCustomer) {
				pb.setVisibility(View.GONE);
				
				// Only the first parsed customer is passed to the customer screen.
				if (singleCustomer != null && !singleCustomer.isEmpty()) {
					Intent customerActivity = new Intent();
					customerActivity.setClass(getActivity().getApplicationContext(), CustomerActivity.class);
	 				customerActivity.putExtra("data", singleCustomer.get(0));
	 				startActivity(customerActivity);
				}
			}
		}		
		
	}

	/**
	 * Handles displaying and updating the various directions-based fields in the Directions tab.
	 */
	public static class LocationDirectionsFragment extends Fragment {
		
		View rootView;
		Activity activity;
		Intent i;
		/**
		 * Own copy of the record, read from the intent only in display mode; getChanges compares
		 * this page's fields against the general fragment's copy instead.
		 */
		RowLocation location;
		/**
		 * Their tags name the columns used for display, change detection and edit denials.
		 */
		EditText directions, loadingInstructions, unloadingInstructions;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_location_directions, container, false);
			activity = getActivity();
			
			i = activity.getIntent();

			directions = (EditText) rootView.findViewById(R.id.directions);
			loadingInstructions = (EditText) rootView.findViewById(R.id.loadingInstructions);
			unloadingInstructions = (EditText) rootView.findViewById(R.id.unloadingInstructions);
			
			// Only display mode fills the fields from the record; in any other mode they start
			// empty.
			if (MODE == 2) {
				if (location == null)
					location = (RowLocation) i.getSerializableExtra("data");
				
				directions.setText(location.getString(directions.getTag().toString()));
				loadingInstructions.setText(location.getString(loadingInstructions.getTag().toString()));
				unloadingInstructions.setText(location.getString(unloadingInstructions.getTag().toString()));
			}
		
			// hide fields depending on META data
			LmeUtil.setSingleFieldHidden(directions, "location");
			LmeUtil.setSingleFieldHidden(loadingInstructions, "location");
			LmeUtil.setSingleFieldHidden(unloadingInstructions, "location");
			// Labels are hidden by explicit column names, since the call cannot take the column
			// from a label's tag.
			LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.directions_label), "location", "directions");
			LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.loading_instructions_label), "location", "loading_instructs");
			LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.unloading_instructions_label), "location", "unload_instructs");
			
			// Starts locked; the general fragment's changeEditMode unlocks these fields through
			// the activity's locFrag reference.
			setFieldsEnabled(false);
			
			return rootView;
		}
		
		/**
		 * Sets whether or not the fields in this {@link Fragment} are enabled
		 * @param enabled
		 */
		public void setFieldsEnabled(boolean enabled) {
			// Focus flags, not setEnabled, control editing here; setEditPermissions later clears
			// touch focus for any denied column.
			directions.setFocusable(enabled);
			directions.setFocusableInTouchMode(enabled);
			loadingInstructions.setFocusable(enabled);
			loadingInstructions.setFocusableInTouchMode(enabled);
			unloadingInstructions.setFocusable(enabled);
			unloadingInstructions.setFocusableInTouchMode(enabled);
		}
		
	}
}
