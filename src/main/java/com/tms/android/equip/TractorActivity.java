/*
 * Shows, adds, edits or searches one tractor record in a swipeable pager. The first page is a form
 * fragment, and the second page is a comment list in display and edit modes. The static MODE (0
 * add, 1 edit, 2 display, 3 search) comes from the launching intent's "mode" extra, and the
 * activity, fragment, menu handlers and background tasks all read and change it. Add mode fetches
 * defaults from the server and then switches into edit. Edit sends only the changed fields as one
 * XML element by PUT, then refills the form from the tractor the server returns. Search turns the
 * form into criteria for TractorSearchActivity. Menu items open related screens for the tractor
 * stored in the intent's "data" extra, and ContextWrapper.META permissions decide which items are
 * visible.
 */
package com.tms.android.equip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import com.tms.android.dsp.LocateActivity;
import com.tms.android.dsp.MovementActivity;
import com.tms.android.dsp.PreassignmentListActivity;
import com.tms.android.dsp.report.ParamEquipmentRevenue;
import com.tms.android.general.CommentListFragment;
import com.tms.android.general.UserActivity;
import com.tms.android.imaging.ImagesListActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.activities.ThumbListActivity;
import com.tms.android.lib.filters.DateInputFilter;
import com.tms.android.lib.filters.DecimalInputFilter;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowTractor;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.DriverParser;
import com.tms.android.lib.parsers.MovementParser;
import com.tms.android.lib.parsers.TractorParser;
import com.tms.android.lib.parsers.UserParser;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the pager and the options menu. The general fragment calls back into it through
 * getActivity casts (setEditMode, showMessageToast), and menu actions call into the fragment
 * through frag.
 */
public class TractorActivity extends LmeActivity {
	/**
	 * Request codes that tell onActivityResult which picker returned. Each ThumbEdit button starts
	 * its picker with its own code.
	 */
	static final int TYPE_REQUEST = 1;
	static final int DRIVER_REQUEST= 2;
	static final int TEAM_DRIVER_REQUEST = 3;
	static final int DISPATCHER_REQUEST = 4;
	static final int OWNER_REQUEST = 5;
	static final int FLEET_REQUEST = 6;
	
	// 0 = add, 1 = edit, 2 = display, 3 = search
	static int MODE;
	
	/**
	 * Drives which menu items onCreateOptionsMenu shows. The fragment sets it through setEditMode,
	 * and the menu forces it to true when MODE is 0.
	 */
	boolean editMode;
	Intent i;
	/**
	 * Tractor from the intent's "data" extra. It is written into the saved instance state under
	 * "tractor".
	 */
	RowTractor tractor;
	/**
	 * Set by the pager adapter. The menu handlers and the back key call into it, so the first page
	 * must have been created before any of them runs.
	 */
	TractorGeneralFragment frag;
	
	/**
	 * One progress bar shared by the lookup tasks of both classes. Each task shows it in
	 * onPreExecute and hides it in onPostExecute.
	 */
	static ProgressBar pb;
	/**
	 * Blocking dialog for the default-fetch and update tasks. Each of those tasks assigns a new
	 * dialog here and dismisses it when it finishes.
	 */
	static ProgressDialog pd;
	static boolean updateSucces = false;
	
	static Handler uiHandler = new Handler();
	/**
	 * Single filter arrays, so the same filter instances are set on every field that uses them.
	 */
	static InputFilter[] decimalFilter = {new DecimalInputFilter()};
	static InputFilter[] dateFilter = {new DateInputFilter()};
	
	SectionsPagerAdapter mSectionsPagerAdapter;
	
	ViewPager mViewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_view_pager);

		// Null when the intent carries no "data" extra, as in search mode.
		this.tractor = (RowTractor)this.getIntent().getSerializableExtra("data");
		this.i = this.getIntent();

		pb = (ProgressBar)findViewById(R.id.progressBar);
		// Hidden until a background lookup starts.
		pb.setVisibility(View.GONE);

		// Defaults to 2 (display) when no "mode" extra is given. This must run before the adapter
		// is built, because the adapter's constructor copies MODE to decide how many pages there
		// are.
		MODE = i.getIntExtra("mode", 2);
		
		// Create the adapter that will return a fragment for each section
		// of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}
	
	/**
	 * The form page. It is a static nested class, so it reaches the activity only through
	 * getActivity and the static fields. Each injected view's tag is the RowTractor key it shows,
	 * and the XML helpers write the update attributes from those same views. setupDisplay fills
	 * the views from tractor, changeEditMode unlocks them, and getChanges compares them back
	 * against tractor.
	 */
	public static class TractorGeneralFragment extends Fragment {
		View rootView;
		Activity activity;
		Intent i;
		/**
		 * Rows naming fields the user may not edit. Each row's "item" is matched against view
		 * tags, and the match is applied only when editing starts.
		 */
		List<TableRow> perms;
		
		// Editable Views
		@InjectView(R.id.id) EditText tractorId;
		@InjectView(R.id.type) ThumbEdit type;
		@InjectView(R.id.make) EditText make;
		@InjectView(R.id.model) EditText model;
		@InjectView(R.id.year) EditText year;
		@InjectView(R.id.owner) ThumbEdit owner;
		@InjectView(R.id.serialNumber) EditText serialNumber;
		@InjectView(R.id.weight) EditText weight;
		@InjectView(R.id.tag) EditText tag;
		@InjectView(R.id.tagState) EditText tagState;
		@InjectView(R.id.tagExpiration) DateEdit tagExpiration;
		@InjectView(R.id.liabilityAmount) CurrencyEdit liabilityAmount;
		@InjectView(R.id.liabilityStartDate) DateEdit liabilityStartDate;
		@InjectView(R.id.liabilityEndDate) DateEdit liabilityEndDate;
		@InjectView(R.id.isLiabilityInsured) Spinner liabilityInsured;
		@InjectView(R.id.serviceStatus) Spinner serviceStatus;
		@InjectView(R.id.inspectionDate) DateEdit inspectionDate;
		@InjectView(R.id.inServiceDate) DateEdit inServiceDate;
		@InjectView(R.id.outOfServiceDate) DateEdit outOfServiceDate;
		@InjectView(R.id.assignedDriver) ThumbEdit assignedDriver;
		@InjectView(R.id.teamDriver) ThumbEdit teamDriver;
		@InjectView(R.id.dispatcher) ThumbEdit dispatcher;
		@InjectView(R.id.whoToPay) Spinner whoToPay;
		@InjectView(R.id.fleet) ThumbEdit fleet;
		@InjectView(R.id.lastPosition) EditText lastPosition;
		
		/**
		 * User record for the dispatcher. When present, its text is shown instead of the raw
		 * dispatcher value.
		 */
		RowUsers dispatcherUser;
		
		boolean searchMode;
		/**
		 * A tractor already held by this instance, for example one set by a background task, is
		 * kept in preference to the intent copy.
		 */
		RowTractor tractor;
		
		/**
		 * Container of every form row. It is used to hide configured fields and to read search
		 * values.
		 */
		@InjectView(R.id.tableLayout) TableLayout tableLayout;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			this.rootView = inflater.inflate(R.layout.fragment_tractor_general, container, false);
			// Injection must happen before any of the view fields below is touched.
			ButterKnife.inject(this, rootView);
			
			this.activity = this.getActivity();
			this.i = this.activity.getIntent();
			
			if(this.tractor == null)
				this.tractor = (RowTractor) this.i.getSerializableExtra("data");

			// Copied once here. Only the currency field receives it.
			this.searchMode = MODE == 3;

			// Tractor Type
			this.type.setThumbKind("TRACTOR_EQUIPTYPE");
			// The type picker lists entries of kind TRACTOR_EQUIPTYPE in ThumbListActivity. The
			// chosen value comes back through onActivityResult with TYPE_REQUEST.
			this.type.getIntent().setClass(this.getActivity().getApplicationContext(), ThumbListActivity.class);
			this.type.setButtonOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Only a focusable field opens its picker, so the button does nothing until
					// setFieldsEnabled or changeEditMode makes the field editable. The same check
					// guards every picker below.
					if(type.getEditText().isFocusable())
						startActivityForResult(type.getIntent(), TYPE_REQUEST);
				}
			});
			// Fleet
			this.fleet.setThumbKind("TRACTOR_FLEET_ACTIVE");
			this.fleet.getIntent().setClass(this.getActivity().getApplicationContext(), ThumbListActivity.class);
			this.fleet.setButtonOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if(fleet.getEditText().isFocusable())
						startActivityForResult(fleet.getIntent(), FLEET_REQUEST);
				}
			});
			// Owner
			this.owner.setThumbKind("DRIVER_PAYEE");
			// No activity class is set here for the owner or the dispatcher, so their pickers
			// start the intent exactly as the ThumbEdit provides it.
			this.owner.setButtonOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if(owner.getEditText().isFocusable())
						startActivityForResult(owner.getIntent(), OWNER_REQUEST);
				}
			});
			// Assigned Driver
			this.assignedDriver.getIntent().setClass(this.getActivity().getApplicationContext(), DriverThumbListActivity.class);
			this.assignedDriver.setThumbKind("DRIVER_ALL");
			this.assignedDriver.setButtonOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if(assignedDriver.getEditText().isFocusable())
						startActivityForResult(assignedDriver.getIntent(), DRIVER_REQUEST);
				}
			});
			// Team Driver
			this.teamDriver.getIntent().setClass(this.getActivity().getApplicationContext(), DriverThumbListActivity.class);
			this.teamDriver.setThumbKind("DRIVER_ALL");
			this.teamDriver.setButtonOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if(teamDriver.getEditText().isFocusable())
						startActivityForResult(teamDriver.getIntent(), TEAM_DRIVER_REQUEST);
				}
			});
			// Dispatcher
			this.dispatcher.setThumbKind("USER");
			this.dispatcher.setButtonOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if(dispatcher.getEditText().isFocusable())
						startActivityForResult(dispatcher.getIntent(), DISPATCHER_REQUEST);
				}
			});
			
			// Never typed into. In display mode it can act as a map link instead.
			this.lastPosition.setFocusable(false);
			this.liabilityAmount.setSearchMode(this.searchMode);
			
			// Input filters
			this.weight.setFilters(decimalFilter);
			// Date fields filter the EditText inside the DateEdit, not the DateEdit itself.
			this.liabilityStartDate.getEditText().setFilters(dateFilter);
			this.liabilityEndDate.getEditText().setFilters(dateFilter);
			this.inspectionDate.getEditText().setFilters(dateFilter);
			this.inServiceDate.getEditText().setFilters(dateFilter);
			this.outOfServiceDate.getEditText().setFilters(dateFilter);
			this.tagExpiration.getEditText().setFilters(dateFilter);
			
			// Get Permissions
			this.perms = ContextWrapper.META.getTableEditDenies("tractor");
			
			// Set Hidden/Visible Fields
			LmeUtil.setFieldsHidden(this.tableLayout, "tractor");
			
			// Search gives an empty editable form. Add fills the form only later, when the default
			// fetch completes in onPostExecute. Every other mode, including 1, starts read-only
			// from tractor, and edit mode is entered later through changeEditMode.
			if (MODE == 3)
				this.setupSearch();
			else if(MODE == 0)
				new GetDefaultTractorTask().execute();
			else
				this.setupDisplay();
			
			return rootView;
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clears the injected view references once the fragment is destroyed.
			ButterKnife.reset(this);
		}
		
		/**
		 * Locks the fields and fills every view from tractor. Driver, dispatcher and last position
		 * become blue links where a target exists and the user may open it. It is also called
		 * after a successful save and after discarding edits, so the form shows the stored record
		 * again. It needs a tractor, from this field or the intent.
		 */
		private void setupDisplay() {
			this.setFieldsEnabled(false);
			this.activity.setTitle("Tractor");
			
			int linkBlue = this.getResources().getColor(R.color.link_blue);
			
			if(this.tractor == null)
				this.tractor = (RowTractor) this.getActivity().getIntent().getSerializableExtra("data");
			
			this.dispatcherUser = this.tractor.getDispatcherUser();
			
			this.tractorId.setText(this.tractor.getId());
			// Values are looked up by each view's tag, so a layout tag must equal the RowTractor
			// key it shows.
			this.owner.setText(this.tractor.getString(this.owner.getTag().toString()));
			this.owner.setThumbVisible(false);
			this.serialNumber.setText(this.tractor.getString(this.serialNumber.getTag().toString()));
			this.weight.setText(this.tractor.getString(this.weight.getTag().toString()));
			// true selects position 1 and false selects position 2. getChanges reads position 1 as
			// insured, so this order must match it.
			this.liabilityInsured.setSelection(this.tractor.getBoolean(this.liabilityInsured.getTag().toString()).booleanValue()?1:2);
			this.liabilityAmount.setCurrency(this.tractor.getCurrency(this.liabilityAmount.getTag().toString()));
			this.liabilityStartDate.setDate(this.tractor.getDate(this.liabilityStartDate.getTag().toString()));
			// setDisplayMode is applied after setDate on each date field, so the field shows the
			// loaded date read-only.
			this.liabilityStartDate.setDisplayMode();
			this.liabilityEndDate.setDate(this.tractor.getDate(this.liabilityEndDate.getTag().toString()));
			this.liabilityEndDate.setDisplayMode();
			this.inspectionDate.setDate(this.tractor.getDate(this.inspectionDate.getTag().toString()));
			this.inspectionDate.setDisplayMode();
			this.inServiceDate.setDate(this.tractor.getDate(this.inServiceDate.getTag().toString()));
			this.inServiceDate.setDisplayMode();
			this.outOfServiceDate.setDate(this.tractor.getDate(this.outOfServiceDate.getTag().toString()));
			this.outOfServiceDate.setDisplayMode();
			
			RowDriver driver1 = this.tractor.getDriver1();
			if(driver1 != null) {
				this.assignedDriver.setText(driver1.toString());
			}
			this.assignedDriver.setThumbVisible(false);
			
			RowDriver driver2 = this.tractor.getDriver2();
			if(driver2 != null) {
				this.teamDriver.setText(driver2.toString());
			}
			this.teamDriver.setThumbVisible(false);
			
			// Shows "code : description" when a description exists. For example, fleet "F1" with
			// description "North" shows "F1 : North", and with no description it shows just "F1".
			// Entering edit mode splits on " : " to leave the code alone.
			if(!Util.isEmptyString(this.tractor.getString(this.fleet.getTag().toString()))) {
				StringBuilder builder = new StringBuilder(this.tractor.getString(this.fleet.getTag().toString()));
				if(!Util.isEmptyString(this.tractor.getString("__fleetDescr")))
					builder.append(" : ").append(this.tractor.getString("__fleetDescr"));
				this.fleet.setText(builder.toString());
			}
			this.fleet.setThumbVisible(false);

			// Both spinners are positioned by matching the stored description text against their
			// items.
			this.serviceStatus.setSelection(Util.getSpinnerPosition(this.serviceStatus, this.tractor.getString("__serviceStatusDescr")));
			this.whoToPay.setSelection(Util.getSpinnerPosition(this.whoToPay, this.tractor.getString("__payOwnerDescr")));
			
			this.lastPosition.setText(this.tractor.getString("__lastPosition"));
			// Becomes a link only when a latitude is present. Without one it stays black so it
			// does not look clickable.
			if(!Util.isEmptyString(tractor.getString("__latitude"))) {
				this.lastPosition.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Only open the map while displaying
						if (TractorActivity.MODE == 2) {
							Intent intent = new Intent(Intent.ACTION_VIEW, 
									Uri.parse("geo:0,0?q=" + tractor.getString("__latitude") + "," + tractor.getString("__longitude")));
							startActivity(intent);
						}
					}
				});
			} else {
				this.lastPosition.setTextColor(Color.BLACK);
			}
			
			// Composes "code : description". For example, type_of "ST" with description "Sleeper"
			// gives "ST : Sleeper". When only the code is present the text ends with " : ", and
			// the split in changeEditMode still leaves "ST".
			StringBuilder typeString = new StringBuilder();
			if(!Util.isEmptyString(tractor.getString("type_of")))
				typeString.append(tractor.getString("type_of")).append(" : ");
			if(!Util.isEmptyString(tractor.getString("__typeOfDescr")))
				typeString.append(tractor.getString("__typeOfDescr"));
			this.type.setText(typeString.toString());
			this.type.setThumbVisible(false);
			
			this.model.setText(this.tractor.getString(this.model.getTag().toString()));
			this.make.setText(this.tractor.getString(this.make.getTag().toString()));
			this.year.setText(this.tractor.getString(this.year.getTag().toString()));
			this.tag.setText(this.tractor.getString(this.tag.getTag().toString()));
			this.tagState.setText(this.tractor.getString(this.tagState.getTag().toString()));
			this.tagExpiration.setDate(this.tractor.getDate(this.tagExpiration.getTag().toString()));
			this.tagExpiration.setDisplayMode();
			
			// The driver name becomes a link only if a name was shown and the driver screen is
			// allowed. A click looks the driver up by id, then opens the driver screen.
			if(!Util.isEmptyString(this.assignedDriver.getText())) {
				if(ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryDriver")) {
					this.assignedDriver.setFocusable(true);
					this.assignedDriver.getEditText().setTextColor(linkBlue);
					this.assignedDriver.getEditText().setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							launchDriverActivity(tractor.getString("driver1_id"));
						}
					});
				} else {
					this.assignedDriver.getEditText().setTextColor(Color.BLACK);
				}
			}
			
			if(!Util.isEmptyString(this.teamDriver.getText())) {
				if(ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryDriver")) {
					this.teamDriver.setFocusable(true);
					this.teamDriver.getEditText().setTextColor(linkBlue);
					this.teamDriver.getEditText().setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							launchDriverActivity(tractor.getString("driver2_id"));
						}
					});	
				} else {
					this.teamDriver.getEditText().setTextColor(Color.BLACK);
				}
			}
			
			this.dispatcher.setThumbVisible(false);
			
			// Any exception while showing the dispatcher is logged at info level, and the rest of
			// the display stays as already set.
			try {
				if(!Util.isEmptyString(this.tractor.getString("dispatcher"))) {
					if(this.dispatcherUser != null)
						this.dispatcher.setText(this.dispatcherUser.toString());
					else
						this.dispatcher.setText(this.tractor.getString("dispatcher"));

					// Clicking the dispatcher fetches the user record and opens UserActivity, but
					// only when the user screen is allowed.
					if(ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser")) {
						if(!Util.isEmptyString(this.dispatcher.getText())) {
							this.dispatcher.setFocusable(true);
							this.dispatcher.getEditText().setTextColor(linkBlue);
							this.dispatcher.getEditText().setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {
									new DispatcherOnClickTask().execute();
								}
							});
						}
					} else {
						this.dispatcher.getEditText().setTextColor(Color.BLACK);
					}
				}
			} catch(Exception ex) {
				Log.i(Util.getTag(this.getActivity().getApplicationContext()), ex.getMessage());
			}
		}
		
		/**
		 * The driver lookup runs off the main thread. The driver screen opens only if the lookup
		 * returns at least one driver.
		 */
		private void launchDriverActivity(String id) {
			new LaunchDriverActivityTask().execute(id);
		}
		
		/**
		 * Spinners are locked with setEnabled and text fields with setFocusable. The id field is
		 * handled last and overrides its earlier line: in edit mode it stays disabled whatever
		 * enabled is, and in other modes it follows enabled.
		 */
		private void setFieldsEnabled(boolean enabled) {
			this.liabilityInsured.setEnabled(enabled);
			this.serviceStatus.setEnabled(enabled);
			this.whoToPay.setEnabled(enabled);
			
			this.tractorId.setFocusable(enabled);	
			this.type.setFocusable(enabled);
			this.model.setFocusable(enabled);
			this.make.setFocusable(enabled);
			this.year.setFocusable(enabled);
			this.owner.setFocusable(enabled);
			this.owner.setFocusableInTouchMode(enabled);
			this.serialNumber.setFocusable(enabled);
			this.weight.setFocusable(enabled);
			this.tag.setFocusable(enabled);
			this.tagState.setFocusable(enabled);
			this.tagExpiration.setFocusable(enabled);
			this.liabilityAmount.setEditEnabled(enabled);
			this.liabilityStartDate.setFocusable(enabled);
			this.liabilityEndDate.setFocusable(enabled);
			this.inspectionDate.setFocusable(enabled);
			this.inServiceDate.setFocusable(enabled);
			this.outOfServiceDate.setFocusable(enabled);
			this.assignedDriver.setFocusable(enabled);
			this.assignedDriver.setFocusableInTouchMode(enabled);
			this.teamDriver.setFocusable(enabled);
			this.teamDriver.setFocusableInTouchMode(enabled);
			this.dispatcher.setFocusable(enabled);
			this.dispatcher.setFocusableInTouchMode(enabled);
			this.fleet.setFocusable(enabled);
			
			// The id of an existing tractor can't be edited
			if(MODE == 1) {
				this.tractorId.setEnabled(false);
				this.tractorId.setFocusableInTouchMode(false);
			} else {
				this.tractorId.setFocusable(enabled);
				this.tractorId.setFocusableInTouchMode(enabled);
				this.tractorId.setEnabled(enabled);
			}
		}
		
		/**
		 * Makes every field editable for entering criteria. Date fields switch to search mode,
		 * every picker button shows, and the last-position row is hidden because it takes no
		 * search value.
		 */
		private void setupSearch() {
			this.setFieldsEnabled(true);
			this.activity.setTitle("Tractor Search");

			this.owner.getEditText().setTextColor(Color.BLACK);
			this.dispatcher.getEditText().setTextColor(Color.BLACK);
			this.assignedDriver.getEditText().setTextColor(Color.BLACK);
			this.teamDriver.getEditText().setTextColor(Color.BLACK);
			this.lastPosition.setTextColor(Color.BLACK);
			
			this.tagExpiration.setSearchMode();
			this.inServiceDate.setSearchMode();
			this.outOfServiceDate.setSearchMode();
			this.inspectionDate.setSearchMode();
			this.liabilityStartDate.setSearchMode();
			this.liabilityEndDate.setSearchMode();

			this.type.setThumbVisible(true);
			this.fleet.setThumbVisible(true);
			this.assignedDriver.setThumbVisible(true);
			this.teamDriver.setThumbVisible(true);
			this.dispatcher.setThumbVisible(true);
			this.owner.setThumbVisible(true);
			
			// The currency field's inner edit accepts decimals only while searching.
			this.liabilityAmount.getEdit().setFilters(decimalFilter);
			
			this.rootView.findViewById(R.id.tableRowLastPosition).setVisibility(View.GONE);
		}
		
		private void performSearch() {
	    	// Reads the current values from every row in tableLayout, and
	    	// RowTractor.buildSearchXml turns them into request parameters. Each parameter is
	    	// logged at debug level before TractorSearchActivity receives the map as "params".
	    	HashMap<String, String> params = RowTractor.buildSearchXml(LmeUtil.getSearchValuesAsMap(this.tableLayout));


	    	for(String s : params.keySet())
	    		Log.d(Util.getTag(this.getActivity().getApplicationContext()), s + ": " + params.get(s));

	    	Intent searchIntent = new Intent();
	    	searchIntent.setClass(this.getActivity().getApplicationContext(), TractorSearchActivity.class);
			searchIntent.putExtra("params", params);
			startActivity(searchIntent);
		}
		
		/**
		 * Updates the activity's editMode and rebuilds the menu, so Send and Cancel swap with
		 * Edit. Entering edit strips the descriptions from picker texts, because getChanges
		 * compares that text with the stored code. Leaving edit only relocks the views and
		 * recolours the links; callers that need the descriptions back call setupDisplay
		 * themselves.
		 */
		private void changeEditMode(Boolean editMode) {
			((TractorActivity)this.getActivity()).setEditMode(editMode);
            ActivityCompat.invalidateOptionsMenu(this.getActivity());
			
            this.setFieldsEnabled(editMode);
            
			this.type.setThumbVisible(editMode);
			this.fleet.setThumbVisible(editMode);
			this.model.setFocusableInTouchMode(editMode);		
			this.year.setFocusableInTouchMode(editMode);
			this.make.setFocusableInTouchMode(editMode);
			this.owner.setThumbVisible(editMode);
			this.whoToPay.setEnabled(editMode);
			this.serialNumber.setFocusableInTouchMode(editMode);
			this.weight.setFocusableInTouchMode(editMode);
			this.tag.setFocusableInTouchMode(editMode);
			this.tagState.setFocusableInTouchMode(editMode);
			this.liabilityInsured.setEnabled(editMode);
			this.liabilityAmount.setEditEnabled(editMode);
			// The currency button is enabled only outside edit mode.
			this.liabilityAmount.setButtonEnabled(!editMode);
			this.liabilityAmount.getEdit().setFocusableInTouchMode(editMode);
			this.serviceStatus.setEnabled(editMode);
			this.assignedDriver.setThumbVisible(editMode);
			this.teamDriver.setThumbVisible(editMode);
			this.dispatcher.setThumbVisible(editMode);
			this.fleet.setFocusableInTouchMode(editMode);
			
			// setEditPermissions runs last so its locks override the general unlocking above.
			if(editMode) {
				this.tagExpiration.setEditMode();
				this.liabilityStartDate.setEditMode();
				this.liabilityEndDate.setEditMode();
				this.inspectionDate.setEditMode();
				this.inServiceDate.setEditMode();
				this.outOfServiceDate.setEditMode();
				
				this.assignedDriver.getEditText().setTextColor(Color.BLACK);
				this.teamDriver.getEditText().setTextColor(Color.BLACK);
				this.dispatcher.getEditText().setTextColor(Color.BLACK);
				this.lastPosition.setTextColor(Color.BLACK);
				
				if(!Util.isEmptyString(this.type.getText())) {
					// For example, "F1 : North" becomes "F1". A text without " : " is kept whole.
					String tokens[] = this.type.getText().split(" : ");
					this.type.setText(tokens[0]);
				}

				if(!Util.isEmptyString(this.dispatcher.getText())) {
					String tokens[] = this.dispatcher.getText().split(" : ");
					this.dispatcher.setText(tokens[0]);
				}
				
				if(!Util.isEmptyString(this.fleet.getText())) {
					String tokens[] = this.fleet.getText().split(" : ");
					this.fleet.setText(tokens[0]);
				}
				
				if(!Util.isEmptyString(this.assignedDriver.getText())) {
					String tokens[] = this.assignedDriver.getText().split(" : ");
					this.assignedDriver.setText(tokens[0]);
				}
				
				if(!Util.isEmptyString(this.teamDriver.getText())) {
					String tokens[] = this.teamDriver.getText().split(" : ");
					this.teamDriver.setText(tokens[0]);
				}
				
				this.setEditPermissions();
			} else {
				this.tagExpiration.setDisplayMode();
				this.liabilityStartDate.setDisplayMode();
				this.liabilityEndDate.setDisplayMode();
				this.inspectionDate.setDisplayMode();
				this.inServiceDate.setDisplayMode();
				this.outOfServiceDate.setDisplayMode();
				
				int linkBlue = this.getResources().getColor(R.color.link_blue);
				this.assignedDriver.getEditText().setTextColor(linkBlue);
				this.teamDriver.getEditText().setTextColor(linkBlue);
				this.dispatcher.getEditText().setTextColor(linkBlue);
				this.lastPosition.setTextColor(linkBlue);
			}
		}
		
		/**
		 * For each deny row, the first view whose tag equals the row's "item" is locked, and items
		 * matching no view are ignored. The id and model fields have no branch here, so they stay
		 * unlocked.
		 */
		private void setEditPermissions() {
			for(TableRow row : this.perms) {
				if(row.getString("item").equals(this.type.getTag().toString()))
					this.type.setDisplayMode();
				else if(row.getString("item").equals(this.year.getTag().toString()))
					this.year.setFocusableInTouchMode(false);
				else if(row.getString("item").equals(this.make.getTag().toString()))
					this.make.setFocusableInTouchMode(false);
				else if(row.getString("item").equals(this.owner.getTag().toString()))
					this.owner.setDisplayMode();
				else if(row.getString("item").equals(this.whoToPay.getTag().toString()))
					this.whoToPay.setEnabled(false);
				else if(row.getString("item").equals(this.serialNumber.getTag().toString()))
					this.serialNumber.setFocusableInTouchMode(false);
				else if(row.getString("item").equals(this.weight.getTag().toString()))
					this.weight.setFocusableInTouchMode(false);
				else if(row.getString("item").equals(this.tag.getTag().toString()))
					this.tag.setFocusableInTouchMode(false);
				else if(row.getString("item").equals(this.tagState.getTag().toString()))
					this.tagState.setFocusableInTouchMode(false);
				else if(row.getString("item").equals(this.tagExpiration.getTag().toString()))
					this.tagExpiration.setDisplayMode();
				else if(row.getString("item").equals(this.liabilityInsured.getTag().toString()))
					this.liabilityInsured.setEnabled(false);
				else if(row.getString("item").equals(this.liabilityAmount.getTag().toString())) {
					this.liabilityAmount.setEditEnabled(false);
					this.liabilityAmount.setButtonEnabled(false);
					// Locks the currency value in all three ways changeEditMode opened it:
					// editing, the button and touch focus.
					this.liabilityAmount.getEdit().setFocusableInTouchMode(false);
				}
				else if(row.getString("item").equals(this.liabilityStartDate.getTag().toString()))
					this.liabilityStartDate.setDisplayMode();
				else if(row.getString("item").equals(this.liabilityEndDate.getTag().toString()))
					this.liabilityEndDate.setDisplayMode();
				else if(row.getString("item").equals(this.inspectionDate.getTag().toString()))
					this.inspectionDate.setDisplayMode();
				else if(row.getString("item").equals(this.serviceStatus.getTag().toString()))
					this.serviceStatus.setEnabled(false);
				else if(row.getString("item").equals(this.inServiceDate.getTag().toString()))
					this.inServiceDate.setDisplayMode();
				else if(row.getString("item").equals(this.outOfServiceDate.getTag().toString()))
					this.outOfServiceDate.setDisplayMode();
				else if(row.getString("item").equals(this.assignedDriver.getTag().toString()))
					this.assignedDriver.setDisplayMode();
				else if(row.getString("item").equals(this.teamDriver.getTag().toString()))
					this.teamDriver.setDisplayMode();
				else if(row.getString("item").equals(this.dispatcher.getTag().toString()))
					this.dispatcher.setDisplayMode();
				else if(row.getString("item").equals(this.fleet.getTag().toString()))
					this.fleet.setDisplayMode();
			}
		}

		private void cancelEdit() {
			// getChanges returns null when a spinner is still on its first item. That counts as a
			// change, so cancel asks before the edits are thrown away.
			HashMap<String,Object> changes = this.getChanges();
			// With no changes, an edit returns to display mode (MODE 1 to 2) and an add closes the
			// screen. Any change, or a null result, brings up the confirmation dialog.
			if(changes != null && !(Boolean)changes.get("hasChanged")) {
				if (MODE == 1) {
					this.changeEditMode(false);
					MODE = 2;
				} else if (MODE == 0) {
					this.getActivity().finish();
				}
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());

				alert.setMessage(this.getResources().getString(R.string.cancel_message));
				alert.setCancelable(true).setPositiveButton(this.getResources().getString(R.string.menu_discard), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (MODE == 1) {
									changeEditMode(false);
									MODE = 2;
									// Refilling from tractor throws away the edits and restores
									// the descriptions that edit mode stripped.
									setupDisplay();
								} else if (MODE == 0) {
									getActivity().finish();
								}
							}
						})
						.setNegativeButton(this.getResources().getString(R.string.menu_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		}

		/**
		 * Builds one element such as <tractor id="T1" make="B" /> that carries the id plus only
		 * the fields whose value differs from tractor. For example, stored make "A" and typed "B"
		 * adds make="B" and sets hasChanged. It returns a map of "hasChanged" and "xml", or null
		 * with a toast when service status or who-to-pay is at position 0.
		 */
		private HashMap<String,Object> getChanges() {
			HashMap<String,Object> results = null;
			
			boolean hasChanged = false;
			StringBuilder xml = new StringBuilder("<tractor ");
			
			// The id is always sent: the stored id for an existing tractor, or the typed id in add
			// mode.
			if(!Util.isEmptyString(this.tractor.getId()))
				xml.append("id=\"").append(this.tractor.getId()).append("\" ");
			else
				XmlHelper.getEditTextXmlForUpdate(xml, this.tractorId);

			if(Util.hasChanged(this.tractor.getString(this.make.getTag().toString()), this.make.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, this.make);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getString(this.model.getTag().toString()), this.model.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, this.model);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getString(this.year.getTag().toString()), this.year.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, this.year);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getString(this.serialNumber.getTag().toString()), this.serialNumber.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, this.serialNumber);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getString(this.weight.getTag().toString()), this.weight.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, this.weight);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getString(this.tag.getTag().toString()), this.tag.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, this.tag);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getString(this.tagState.getTag().toString()), this.tagState.getText().toString())) {
				XmlHelper.getEditTextXmlForUpdate(xml, this.tagState);
				hasChanged = true;
			}
			
			// Picker fields compare their plain text with the stored code, which matches only
			// because edit mode has stripped the " : description" part.
			if(Util.hasChanged(this.tractor.getString(this.fleet.getTag().toString()), this.fleet.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, this.fleet);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getDate(this.inServiceDate.getTag().toString()), this.inServiceDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, this.inServiceDate);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getDate(this.outOfServiceDate.getTag().toString()), this.outOfServiceDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, this.outOfServiceDate);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getDate(this.inspectionDate.getTag().toString()), this.inspectionDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, this.inspectionDate);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getDate(this.tagExpiration.getTag().toString()), this.tagExpiration.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, this.tagExpiration);
				hasChanged = true;
			}

			if(Util.hasChanged(this.tractor.getDate(this.liabilityStartDate.getTag().toString()), this.liabilityStartDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, this.liabilityStartDate);
				hasChanged = true;
			}	

			if(Util.hasChanged(this.tractor.getDate(this.liabilityEndDate.getTag().toString()), this.liabilityEndDate.getDate())) {
				XmlHelper.getDateEditXmlForUpdate(xml, this.liabilityEndDate);
				hasChanged = true;
			}

			if(Util.hasChanged(this.tractor.getString(this.type.getTag().toString()), this.type.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, this.type);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getString(this.owner.getTag().toString()), this.owner.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, this.owner);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getString(this.assignedDriver.getTag().toString()), this.assignedDriver.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, this.assignedDriver);
				hasChanged = true;
			}
			
			if(Util.hasChanged(this.tractor.getString(this.teamDriver.getTag().toString()), this.teamDriver.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, this.teamDriver);
				hasChanged = true;
			}			
			
			if(Util.hasChanged(this.tractor.getString(this.dispatcher.getTag().toString()), this.dispatcher.getText())) {
				XmlHelper.getThumbEditXmlForUpdate(xml, this.dispatcher);
				hasChanged = true;
			}

			// Position 0 counts as no choice, so no result is built and the form stays open.
			if(this.serviceStatus.getSelectedItemPosition() == 0) {
				((TractorActivity)this.getActivity()).showMessageToast("You must select a valid service status.");
			} else {
				// Compares first characters only. A missing stored value defaults to " " so that
				// charAt(0) still works, and the first character of the selected item is what gets
				// sent.
				if(Util.hasChanged(this.tractor.getString(this.serviceStatus.getTag().toString(), " ").charAt(0), this.serviceStatus.getSelectedItem().toString().charAt(0))) {
					String val = String.valueOf(this.serviceStatus.getSelectedItem().toString().charAt(0));
					xml.append(this.serviceStatus.getTag().toString()).append("=\"").append(XmlHelper.protectSpecialCharacters(val)).append("\" ");
					hasChanged = true;
				}

				if(this.whoToPay.getSelectedItemPosition() == 0) {
					((TractorActivity)this.getActivity()).showMessageToast("You must select who to pay.");
				} else {
					// The position is mapped to the stored code by RowTractor, so the spinner
					// order must match that mapping.
					String val = RowTractor.getWhoToPayValueFromIndex(this.whoToPay.getSelectedItemPosition());
					if(Util.hasChanged(this.tractor.getString(this.whoToPay.getTag().toString()), val)) {
						xml.append(this.whoToPay.getTag().toString()).append("=\"").append(XmlHelper.protectSpecialCharacters(val)).append("\" ");
						hasChanged = true;
					}

					// Position 1 means insured, matching setupDisplay's true to 1.
					if(Util.hasChanged(this.tractor.getBoolean(this.liabilityInsured.getTag().toString()).booleanValue(), (this.liabilityInsured.getSelectedItemPosition()==1))) {
						XmlHelper.getBooleanSpinnerXmlForUpdate(xml, this.liabilityInsured);
						hasChanged = true;
					}

					// The currency counts as changed when nothing was stored and the field is not
					// empty, or when something was stored and its display amount differs from the
					// typed text.
					if((this.tractor.getCurrency(this.liabilityAmount.getTag().toString()) == null 
							&& !Util.isEmptyString(this.liabilityAmount.getText()))
							|| (this.tractor.getCurrency(this.liabilityAmount.getTag().toString()) != null
							&& Util.hasChanged(this.tractor.getCurrency(this.liabilityAmount.getTag().toString()).getDisplayAmount(), this.liabilityAmount.getEdit().getText().toString()))) {
						XmlHelper.getCurrencyEditXmlForUpdate(xml, this.liabilityAmount);
						hasChanged = true;
					}

					// The element is closed and returned only after both required spinners have
					// been checked.
					xml.append("/>");

					// Return results if we've made it this far.
					results = new HashMap<String,Object>();
					results.put("hasChanged", hasChanged);
					results.put("xml", xml.toString());
				}
			}

			return results;
		}
		
		/**
		 * A null result (invalid spinner) keeps the form open, and an unchanged form ends editing
		 * of an existing tractor. Neither sends anything.
		 */
		private void sendUpdateRequest() {			
			HashMap<String,Object> results = this.getChanges();
			
			if(results == null) {
				// getChanges has asked for a valid choice, and the form stays open to make it.
			} else if(!(Boolean)results.get("hasChanged")) {
				((TractorActivity)this.getActivity()).showMessageToast("No values have changed.");
				// An add with no changes stays open. Only an edit returns to display mode.
				if(MODE == 1) {
					this.changeEditMode(false);
					MODE = 2;
				}
			} else {
				String xml = (String)results.get("xml");
				// The task chooses between create and update by MODE when it runs.
				new SendUpdateRequestTask().execute(xml);
			}
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// A cancelled picker leaves the field as it was, and request codes not listed here are
			// ignored. The "result" extra replaces the field text.
			if(resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case FLEET_REQUEST:
					this.fleet.setText(data.getStringExtra("result"));
					break;
				case TYPE_REQUEST:
					this.type.setText(data.getStringExtra("result"));
					break;
				case OWNER_REQUEST:
					this.owner.setText(data.getStringExtra("result"));
					break;
				case DRIVER_REQUEST:
					this.assignedDriver.setText(data.getStringExtra("result"));
					break;
				case DISPATCHER_REQUEST:
					this.dispatcher.setText(data.getStringExtra("result"));
					break;
				case TEAM_DRIVER_REQUEST:
					this.teamDriver.setText(data.getStringExtra("result"));
					break;
				}
			}
		}		
		
		/**
		 * Fetches a blank tractor from /tractors/new behind a blocking dialog. The first parsed
		 * tractor becomes this fragment's tractor and is also written back to the intent's "data"
		 * extra, so the activity's menu handlers see it.
		 */
		class GetDefaultTractorTask extends AsyncTask<Void, Void, Void> {
			
			protected void onPreExecute() {
				TractorActivity.pd = ProgressDialog.show(TractorGeneralFragment.this.getActivity(), "", "Getting default tractor information...");
			}
			
			protected Void doInBackground(Void... params) {
				try {
				HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/tractors/new", null);

				// Parses the body only when it is non-empty and the status is below 400. Otherwise
				// tractor stays as it was.
				if(!request.isBodyEmpty() && request.code() < 400) {
					TractorParser parser = new TractorParser(TractorParser.TRACTOR_DETAIL);

					List<RowTractor> tractors = parser.parseDataSet(request.body());

					if(tractors.size() > 0) {
						tractor = tractors.get(0);
						getActivity().getIntent().putExtra("data", tractor);
					}
				}
				} catch (Exception ex) {
					// Any failure is only logged here. onPostExecute decides what to do from
					// whether tractor was set.
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to get default tractor due to " + ex.getMessage());
				}
				
				return null;
			}
			
			protected void onPostExecute(Void v) {
				TractorActivity.pd.dismiss();
				
				// Fills the form, then unlocks it. MODE is still 0 at this point, so the id field
				// stays editable and takes the focus. Without a tractor the screen shows a toast
				// and closes.
				if(tractor != null) {
					setupDisplay();
					changeEditMode(true);
					tractorId.requestFocus();
				} else {
					((TractorActivity)getActivity()).showMessageToast("Could not get default tractor values.");
					getActivity().finish();
				}
			}
		}
		
		/**
		 * Sends the XML from getChanges: create in add mode, otherwise update with
		 * includeComments=true. It returns true after a successful reply, false with the server's
		 * body kept as the message, or null when the body is empty or an exception occurs.
		 */
		class SendUpdateRequestTask extends AsyncTask<String, Void, Boolean> {
			String message = "";
			
			protected void onPreExecute() {
				TractorActivity.pd = ProgressDialog.show(TractorGeneralFragment.this.getActivity(), "", "Updating tractor...");
			}
    		
			protected Boolean doInBackground(String... xml) {
				Boolean success = null;
				HttpRequest request;
				
				try {
					if(TractorActivity.MODE == 0) {
						request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/tractors/create", xml[0]);
					} else {
						HashMap<String, String> params = new HashMap<String,String>();
						params.put("includeComments", "true");
						
						request = TmsHttpRequest.put(getActivity().getApplicationContext(), "/tractors/update", params, xml[0]);
					}

					if(!request.isBodyEmpty()) {
						if(request.code() < 400) {
							TractorParser parser = new TractorParser(TractorParser.TRACTOR_DETAIL);

							List<RowTractor> tractors = parser.parseDataSet(request.body());

							if(tractors.size() > 0) {
								tractor = tractors.get(0);
								// The tractor the server returns replaces both the fragment's copy
								// and the intent extra, so the later display and the menus show
								// the saved values.
								getActivity().getIntent().putExtra("data", tractor);
							}
							
							success = true;
						} else {
							this.message = request.body();
							
							success = false;
						}
						
					} else {
						// An empty reply goes through the catch block, leaving success null.
						throw new Exception("Tractor data could not be received from the server.");
					}
				} catch(Exception ex) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to reload tractor data due to " + ex.getMessage());
				}
				
				return success;
			}

			/**
			 * On success the form is refilled, a toast confirms an add, and MODE becomes 2 before
			 * editing ends, so the id field is relocked through the non-edit branch. On failure
			 * the form stays in edit mode and shows the server message, or a generic message when
			 * there was none.
			 */
			protected void onPostExecute(Boolean updateSucces) {
				TractorActivity.pd.dismiss();
				
				if(updateSucces != null && updateSucces) {
					setupDisplay();
					if(MODE == 0)
						Toast.makeText(getActivity(), "Tractor added successfully.", Toast.LENGTH_SHORT).show();
					MODE = 2;
					changeEditMode(false);
				} else {
					if(!this.message.isEmpty())
						Toast.makeText(getActivity(), this.message, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getActivity(), "Unable to reload tractor data. Please requery the tractor manually.", Toast.LENGTH_SHORT).show();
				}
			}
		}

		class DismissProgressRunnable implements Runnable {
			public void run() {
				// Hides the shared progress bar when run.
				TractorActivity.pb.setVisibility(View.GONE);
			}
		}

		/**
		 * Looks up a driver by id at /drivers/{id}, URL-encoded as UTF-8, asking for comments and
		 * contacts. Any non-empty body is parsed, and the first driver opens in DriverActivity.
		 * When nothing is found, nothing opens.
		 */
		class LaunchDriverActivityTask extends AsyncTask<String, Void, List<RowDriver>> {
			
			protected void onPreExecute() {
				TractorActivity.pb.setVisibility(View.VISIBLE);
			}
			
			protected List<RowDriver> doInBackground(String... driverIds){
				List<RowDriver> drivers = null;
				
				try {
					HashMap<String, String> qparams = new HashMap<String,String>();
					qparams.put("includeComments", "true");
					qparams.put("includeContacts", "true");
					
					HttpRequest request = TmsHttpRequest.get(TractorGeneralFragment.this.getActivity().getApplicationContext(), 
							"/drivers/" + URLEncoder.encode(driverIds[0], "UTF-8"), qparams);

					if(!request.isBodyEmpty()) {
						DriverParser parser = new DriverParser(DriverParser.DRIVER_DETAIL, "");
						drivers = parser.parseDataSet(request.body());
					}
				} catch (Exception e) {
					Log.e(Util.getTag(TractorGeneralFragment.this.getActivity().getApplicationContext()), "Unable to parse results");
				}
				
				return drivers;
			}
			
			protected void onPostExecute(List<RowDriver> drivers) {
				TractorActivity.pb.setVisibility(View.GONE);
				
				if (drivers != null && !drivers.isEmpty()) {
					Intent driverActivity = new Intent();
					
					driverActivity.setClass(getActivity().getApplicationContext(), DriverActivity.class);
					driverActivity.putExtra("data", drivers.get(0));
					startActivity(driverActivity);
				}

			}
		}


		/**
		 * Looks up the dispatcher's user record at /users/{dispatcher} with comments. The
		 * dispatcher value is appended to the path as is. The first user opens in UserActivity,
		 * and nothing opens when none is found.
		 */
		class DispatcherOnClickTask extends AsyncTask<Void, Void, List<RowUsers>> {
			
			protected void onPreExecute() {
				TractorActivity.pb.setVisibility(View.VISIBLE);
			}
			
			protected List<RowUsers> doInBackground(Void... params){
				List<RowUsers> user = null;
				
				try {
					HashMap<String, String> qparams = new HashMap<String,String>();
					qparams.put("includeComments", "true");
					
					HttpRequest request = TmsHttpRequest.get(TractorGeneralFragment.this.getActivity().getApplicationContext(), 
							"/users/" + tractor.get("dispatcher"), qparams);

					if(!request.isBodyEmpty()) {
						UserParser uParser = new UserParser(UserParser.USER_DETAIL);
						user = uParser.parseDataSet(request.body());
					}
				} catch (Exception e) {
					Log.e(Util.getTag(TractorGeneralFragment.this.getActivity().getApplicationContext()), "Unable to parse results");
				}
				
				return user;
			}
			
			protected void onPostExecute(List<RowUsers> user) {
				TractorActivity.pb.setVisibility(View.GONE);
				
				if (user != null && !user.isEmpty()) {
					Intent userActivity = new Intent();
					
					userActivity.setClass(getActivity().getApplicationContext(), UserActivity.class);
					userActivity.putExtra("data", user.get(0));
					startActivity(userActivity);
				}
			}

		}
	}
	
	class DismissProgressRunnable implements Runnable {
		public void run() {
			// Hides the shared progress bar when run.
			TractorActivity.pb.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fetches a movement by id from /movements/{id} using the application context. It opens the
	 * first result in MovementActivity, or shows "No current movement found." when the list is
	 * empty or the fetch failed.
	 */
	class ShowCurrentMovementTask extends AsyncTask<String, Void, List<RowMovement>> {
		
		protected void onPreExecute() {
			TractorActivity.pb.setVisibility(View.VISIBLE);
		}
		
		protected List<RowMovement> doInBackground(String... id){
			List<RowMovement> list = null;
			
			try {
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/movements/" + id[0], null);

				if(!request.isBodyEmpty()) {
					MovementParser mParser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
					list = mParser.parseDataSet(request.body());
				}
			} catch (Exception e) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
			}
			
			return list;
		}
		
		protected void onPostExecute(List<RowMovement> movements) {
			TractorActivity.pb.setVisibility(View.GONE);
			
			if (movements != null && movements.size() > 0) {
				Intent movementActivity = new Intent();
				
				movementActivity.setClass(getApplicationContext(), MovementActivity.class);
				movementActivity.putExtra("data", movements.get(0));
				startActivity(movementActivity);
			} else {
				Toast.makeText(getApplicationContext(), "No current movement found.", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Runs again each time changeEditMode invalidates the menu. Search hides the whole main group.
	 * Otherwise the search item is hidden, Send and Cancel show only while editing, and every
	 * other item shows only outside editing and when its permission allows. For example, in
	 * display mode without the update permission the Edit item is hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.tractor, menu);
		
		String screenName;
		
		if(MODE != 3) {
			// Add mode starts in editing, so only Send, Cancel and any items not handled below
			// remain visible.
			if(MODE == 0)
				this.editMode = true;
			
			for(int i = 0; i < menu.size(); i++) {
				switch(menu.getItem(i).getItemId()) {
				case R.id.menu_advanced_search:
					menu.getItem(i).setVisible(false);
					break;
				case R.id.menu_edit:
					if (this.editMode || !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryTractor", "toolbar:updateAction"))
						menu.getItem(i).setVisible(false);
					break;
				case R.id.menu_send:
					if(!this.editMode)
						menu.getItem(i).setVisible(false);					
					break;
				case R.id.menu_cancel:
					if(!this.editMode)
						menu.getItem(i).setVisible(false);
					break;
				case R.id.menu_callins:
					screenName = "com.tms.client.loadmaster.dsp.EntryCallin";
					if(this.editMode || !ContextWrapper.META.isScreenAllowed(screenName))
						menu.getItem(i).setVisible(false);
					break;
				case R.id.menu_images:
					screenName = "tractor";
					if(this.editMode ||! ContextWrapper.META.hasImagingPerms(screenName))
						menu.getItem(i).setVisible(false);
					break;
				case R.id.menu_preassignment:
					screenName = "com.tms.client.loadmaster.dsp.PanelPreassignmentGrid";
					if(this.editMode || !ContextWrapper.META.isScreenAllowed(screenName))
						menu.getItem(i).setVisible(false);
					break;
				case R.id.menu_movement:
					screenName = "com.tms.client.loadmaster.dsp.EntryMovement";
					if(this.editMode || !ContextWrapper.META.isScreenAllowed(screenName))
						menu.getItem(i).setVisible(false);
					break;
				case R.id.menu_tractor_revenue:
					screenName = "com.tms.client.loadmaster.dsp.ParamTractorRevenue";
					if(this.editMode || !ContextWrapper.META.isScreenAllowed(screenName))
						menu.getItem(i).setVisible(false);
					break;
				case R.id.menu_move:
					screenName = "com.tms.client.loadmaster.dsp.EntryMovement";
					// Locate needs this named action permission on the movement screen, not just
					// access to the screen.
					String permName = "Action - Locate Tractor";
					if(this.editMode || !ContextWrapper.META.isAllowed(screenName, permName))
						menu.getItem(i).setVisible(false);
					break;
				}
			}
		} else {
			menu.setGroupVisible(R.id.menuGroup_tractor_main, false);
		}
		return true;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Handle item selection
		Intent i = this.getIntent();
		// Read fresh on every selection, because the default-fetch and update tasks write the
		// latest tractor back into this extra.
		RowTractor tractor = (RowTractor)i.getExtras().getSerializable("data");
			
		switch (item.getItemId()) {
		case R.id.menu_advanced_search:			
			this.frag.performSearch();
			break;
		case R.id.menu_callins:
			Intent callinListActivity = new Intent();
			callinListActivity.setClass(this.getApplicationContext(), CallinListActivity.class);
			// "T" with the id tells the list screen to filter by this tractor.
			String[] callinParams = {"T", tractor.getId()};
			callinListActivity.putExtra("params", callinParams);
			startActivity(callinListActivity);
			break;
		case R.id.menu_images:
			Intent imagesIntent = new Intent();
			imagesIntent.setClass(this.getApplicationContext(), ImagesListActivity.class);
			imagesIntent.putExtra("type", "T");
			imagesIntent.putExtra("id", tractor.getId());
			startActivity(imagesIntent);
			break;
		case R.id.menu_cancel:
			this.frag.cancelEdit();
			break;
		case R.id.menu_edit:
			// MODE becomes 1 before the fields unlock, so setFieldsEnabled keeps the id of an
			// existing tractor locked.
			MODE = 1;
			this.frag.changeEditMode(true);
			break;
		case R.id.menu_send:
			this.frag.sendUpdateRequest();
			break;
		case R.id.menu_movement:
			// The tractor's current movement id is looked up in the background before the movement
			// screen opens.
			String movementId = tractor.getString("__currentMovementId");
			this.showCurrentMovement(movementId);
			break;
		case R.id.menu_preassignment:
			Intent preassignmentsListActivity = new Intent();
			preassignmentsListActivity.setClass(this.getApplicationContext(), PreassignmentListActivity.class);
			String[] params = {"T", tractor.getId()};
			preassignmentsListActivity.putExtra("params", params);
			startActivity(preassignmentsListActivity);
			break;
		case R.id.menu_tractor_revenue:
			Intent tractorRevenueReport = new Intent();
			tractorRevenueReport.setClass(this.getApplicationContext(), ParamEquipmentRevenue.class);
			tractorRevenueReport.putExtra("id", tractor.getId());
			tractorRevenueReport.putExtra("rowType", "t");
			startActivity(tractorRevenueReport);
			break;

		case R.id.menu_move:
			Intent intent = new Intent(this.getApplicationContext(), LocateActivity.class);

			intent.putExtra("equipmentId", tractor.getId());
			intent.putExtra("type", "TRACTOR");
			// Driver ids are passed only when they are present.
			if(!Util.isEmptyString(tractor.get("driver1_id")))
				intent.putExtra("driver1", tractor.getString("driver1_id"));
			if(!Util.isEmptyString(tractor.get("driver2_id")))
				intent.putExtra("driver2", tractor.getString("driver2_id"));

			startActivity(intent);
			break;
		}
		
		return true;
	}
	
	public void showCurrentMovement(String movementId) {
		new ShowCurrentMovementTask().execute(movementId);
	}
	
	public void showMessageToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackPressed() {
		// Adding or editing asks before leaving
		if (MODE != 0 && MODE != 1) {
			// Display and search leave the screen normally.
			super.onBackPressed();
		} else {
			frag.cancelEdit();
		}
	}
	
	/** save the tractor when the activity is closed **/ 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.tractor != null) {
			// Stored under "tractor", separate from the intent's "data" extra.
			outState.putSerializable("tractor", this.tractor);
		}
	}
 
	/** restore a past state with the data in the bundle **/
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A restored copy fills the field only if onCreate left it null.
		if (this.tractor == null && savedInstanceState.containsKey("tractor")) {
			this.tractor = (RowTractor) savedInstanceState.getSerializable("tractor");
		}
	}	
	
	/**
	 * Copies MODE once, in its constructor, so later mode changes do not change the page count.
	 * Search and add show one page, and every other mode shows two.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		boolean searchMode = false;
		boolean addMode = false;
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			this.searchMode = (MODE == 3);
			this.addMode = (MODE == 0);
		}

		@Override
		public Fragment getItem(int position) {
		    Fragment fragment = null;

			switch(position) {
				case 0:
					fragment = new TractorGeneralFragment();
					// Records the new first page so the menu and back key can reach it.
					frag = (TractorGeneralFragment)fragment;
					break;
				case 1:
					// Page 1 is null in search and add, but getCount reports only one page then,
					// so that position is never requested.
					if(!this.searchMode & !this.addMode)
						fragment = new CommentListFragment();
					break;
			}

		    return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter reuses an existing fragment without calling getItem, for
			// example after the activity is recreated, so frag is also refreshed here.
			Object item = super.instantiateItem(container, position);
			if (position == 0) {
				frag = (TractorGeneralFragment) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			// Search or add gives 1 page, and every other mode gives 2.
			return (this.searchMode || this.addMode)?1:2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the device's default locale.
			Locale l = Locale.getDefault();
		    String s = null;
		    
			switch (position) {
			case 0:
				s = getString(R.string.activity_general_general_title).toUpperCase(l);
				break;
			case 1:
				s =  getString(R.string.activity_comments_list_title).toUpperCase(l);
				break;
			}

			return s;
		}
	}
}
