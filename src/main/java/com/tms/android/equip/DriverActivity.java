/*
 * Shows one driver record and lets the user search for, add, edit or view drivers, choosing the
 * behaviour from the intent's "mode" extra (0 add, 1 edit, 2 display, 3 search, default 2). The
 * activity and its nested static fragment share the static MODE, progress bar and progress dialog.
 * The pager adapter stores the general fragment in frag so menu and back presses reach it. The
 * fragment fills widgets from a RowDriver keyed by each widget's tag, gathers changed fields into
 * an XML attribute string, sends it from a background task, then redisplays the server's returned
 * driver.
 */
package com.tms.android.equip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.tms.android.dsp.LocationActivity;
import com.tms.android.dsp.MovementActivity;
import com.tms.android.dsp.PreassignmentListActivity;
import com.tms.android.dsp.report.ParamEquipmentRevenue;
import com.tms.android.dsp.report.ParamServiceFailures;
import com.tms.android.general.AutoGenSettings;
import com.tms.android.general.CommentListFragment;
import com.tms.android.general.ContactListFragment;
import com.tms.android.general.UserActivity;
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
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.DriverParser;
import com.tms.android.lib.parsers.LocationParser;
import com.tms.android.lib.parsers.MovementParser;
import com.tms.android.lib.parsers.UserParser;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Hosts a pager whose first page is always the general driver fragment; contact and comment pages
 * exist only when the screen opened in edit or display mode.
 */
public class DriverActivity extends LmeActivity {

	/**
	 * Launch intent; its "data" extra carries the RowDriver and is overwritten by the fragment's
	 * tasks after an add or update, so later reads of the intent see the newest record.
	 */
	Intent i;
	SectionsPagerAdapter mSectionsPagerAdapter;
	
	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;
	/**
	 * Driver read from the intent in onCreate; it may be null in add or search mode, and it is the
	 * value saved in onSaveInstanceState. The fragment keeps a separate copy in its own driver
	 * field.
	 */
	RowDriver driver;
	//0 : ADD
	//1 : EDIT
	//2 : DISPLAY
	//3 : SEARCH
	static int MODE;
	/**
	 * Static so the static fragment class and its tasks can show and hide it without an activity
	 * reference; it is assigned in onCreate, so any task that touches it must run after that.
	 */
	static ProgressBar pb;
	/**
	 * Assigned by each fragment task in onPreExecute and dismissed in the same task's
	 * onPostExecute, so only one such dialog is tracked at a time.
	 */
	static ProgressDialog pd;
	/**
	 * Request codes passed to startActivityForResult by the fragment and matched in its
	 * onActivityResult to tell a city pick from a fleet manager pick.
	 */
	static final int CITY_REQUEST = 1;
	static final int FLEET_MANAGER_REQUEST = 2;
	/**
	 * Drives which menu items are visible; the fragment sets it through setEditMode before
	 * redrawing the menu, and onCreateOptionsMenu forces it true in add mode.
	 */
	boolean editMode;
	/**
	 * Set by the pager adapter in both getItem and instantiateItem; the menu handlers and
	 * onBackPressed call into it, so they depend on the first page having been created.
	 */
	DriverGeneralFragment frag;
	/**
	 * Shared filter arrays: one instance of each filter is reused by every date field and every
	 * hours field set up for search.
	 */
	static InputFilter[] dateFilter = new InputFilter[] {new DateInputFilter()};
	static InputFilter[] decimalFilter = new InputFilter[] { new DecimalInputFilter() };
	/**
	 * Handler created on class load with the looper of the thread that first loads this class.
	 */
	static Handler uiHandler = new Handler();
	static boolean updateSuccess = false;

	/**
	 * Builds the pager after MODE is read, because the adapter captures the search and add flags
	 * from MODE in its constructor.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_generic_view_pager); 
		i = getIntent();
		// Null when the caller passed no driver, as in add or search mode; the fragment reads the
		// intent itself rather than this field.
		driver = (RowDriver) i.getSerializableExtra("data");
		
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		// Without a "mode" extra the screen opens in display mode (2).
		MODE = getIntent().getIntExtra("mode", 2);
		
		// Must come after MODE is set above; the adapter's page count is fixed from MODE at
		// construction.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}
	
	/**
	 * Called by the fragment's changeEditMode just before it invalidates the menu, so the rebuilt
	 * menu reads the new state.
	 */
	public void setEditMode(boolean _editMode) {
		editMode = _editMode;
	}
	public boolean getEditMode() {
		return editMode;
	}
	

	/**
	 * Runs again each time the fragment invalidates the menu, so visibility follows the current
	 * editMode and MODE. Items are only hidden here, never re-shown, because each call inflates a
	 * fresh menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.driver, menu);
		
		//If this is search mode, hide everything but the search button
		if(MODE == 3) {
			// In search mode the whole main group is hidden and the per-item rules below are
			// skipped.
			menu.setGroupVisible(R.id.menuGroup_driver_main, false);
			
		}
		else {
			// In add mode the menu is built as if editing, so cancel and send show and the lookup
			// items stay hidden before any record exists.
			if(MODE == 0) {
				editMode = true;
			}
			
			// Each item is hidden while editing, and most are also hidden when the META permission
			// check for its screen fails; cancel and send are the reverse, shown only while
			// editing.
			for(int i=0; i<menu.size(); i++) {
				switch(menu.getItem(i).getItemId()) {
				case R.id.menu_edit:
					//Determine whether this should be visible
					if(editMode || !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryDriver", "toolbar:updateAction")) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_cancel:
					//Determine whether this should be visible
					if(!editMode) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_send:
					//Determine whether this should be visible
					if(!editMode) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_callins:
					if(editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryCallin")) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_movement:
					if(editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryMovement")) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_preassignment:
					if(editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.PanelPreassignmentGrid")) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_driver_revenue:
					if(editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.ParamDriverRevenue")) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_images:
					// Images use a separate imaging permission check keyed by the "driver" table
					// name rather than a screen name.
					if(editMode || !ContextWrapper.META.hasImagingPerms("driver")) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menu_report_service_failures:
					if(editMode || !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.ParamServiceFailures")) {
						menu.getItem(i).setVisible(false);
					}
					break;
				// Advanced search is hidden in every mode but search, whose branch above hides the
				// main group instead.
				case R.id.menu_advanced_search:
					menu.getItem(i).setVisible(false);
					break;
				}
			}
		}


		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		   // Handle presses on the action bar items
		   Intent i = getIntent();
		   // Reads the driver from the intent extras rather than the field, so it picks up the
		   // record the fragment's tasks put back into the intent after an add or update.
		   RowDriver driver = (RowDriver) i.getExtras().getSerializable("data");
		   Intent paramActivity = new Intent();
		   switch (item.getItemId()) {
				case R.id.menu_advanced_search:
					// Builds search parameters from the fragment's fields and opens the search
					// results screen.
					frag.performSearch();
					break;
				case R.id.menu_cancel:
					frag.cancelEdit();
					break;
				case R.id.menu_edit:
					// MODE changes to 1 before changeEditMode so that method keeps the id field
					// locked while the other fields become editable.
					MODE = 1;
					frag.changeEditMode(true);
					break;
				case R.id.menu_send:
					// The fragment checks for changes and required fields before any request is
					// sent.
					frag.sendUpdateRequest();
					break;
				case R.id.menu_driver_revenue:
					paramActivity = new Intent();
					paramActivity.setClass(getApplicationContext(), ParamEquipmentRevenue.class);
					// The revenue screen gets the id with row type "d", while the service failures
					// screen below gets "D".
					paramActivity.putExtra("id", driver.getId());
					paramActivity.putExtra("rowType", "d");
					startActivity(paramActivity);
					break;
				case R.id.menu_callins:
					Intent paramActivity1 = new Intent();
					paramActivity1.setClass(getApplicationContext(), CallinListActivity.class);
					// Call-ins and preassignments both receive a two-element array: the row type
					// "D" and the driver id.
					String[] callinParams = { "D", driver.getId() };
					paramActivity1.putExtra("params", callinParams);
					startActivity(paramActivity1);
					break;
				case R.id.menu_movement:
					// The current movement id is read from the driver's "__currentMovementId"
					// value; the task fetches that movement before opening its screen.
					String movementId = driver.getString("__currentMovementId");
					new ShowCurrentMovementTask().execute(movementId);
					
					break;
				case R.id.menu_preassignment:
					paramActivity1 = new Intent();
					paramActivity1.setClass(getApplicationContext(), PreassignmentListActivity.class);
					String[] params = { "D", driver.getId() };
					paramActivity1.putExtra("params", params);
					startActivity(paramActivity1);
					break;
				case R.id.menu_images:
					Intent imagesIntent = new Intent();
					imagesIntent.setClass(getApplicationContext(), ImagesListActivity.class);
					imagesIntent.putExtra("type", "D");
					imagesIntent.putExtra("id",driver.getId());
					startActivity(imagesIntent);
				break;
				case R.id.menu_report_service_failures:
					paramActivity.setClass(getApplicationContext(), ParamServiceFailures.class);
					paramActivity.putExtra("id", driver.getId());
					paramActivity.putExtra("rowType", "D");
					startActivity(paramActivity);
					break;
		   }

	    // Every item is reported as handled, including ids not listed above.
	    return true;
	}
	

	public void showMessageToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * While adding or editing, back goes through cancelEdit, which either leaves edit mode,
	 * finishes the activity, or asks whether to discard changes; only display and search modes use
	 * the normal back behaviour.
	 */
	@Override
	public void onBackPressed() {
		//Handle back presses while on an EDIT or ADD screen
		if(MODE == 1 || MODE == 0) {
			frag.cancelEdit();
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Only the activity's driver field is saved; the fragment's copy and MODE are not written to
	 * the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(driver != null) {
			outState.putSerializable("driver", driver);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// The field is restored only when onCreate did not already set it from the intent.
		if(driver == null && savedInstanceState.containsKey("driver")) {
			driver = (RowDriver) savedInstanceState.getSerializable("driver");
		}
	}

	/**
	 * Fragment showing the general driver fields for search, add, edit and display.
	 */
	public static class DriverGeneralFragment extends Fragment   {
		
		/**
		 * Views bound by ButterKnife.inject in onCreateView; each widget's tag is the key used to
		 * read its value from the RowDriver and to compare it in getChanges.
		 */
		@InjectView(R.id.id) EditText id;
		@InjectView(R.id.firstName) EditText firstName;
		@InjectView(R.id.middleInitial) EditText middleInitial;
		@InjectView(R.id.lastName) EditText lastName;
		@InjectView(R.id.spouse)  EditText spouse;
		@InjectView(R.id.cbHandle)  EditText cbHandle;
		@InjectView(R.id.birthDate)  DateEdit birthDate;
		@InjectView(R.id.hazmatDate)  DateEdit hazmatDate;
		@InjectView(R.id.hm126Date) DateEdit hm126Date;
		@InjectView(R.id.pta) DateTimeEdit pta;
		@InjectView(R.id.lastHomeDate) DateEdit lastHomeDate;
		@InjectView(R.id.nextHomeDate) DateEdit nextHomeDate;
		@InjectView(R.id.availableHours) EditText availableHours;
		@InjectView(R.id.availableDrivingHours) EditText availableDrivingHours;
		@InjectView(R.id.availableOnDutyHours) EditText availableOnDutyHours;
		@InjectView(R.id.homeLocationId) EditText homeLocationId;
		@InjectView(R.id.licenseNumber) EditText licenseNumber;
		@InjectView(R.id.licenseState) EditText licenseState;
		@InjectView(R.id.licenseDate) DateEdit licenseDate;
		@InjectView(R.id.hireDate) DateEdit hireDate;
		@InjectView(R.id.address) GeocodedEdit address;
		@InjectView(R.id.csz) GeocodedCityEdit csz;
		@InjectView(R.id.fleetManager) ThumbEdit fleetManagerId;
		@InjectView(R.id.type) Spinner type;
		@InjectView(R.id.active) Spinner active;
		@InjectView(R.id.doublesCertified) Spinner doublesCertified;
		@InjectView(R.id.hazmatCertified) Spinner hazmatCertified;
		@InjectView(R.id.sex) Spinner sex;
		@InjectView(R.id.tableLayout) TableLayout layout;
		/**
		 * Host activity and its intent, captured in onCreateView and used to read or refresh the
		 * "data" extra.
		 */
		Activity activity;
		Intent i;
		/**
		 * The fragment's working record: null until setupDisplay reads it from the intent or a
		 * background task sets it from the server response, and the baseline getChanges compares
		 * against.
		 */
		RowDriver driver;
		/**
		 * Rows whose "item" value names a field the user may not edit; loaded once per view
		 * creation and applied by setEditPermissions.
		 */
		List<TableRow> perms;
		View rootView;


		/**
		 * Picks the setup by MODE: search enables all fields, add fetches defaults in the
		 * background and fills the form when they arrive, and edit or display fills the form from
		 * the driver.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_driver_general, container, false);
			ButterKnife.inject(this, rootView);

			activity = getActivity();
			i = activity.getIntent();
			
			// The picker button only starts the user selection screen when the inner edit text is
			// focusable, which holds only while fields are enabled.
			fleetManagerId.setThumbKind("USER");
			fleetManagerId.setButtonOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if(fleetManagerId.getEditText().isFocusable()) {
						startActivityForResult(fleetManagerId.getIntent(), FLEET_MANAGER_REQUEST);
					}
				}
				
			});
			
			// Permissions are read before any setup runs so that a later switch to edit mode can
			// apply them.
			perms = ContextWrapper.META.getTableEditDenies("driver");
			// Hides whichever rows of the layout the "driver" settings mark hidden, before the
			// mode-specific setup fills the rest.
			LmeUtil.setFieldsHidden(layout, "driver");
			
			//If we are in search mode
			if(MODE == 3) {
				// Add mode calls GetDefaultDriverTask here, so the form stays unfilled until its
				// onPostExecute runs.
				setupSearch();
			}
			//If we are adding a driver
			else if(MODE == 0) {
				//Get the default driver data from the web service
				new GetDefaultDriverTask().execute();
			}
			else {
				//We are in edit or display mode, populate the fields for display
				setupDisplay();
			}

			return rootView;
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clears the injected view references when the fragment is destroyed.
			ButterKnife.reset(this);
		}
		
		/**
		 * Switches every field between editable and read-only; the id is a special case because an
		 * existing driver's id must never be edited.
		 */
		private void setFieldsEnabled(boolean enabled) {
			//ID is a special case
			//If this is EDIT mode, the ID should not be allowed to be edited.
			if(MODE == 1) {
				// In edit mode the id stays disabled even when enabled is true.
				id.setEnabled(false);
				id.setFocusableInTouchMode(false);
			}
			else {
				id.setEnabled(enabled);
				id.setFocusableInTouchMode(enabled);
			}
			// Spinners are enabled or disabled; text fields change focusability, so display mode
			// still shows their text.
			type.setEnabled(enabled);
			type.setFocusableInTouchMode(enabled);
			sex.setEnabled(enabled);
			sex.setFocusableInTouchMode(enabled);
			doublesCertified.setEnabled(enabled);
			hazmatCertified.setEnabled(enabled);
			active.setEnabled(enabled);
			id.setFocusable(enabled);
			firstName.setFocusable(enabled);
			firstName.setFocusableInTouchMode(enabled);
			middleInitial.setFocusable(enabled);
			middleInitial.setFocusableInTouchMode(enabled);
			lastName.setFocusable(enabled);
			lastName.setFocusableInTouchMode(enabled);
			spouse.setFocusable(enabled);
			spouse.setFocusableInTouchMode(enabled);
			cbHandle.setFocusable(enabled);
			cbHandle.setFocusableInTouchMode(enabled);
			birthDate.setFocusable(enabled);
			birthDate.setFocusableInTouchMode(enabled);
			hazmatDate.setFocusable(enabled);
			// The date widgets only get setFocusable here; their typing is switched separately by
			// setEditMode and setDisplayMode in changeEditMode and the setup methods.
			hm126Date.setFocusable(enabled);
			pta.setFocusable(enabled);
			lastHomeDate.setFocusable(enabled);
			nextHomeDate.setFocusable(enabled);
			availableHours.setFocusable(enabled);
			availableHours.setFocusableInTouchMode(enabled);
			availableDrivingHours.setFocusable(enabled);
			availableDrivingHours.setFocusableInTouchMode(enabled);
			availableOnDutyHours.setFocusable(enabled);
			availableOnDutyHours.setFocusableInTouchMode(enabled);
			homeLocationId.setFocusable(enabled);
			homeLocationId.setFocusableInTouchMode(enabled);
			hireDate.setFocusable(enabled);
			licenseNumber.setFocusable(enabled);
			licenseNumber.setFocusableInTouchMode(enabled);
			licenseState.setFocusable(enabled);
			licenseState.setFocusableInTouchMode(enabled);
			licenseDate.setFocusable(enabled);
			address.setFocusable(enabled);
			address.setFocusableInTouchMode(enabled);
			csz.setFocusable(enabled);
			csz.setFocusableInTouchMode(enabled);
			fleetManagerId.setFocusable(enabled);
			fleetManagerId.setFocusableInTouchMode(enabled);
		}
		
		/**
		 * Every field becomes editable and link colours are replaced with black, since search
		 * values are typed, not followed.
		 */
		private void setupSearch() {
			setFieldsEnabled(true);
			activity.setTitle("Driver Search");
			// The thumb button stays visible in search so a fleet manager can be picked into the
			// search.
			fleetManagerId.getEditText().setTextColor(Color.BLACK);
			fleetManagerId.setThumbVisible(true);
			homeLocationId.setTextColor(Color.BLACK);
			
			//Show the city/state/zip as editable fields
			address.setSearchMode(true);
			// The city/state/zip field is switched to its search form rather than the city picker
			// used when editing.
			csz.setSearchMode();
			
			//Set the filter type on the date fields and set them in search mode
			birthDate.getEditText().setFilters(dateFilter);
			// Each date field gets the shared date filter and its search mode; the three hours
			// fields get the decimal filter instead.
			birthDate.setSearchMode();
			hazmatDate.getEditText().setFilters(dateFilter);
			hazmatDate.setSearchMode();
			hm126Date.getEditText().setFilters(dateFilter);
			hm126Date.setSearchMode();
			pta.getEditText().setFilters(dateFilter);
			pta.setSearchMode();
			lastHomeDate.getEditText().setFilters(dateFilter);
			lastHomeDate.setSearchMode();
			nextHomeDate.getEditText().setFilters(dateFilter);
			nextHomeDate.setSearchMode();
			availableHours.setFilters(decimalFilter);
			availableDrivingHours.setFilters(decimalFilter);
			availableOnDutyHours.setFilters(decimalFilter);
			hireDate.getEditText().setFilters(dateFilter);
			hireDate.setSearchMode();
			licenseDate.getEditText().setFilters(dateFilter);
			licenseDate.setSearchMode();
		}
		
		/**
		 * Disables all fields and loads every widget from the driver, so the form matches the
		 * stored record; cancelEdit and the update task call it again to redraw.
		 */
		private void setupDisplay() {
			setFieldsEnabled(false);
			activity.setTitle("Driver");
			
			// The fragment's driver is reused when a task has already set it; otherwise it comes
			// from the intent's "data" extra.
			if(driver == null) {
				driver = (RowDriver) i.getExtras().getSerializable("data");
			}
			
			id.setText(driver.getId());
			firstName.setText(driver.getString(firstName.getTag().toString()));
			middleInitial.setText(driver.getString(middleInitial.getTag().toString()));
			lastName.setText(driver.getString(lastName.getTag().toString()));
			// Spinner positions map values by hand: type "O" selects position 1 and any other
			// value selects 2. Position 0 is never chosen here; getChanges treats it as no
			// selection.
			type.setSelection((driver.getString(type.getTag().toString())).equals("O") ? 1 : 2);
			spouse.setText(driver.getString(spouse.getTag().toString()));
			cbHandle.setText(driver.getString(cbHandle.getTag().toString()));
			birthDate.setDate((driver.getDate(birthDate.getTag().toString())));
			birthDate.setDisplayMode();
			// Sex is set only for a non-empty value: "M" or "m" selects 1, anything else 2; an
			// empty value leaves the spinner where it was.
			if(!Util.isEmptyString(driver.getString(sex.getTag().toString()))) {
				sex.setSelection((driver.getString(sex.getTag().toString()).equalsIgnoreCase("M") ? 1 : 2));
			}
			hazmatDate.setDate(driver.getDate(hazmatDate.getTag().toString()));
			hazmatDate.setDisplayMode();
			hm126Date.setDate(driver.getDate(hm126Date.getTag().toString()));
			hm126Date.setDisplayMode();
			pta.setDate(driver.getDate(pta.getTag().toString()));
			pta.setDisplayMode();
			lastHomeDate.setDate(driver.getDate(lastHomeDate.getTag().toString()));
			lastHomeDate.setDisplayMode();
			nextHomeDate.setDate(driver.getDate(nextHomeDate.getTag().toString()));
			nextHomeDate.setDisplayMode();
			availableHours.setText(driver.getString(availableHours.getTag().toString()));
			// Driving and on-duty hours pass through RowDriver.convertToHours before display,
			// while available hours is shown as stored.
			availableDrivingHours.setText(RowDriver.convertToHours(driver.getString(availableDrivingHours.getTag().toString())));
			availableOnDutyHours.setText(RowDriver.convertToHours(driver.getString(availableOnDutyHours.getTag().toString())));
			
			//First try and get the home location from the child rows
			RowLocation homeLocation = (RowLocation) driver.getChildRows().get("homeLocation");
			// The home location child row, when present, supplies the displayed text; otherwise
			// the raw id is shown.
			if(homeLocation != null) {
				homeLocationId.setText(homeLocation.toString());
			}
			else {
				homeLocationId.setText(driver.getString(homeLocationId.getTag().toString()));
			}
			
			//Drivers have multiple links, default to display
			
			if(!Util.isEmptyString(driver.getString(homeLocationId.getTag().toString()))) {
				// A click listener is added only when there is a home location id, so an empty
				// field has no lookup.
				homeLocationId.setOnClickListener((new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Uses the raw id from the driver, not the field text, which may show more
						// than the id.
						launchLocationActivity(driver.getString(homeLocationId.getTag().toString()));
					}
					
				}));
			}
			hireDate.setDate(driver.getDate(hireDate.getTag().toString()));
			hireDate.setDisplayMode();
			
			// Boolean values map true to position 1 and false to 2, the same rule getChanges uses
			// when it reads position 1 as true.
			doublesCertified.setSelection((driver.getBoolean(doublesCertified.getTag().toString())) ? 1 : 2);
			hazmatCertified.setSelection((driver.getBoolean(hazmatCertified.getTag().toString())) ? 1 : 2);
			active.setSelection((driver.getBoolean(active.getTag().toString())) ? 1 : 2);
			licenseNumber.setText(driver.getString(licenseNumber.getTag().toString()));
			licenseDate.setDate(driver.getDate(licenseDate.getTag().toString()));
			licenseDate.setDisplayMode();
			licenseState.setText(driver.getString(licenseState.getTag().toString()));
			// Any failure while filling the address fields is caught so the rest of the form still
			// loads.
			try {
				//Try and get the address and city/state/zip values
				csz.setDisplayMode();
				// Address and city/state/zip are filled first; the geocodable driver is set only
				// if both succeed.
				address.setText(driver.getString(address.getTag().toString()));
				csz.setText(driver.getCSZ());
				//Used to enable/disable the links
				address.setFocusable(true);
				csz.setFocusable(true);
				
				//Set the geocode objects so the address link works
				address.setGeocodable(driver);
				csz.setGeocodable(driver);
			}
			catch(Exception e) {
				Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get driver address.");
				//If we cant get the parts, disable the links
				address.setTextColor(Color.BLACK);
				csz.getEditText().setTextColor(Color.BLACK);
			}
			
			//First try and get the fleet manager from the child rows
			fleetManagerId.setThumbVisible(false);
			// Starts in link colour; the checks below turn it black when the link must not work.
			fleetManagerId.getEditText().setTextColor(getResources().getColor(R.color.link_blue));
			RowUsers fleetManager = (RowUsers) driver.getChildRows().get("fleetManager");
			try {
				// The fleet manager child row is used only when it carries an id; otherwise the
				// raw "fleet_manager" value is shown, and nothing is set when that is empty.
				if(fleetManager != null && fleetManager.getId() != null) {
					fleetManagerId.setText(fleetManager.toString());	
				}
				else {
					//We cant get it from child rows, just try and display the ID
					if(!Util.isEmptyString(driver.getString("fleet_manager"))) {
						fleetManagerId.setText(driver.getString("fleet_manager"));
					}
				}
				
				
				// The field stays plain text when the user screen is not allowed or there is no
				// fleet manager id. Otherwise a click fetches the user, unless the text is a
				// single space.
				if(!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser") || Util.isEmptyString(driver.getString("fleet_manager"))) {
					fleetManagerId.getEditText().setTextColor(Color.BLACK);
				}
				else if (!fleetManagerId.getText().equalsIgnoreCase(" ")){
					fleetManagerId.setFocusable(true);
					//Setup the on click listener
					fleetManagerId.getEditText().setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View arg0) {
							new GetFleetManagerTask().execute();
						}
						
					});
				}
			}
			catch(Exception ex) {
				Log.i(Util.getTag(getActivity().getApplicationContext()), "Could not set fleet manager." + ex.getMessage());
				
			}
		}
		
		/**
		 * Collects the layout's search values, turns them into request parameters with
		 * RowDriver.buildSearchXml, and opens DriverSearchActivity with them; the parameters are
		 * logged at debug level first.
		 */
		private void performSearch() {
			HashMap<String, String> values = LmeUtil.getSearchValuesAsMap(layout);
			HashMap<String, String> params = RowDriver.buildSearchXml(values);
			//DEBUG - print the search parameters
			for(String s : params.keySet()) {
				Log.d(Util.getTag(getActivity().getApplicationContext()), s + ": " + params.get(s));
			}
			
			Intent i = new Intent();
			i.setClass(getActivity().getApplicationContext(), DriverSearchActivity.class);
			i.putExtra("params", params);
			startActivity(i);
		}
		
		/**
		 * Resolves the location on a background task, which opens the location screen only if the
		 * lookup returns a record.
		 */
		private void launchLocationActivity(String id) {
			new LaunchLocationActivityTask().execute(id);
		}
		
		/**
		 * Switches between editing and display. The activity's flag is set first so the redrawn
		 * menu shows cancel and send while editing and the lookup items otherwise.
		 */
		private void changeEditMode(boolean mode) {
			((DriverActivity)getActivity()).setEditMode(mode);
			// The menu is rebuilt through onCreateOptionsMenu using the flag set just above.
			ActivityCompat.invalidateOptionsMenu(getActivity());//Redraw the menu
			
			setFieldsEnabled(mode);
			address.setSearchMode(mode);
			
			if(mode) {
				//Remove linkable text from fleet manager
				fleetManagerId.getEditText().setTextColor(Color.BLACK);
				// Editing shows the picker button and black text so the field reads as input, not
				// a link.
				fleetManagerId.setThumbVisible(true);
				birthDate.setEditMode();
				hazmatDate.setEditMode();
				hm126Date.setEditMode();
				pta.setEditMode();
				lastHomeDate.setEditMode();
				nextHomeDate.setEditMode();
				hireDate.setEditMode();
				licenseDate.setEditMode();
				csz.setUpdateMode();
				//Should only do this once
				if(csz.getButtonOnClickListener() == null) {
					// The city button listener is attached only when none exists, so repeated
					// switches into edit mode add no second listener.
					csz.setButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivityForResult(csz.getIntent(), CITY_REQUEST);
						}
						
					});
				}
				//Make sure the fleet manager field splits the value correctly
				if(!Util.isEmptyString(fleetManagerId.getText())) {
					// Keeps only the part before " : ", so a display value "ABC : Some User"
					// becomes "ABC", matching the raw id compared in getChanges.
					String [] tokens = fleetManagerId.getText().split(" : ");
					fleetManagerId.setText(tokens[0]);
				}
				//The home location shows "id : name"; only the id is edited, compared and sent
				homeLocationId.setText(homeLocationId.getText().toString().split(" : ")[0]);
				
				
				//Handle permissions
				setEditPermissions();
			}
			else {
				//Enable as links again
				birthDate.setDisplayMode();
				// Leaving edit mode returns each date and city widget to display mode and restores
				// the fleet manager link colour.
				hazmatDate.setDisplayMode();
				hm126Date.setDisplayMode();
				pta.setDisplayMode();
				lastHomeDate.setDisplayMode();
				nextHomeDate.setDisplayMode();
				hireDate.setDisplayMode();
				licenseDate.setDisplayMode();
				csz.setDisplayMode();
				fleetManagerId.getEditText().setTextColor(getResources().getColor(R.color.link_blue));
			}
			
			//Enable or disable ID
			if(MODE == 1) {
				// Runs after setFieldsEnabled, so these id rules win. In edit mode the id stays
				// locked even when cancel calls this before MODE becomes 2.
				id.setEnabled(false);
				id.setFocusableInTouchMode(false);
			} else if (MODE == 0 && driver != null && driver.containsKey("__autogen")) {
				// For a new driver, autogen settings decide the id field: when autogen is on and
				// manual entry is off, the id is locked and focus moves to the first name;
				// otherwise focus goes to the id.
				Long autogen = driver.getLong("__autogen");
				//Handle manual IDing
				if(AutoGenSettings.isAutogenActive(autogen) && !AutoGenSettings.isManualEntryAllowed(autogen)) {
					firstName.requestFocus();
					id.setEnabled(false);
					id.setFocusableInTouchMode(false);
					id.setFocusable(false);
				}
				else {
					id.requestFocus();
				}
			}
		}
		
		private void setEditPermissions() {
			//For each row, find the matching value and disable it
			for(TableRow row : perms) {
				// Each denied row is matched against widget tags, and only the first matching
				// branch acts. Text fields lose touch focus, spinners are disabled, and date, city
				// and thumb widgets return to display mode. This runs after
				// setFieldsEnabled(true), so denials override the general enabling.
				if(row.getString("item").equals(firstName.getTag().toString())) {
					firstName.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(middleInitial.getTag().toString())) {
					middleInitial.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(lastName.getTag().toString())) {
					lastName.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(address.getTag().toString())) {
					address.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(middleInitial.getTag().toString())) {
					middleInitial.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(csz.getTag().toString())) {
					csz.setDisplayMode();
				}
				else if (row.getString("item").equals(spouse.getTag().toString())) {
					spouse.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(cbHandle.getTag().toString())) {
					cbHandle.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(type.getTag().toString())) {
					type.setEnabled(false);
				}
				else if (row.getString("item").equals(birthDate.getTag().toString())) {
					birthDate.setDisplayMode();
				}
				else if (row.getString("item").equals(hireDate.getTag().toString())) {
					hireDate.setDisplayMode();
				}
				else if (row.getString("item").equals(sex.getTag().toString())) {
					sex.setEnabled(false);
				}
				else if (row.getString("item").equals(licenseState.getTag().toString())) {
					licenseState.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(licenseNumber.getTag().toString())) {
					licenseNumber.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(licenseDate.getTag().toString())) {
					licenseDate.setDisplayMode();
				}
				else if (row.getString("item").equals(doublesCertified.getTag().toString())) {
					doublesCertified.setEnabled(false);
				}
				else if (row.getString("item").equals(hazmatCertified.getTag().toString())) {
					hazmatCertified.setEnabled(false);
				}
				else if (row.getString("item").equals(hazmatDate.getTag().toString())) {
					hazmatDate.setDisplayMode();
				}
				else if (row.getString("item").equals(hm126Date.getTag().toString())) {
					hm126Date.setDisplayMode();
				}
				else if (row.getString("item").equals(middleInitial.getTag().toString())) {
					middleInitial.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(fleetManagerId.getTag().toString())) {
					fleetManagerId.setDisplayMode();
				}
				else if (row.getString("item").equals(active.getTag().toString())) {
					active.setEnabled(false);
				}
				else if (row.getString("item").equals(pta.getTag().toString())) {
					pta.setDisplayMode();
				}
				else if (row.getString("item").equals(lastHomeDate.getTag().toString())) {
					lastHomeDate.setDisplayMode();
				}
				else if (row.getString("item").equals(nextHomeDate.getTag().toString())) {
					nextHomeDate.setDisplayMode();
				}
				else if (row.getString("item").equals(availableHours.getTag().toString())) {
					availableHours.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(availableDrivingHours.getTag().toString())) {
					availableDrivingHours.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(availableOnDutyHours.getTag().toString())) {
					availableOnDutyHours.setFocusableInTouchMode(false);
				}
				else if (row.getString("item").equals(homeLocationId.getTag().toString())) {
					homeLocationId.setFocusableInTouchMode(false);
				}
			}
		}
		
		/**
		 * Uses getChanges to decide: with no changes, edit mode returns to display and add mode
		 * closes the screen. With changes a dialog asks first.
		 */
		private void cancelEdit() {
			HashMap<String, Object> refValues = getChanges();
			if(!(Boolean)refValues.get("hasChanged")) {
				if(MODE == 1) {
					// changeEditMode runs while MODE is still 1, so the id remains locked, then
					// MODE becomes display.
					changeEditMode(false);
					MODE = 2;
				}
				else if(MODE == 0) {
					getActivity().finish();
				}
			}
			else {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setMessage(getResources().getString(R.string.cancel_message));
				alert.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.menu_discard),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Discarding in edit mode reruns setupDisplay to overwrite the edited
						// widgets with the driver's stored values.
						if(MODE == 1) {
							changeEditMode(false);
							MODE = 2;
							
							setupDisplay();
							
						}
						else if(MODE == 0) {
							getActivity().finish();
						}
						
					}
				})
				.setNegativeButton(getResources().getString(R.string.menu_cancel),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Keeping the edits only closes the dialog; the form and MODE stay as they
						// were.
						dialog.dismiss();
					}
				})
				.show();
			}
		}
		
		/**
		 * Compares each widget with the driver's value for its tag and appends an XML attribute
		 * for each difference. Returns "hasChanged" and "xml" in a map. It needs a non-null
		 * driver, since every comparison reads it.
		 */
		private HashMap<String, Object> getChanges() {
			boolean hasChanged = false;
			// The result is a single self-closing element: for an existing driver "D1" with only
			// the last name edited, it is "<driver id=\"D1\" " plus the last name attribute from
			// XmlHelper plus "/>", with hasChanged true.
			StringBuilder xml = new StringBuilder("<driver ");
			
			// An existing id is always written; when the driver has none, as in add mode, the
			// typed id field is written instead. Neither path sets hasChanged.
			if(!Util.isEmptyString(driver.getId())) {
				xml.append("id=\"").append(driver.getId()).append("\" ");
			}
			else {
				XmlHelper.getEditTextXmlForUpdate(xml, id);
			}
			
			if(Util.hasChanged(driver.getString(firstName.getTag().toString()), firstName.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, firstName);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getString(lastName.getTag().toString()), lastName.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, lastName);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getString(middleInitial.getTag().toString()), middleInitial.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, middleInitial);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getString(spouse.getTag().toString()), spouse.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, spouse);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getString(cbHandle.getTag().toString()), cbHandle.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, cbHandle);
				hasChanged = true;
			}
			// Date fields compare Date values, not text, through Util.hasChanged; pta is written
			// with the date-time helper below.
			if(Util.hasChanged(driver.getDate(birthDate.getTag().toString()), birthDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, birthDate);
				hasChanged = true;
			}
			// Sex position 0 means no selection. A selection differing from the stored index sends
			// the first character of the chosen item; clearing a stored value sends the literal
			// "NULL".
			if(sex.getSelectedItemPosition() != 0) {
				if(driver.getSexIndex() != sex.getSelectedItemPosition()) {
					xml.append(sex.getTag().toString()).append("=\"").append(sex.getSelectedItem().toString().charAt(0)).append("\" ");
					hasChanged = true;
				}
			}
			else {//If this is null clear out the value
				if(!Util.isEmptyString(driver.getString(sex.getTag().toString()))) {
					xml.append(sex.getTag().toString()).append("=\"").append("NULL").append("\" ");
					hasChanged = true;
				}
			}
			if(type.getSelectedItemPosition() != 0) {
				// In add mode any chosen type is sent, even when it matches the default's index;
				// in edit mode only a differing index is sent.
				if(MODE == 0 || (driver.getTypeIndex() != type.getSelectedItemPosition())) {
					xml.append(type.getTag().toString()).append("=\"").append(type.getSelectedItem().toString().charAt(0)).append("\" ");
					hasChanged = true;
				}
			}
			if(Util.hasChanged(driver.getDate(hazmatDate.getTag().toString()), hazmatDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, hazmatDate);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getDate(hm126Date.getTag().toString()), hm126Date.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, hm126Date);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getDate(pta.getTag().toString()), pta.getDate())) {
				XmlHelper.getDateTimeEditXmlForUpdate(xml, pta);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getDate(lastHomeDate.getTag().toString()), lastHomeDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, lastHomeDate);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getDate(nextHomeDate.getTag().toString()), nextHomeDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, nextHomeDate );
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getDate(hireDate.getTag().toString()), hireDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, hireDate);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getDate(licenseDate.getTag().toString()), licenseDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, licenseDate );
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getString(availableHours.getTag().toString()), availableHours.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, availableHours);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getString(availableDrivingHours.getTag().toString()), availableDrivingHours.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, availableDrivingHours);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getString(availableOnDutyHours.getTag().toString()), availableOnDutyHours.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, availableOnDutyHours);
				hasChanged = true;
			}
			// Compares the field text with the stored id, which is why changeEditMode strips the
			// display suffix from this field.
			if(Util.hasChanged(driver.getString(homeLocationId.getTag().toString()), homeLocationId.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, homeLocationId);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getString(licenseNumber.getTag().toString()), licenseNumber.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, licenseNumber);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getString(licenseState.getTag().toString()), licenseState.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, licenseState);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getString(fleetManagerId.getTag().toString()), fleetManagerId.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, fleetManagerId);
				hasChanged = true;
			}

			// Position 1 is read as true and any other position as false, so position 0 and 2 both
			// compare as false.
			if(Util.hasChanged(driver.getBoolean(doublesCertified.getTag().toString()).booleanValue(), (doublesCertified.getSelectedItemPosition() == 1) )) {
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, doublesCertified );
				hasChanged = true;
			}

			if(Util.hasChanged(driver.getBoolean(hazmatCertified.getTag().toString()).booleanValue(), (hazmatCertified.getSelectedItemPosition() == 1))) {
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, hazmatCertified);
				hasChanged = true;
			}
			if(Util.hasChanged(driver.getBoolean(active.getTag().toString()).booleanValue(), (active.getSelectedItemPosition() == 1))) {
				XmlHelper.getBooleanSpinnerXmlForUpdate(xml, active);
				hasChanged = true;
			}
			
			//Get the address/csz fields
			if(Util.hasChanged(driver.getString(address.getTag().toString()), address.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, address);
				hasChanged = true;
			}
			//Used the GeocodedCityEdit to get city/state/zip, it should have set the selected objects.
			if(csz.getCity() != null) {
				// Any city chosen through the picker counts as a change, even one equal to the
				// stored city; csz.getCity stays null until onActivityResult sets it.
				XmlHelper.getGeocodedCityEditXmlForUpdate(xml, csz, "city", "state", "zip");
				hasChanged = true;
			}

			
			// The element is closed even when nothing changed; callers check "hasChanged" before
			// using the XML.
			xml.append("/>");
			
			HashMap<String, Object> results = new HashMap<String, Object>();
			results.put("hasChanged", hasChanged);
			results.put("xml", xml.toString());
			
			return results;
		}
		
		/**
		 * Sends the change XML after checks: nothing changed shows a message and ends editing of an
		 * existing driver, and an empty last name blocks saving.
		 */
		private void sendUpdateRequest() {
			// Reads the change set once; the logged XML is the exact body the task will send.
			HashMap<String, Object> results = getChanges();
			boolean hasChanged = (Boolean) results.get("hasChanged");
			String xml = (String) results.get("xml");
			
			Log.i(Util.getTag(getActivity().getApplicationContext()), xml);
			
			if(!hasChanged) {
				((DriverActivity)getActivity()).showMessageToast("No values have changed.");
				// With no changes, editing an existing driver ends and MODE returns to display;
				// add mode stays open.
				if(MODE == 1) {
					changeEditMode(false);
					MODE = 2;
				}
			}
			//A last name is required to save
			else if(Util.isEmptyString(lastName.getText().toString())) {
				// The last name check runs only after a change is found, so an untouched form
				// never reaches it.
				Toast.makeText(getActivity(), "Driver name is required to save this record.", Toast.LENGTH_SHORT).show();
			}
			else {
				// Autogen settings come from the driver's "__autogen" value, which the default
				// driver fetched in add mode can carry.
				Long autogenSettings = driver.getLong("__autogen");
				if(MODE == 0 && autogenSettings != null) {
					if (AutoGenSettings.isAutogenActive(driver.getLong("__autogen"))) {
						// The city and state checks both test the single city/state/zip text,
						// since one widget holds all three; an empty field stops the save with the
						// first message that applies.
						if(AutoGenSettings.isCityRequired(autogenSettings) && Util.isEmptyString(csz.getText())) {
							Toast.makeText(getActivity(), "City is required to autogenerate the ID for this record.", Toast.LENGTH_SHORT).show();
							return;
						}
						else if(AutoGenSettings.isStateRequired(autogenSettings) && Util.isEmptyString(csz.getText())) {
							Toast.makeText(getActivity(), "State is required to autogenerate the ID for this record.", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
				// The request is sent only when LmeUtil.validateAutogenFieldValue returns false
				// for the typed id and these settings.
				if(!LmeUtil.validateAutogenFieldValue(autogenSettings, id.getText().toString(), driver, getActivity())) {
					new SendUpdateRequestTask().execute(xml);
				}
			}
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// A picked city is stored in the widget, which makes getChanges include city, state
			// and zip; a picked fleet manager replaces the field text with the returned "result"
			// extra.
			if(resultCode == Activity.RESULT_OK && requestCode == CITY_REQUEST) {
				//Set the city to the data that was returned from the city selection activity
				csz.setCity((RowCity)data.getSerializableExtra("CITY"));
			}
			else if (resultCode == Activity.RESULT_OK && requestCode == FLEET_MANAGER_REQUEST) {
				fleetManagerId.setText(data.getStringExtra("result"));
			}
		}
		
		/**
		 * Fetches the server's default values for a new driver so add mode starts from a filled
		 * record.
		 */
		class GetDefaultDriverTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected void onPreExecute() {
				// The dialog is stored in the shared static field, and this task's onPostExecute
				// dismisses it.
				pd = ProgressDialog.show(getActivity(), "", "Getting default driver information...");
			}
			
			@Override
			protected Void doInBackground(Void... arg0) {
				// Errors are only logged; the driver stays null and onPostExecute shows a message
				// instead of the form.
				try {
					//Now get the default values
					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/drivers/new", null);
					
					//Parse the retrieved data
					if(!request.isBodyEmpty() && request.code() < 400) {
						// Parsed only when the body is non-empty and the status is below 400;
						// otherwise the driver stays null.
						DriverParser parser = new DriverParser(DriverParser.DRIVER_DETAIL);
						List<RowDriver> drivers = parser.parseDataSet(request.body());
						
						//We should only get one driver back
						if(drivers.size() > 0) {
							// The first parsed record becomes the fragment's driver and is put
							// into the intent, so the activity's menu handlers see it.
							driver = drivers.get(0);
							getActivity().getIntent().putExtra("data", driver);
						}
					}
				}
				catch(Exception ex) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get default driver values.");
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void nothing) {
				pd.dismiss();
				// setupDisplay fills the widgets and disables them, then changeEditMode(true)
				// re-enables them; the reverse order would leave the form read-only.
				if(driver != null) {
					//Redraw the display
					setupDisplay();
					//Change to edit mode
					changeEditMode(true);
				}
				else {
					((DriverActivity)getActivity()).showMessageToast("Could not get default driver values.");
				}
			}
			
		}
		
		/**
		 * Sends the change XML in the background and returns true when the server accepts it,
		 * replacing the driver with the record the server sends back.
		 */
		class SendUpdateRequestTask extends AsyncTask<String, Void, Boolean> {
			/**
			 * Empty unless the server answers with a status of 400 or more, in which case it holds
			 * the response body to show.
			 */
			String message = "";

			@Override
			protected void onPreExecute() {
				// Shares the static dialog field with the default driver task.
				pd = ProgressDialog.show(getActivity(), "", "Updating driver...");
			}
			@Override
			protected Boolean doInBackground(String... xml) {

				// MODE is read on the background thread, so it reflects the mode when the task
				// runs.
				try {
					//Send the update request
					HttpRequest request;
					
					//Were doing an add
					if(MODE == 0) {
						// Adding uses a PUT to "/drivers/create"; editing uses "/drivers/update"
						// and asks for comments and contacts in the reply.
						request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/drivers/create", xml[0]);
					}
					//Were doing an edit
					else {
						HashMap<String, String> qparams = new HashMap<String, String>();
						qparams.put("includeComments", "true");
						qparams.put("includeContacts", "true");
						request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/drivers/update", qparams, xml[0]);
					}
					
					// An empty body is turned into an exception, so it ends up as a false result
					// with no server message.
					if(request.isBodyEmpty()) {
						throw new Exception("Driver data could not be received from the server.");
					}
					else {
						if(request.code() < 400) {
							DriverParser parser = new DriverParser(DriverParser.DRIVER_DETAIL);
							List<RowDriver> drivers = parser.parseDataSet(request.body());
							
							//We should only get one driver back
							if(drivers.size() > 0) {
								// The returned record replaces both the fragment's driver and the
								// intent extra, so later comparisons and menu actions use the
								// saved values.
								driver = drivers.get(0);
								getActivity().getIntent().putExtra("data", driver);
							}
							// Success is reported for any status below 400, even when no driver
							// was parsed from the body.
							return true;
						}
						else {
							message = request.body();
							return false;
						}
					}
				}
				catch(Exception ex) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to reload driver data due to " + ex.getMessage());
					return false;
				}
			}
			
			@Override
			protected void onPostExecute(Boolean updateSuccess) {
				// The dialog is dismissed before either branch, so it never stays open after the
				// task.
				pd.dismiss();
				if(updateSuccess) {

					if(MODE == 0) {
						//Show a toast that indicates success
						Toast.makeText(getActivity(), "Driver added successfully.", Toast.LENGTH_SHORT).show();
					}
					
					//Change back to display mode
					MODE = 2;
					// MODE is already 2 here, so setFieldsEnabled disables the id through its
					// general branch, and setupDisplay then redraws from the returned record.
					changeEditMode(false);
					//Redraw the display
					setupDisplay();
				}
				else {
					// A server error body is shown and logged; an empty message means an exception
					// or empty response and gives the generic text.
					if(!message.isEmpty()) {
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						Log.i(Util.getTag(getActivity().getApplicationContext()), "Return from WS: [" + message + "].");
					}
					else {
						Toast.makeText(getActivity(), "Unable to reload driver data. Please requery the driver manually.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
		/**
		 * Looks up a location by id, URL-encoded as UTF-8, and opens its screen with the first
		 * parsed record; failures only log and hide the progress bar.
		 */
		class LaunchLocationActivityTask extends AsyncTask<String, Void, List<RowLocation>> {

			@Override
			protected void onPreExecute() {
				pb.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected List<RowLocation>  doInBackground(String... params) {
				List<RowLocation> singleLocation = null;
				try {
					// The id is the only path segment after "/locations/", so encoding keeps
					// characters such as "/" from changing the path.
					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/locations/" + URLEncoder.encode(params[0], "UTF-8"), null);
					if(!request.isBodyEmpty()) {
						LocationParser parser = new LocationParser(LocationParser.LOCATION_DETAILS);
						singleLocation = parser.parseDataSet(request.body());
					}
				}
				catch(Exception ex) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
				}
				return singleLocation;
			}
			
			@Override
			protected void onPostExecute(List<RowLocation> singleLocation) {
				pb.setVisibility(View.GONE);
				// A null or empty result opens nothing.
				if(singleLocation != null && !singleLocation.isEmpty()) {
					Intent locationActivity = new Intent();
					locationActivity.setClass(getActivity().getApplicationContext(), LocationActivity.class);
					locationActivity.putExtra("data", singleLocation.get(0));
					startActivity(locationActivity);
				}
			}
		}
		
		/**
		 * Fetches the fleet manager user named by the driver's "fleet_manager" value, with
		 * comments included, and opens the user screen with the first parsed record.
		 */
		class GetFleetManagerTask extends AsyncTask<Void, Void, List<RowUsers>> {

			@Override
			protected void onPreExecute() {
				pb.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected List<RowUsers>  doInBackground(Void... params) {
				List<RowUsers> user = null;
				try {
					HashMap<String,String> qparams = new HashMap<String, String>();
					qparams.put("includeComments", "true");
					// Reads the fragment's current driver, so it uses the stored value even when
					// the field text shows more than the id.
					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/users/" + URLEncoder.encode(driver.getString("fleet_manager"), "UTF-8"), qparams);
					
					if(!request.isBodyEmpty()) {
						UserParser uParser = new UserParser(UserParser.USER_DETAIL);
						user = uParser.parseDataSet(request.body());
					}
				}
				catch(Exception ex) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
				}
				return user;
			}
			
			@Override
			protected void onPostExecute(List<RowUsers> user) {
				pb.setVisibility(View.GONE);
				// Nothing opens when the lookup failed or returned no user.
				if(user != null && !user.isEmpty()) {
					Intent userActivity = new Intent();
					userActivity.setClass(getActivity().getApplicationContext(), UserActivity.class);
					userActivity.putExtra("data", user.get(0));
					startActivity(userActivity);
				}
			}
		}
	}

	/**
	 * Supplies the pager pages and records the general fragment in the activity's frag field.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Captured once from MODE in the constructor, so later mode changes do not change the page
		 * count or the pages offered.
		 */
		boolean searchMode = false;
		boolean addMode = false;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			searchMode = (MODE == 3);
			addMode = (MODE == 0);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 1 and 2 return null in search or add mode, but getCount then reports one
			// page, so those positions are not requested.
			Fragment fragment = null;
			switch(position) {
			case 0:
				// The fragment is recorded as soon as it is created so menu actions can reach it.
				fragment = new DriverGeneralFragment();
				frag = (DriverGeneralFragment) fragment;
				break;
			case 1:
				if(!searchMode && !addMode)
					fragment = new ContactListFragment();
				break;
			case 2:
				if(!searchMode && !addMode)
					fragment = new CommentListFragment();
				break;
			}
			return fragment;
		}

		/**
		 * The pager can reuse a fragment already held by the FragmentManager, as after recreation,
		 * without calling getItem; recording it here too keeps frag pointing at the live page.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if(position == 0) {
				frag = (DriverGeneralFragment) item;
			}
			return item;
		}

		/**
		 * Three pages (general, contacts, comments) in edit and display modes; one in search or
		 * add mode.
		 */
		@Override
		public int getCount() {
			// Show 3 pages, or only the general page in search or add mode.
			return (!searchMode && !addMode) ? 3 : 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the default locale; positions outside 0 to 2 get null.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.activity_general_general_title).toUpperCase(l);
			case 1:
				return getString(R.string.activity_contacts_list_title).toUpperCase(l);
			case 2:
				return getString(R.string.activity_comments_list_title).toUpperCase(l);
			}
			return null;
		}
	}
	
	/**
	 * Hides the shared progress bar when run; it reads the static field, so it needs no activity
	 * reference.
	 */
	static class DismissProgressRunnable implements Runnable {
		@Override
		public void run() {
			pb.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Fetches the driver's current movement and opens its screen, or shows a message when none is
	 * found.
	 */
	class ShowCurrentMovementTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Built on the background thread and started in onPostExecute on the main thread; it stays
		 * null when the task returns false.
		 */
		Intent i;

		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {	
			try {
				// The movement id is appended to the path as given; a null id or a failed request
				// falls through to false.
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(),"/movements/" + params[0], null);
				if(!request.isBodyEmpty()) {
					MovementParser mParser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
					List<RowMovement> singleMovement = mParser.parseDataSet(request.body());
					// Only the first parsed movement is passed on; an empty list leads to the "No
					// current movement found." message.
					if(singleMovement.size() > 0) {
						i = new Intent();
						i.setClass(getApplicationContext(), MovementActivity.class);
						i.putExtra("data", singleMovement.get(0));
						return true;
					}
				}
			}
			catch(Exception ex) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to get current movement.");
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			pb.setVisibility(View.GONE);
			// Success means the intent was built, so it is safe to start here.
			if(success) {
				startActivity(i);
			}
			else {
				// Shown for every failure, whether the request failed, the body was empty or
				// nothing parsed.
				Toast.makeText(DriverActivity.this, "No current movement found." , Toast.LENGTH_SHORT).show();	
			}
		}
	}
}
