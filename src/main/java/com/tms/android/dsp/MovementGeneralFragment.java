/*
 * Shows one movement on a pager page, either read-only from the RowMovement in the host intent's
 * "data" extra, or as an editable search form when the intent has a "searchMode" extra.
 * onCreateView binds the views and then calls setupSearch or setupDisplay. Both call
 * setOverrideTabDetails, which swaps the equipment rows for the brokerage-status row, tells the
 * pager adapter, and reapplies permission hiding. In display mode, tapping a linked user,
 * location, driver, tractor or trailer either opens its screen directly or fetches the detail
 * record over HTTP off the main thread and opens the matching activity. Each fetch is covered by a
 * progress dialog held in the shared pd field, and results come back to the UI through a static
 * Handler.
 */
package com.tms.android.dsp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.equip.DriverActivity;
import com.tms.android.equip.TractorActivity;
import com.tms.android.equip.TrailerActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.filters.DateInputFilter;
import com.tms.android.lib.filters.DecimalInputFilter;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.RowTractor;
import com.tms.android.lib.models.RowTrailer;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.DriverParser;
import com.tms.android.lib.parsers.LocationParser;
import com.tms.android.lib.parsers.TractorParser;
import com.tms.android.lib.parsers.TrailerParser;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.PhoneNumberEdit;
import com.tms.android.parsers.BrokerageStatusParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MovementGeneralFragment extends Fragment {
	/**
	 * Every constructor call overwrites this field, and only clearInstance nulls it, so it always
	 * refers to the most recently constructed fragment.
	 */
	private static MovementGeneralFragment instance;
	
	/**
	 * ButterKnife.inject in onCreateView fills these fields. The tags of movementId, moveDistance,
	 * isLTL, manifestId, isBrokered and zmitDate hold the movement field key that setupDisplay
	 * reads.
	 */
	@InjectView(R.id.movementId) EditText movementId;
	@InjectView(R.id.status) Spinner status;
	@InjectView(R.id.moveDistance) EditText moveDistance;
	@InjectView(R.id.loaded) Spinner loaded;
	@InjectView(R.id.isLTL) Spinner isLTL;
	@InjectView(R.id.manifestId) EditText manifestId;
	@InjectView(R.id.tableLayoutGeneral) TableLayout layout;
	@InjectView(R.id.fleetManager) EditText fleetManager;
	@InjectView(R.id.dispatcher) EditText dispatcher;
	@InjectView(R.id.operationsUser) EditText operationsUser;
	@InjectView(R.id.originName) EditText originName;
	@InjectView(R.id.originId) EditText originId;
	@InjectView(R.id.originAddress) GeocodedEdit originAddress;
	@InjectView(R.id.originCsz) GeocodedEdit originCsz;
	@InjectView(R.id.originZone) EditText originZone;
	@InjectView(R.id.originContactName) EditText originContactName;
	@InjectView(R.id.originContactPhone) PhoneNumberEdit originContactPhone;
	@InjectView(R.id.scheduledShipEarly) EditText scheduledShipEarly;
	@InjectView(R.id.scheduledShipLate) EditText scheduledShipLate;
	@InjectView(R.id.actualShipDate) EditText actualShipDate;
	@InjectView(R.id.destinationName) EditText destinationName;
	@InjectView(R.id.destinationId) EditText destinationId;
	@InjectView(R.id.destinationAddress) GeocodedEdit destinationAddress;
	@InjectView(R.id.destinationCsz) GeocodedEdit destinationCsz;
	@InjectView(R.id.destinationZone) EditText destinationZone;
	@InjectView(R.id.destinationContactName) EditText destinationContactName;
	@InjectView(R.id.destinationContactPhone) PhoneNumberEdit destinationContactPhone;
	@InjectView(R.id.scheduledDelEarly) EditText scheduledDelEarly;
	@InjectView(R.id.scheduledDelLate) EditText scheduledDelLate;
	@InjectView(R.id.actualDelDate) EditText actualDelDate;
	@InjectView(R.id.driver1) EditText driver1Id;
	@InjectView(R.id.driver2) EditText driver2Id;
	@InjectView(R.id.tractor) EditText tractorId;
	@InjectView(R.id.trailer1) EditText trailer1Id;
	@InjectView(R.id.trailer2) EditText trailer2Id;
	@InjectView(R.id.trailer3) EditText trailer3Id;
	@InjectView(R.id.xmit2driverDate) EditText zmitDate;
	@InjectView(R.id.isBrokered) Spinner isBrokered;
	@InjectView(R.id.brokerageStatus) Spinner brokerageStatus;
	@InjectView(R.id.lblTrailer1) TextView lblTrailer1;
	
	/**
	 * One dialog field is shared by every fetch. Each new fetch replaces it, and every dismiss
	 * acts on whichever dialog was shown last at the moment the dismiss runs.
	 */
	ProgressDialog pd;
	
	/**
	 * The no-argument Handler posts to the looper of the thread that first loads this class. The
	 * background threads below use it to run view and adapter work back on that thread.
	 */
	private static Handler uiHandler = new Handler();
	
	MovementActivity activity;
	/**
	 * onCreateView reads "data" and "searchMode" from this intent, and setupDisplay reads "data"
	 * again. setIntent can swap it, but onCreateView reassigns it from the activity's intent.
	 */
	Intent i;
	View rootView;
	/**
	 * setOverrideTabDetails sets the brokerage flag on this adapter and then calls
	 * notifyDataSetChanged.
	 */
	MovementActivity.SectionsPagerAdapter pager;
	
	/**
	 * setupDisplay copies these from the movement. The click listeners read the fields when
	 * tapped, not when attached, so their values must stay valid after setupDisplay returns.
	 */
	RowUsers fleetManagerUser;
	RowStop originStop;
	RowStop destinationStop;
	RowDriver driver1Equip;
	RowDriver driver2Equip;
	RowTractor tractorEquip;
	RowTrailer trailer1Equip;
	RowTrailer trailer2Equip;
	RowTrailer trailer3Equip;

	RowMovement movement;
	
	RowUsers dispatcherUser;
	RowUsers opsUser;
	
	/**
	 * This is true whenever the extra is present, whatever value it carries.
	 */
	boolean searchMode;
	
	/**
	 * These filter arrays are static and shared by all instances. Only setupSearch applies them.
	 */
	static InputFilter[] dateFilter = new InputFilter[] { new DateInputFilter() } ;
	static InputFilter[] decimalFilter = new InputFilter[] { new DecimalInputFilter() };
	
	/**
	 * onCreateView attaches this adapter to the spinner. In display mode setBrokerageStatusCode
	 * replaces it on the spinner with a one-item string adapter, so afterwards only search mode
	 * shows this adapter's contents.
	 */
	ArrayAdapter<TableRow> brokerageStatusAdapter;
	
	/**
	 * When no instance is registered, a new fragment is built, and its constructor registers it.
	 */
	public static MovementGeneralFragment getInstance() {
		return instance == null ? new MovementGeneralFragment() : instance;
	}
	
	public MovementGeneralFragment() {
		instance = this;
	}
	
	public static void clearInstance() {
		instance = null;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container. inject must run after this
        // and before any bound field is used.
        rootView = inflater.inflate(R.layout.fragment_movement_general, container, false);
        ButterKnife.inject(this, rootView);
        // The host must be a MovementActivity whose getPagerAdapter result is non-null, because
        // setOverrideTabDetails calls it in either mode.
        activity = (MovementActivity) getActivity();
        i = activity.getIntent();
        pager = activity.getPagerAdapter();
        // The movement is read here only if present. setupDisplay reads it again without checking.
        if (i.hasExtra("data"))
        	movement = (RowMovement) i.getSerializableExtra("data");
        searchMode = (i.hasExtra("searchMode"));
        
        
        // The adapter is attached before the mode setup runs, so fillBrokerageTypeAdapter can add
        // its blank first row to an adapter that is already showing.
        brokerageStatusAdapter = new ArrayAdapter<TableRow> (activity, android.R.layout.simple_spinner_item);
		brokerageStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		brokerageStatus.setAdapter(brokerageStatusAdapter);
		
		// The mode is chosen once each time the view is created.
		if (searchMode)
			setupSearch();
		else
			setupDisplay();
        return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the injected view references when the fragment is destroyed.
		ButterKnife.reset(this);
	}
	
	/**
	 * Hides rows in the general table using rules keyed by "movement" and "stop", then each
	 * driver, tractor and trailer row by its "id" rule. setOverrideTabDetails calls this last, so
	 * this hiding is applied after that method has set row visibility.
	 */
	private void setViewPermissions() {
		LmeUtil.setFieldsHidden(layout, "movement");
		LmeUtil.setFieldsHidden(layout, "stop");
		
		LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.tableRowDriver1), "driver", "id");
		LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.tableRowDriver2), "driver", "id");
		LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.tableRowTractor), "tractor", "id");
		LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.tableRowTrailer1), "trailer", "id");
		LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.tableRowTrailer2), "trailer", "id");
		LmeUtil.setSingleFieldHidden(rootView.findViewById(R.id.tableRowTrailer3), "trailer", "id");

	}
	
	private void setupSearch() {
		// Search mode makes every spinner selectable and every text field editable.
		setFieldsEnabled(true);
		activity.setTitle("Movement Search");

		// Starts the background load of status codes into brokerageStatusAdapter.
		fillBrokerageTypeAdapter();
		
		originContactPhone.setSearchMode(true);
		destinationContactPhone.setSearchMode(true);
		originAddress.setSearchMode(true);
		originCsz.setSearchMode(true);
		destinationAddress.setSearchMode(true);
		destinationCsz.setSearchMode(true);

		// Date filters go on the seven date fields and a decimal filter on distance. Display mode
		// sets none of these.
		scheduledShipEarly.setFilters(dateFilter);
		scheduledShipLate.setFilters(dateFilter);
		actualShipDate.setFilters(dateFilter);
		scheduledDelEarly.setFilters(dateFilter);
		scheduledDelLate.setFilters(dateFilter);
		actualDelDate.setFilters(dateFilter);
		zmitDate.setFilters(dateFilter);
		moveDistance.setFilters(decimalFilter);

		// Display mode turns a field black where it attaches no click listener. Search mode
		// attaches none, so all the normally linked fields are set black here.
		fleetManager.setTextColor(Color.BLACK);
		dispatcher.setTextColor(Color.BLACK);
		operationsUser.setTextColor(Color.BLACK);

		originName.setTextColor(Color.BLACK);
		originId.setTextColor(Color.BLACK);
		originContactPhone.setTextColor(Color.BLACK);
		
		destinationId.setTextColor(Color.BLACK);
		destinationName.setTextColor(Color.BLACK);
		destinationContactPhone.setTextColor(Color.BLACK);
		
		tractorId.setTextColor(Color.BLACK);
		trailer1Id.setTextColor(Color.BLACK);
		trailer2Id.setTextColor(Color.BLACK);
		trailer3Id.setTextColor(Color.BLACK);
		
		driver1Id.setTextColor(Color.BLACK);
		driver2Id.setTextColor(Color.BLACK);

		// This is true only when a current company exists and its company_type equals "B". With no
		// current company it is false, so the non-brokered layout is shown first.
		final boolean companyBrokered = ContextWrapper.CURRENT_COMPANY != null
				&& ContextWrapper.CURRENT_COMPANY.getString("company_type").equals("B");
		setOverrideTabDetails(companyBrokered);
		
		isBrokered.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Position 1 means brokered, matching setupDisplay, which selects 1 for true and 2
				// for false. Position 0 keeps the company's starting layout; any other position gives
				// the non-brokered layout.
				if (pos == 1)
					setOverrideTabDetails(true);
				else if (pos == 0)
					setOverrideTabDetails(companyBrokered);
				else
					setOverrideTabDetails(false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

	}
	
	/**
	 * These return the bound views. They are null until onCreateView has run inject.
	 */
	public Spinner getBrokerageStatus() {
		return this.brokerageStatus;
	}
	
	public TableLayout getLayout() {
		return layout;
	}
	
	/**
	 * Requires the current intent to hold a RowMovement under "data", since the origin and
	 * destination stops are read from it without a null check.
	 */
	public void setupDisplay() {
		setFieldsEnabled(false);
		activity.setTitle("Movement");
		movement = (RowMovement) i.getSerializableExtra("data");
		originStop = movement.getOriginStop();
		destinationStop = movement.getDestinationStop();
		
		// The brokerage layout is set before the fields are filled, so rows hidden for brokerage
		// still receive their text.
		setOverrideTabDetails(movement.getBoolean("brokerage"));
		
		if (movement.getDispatcherUser() != null)
			dispatcherUser = movement.getDispatcherUser();
		if (movement.getOperationsUser() != null)
			opsUser = movement.getOperationsUser();
			
		if (movement.getFleetManagerUser() != null)
			fleetManagerUser = movement.getFleetManagerUser();
		
		// Each equipment reference is reset to null before the copy. A repeat call for a movement
		// without that piece therefore leaves it null rather than keeping the earlier value.
		driver1Equip = null;
		if (movement.getDriver1() != null)
			driver1Equip = movement.getDriver1();
		
		driver2Equip = null;
		if (movement.getDriver2() != null)
			driver2Equip = movement.getDriver2();
		
		tractorEquip = null;
		if (movement.getTractor() != null)
			tractorEquip = movement.getTractor();
		
		trailer1Equip = null;
		if (movement.getTrailer1() != null)
			trailer1Equip = movement.getTrailer1();

		trailer2Equip = null;
		if (movement.getTrailer2() != null)
			trailer2Equip = movement.getTrailer2();
		
		trailer3Equip = null;
		if (movement.getTrailer3() != null)
			trailer3Equip = movement.getTrailer3();

		
		// The key for each of these reads comes from the view's tag, not from a literal in this
		// method.
		movementId.setText(movement.getString(movementId.getTag().toString()));
		status.setSelection(movement.getStatusIndex(getResources()));
		moveDistance.setText(movement.getString(moveDistance.getTag().toString()));
		loaded.setSelection(movement.getLoadedIndex());
		// Index 1 means true and 2 means false. Index 0 is never selected here.
		isLTL.setSelection(movement.getBoolean(isLTL.getTag().toString()) ? 1 : 2);
		manifestId.setText(movement.getString(manifestId.getTag().toString()));
		isBrokered.setSelection( (movement.getBoolean(isBrokered.getTag().toString()) ? 1 : 2));
		
		// Replaces the spinner's adapter with a single entry built from the movement's status
		// code.
		setBrokerageStatusCode();
		
		// Each user block has its own try, so a failure in one is logged and the later fields are
		// still filled.
		try {
			if (fleetManagerUser != null)
				fleetManager.setText(fleetManagerUser.toString());
			// A link is added only when the user screen is allowed and a user exists. Otherwise
			// the field turns black to show it is plain text.
			if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser") && fleetManagerUser != null) {
				fleetManager.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent userActivity = new Intent();
						userActivity.setClass(getActivity().getApplicationContext(), UserActivity.class);
						userActivity.putExtra("data", fleetManagerUser);
						startActivity(userActivity);
					}
				});
			}
			else
				fleetManager.setTextColor(Color.BLACK);
		} catch (Exception ex) {
			Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
		}
		
		try {
			if (dispatcherUser != null)
				dispatcher.setText(dispatcherUser.toString());
			if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser") && dispatcherUser != null) {
				dispatcher.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent userActivity = new Intent();
						userActivity.setClass(getActivity().getApplicationContext(), UserActivity.class);
						userActivity.putExtra("data", dispatcherUser);
						startActivity(userActivity);
					}
				});
			}
			else
				dispatcher.setTextColor(Color.BLACK);
		} catch (Exception ex) {
			Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
		}
		
		try {
			if (opsUser != null)
				operationsUser.setText(opsUser.toString());
			if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.general.EntryLMEUser") && opsUser != null) {
				operationsUser.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent userActivity = new Intent();
						userActivity.setClass(getActivity().getApplicationContext(), UserActivity.class);
						userActivity.putExtra("data", opsUser);
						startActivity(userActivity);
					}
				});
			}
			else
				operationsUser.setTextColor(Color.BLACK);
		} catch (Exception ex) {
			Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
		}
		
		originName.setText(originStop.getString("location_name"));
		// Three conditions must all hold for a link: a non-empty location_id, the location screen
		// is allowed, and SERVICE_VERSION is at least 5. For example, an empty id leaves the field
		// black even when the screen is allowed.
		if (!Util.isEmptyString(originStop.getString("location_id")) && (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryLocation") && ContextWrapper.SERVICE_VERSION >= 5))
			originName.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	// The listener reads location_id from originStop when tapped.
			    	launchLocationActivity(originStop.getString("location_id"));
			    }
			});
		else
			originName.setTextColor(Color.BLACK);
			
		originId.setText(originStop.getString("location_id"));
		if (!Util.isEmptyString(originStop.getString("location_id")) && (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryLocation") && ContextWrapper.SERVICE_VERSION >= 5))
			originId.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	launchLocationActivity(originStop.getString("location_id"));
			    }
			});
		else
			originId.setTextColor(Color.BLACK);

		originAddress.setText(originStop.getAddr1());
		// The stop itself is handed to the geocoded view along with the displayed text.
		originAddress.setGeocodable(originStop);

		originCsz.setText(originStop.getCityStateZip());
		originCsz.setGeocodable(originStop);

		// When the stop has no latitude, the address and city/state/zip fields are set black.
		// Otherwise they keep their layout color.
		if (Util.isEmptyString(originStop.getLatitude())) {
			originAddress.setTextColor(Color.BLACK);
			originCsz.setTextColor(Color.BLACK);
		}
		
		originZone.setText(originStop.getString("zone_id"));
		originContactName.setText(originStop.getString("contact_name"));
		originContactPhone.setText(originStop.getString("phone"));
		// The origin stop's arrival window and actual arrival fill the ship date fields, and below
		// the destination's fill the delivery date fields.
		scheduledShipEarly.setText(originStop.getDateTimeAsString("sched_arrive_early"));
		scheduledShipLate.setText(originStop.getDateTimeAsString("sched_arrive_late"));
		actualShipDate.setText(originStop.getDateTimeAsString("actual_arrival"));
		
		destinationName.setText(destinationStop.getString("location_name"));
		if (!Util.isEmptyString(destinationStop.getString("location_id")) && (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryLocation")) && ContextWrapper.SERVICE_VERSION >= 5)
			destinationName.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	launchLocationActivity(destinationStop.getString("location_id"));
			    }
			});
		else
			destinationName.setTextColor(Color.BLACK);
		
		destinationId.setText(destinationStop.getString("location_id"));
		if (!Util.isEmptyString(destinationStop.getString("location_id")) && (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryLocation")) && ContextWrapper.SERVICE_VERSION >= 5)
			destinationId.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	launchLocationActivity(destinationStop.getString("location_id"));
			    }
			});
		else
			destinationId.setTextColor(Color.BLACK);
		
		destinationAddress.setText(destinationStop.getAddr1());
		destinationAddress.setGeocodable(destinationStop);
		destinationCsz.setText(destinationStop.getCityStateZip());
		destinationCsz.setGeocodable(destinationStop);

		if (Util.isEmptyString(destinationStop.getLatitude())) {
			destinationAddress.setTextColor(Color.BLACK);
			destinationCsz.setTextColor(Color.BLACK);
		}
		
		destinationZone.setText(destinationStop.getString("zone_id"));
		destinationContactName.setText(destinationStop.getString("contact_name"));
		destinationContactPhone.setText(destinationStop.getString("phone"));
		scheduledDelEarly.setText(destinationStop.getDateTimeAsString("sched_arrive_early"));
		scheduledDelLate.setText(destinationStop.getDateTimeAsString("sched_arrive_late"));
		actualDelDate.setText(destinationStop.getDateTimeAsString("actual_arrival"));
		
		// The field is cleared first, so a missing driver leaves it blank. That branch also
		// removes any listener left from an earlier call.
		driver1Id.setText("");
		try {
			if (driver1Equip != null) {
				// The text is the driver id, " - ", and the full name. The listener passes only
				// getId() to the lookup.
				driver1Id.setText(driver1Equip.getId() + " - " + driver1Equip.getFullName());
				if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryDriver")) {
					driver1Id.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							launchDriverActivity(driver1Equip.getId());
						}
					});
				}
				else {
					driver1Id.setTextColor(Color.BLACK);
				}
			}
			else {
				driver1Id.setOnClickListener(null);
			}
		} catch (Exception ex) {
			Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
		}
		
		driver2Id.setText("");
		try {
			if (driver2Equip != null) {
				driver2Id.setText(driver2Equip.getId() + " - " + driver2Equip.getFullName());
				if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryDriver")) {
					driver2Id.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							launchDriverActivity(driver2Equip.getId());
						}
					});
				}
				else {
					driver2Id.setTextColor(Color.BLACK);
				}
			}
			else {
				driver2Id.setOnClickListener(null);
			}
		} catch (Exception ex) {
			Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
		}		

		tractorId.setText("");
		try {
			if (tractorEquip != null) {
				tractorId.setText(tractorEquip.toString());
				if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryTractor")) {
					tractorId.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The task receives the field's displayed text, which is
							// tractorEquip.toString(). That text is appended as-is to the request
							// path.
							new LaunchTractorTask().execute(tractorId.getText().toString());
						}
					});
				}
				else {
					tractorId.setTextColor(Color.BLACK);
				}
			}
			else {
				tractorId.setOnClickListener(null);
			}
		} catch (Exception ex) {
			Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
		}		
			
		trailer1Id.setText("");
		try {
			if (trailer1Equip != null) {
				trailer1Id.setText(trailer1Equip.toString());
				if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryTrailer")) {
					trailer1Id.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// As for the tractor, the trailer's toString() text shown in the field
							// becomes the path segment of the trailer lookup.
							new LaunchTrailerTask().execute(trailer1Id.getText().toString());
						}
					});
				}
				else {
					trailer1Id.setTextColor(Color.BLACK);
				}
			}
			else {
				trailer1Id.setOnClickListener(null);
			}
		} catch (Exception ex) {
			Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
		}		
			
		trailer2Id.setText("");
		try {
			if (trailer2Equip != null) {
				trailer2Id.setText(trailer2Equip.toString());
				if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryTrailer")) {
					trailer2Id.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new LaunchTrailerTask().execute(trailer2Id.getText().toString());
						}
					});
				}
				else {
					trailer2Id.setTextColor(Color.BLACK);
				}
			}
			else {
				trailer2Id.setOnClickListener(null);
			}
		} catch (Exception ex) {
			Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
		}		
		
		trailer3Id.setText("");
		try {
			if (trailer3Equip != null) {
				trailer3Id.setText(trailer3Equip.toString());
				if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.sf.EntryTrailer")) {
					trailer3Id.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new LaunchTrailerTask().execute(trailer3Id.getText().toString());
						}
					});
				}
				else {
					trailer3Id.setTextColor(Color.BLACK);
				}
			}
			else {
				trailer3Id.setOnClickListener(null);
			}
		} catch (Exception ex) {
			Log.i(Util.getTag(getActivity().getApplicationContext()), ex.getMessage());
		}		
			
		// The transmit date is read from the movement using the view's tag as its key.
		zmitDate.setText(movement.getDateTimeAsString(zmitDate.getTag().toString()));
	}

	/**
	 * Spinners are toggled with setEnabled and text fields with setFocusable. Fields that
	 * setupDisplay may link also get focusableInTouchMode, so with false a single tap goes to the
	 * click listener instead of focusing the field.
	 */
	private void setFieldsEnabled(boolean enabled) {
		status.setEnabled(enabled);
		loaded.setEnabled(enabled);
		isLTL.setEnabled(enabled);
		isBrokered.setEnabled(enabled);
		brokerageStatus.setEnabled(enabled);
		manifestId.setFocusable(enabled);
		fleetManager.setFocusable(enabled);
		fleetManager.setFocusableInTouchMode(enabled);
		dispatcher.setFocusable(enabled);
		dispatcher.setFocusableInTouchMode(enabled);
		operationsUser.setFocusable(enabled);
		operationsUser.setFocusableInTouchMode(enabled);
		
		originName.setFocusable(enabled);
		originName.setFocusableInTouchMode(enabled);
		originId.setFocusable(enabled);
		originId.setFocusableInTouchMode(enabled);
		originAddress.setFocusable(enabled);
		originCsz.setFocusable(enabled);
		originZone.setFocusable(enabled);
		originContactName.setFocusable(enabled);
		originContactPhone.setFocusable(enabled);
		scheduledShipEarly.setFocusable(enabled);
		scheduledShipLate.setFocusable(enabled);
		actualShipDate.setFocusable(enabled);
		
		destinationId.setFocusable(enabled);
		destinationId.setFocusableInTouchMode(enabled);
		destinationName.setFocusable(enabled);
		destinationName.setFocusableInTouchMode(enabled);
		destinationAddress.setFocusable(enabled);
		destinationCsz.setFocusable(enabled);
		destinationZone.setFocusable(enabled);
		destinationContactName.setFocusable(enabled);
		destinationContactPhone.setFocusable(enabled);
		scheduledDelEarly.setFocusable(enabled);
		scheduledDelLate.setFocusable(enabled);
		actualDelDate.setFocusable(enabled);
		
		driver1Id.setFocusable(enabled);
		driver1Id.setFocusableInTouchMode(enabled);
		driver2Id.setFocusable(enabled);
		driver2Id.setFocusableInTouchMode(enabled);
		tractorId.setFocusable(enabled);
		tractorId.setFocusableInTouchMode(enabled);
		trailer1Id.setFocusable(enabled);
		trailer1Id.setFocusableInTouchMode(enabled);
		trailer2Id.setFocusable(enabled);
		trailer2Id.setFocusableInTouchMode(enabled);
		trailer3Id.setFocusable(enabled);
		trailer3Id.setFocusableInTouchMode(enabled);
		
		zmitDate.setFocusable(enabled);
		movementId.setFocusable(enabled);
		moveDistance.setFocusable(enabled);
	}
	
	private void launchDriverActivity(String id) {
		final String driverId = id;
		// The dialog is shown on the calling thread before the worker starts, and the worker later
		// dismisses it through uiHandler.
		pd = ProgressDialog.show(activity, "", "Searching", true);
		Thread t = new Thread () {
			public void run() {
				// Gives this worker thread a Looper before it makes the request.
				Looper.prepare();
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("includeComments", "true");
					params.put("includeContacts", "true");
					// Asks for comments and contacts along with the driver, whose id is
					// URL-encoded into the path.
					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/drivers/" + URLEncoder.encode(driverId, "UTF-8"), params);
					if (!request.isBodyEmpty()) {
						DriverParser parser = new DriverParser(DriverParser.DRIVER_DETAIL, "");
						final List<RowDriver> driver = parser.parseDataSet(request.body());
						// Only the first parsed record is opened. A null or empty list opens
						// nothing.
						if (driver != null && !driver.isEmpty())
						uiHandler.post(new Runnable () {
							@Override
							public void run() {
								Intent driverActivity = new Intent();
								driverActivity.setClass(getActivity().getApplicationContext(), DriverActivity.class);
								// The record goes to the driver screen as the "data" extra, the
								// same key this fragment reads its own movement from.
								driverActivity.putExtra("data", driver.get(0));
								uiHandler.post(new DismissProgressDialogRunnable());
								startActivity(driverActivity);
							}
						});
					}
				} catch (Exception e) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
				}
				// A dismiss is posted after the try on every path, so the dialog also closes on an
				// empty body, an empty list or an exception.
				uiHandler.post(new DismissProgressDialogRunnable());
			}
		};
		t.start();
	}
	
	private void launchLocationActivity(String locationId) {
		pd = ProgressDialog.show(activity, "", "Searching", true);
		
		final String id = locationId;
		Thread t = new Thread () {
			public void run() {
				Looper.prepare();
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("includeComments", "true");
					params.put("includeContacts", "true");
					// The location id is URL-encoded as UTF-8 before it goes into the path; the
					// driver id is encoded the same way, and the tractor and trailer ids are appended unencoded.
					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/locations/" + URLEncoder.encode(id, "UTF-8"), params);
					if (!request.isBodyEmpty()) {
						// The parse, the first-record choice and the dismissal follow the same
						// pattern as launchDriverActivity. Here the success runnable dismisses pd
						// directly.
						LocationParser parser = new LocationParser(LocationParser.LOCATION_DETAILS);
						final List<RowLocation> singleLocation = parser.parseDataSet(request.body());	
						if (singleLocation != null && !singleLocation.isEmpty())
						uiHandler.post(new Runnable () {
							@Override
							public void run() {
								Intent locationActivity = new Intent();
								locationActivity.setClass(getActivity().getApplicationContext(), LocationActivity.class);
								locationActivity.putExtra("data", singleLocation.get(0));
								pd.dismiss();
								startActivity(locationActivity);
							}
						});
					}
				} catch (Exception e) {
					Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
				}
				uiHandler.post(new DismissProgressDialogRunnable());
			}
		};
		t.start();		
	}
	
	/**
	 * The spinner gets a single entry in the form "code: description". For example, code X with
	 * description Y shows "X: Y". An empty code gives one blank entry, so the spinner shows
	 * nothing. Either way, index 0 is selected, and any exception is only logged.
	 */
	private void setBrokerageStatusCode() {
		try {
			if (!Util.isEmptyString(movement.getString("brokerage_status"))) {
				List<String> s = new ArrayList<String>();
				s.add(movement.getString("brokerage_status") + ": " + movement.getString("__brokerageStatusDescr"));
				brokerageStatus.setAdapter(new ArrayAdapter<String>(activity,
				        android.R.layout.simple_spinner_item, s));
			}
			else {
				List<String> s= new ArrayList<String>();
				s.add("");
				brokerageStatus.setAdapter(new ArrayAdapter<String>(activity,
				        android.R.layout.simple_spinner_item, s));
			}
			brokerageStatus.setSelection(0);
		} catch (Exception ex) {
			Log.e(Util.getTag(getActivity().getApplicationContext()), ex.toString());
		}
	}
	
	private void fillBrokerageTypeAdapter() {
		// A blank row is added at once, so the spinner has an empty choice before the codes
		// arrive.
		brokerageStatusAdapter.add(new TableRow());
		try {
		Thread t = new Thread () {
			public void run() {
				Looper.prepare();
				try {
					// The null params map means the request carries no extra query parameters.
					HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/movements/brokerageStatusCodes", null);
					if (!request.isBodyEmpty()) {
						BrokerageStatusParser parser = new BrokerageStatusParser(true);
						final List<TableRow> codes = parser.parseDataSet(request.body());
						// A null list leaves only the blank row. An empty list yields the same
						// after the clear.
						if (codes != null)
							uiHandler.post(new Runnable () {
								@Override
								public void run() {
									// The clear and re-add run on the handler's thread, not the
									// worker. The blank row is re-added first so it stays at
									// position 0 ahead of the codes.
									brokerageStatusAdapter.clear();
									brokerageStatusAdapter.add(new TableRow());
									for (TableRow bs : codes)
										brokerageStatusAdapter.add(bs);
								}
							});
					}
				} catch (Exception ex) {
					// Uses the activity field captured in onCreateView rather than calling
					// getActivity from the worker.
					Log.e(Util.getTag(activity.getApplicationContext()), ex.toString());
				}
			}
		};
		t.start();
		} catch (Exception ex) {
			Log.e(Util.getTag(getActivity().getApplicationContext()), ex.toString());
		}

	}

	/**
	 * Brokerage hides the driver, tractor, second and third trailer and transmit-date rows, shows
	 * the status row, and relabels the first trailer "Company trailer". Non-brokerage reverses
	 * each of these.
	 */
	private void setOverrideTabDetails(boolean isBrokerage) {
		if (isBrokerage) {
			lblTrailer1.setText("Company trailer");
			rootView.findViewById(R.id.tableRowDriver1).setVisibility(View.GONE);
			rootView.findViewById(R.id.tableRowDriver2).setVisibility(View.GONE);
			rootView.findViewById(R.id.tableRowTractor).setVisibility(View.GONE);
			rootView.findViewById(R.id.tableRowTrailer2).setVisibility(View.GONE);
			rootView.findViewById(R.id.tableRowTrailer3).setVisibility(View.GONE);
			rootView.findViewById(R.id.tableRowXmitDate).setVisibility(View.GONE);
			rootView.findViewById(R.id.brokerageStatusRow).setVisibility(View.VISIBLE);
			
			// In search mode, text in rows that are now hidden is cleared. Switching back shows
			// the rows empty, because nothing restores the text.
			if (searchMode) {
				driver1Id.setText("");
				driver2Id.setText("");
				tractorId.setText("");
				trailer2Id.setText("");
				trailer3Id.setText("");
				zmitDate.setText("");
			}
		}
		else {
			lblTrailer1.setText("Trailer 1");
			rootView.findViewById(R.id.tableRowDriver1).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.tableRowDriver2).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.tableRowTractor).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.tableRowTrailer2).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.tableRowTrailer3).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.tableRowXmitDate).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.brokerageStatusRow).setVisibility(View.GONE);
		}
		
		// The adapter's brokerage flag is set here, and its refresh comes last, after permissions
		// are reapplied.
		pager.setIsBrokerage(isBrokerage);
		// The override fragment is updated only in search mode and only once its payee-id label
		// exists.
		if (searchMode && MovementOverrideFragment.getInstance().getOverridePayeeIdLabel() != null)
			MovementOverrideFragment.getInstance().setOverrideTabDetails(isBrokerage);
		
		setViewPermissions();
		pager.notifyDataSetChanged();

	}
	
	/**
	 * The new intent is used by the next setupDisplay call, until onCreateView replaces it with
	 * the activity's intent.
	 */
	public void setIntent(Intent i) {
		this.i = i;
	}
	
	/**
	 * Dismisses whatever dialog pd refers to when the runnable runs, not when it was posted.
	 */
	class DismissProgressDialogRunnable implements Runnable
	{
		public void run()
		{
			pd.dismiss();
		}
	}
	
	/**
	 * onPreExecute shows the dialog on the main thread, doInBackground fetches the record, and
	 * onPostExecute dismisses the dialog and opens TractorActivity only when a record came back.
	 */
	class LaunchTractorTask extends AsyncTask<String, Void, RowTractor> {

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(activity, "", "Searching", true);
		}
		
		@Override
		protected RowTractor doInBackground(String... id) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("includeComments", "true");
				// id[0] is the field text, appended without URL encoding. Only comments are
				// requested, not contacts.
				HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/tractors/" + id[0], params);
				if (!request.isBodyEmpty()) {
					TractorParser parser = new TractorParser(TractorParser.TRACTOR_DETAIL);
					List<RowTractor> tractors = parser.parseDataSet(request.body());
					if (tractors != null && tractors.size() > 0)
						return tractors.get(0);
				}
			} catch (Exception e) {
				// The exception's own message is logged only when non-null, followed by a fixed
				// line. The method then falls through to return null.
				if (e.getMessage() != null)
					Log.e(Util.getTag(getActivity().getApplicationContext()), e.getMessage());
				Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(RowTractor tractor) {
			// The dialog is dismissed before the null check, so it closes whether or not a tractor
			// was found.
			pd.dismiss();
			if (tractor != null) {
				Intent tractorActivity = new Intent();
				tractorActivity.setClass(getActivity().getApplicationContext(), TractorActivity.class);
				tractorActivity.putExtra("data", tractor);
				startActivity(tractorActivity);
			}
		}		
	}
	
	/**
	 * Same flow as LaunchTractorTask, using the trailer endpoint, parser and screen.
	 */
	class LaunchTrailerTask extends AsyncTask<String, Void, RowTrailer> {

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(activity, "", "Searching", true);
		}
		
		@Override
		protected RowTrailer doInBackground(String... id) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("includeComments", "true");
				// The trailer text goes into the path unencoded, with comments requested.
				HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/trailers/" + id[0], params);
				if (!request.isBodyEmpty()) {
					TrailerParser parser = new TrailerParser(TrailerParser.TRAILER_DETAIL);
					List<RowTrailer> trailer = parser.parseDataSet(request.body());
					if (trailer != null && trailer.size() > 0)
						return trailer.get(0);
				}
			} catch (Exception e) {
				if (e.getMessage() != null)
					Log.e(Util.getTag(getActivity().getApplicationContext()), e.getMessage());
				Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to parse results");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(RowTrailer rowTrailer) {
			// Dismissal comes first here too, so a failed lookup closes the dialog and opens
			// nothing.
			pd.dismiss();
			if (rowTrailer != null) {
				Intent trailerActivity = new Intent();
				trailerActivity.setClass(getActivity().getApplicationContext(), TrailerActivity.class);
				trailerActivity.putExtra("data", rowTrailer);
				startActivity(trailerActivity);
			}
		}			
	}
}
