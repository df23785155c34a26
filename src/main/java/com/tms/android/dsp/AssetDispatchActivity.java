/*
 * Shows one movement, passed in the intent extra "move", with its next uncleared stop (or its
 * destination stop), and lets the user change tractor, driver and trailer assignments, clear the
 * stop, and cancel, split or unsplit the movement. onCreate fills and locks the fields from the
 * movement's status, reads dispatch control settings at once, and loads the stop's customer on a
 * background thread. Menu actions then run HTTP calls on worker threads, which hand UI work back
 * through the shared static handler and the shared progress dialog field pd. Editing any equipment
 * field locks the dates and hub and hides the clear-stop action until preassignments are saved;
 * after that the movement is reloaded and onCreate runs again to rebuild the screen. Every exit
 * reports through the boolean extra "result" whether the movement changed.
 */
package com.tms.android.dsp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.edi.EdiLogisticsTenderInfo;
import com.tms.android.edi.OutboundLoadTenderActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowDispatchControl;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.RowTractor;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.CustomerParser;
import com.tms.android.lib.parsers.MovementParser;
import com.tms.android.lib.parsers.TractorParser;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AssetDispatchActivity extends LmeActivity {

	/**
	 * Request codes for startActivityForResult; onActivityResult tells returning screens apart
	 * only by these values, so each must stay distinct.
	 */
	public static final int TRACTOR_REQUEST = 0;
	public static final int DRIVER1_REQUEST = 1;
	public static final int DRIVER2_REQUEST = 2;
	public static final int TRAILER1_REQUEST = 3;
	public static final int TRAILER2_REQUEST = 4;
	public static final int SERVICE_FAILURE_REQUEST_CODE = 5;
	public static final int SPLIT_REQUEST_CODE = 6;
	public static final int SPLIT_STOP_SELECTION_CODE = 7;
	public static final int TRAILER3_REQUEST = 8;
	public static final int EDI_REQUEST = 9;
	EditText editMovementId;
	ThumbEdit editTractorId;
	ThumbEdit editDriver1Id;
	ThumbEdit editDriver2Id;
	ThumbEdit editTrailer1Id;
	ThumbEdit editTrailer2Id;
	ThumbEdit editTrailer3Id;
	EditText editLocationId;
	EditText editLocationName;
	EditText editLocationAddress;
	EditText editLocationCsz;
	EditText editHub;
	EditText editScheduledArrivalEarly;
	EditText editScheduledArrivalLate;
	DateTimeEdit editActualArrival;
	DateTimeEdit editActualDeparture;
	DataFormatter formatter;
	Spinner status;
	EditText type;
	/**
	 * Static, so one Handler is shared by every instance; it is created on the main thread in
	 * onCreate, so everything posted to it from worker threads runs on the UI thread.
	 */
	private static Handler handler;
	/**
	 * Set just before code moves the stop status spinner, so the spinner listener does not offer
	 * to fill the actual times with now for a change the user did not make.
	 */
	boolean isCompletedClearing;
	ProgressDialog pd;
	Bundle savedInstanceState;
	Resources res;
	int disabledTextColor;
	/**
	 * Returned to the calling screen as the extra "result" by onBackPressed, finishOk and the
	 * split result path; set to true after any successful server change.
	 */
	boolean isMovementChanged;
	Spinner moveStatus;
	/**
	 * Filled by the background thread in getCustomerForStop; stays null until that request
	 * finishes, or if it fails, and then isServiceFailure uses the dispatch control values alone.
	 */
	RowCustomer customer;
	/**
	 * Null when the dispatch control settings could not be read; onOptionsItemSelected then
	 * refuses every menu action, which keeps the menu paths from reading this field while it is
	 * null.
	 */
	TableRow dispatchControl;
	/**
	 * Delay code and comments returned by the service failure screen and sent with the next
	 * clear-stop request; both stay null when no service failure was recorded.
	 */
	String delayCode;
	String delayComments;
	RowStop stop;
	RowMovement move;
	/**
	 * The order whose id matches the stop's order_id, found in getCustomerForStop; while null,
	 * isOrderOnHold is false and the shipper-stop exemption in isServiceFailure does not apply.
	 */
	RowOrders order;
	Intent i;
	/**
	 * True while the equipment fields differ from the movement's saved assignments; it hides the
	 * clear-stop menu item, and setEquipmentChanged locks dates and hub while it holds.
	 */
	boolean hasEquipmentChanged;
	/**
	 * Answers from the yes/no prompts, written through the prompt runnables' setValue and read by
	 * the worker threads in updatePreassignments and cancelMovement.
	 */
	boolean overrideTrailerPreassignment;
	boolean deleteEmpties;
	boolean leaveTrailerAssigned;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the system's call runs the framework's onCreate; refreshMovementData's rerun (i set)
		// would attach the fragment host twice.
		if (i == null) {
			super.onCreate(savedInstanceState);
		}
		setContentView(R.layout.activity_asset_dispatch);
		
		this.savedInstanceState = savedInstanceState;
		// Only the first creation makes the handler; when refreshMovementData re-runs onCreate,
		// the existing handler is kept.
		if (AssetDispatchActivity.handler == null) {
			AssetDispatchActivity.handler = new Handler();
		}

		i = getIntent();
		// Read from the intent each time, so when refreshMovementData has put the reloaded
		// movement into the intent and re-run onCreate, the screen shows the new data.
		move = (RowMovement) i.getSerializableExtra("move");

		res = getResources();
		formatter = new DataFormatter();
		res = getResources();
		disabledTextColor = res.getColor(R.color.disabled_text);

		editMovementId = (EditText) findViewById(R.id.movementId);
		moveStatus = (Spinner) findViewById(R.id.movementStatus);
		// Movement status is display only; it follows the movement's status index and the user
		// cannot change it.
		moveStatus.setEnabled(false);
		
		editLocationId = (EditText) findViewById(R.id.locationId);
		editLocationName = (EditText) findViewById(R.id.locationName);
		editLocationAddress = (EditText) findViewById(R.id.locationAddress);
		editLocationCsz = (EditText) findViewById(R.id.locationCsz);
		editHub = (EditText) findViewById(R.id.hub);
		editScheduledArrivalEarly = (EditText) findViewById(R.id.scheduledArrivalEarly);
		editScheduledArrivalLate = (EditText) findViewById(R.id.scheduledArrivalLate);

		editActualArrival = (DateTimeEdit) findViewById(R.id.actualArrival);
		editActualDeparture = (DateTimeEdit) findViewById(R.id.actualDeparture);

		editTractorId = (ThumbEdit) findViewById(R.id.tractorId);
		editTractorId.setThumbKind("TRACTOR");
		editTractorId.setTitle("Tractors");
		// The picker opens only while the text field is focusable; enableEquipmentFields(false)
		// turns focusability off, so locked fields also block the picker. The driver and trailer
		// fields below use the same pattern with their own request codes.
		editTractorId.setButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editTractorId.getEditText().isFocusable()) {
					startActivityForResult(editTractorId.getIntent(), TRACTOR_REQUEST);
				}
			}
		});
		editTractorId.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the tractor field loses focus the equipment-changed state is recomputed,
				// and a non-empty tractor that differs from the movement's tractor triggers a
				// lookup of that tractor's drivers in setAssignedDrivers.
				if (!hasFocus) {
					setEquipmentChanged(hasEquipmentChanged());
					if (!Util.isEmptyString(editTractorId.getText())
							&& hasTractorChanged()) {
						setAssignedDrivers(editTractorId.getText());
					}
				}
			}
		});

		editDriver1Id = (ThumbEdit) findViewById(R.id.driver1Id);
		editDriver1Id.setThumbKind("DRIVER");
		editDriver1Id.setTitle("Drivers");
		editDriver1Id.setButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editDriver1Id.getEditText().isFocusable()) {
					startActivityForResult(editDriver1Id.getIntent(), DRIVER1_REQUEST);
				}
			}
		});
		// Driver and trailer fields only recompute the equipment-changed state on focus loss; no
		// lookup follows.
		editDriver1Id.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					setEquipmentChanged(hasEquipmentChanged());
				}
			}
		});

		editDriver2Id = (ThumbEdit) findViewById(R.id.driver2Id);
		editDriver2Id.setThumbKind("DRIVER");
		editDriver2Id.setTitle("Drivers");
		editDriver2Id.setButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editDriver2Id.getEditText().isFocusable()) {
					startActivityForResult(editDriver2Id.getIntent(), DRIVER2_REQUEST);
				}
			}
		});
		editDriver2Id.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					setEquipmentChanged(hasEquipmentChanged());
				}
			}
		});

		editTrailer1Id = (ThumbEdit) findViewById(R.id.trailer1Id);
		editTrailer1Id.setThumbKind("TRAILER");
		editTrailer1Id.setTitle("Trailers");
		editTrailer1Id.setButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editTrailer1Id.getEditText().isFocusable()) {
					startActivityForResult(editTrailer1Id.getIntent(), TRAILER1_REQUEST);
				}
			}
		});
		editTrailer1Id.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					setEquipmentChanged(hasEquipmentChanged());
				}
			}
		});

		editTrailer2Id = (ThumbEdit) findViewById(R.id.trailer2Id);
		editTrailer2Id.setThumbKind("TRAILER");
		editTrailer2Id.setTitle("Trailers");
		editTrailer2Id.setButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editTrailer2Id.getEditText().isFocusable()) {
					startActivityForResult(editTrailer2Id.getIntent(), TRAILER2_REQUEST);
				}
			}
		});
		editTrailer2Id.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					setEquipmentChanged(hasEquipmentChanged());
				}
			}
		});

		editTrailer3Id = (ThumbEdit) findViewById(R.id.trailer3Id);
		editTrailer3Id.setThumbKind("TRAILER");
		editTrailer3Id.setTitle("Trailers");
		editTrailer3Id.setButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editTrailer3Id.getEditText().isFocusable()) {
					startActivityForResult(editTrailer3Id.getIntent(), TRAILER3_REQUEST);
				}
			}
		});
		editTrailer3Id.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					setEquipmentChanged(hasEquipmentChanged());
				}
			}
		});
		
		status = (Spinner) findViewById(R.id.status);
		status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent,
					android.view.View arg1, int pos, long arg3) {
				String tmp = parent.getSelectedItem().toString();
				if ("Cleared".equals(tmp)) {
					// The prompt is skipped when the selection came from updateStatusToCleared
					// (isCompletedClearing) or when the movement already has status "D", so only a
					// user choice of Cleared on an open movement offers to fill the times.
					if (!isCompletedClearing
							&& !"D".equals(move.getString("status"))) {
						new AlertDialog.Builder(AssetDispatchActivity.this)
								.setMessage("Would you like to set the actual arrival and departure times to now?")
								.setPositiveButton("Yes", dialogClickListener)
								.setNegativeButton("No", dialogClickListener)
								.show();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		type = (EditText) findViewById(R.id.type);
		
		// Without a movement extra every field stays empty and stop remains null.
		if (move != null) {
			
			moveStatus.setSelection(move.getStatusIndex(getResources()));
			editMovementId.setText(move.getString("id"));

			// Each equipment field is filled only when the movement has that asset; a missing
			// asset leaves the field empty, which hasTractorChanged and its siblings treat as
			// unchanged.
			if (move.getTractor() != null) {
				editTractorId.setText(move.getTractor().getId());
			}
			if (move.getDriver1() != null) {
				editDriver1Id.setText(move.getDriver1().getId());
			}
			if (move.getDriver2() != null) {
				editDriver2Id.setText(move.getDriver2().getId());
			}
			if (move.getTrailer1() != null) {
				editTrailer1Id.setText(move.getTrailer1().getId());
			}
			if (move.getTrailer2() != null) {
				editTrailer2Id.setText(move.getTrailer2().getId());
			}
			if (move.getTrailer3() != null) {
				editTrailer3Id.setText(move.getTrailer3().getId());
			}
				
			// The stop shown, and later cleared, is the first uncleared stop; once all stops are
			// cleared, the destination stop is shown instead.
			stop = move.getNextUnclearedStop();
			if (stop == null) {
				stop = move.getDestinationStop();
			}
			
			if (stop != null) {
				editLocationId.setText(stop.getString("location_id"));
				editLocationName.setText(stop.getString("location_name"));
				editLocationAddress.setText(stop.getAddr1());
				editLocationCsz.setText(stop.getCityStateZip());
				editHub.setText(stop.getString("hub"));
				editScheduledArrivalEarly.setText(stop.getDateTimeAsString("sched_arrive_early"));
				editScheduledArrivalLate.setText(stop.getDateTimeAsString("sched_arrive_late"));
				editActualArrival.setDate(stop.getDate("actual_arrival"));
				editActualDeparture.setDate(stop.getDate("actual_departure"));
				// The spinner position comes from looking up the stop's status description in the
				// stop_status_no_null array, so the array entries must match the descriptions the
				// stop carries.
				List<String> statusArray = Arrays.asList(res.getStringArray(R.array.stop_status_no_null));
				int i = statusArray.indexOf(stop.getString("__statusDescr"));
				status.setSelection(i);
				if ("D".equals(stop.getString("status"))) {
					status.setFocusable(false);
				}
				type.setText(stop.getString("__typeDescr"));
			}
		}

		if (move != null) {
			// Status "D" locks hub, dates and equipment. Status "P" always locks equipment, and
			// also locks dates and hub when no first trailer is assigned and the shown stop is the
			// destination; the clear-stop menu item is hidden in that same case.
			if ("D".equals(move.getString("status"))) {
				editHub.setEnabled(false);
				enableDates(false);
				enableEquipmentFields(false);
			} else if ("P".equals(move.getString("status"))) {
				if (move.getTrailer1() == null && isLastStop()) {
					enableDates(false);
					editHub.setEnabled(false);
				}
				enableEquipmentFields(false);
			}
		}
		
		// getDispatchControlSettings runs synchronously, so driver fields and row visibility are
		// settled before the menu is rebuilt; getCustomerForStop returns at once and fills
		// customer and order later.
		getDispatchControlSettings();
		getCustomerForStop();
		// Rebuilding the menu here matters when refreshMovementData re-runs onCreate, because item
		// visibility depends on the reloaded movement and the refilled fields.
		ActivityCompat.invalidateOptionsMenu(this);
		
	}

	private void getDispatchControlSettings() {

		// getInstance may return null; the toast warns the user and the screen still loads, but
		// menu actions are refused later.
		this.dispatchControl = RowDispatchControl.getInstance();
		
		if (dispatchControl == null) {
			Toast.makeText(this, "Unable to get dispatch control settings.", Toast.LENGTH_SHORT).show();
		} else {
			// When driver_assignments is set, the driver fields are disabled and
			// setAssignedDrivers fills them from the tractor instead.
			if (dispatchControl.getBoolean("driver_assignments")) {
				editDriver1Id.setEnabled(false);
				editDriver2Id.setEnabled(false);
			}
			if (dispatchControl.getInt("maximum_drivers").intValue() == 1) {
				findViewById(R.id.tableRowDriver2).setVisibility(View.GONE);
			}
			// Trailer rows are hidden by the configured maximum: 1 hides rows 2 and 3, 2 hides row
			// 3, and any other value keeps all three visible.
			int maxTrailers = dispatchControl.getInt("maximum_trailers").intValue();
			if (maxTrailers == 1 || maxTrailers == 2) {	
				findViewById(R.id.tableRowTrailer3).setVisibility(View.GONE);
			}
			if (maxTrailers == 1) {
				findViewById(R.id.tableRowTrailer2).setVisibility(View.GONE);
			}
		}
	}
	
	// A stop is a service failure when it arrives later than the scheduled arrival plus the grace period,
	// unless the customer or dispatch control settings exempt this kind of stop.
	public boolean isServiceFailure() {
		boolean failure = false;
		String serviceFailureOption = "N";
		int gracePeriod = 0;
		// Dispatch control gives the default option and grace minutes. A customer with a non-empty
		// service_failures setting replaces both, so the grace period always comes from the same
		// source as the option. If neither source is available, option "N" applies and no failure
		// is reported.
		if (dispatchControl != null) {
			serviceFailureOption = dispatchControl.getString("service_failures");
			gracePeriod = dispatchControl.getInt("grace_period").intValue();
		}
		if (customer != null && ! Util.isEmptyString(customer.getString("service_failures"))) {
			serviceFailureOption = customer.getString("service_failures");
			gracePeriod = customer.getInt("grace_period").intValue();
		}
		String stopType = stop.getString("stop_type");
		// Option "N" and stop types SP, SD, R and any type starting with V are never failures.
		// Option "A" exempts the order's shipper stop, "P" exempts SO and AD stops, and "D"
		// exempts PU and AP stops. Only the remaining cases compare times.
		if ("N".equals(serviceFailureOption) || "SP".equals(stopType)
				|| "SD".equals(stopType) || "R".equals(stopType) || stopType.startsWith("V")) {
			failure = false; 
		} else if ("A".equals(serviceFailureOption) && order != null && stop.getString("id").equals((order.getString("shipper_stop_id")))) {
			failure = false;
		} else if ("P".equals(serviceFailureOption) && 
				(
				"SO".equals(stopType) || "AD".equals(stopType))) {
			failure = false;
		} else if ("D".equals(serviceFailureOption) && 
				(
				"PU".equals(stopType) || "AP".equals(stopType))) {
			failure = false;
		} else {
			Date scheduledArrival;
			// The late scheduled arrival is used when present, otherwise the early one; both are
			// parsed back from the displayed text.
			if (! Util.isEmptyString(editScheduledArrivalLate.getText().toString())) {
				scheduledArrival = formatter.dateFromDateTimeString(editScheduledArrivalLate.getText().toString());
			} else {
				scheduledArrival = formatter.dateFromDateTimeString(editScheduledArrivalEarly.getText().toString());
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(scheduledArrival);
			// Example: a scheduled time of 10:00 with a 30 minute grace period gives a limit of
			// 10:30. An arrival at 10:31 is a failure, while an arrival at exactly 10:30 is not,
			// because the comparison below is strictly greater.
			cal.add(Calendar.MINUTE, gracePeriod);
			Date scheduledArrivalLate = cal.getTime();

			Date actualArrival = editActualArrival.getDate();
			// With no actual arrival entered, the departure time stands in for it.
			if (actualArrival == null) {
				actualArrival = editActualDeparture.getDate();
			}
			if (actualArrival != null && actualArrival.compareTo(scheduledArrivalLate) > 0) {
				failure = true;
			}
		}	
		return failure;
	}
	
	public void getCustomerForStop() {
		// Runs on a worker thread and writes order and customer directly from that thread; only
		// the toasts go through the handler.
		Thread t = new Thread() {
			public void run() {
				try {
					String orderId = stop.getString("order_id");
					if (! Util.isEmptyString(orderId)) {
						String customerId = "";
						// Keeps the first order of the movement whose id equals the stop's
						// order_id; with no match, customerId stays empty and no request is made.
						for (RowOrders tmpOrder : move.getOrders()) {
							if (orderId.equals(tmpOrder.getString("id"))) {
								order = tmpOrder;
								customerId = tmpOrder.getString("customer_id");
								break;
							}
						}
						if (! Util.isEmptyString(customerId)) {
							HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/customers/" + customerId, null);
							// Only a 200 response with a body is parsed. Other responses leave
							// customer null without a message, while an empty parse result shows
							// the toast.
							if (! request.isBodyEmpty() && request.code() == 200) {
								CustomerParser parser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
								List<RowCustomer> customers = parser.parseDataSet(request.body());
								if (customers != null && customers.size() > 0) {
									customer = customers.get(0);
								} else {
									showMessageToast("Unable to get customer settings. Customer overrides will be ignored.");
								}
							}
						}
					}
				} catch (Exception ex) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to get customer details. " + ex.getMessage());
					showMessageToast("Unable to get customer settings. Customer overrides will be ignored.");
				}
			}
		};
		t.start();
	}
	
	private void updateStatusToCleared() {
		// Posted to the UI thread because the clear-stop worker thread calls it.
		handler.post(new Runnable() {
			public void run() {
				move.put("status", "D");
				// Set before the spinner selection so the status listener skips its
				// arrival/departure prompt.
				isCompletedClearing = true;
				status.setSelection(1);
				isMovementChanged = true;
				enableDates(false);
				enableEquipmentFields(false);
			}
		});
	}

	private boolean isOrderOnHold() {
		// A hold blocks clearing only when prevent_dsp_hold is on and the stop's order has been
		// found; dispatchControl is non-null here because menu actions are refused otherwise.
		return dispatchControl.getBoolean("prevent_dsp_hold")
				&& order != null
				&& order.getBoolean("on_hold");
	}
	
	private void enableDates(boolean b) {
		editActualArrival.setEnabled(b);
		editActualDeparture.setEnabled(b);
		// Disabled date fields are also greyed with the disabled_text color, so the lock is
		// visible.
		if (b) {
			editActualArrival.getEditText().setTextColor(Color.BLACK);
			editActualDeparture.getEditText().setTextColor(Color.BLACK);
		} else {
			editActualArrival.getEditText().setTextColor(disabledTextColor);
			editActualDeparture.getEditText().setTextColor(disabledTextColor);
		}
	}
	
	private void enableEquipmentFields(boolean b) {
		editTractorId.setFocusable(b);
		editDriver1Id.setFocusable(b);
		editDriver2Id.setFocusable(b);
		// Trailer fields change focusability only when the movement already holds that trailer;
		// the tractor and driver fields are always switched.
		if (move.getTrailer1() != null) {
			editTrailer1Id.setFocusable(b);
		}
		if (move.getTrailer2() != null) {
			editTrailer2Id.setFocusable(b);
		}
		if (move.getTrailer3() != null) {
			editTrailer3Id.setFocusable(b);
		}			
		if (b) {
			editTractorId.getEditText().setTextColor(Color.BLACK);
			editDriver1Id.getEditText().setTextColor(Color.BLACK);
			editDriver2Id.getEditText().setTextColor(Color.BLACK);
			if (move.getTrailer1() != null) {
				editTrailer1Id.getEditText().setTextColor(Color.BLACK);
			}
			if (move.getTrailer2() != null) {
				editTrailer2Id.getEditText().setTextColor(Color.BLACK);
			}
			if (move.getTrailer3() != null) {
				editTrailer3Id.getEditText().setTextColor(Color.BLACK);
			}
		} else {
			editTractorId.getEditText().setTextColor(disabledTextColor);
			editDriver1Id.getEditText().setTextColor(disabledTextColor);
			editDriver2Id.getEditText().setTextColor(disabledTextColor);
			if (move.getTrailer1() != null) {
				editTrailer1Id.getEditText().setTextColor(disabledTextColor);
			}
			if (move.getTrailer2() != null) {
				editTrailer2Id.getEditText().setTextColor(disabledTextColor);
			}
			if (move.getTrailer3() != null) {
				editTrailer3Id.getEditText().setTextColor(disabledTextColor);
			}
		}
	}
	
	private void updateStatusToAvailable() {
		handler.post(new Runnable() {
			// Posted to the UI thread from the cancel worker; clears both actual dates and unlocks
			// dates and equipment.
			public void run() {
				move.put("status", "A");
				isCompletedClearing = true;
				status.setSelection(0);
				isMovementChanged = true;
				editActualArrival.setDate(null);
				editActualDeparture.setDate(null);
				enableDates(true);
				enableEquipmentFields(true);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		// Tells the caller through "result" whether anything changed on the server while this
		// screen was open.
		returnIntent.putExtra("result", isMovementChanged);
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}

	private void showMessageToast(final String msg) {
		// Always shown from the handler's thread after half a second, so worker threads can call
		// it directly.
		handler.postDelayed(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(),
						msg,
						Toast.LENGTH_LONG).show();
			}
		}, 500);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed sub-screens are ignored; each request code either fills a field,
		// continues a flow, or finishes this screen.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TRACTOR_REQUEST:
				editTractorId.setText(data.getStringExtra("result"));
				editTractorId.clearFocus();
				break;
			case DRIVER1_REQUEST:
				editDriver1Id.setText(data.getStringExtra("result"));
				editDriver1Id.clearFocus();
				break;
			case DRIVER2_REQUEST:
				editDriver2Id.setText(data.getStringExtra("result"));
				editDriver2Id.clearFocus();
				break;
			case TRAILER1_REQUEST:
				editTrailer1Id.setText(data.getStringExtra("result"));
				editTrailer1Id.clearFocus();
				break;
			case TRAILER2_REQUEST:
				editTrailer2Id.setText(data.getStringExtra("result"));
				editTrailer2Id.clearFocus();
				break;
			case TRAILER3_REQUEST:
				editTrailer3Id.setText(data.getStringExtra("result"));
				editTrailer3Id.clearFocus();
				break;
			// Second half of verifyAndDispatch: the delay details from the service failure screen
			// are kept and the stop is cleared with them.
			case SERVICE_FAILURE_REQUEST_CODE:
				delayCode = data.getStringExtra("code");
				delayComments = data.getStringExtra("comments");
				dispatchMovement();
				break;
			// After the user picks the stop to split before, the split screen opens with that stop
			// and the movement, and its result comes back as SPLIT_REQUEST_CODE.
			case SPLIT_STOP_SELECTION_CODE:
				RowStop stop = (RowStop) data.getSerializableExtra("stop");
				Intent splitIntent = new Intent();
				splitIntent.setClass(getApplicationContext(), CreateSplitStopActivity.class);
				splitIntent.putExtra("splitBeforeStop", stop);
				splitIntent.putExtra("move", move); 
				startActivityForResult(splitIntent, SPLIT_REQUEST_CODE);
				break;
			// A split result always closes this screen, and reports a change only when the split
			// screen said so.
			case SPLIT_REQUEST_CODE:
				if (data.getBooleanExtra("result", false)) {
					isMovementChanged = true;
				}
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result", isMovementChanged);
				setResult(RESULT_OK, returnIntent);
				finish();
				break;
			// Reached after sendTenderInfo opens the tender screen; this screen closes only when
			// that screen reports success.
			case EDI_REQUEST:
				if (data.getBooleanExtra("result", false)) {
					finishOk("");
				}
			}
		}
	}
	
	private boolean hasEquipmentChanged() {
		// Checks all six fields against the movement's saved assignments and stops at the first
		// one that changed.
		return hasTractorChanged() ||
				hasDriver1Changed() ||
				hasDriver2Changed() ||
				hasTrailer1Changed() ||
				hasTrailer2Changed() ||
				hasTrailer3Changed();
	}

	private void setEquipmentChanged(boolean hasEquipmentChanged) {
		this.hasEquipmentChanged = hasEquipmentChanged;
		// While equipment differs from the saved assignments, dates and hub cannot be edited and
		// the menu is rebuilt so clear-stop disappears; saving preassignments reloads the screen
		// and lifts the lock.
		enableDates(! hasEquipmentChanged);
		editHub.setFocusable(! hasEquipmentChanged);
		ActivityCompat.invalidateOptionsMenu(this);
	}

	public boolean isArrivalBeforeDeparture() {
		
		// Passes when either date is missing, and equal times count as valid.
		return editActualDeparture.getDate() == null || editActualArrival.getDate() == null || editActualDeparture.getDate().compareTo(editActualArrival.getDate()) >= 0;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Reads the movement from the intent, the same place onCreate takes it from, so the menu
		// follows a movement reloaded by refreshMovementData.
		RowMovement move = (RowMovement) getIntent().getSerializableExtra("move");
		
		getMenuInflater().inflate(R.menu.asset_dispatch, menu);
		
		String status = move.getString("status");
		
		// The release-6 menu group is hidden when the service reports a version below 6.
		if (ContextWrapper.SERVICE_VERSION < 6) {
			menu.setGroupVisible(R.id.menuGroup_asset_dispatch_release6, false);
		}
		
		for (int i = 0; i < menu.size(); i++) {
			switch(menu.getItem(i).getItemId()) {
				case R.id.menuClearPreassignments:
					// Clearing preassignments is offered only for movements not in status "D" or
					// "P" that have at least one of the tractor, the two drivers or the first two
					// trailers filled in.
					if ("D".equals(status) || "P".equals(status) ||
							(Util.isEmptyString(editTractorId.getText()) &&
									Util.isEmptyString(editDriver1Id.getText()) &&
									Util.isEmptyString(editDriver2Id.getText()) &&
									Util.isEmptyString(editTrailer1Id.getText()) &&
									Util.isEmptyString(editTrailer2Id.getText()))) {
						menu.getItem(i).setVisible(false);
					}
					break;	
				case R.id.menuUpdatePreassignments:
					// Updating preassignments is hidden for status "D", and for "P" once a first
					// trailer is assigned.
					if ("D".equals(status) || ("P".equals(status) && move.getTrailer1() != null)) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menuClearStop:
					// Clearing the stop needs a tractor, a first driver and no unsaved equipment
					// change; status "D" hides it as well.
					if ("D".equals(status) ||
							Util.isEmptyString(editTractorId.getText()) ||
							Util.isEmptyString(editDriver1Id.getText()) ||
							hasEquipmentChanged) {
						menu.getItem(i).setVisible(false);
					} else if ("P".equals(status) && Util.isEmptyString(editTrailer1Id.getText())) {
						// A progressed movement without a trailer cannot clear its last stop
						RowStop stop = move.getNextUnclearedStop();
						if (stop == null) {
							stop = move.getDestinationStop();
						}
						if (stop != null && stop.getString("id").equals(move.getString("dest_stop_id"))) {
							menu.getItem(i).setVisible(false);
						}
					}
					break;
				case R.id.menuCancelMovement:
					// Cancel is offered only for status "D" or "P"; checkAndCancelMovement
					// separately refuses "A".
					if (! "D".equals(status) && ! "P".equals(status)) {
						menu.getItem(i).setVisible(false);
					}
					break;
				case R.id.menuUnsplitMovement:
					// Unsplit appears only when the destination stop's type is SD.
					if (! "SD".equals(move.getDestinationStop().getString("stop_type"))) {
						menu.getItem(i).setVisible(false);
					}
					break;
			}
		}
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {

		// All menu actions are refused while dispatch control settings are missing;
		// verifyAndDispatch and isOrderOnHold read them without their own null check.
		if (dispatchControl == null) {
			showMessageToast("Unable to retrieve dispatch control settings. Please reload this screen to try again.");
		} else {
			switch (item.getItemId()) {
			case R.id.menuClearPreassignments:
				clearPreassignments();
				break;
			case R.id.menuUpdatePreassignments:
				checkPreassignments();
				break;
			case R.id.menuClearStop:
				verifyAndDispatch();
				break;
			case R.id.menuCancelMovement:
				checkAndCancelMovement();
				break;
			case R.id.menuSplitMovement:
				splitMovement();
				break;
			case R.id.menuUnsplitMovement:
				unsplitMovement();
				break;
			}
		}
		return true;
	}

	
	public void clearPreassignments() {
		// Shows a blocking progress dialog, posts on a worker thread, and dismisses pd in finally
		// whatever the outcome.
		pd = ProgressDialog.show(this, "", "Clearing preassignments...", true);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				try {
					HttpRequest		request;
					request = TmsHttpRequest.post(
							getApplicationContext(), 
							"/dispatch/clearPreassignments/" + move.getString("id"),
							null);
					// Success needs a body and a status below 400; a failing response with a body
					// shows that body as the message.
					if (! request.isBodyEmpty() && request.code() < 400) {
						showMessageToast("Preassignments sucessfully cleared from movement.");
						// refreshMovementData runs on this worker thread and swaps in its own
						// reload dialog; the finally block below posts its dismissal after that
						// swap, so it is the reload dialog that gets dismissed.
						refreshMovementData();
						ActivityCompat.invalidateOptionsMenu(AssetDispatchActivity.this);
					} else if (! request.isBodyEmpty()) {
						String message = request.body();
						showMessageToast(message);
					} else {
						showMessageToast("Unable to clear preassignments for unknown reason.");
					}

				} catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to clear preassignments due to: " + e.getMessage());
					showMessageToast("Unable to clear preassignments.");
				} finally {
					handler.post(dismissPDRunnable);
				}
			}
		};
		t.start();
	}
	
	public void checkAndCancelMovement() {
		// Cancelling runs as a prompt chain: the trailer question (only if a first trailer is
		// assigned), then the empty-movement question, then cancelMovement with both answers.
		if ("A".equals(move.getString("status"))) {
			showMessageToast("Cannot cancel an available movement.");
		} else {
			promptForLeavingTrailerAssigned(new TrailerPromptRunnable());
		}
	}
	
	private void promptForLeavingTrailerAssigned(
			TrailerPromptRunnable trailerPromptRunnable) {
		// Without a first trailer the trailer question is skipped, and leaveTrailerAssigned keeps
		// its previous value.
		if (move.getTrailer1() != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("");
			alert.setMessage("Leave trailer assigned to this movement?");
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					trailerPromptRunnable.setValue(true);
					trailerPromptRunnable.run();
				}
			});
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					trailerPromptRunnable.setValue(false);
					trailerPromptRunnable.run();
				}
			});
			alert.show();
		} else {
			promptForDeletingEmpties(new DeleteEmptyPromptRunnable());
		}
	}

	private void promptForDeletingEmpties(
			DeleteEmptyPromptRunnable emptyPromptRunnable) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		alert.setMessage("Delete empty movements?");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// Either answer continues the chain; only the stored flag differs.
				emptyPromptRunnable.setValue(true);
				emptyPromptRunnable.run();
			}
		});
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				emptyPromptRunnable.setValue(false);
				emptyPromptRunnable.run();
			}
		});
		alert.show();
	}

	private void cancelMovement() {
		pd = ProgressDialog.show(AssetDispatchActivity.this, "", "Canceling movement...", true);
		try {
			Thread t = new Thread() {
				public void run() {
					Looper.prepare();
					try {
					HttpRequest request;
					HashMap<String, String> params = new HashMap<String, String>();
					// Both answers are sent as the text true or false.
					params.put("leaveTrailerAssigned", leaveTrailerAssigned ? "true" : "false");
					params.put("deleteEmpty", deleteEmpties ? "true" : "false");
					request = TmsHttpRequest.post(getApplicationContext(), "/dispatch/cancel/" + move.getString("id"), params, null);
					// On success the status shows as available, the movement is marked changed,
					// and FinishedActivityRunnable closes the screen with that flag; a 406 with a
					// body shows the server's reason.
					if (! request.isBodyEmpty() && request.code() < 400) {
						updateStatusToAvailable();
						showMessageToast("Movement successfully canceled.");
						isMovementChanged = true;
						handler.post(new FinishedActivityRunnable());
					} else if (! request.isBodyEmpty() && request.code() == 406) {
						showMessageToast("Unable to cancel movement. " + request.body());
						
					} else {
						showMessageToast("Unable to cancel movement for unknown reason.");
					}
					} catch (Exception ex) {
						Log.e(Util.getTag(getApplicationContext()), "Unable to cancel movement. " + ex.getMessage());
						showMessageToast("Unable to cancel movement.");
					} finally {
						handler.post(dismissPDRunnable);
					}
				}
			};
			t.start();
	    } catch (Exception ex) {
	    	Log.e(Util.getTag(getApplicationContext()), "Unable to cancel movement. " + ex.getMessage());
	    	showMessageToast("Unable to cancel movement.");
	    }
	}
	
	public boolean isEquipmentEmpty() {
		// Checks the tractor, both drivers and the first two trailers; the third trailer field is
		// not part of this test.
		return	Util.isEmptyString(editTractorId.getText()) &&
				Util.isEmptyString(editDriver1Id.getText()) &&
				Util.isEmptyString(editDriver2Id.getText()) &&
				Util.isEmptyString(editTrailer1Id.getText()) &&
				Util.isEmptyString(editTrailer2Id.getText());
	}
	
	public void checkPreassignments() {	
		
		if (isEquipmentEmpty()) {
			showMessageToast("You must have at least a tractor, trailer, or driver entered to update preassignments.");
			return;
		}
		
		// A changed first trailer must be checked against other movements' preassignments
		if (! Util.isEmptyString(editTrailer1Id.getText())) {
			// An unchanged first trailer needs no conflict check.
			if (move.getTrailer1() != null && move.getTrailer1().getId().equals(editTrailer1Id.getText())) {
				updatePreassignments();
			} else {
				checkPreassignmentConflict();
			}
		} else {
			updatePreassignments();
		}
	}
	
	public void checkPreassignmentConflict() {	
		pd = ProgressDialog.show(AssetDispatchActivity.this, "", "Check for trailer preassignment conflicts...", true);
		final ProgressDialog conflictPd = pd;
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				try {
					HttpRequest		request;
					HashMap<String, String>		params = new HashMap<String, String>();
					// The current movement is excluded, so its own preassignment does not count as
					// a conflict.
					params.put("excludedMovementId", move.getString("id"));
					request = TmsHttpRequest.get(getApplicationContext(), "/dispatch/checkTrailerPreassignments/" + editTrailer1Id.getText(), params, null);
			        // An empty body ends the check with only the dialog dismissed.
			        if (! request.isBodyEmpty()) {
			            handler.post(dismissPDRunnable);
			            // A 200 means no conflict, and the update goes ahead on the UI thread. A
			            // 409 carries a message the user is asked about, and either answer runs
			            // updatePreassignments with overrideTrailerPreassignment set to match.
			            if (request.code() == 200) {
						    handler.post(new Runnable() {
				                public void run() {
				    				updatePreassignments();				
				                }
							});
			            } else if (request.code() == 409) {
			            	final String message = request.body();
			            	// The prompt needs the UI thread; this one never loops.
			            	handler.post(new Runnable() {
			            		public void run() {
			            			promptForOverridingTrailerPreassignments(new PreassignmentPromptRunnable(), message);
			            		}
			            	});
			            } else {
							showMessageToast("Could not determine trailer preassignments. Unable to make preassignment updates.");
			            }
			        }
				} catch (Exception e) {
					showMessageToast("Could not determine trailer preassignments. Unable to make preassignment updates.");
				} finally {
					handler.post(new Runnable() {
						public void run() {
							conflictPd.dismiss();
						}
					});
				}
			};
		};
		t.start();
	}

	public void updatePreassignments() {

		pd = ProgressDialog.show(AssetDispatchActivity.this, "", "Updating preasignments...", true);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				try {
					
					HttpRequest request;
					HashMap<String, String> params = new HashMap<String, String>();
					// Only fields that differ from the movement are sent, so an empty value here
					// means that assignment is being removed.
					if (hasTractorChanged()) {
						params.put("tractor", editTractorId.getText());
					}
					if (hasDriver1Changed()) {
						params.put("driver1", editDriver1Id.getText());
					}
					if (hasDriver2Changed()) {
						params.put("driver2", editDriver2Id.getText());
					}
					if (hasTrailer1Changed()) {
						params.put("trailer1", editTrailer1Id.getText());
					}
					if (hasTrailer2Changed()) {
						params.put("trailer2", editTrailer2Id.getText());
					}
					if (hasTrailer3Changed()) {
						params.put("trailer3", editTrailer3Id.getText());
					}
					// The override flag is sent only when true; it comes from the conflict prompt.
					if (overrideTrailerPreassignment) {
						params.put("overrideExistingPreassignment", "true");
					}
			        request = TmsHttpRequest.post(getApplicationContext(), "/dispatch/assign/" + move.getString("id"), params, null);
			        if (! request.isBodyEmpty()) {
			            // On success the movement is reloaded and the equipment-changed flag is
			            // cleared before the menu is rebuilt, so clear-stop can show again.
			            if (request.code() < 400) {
			                showMessageToast("Preassignments successfully updated.");
			                refreshMovementData();
			                isMovementChanged = true;
			                hasEquipmentChanged = false;
			        		ActivityCompat.invalidateOptionsMenu(AssetDispatchActivity.this);
			            } else {
			            	showMessageToast("Unable to update preassignments. " + request.body());
			            }
			        } else {
			        	showMessageToast("Unable to update preassignments for unknown reason.");
			        }
				} catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to update preassignments due to " + e.getMessage());
					showMessageToast("Unable to update preassignments due to ." + e.getMessage());
				} finally {
					handler.post(dismissPDRunnable);					
				}
			};
		};
		t.start();
	}
	
	protected void refreshMovementData() {
		// Called on a worker thread. It swaps the caller's dialog for a reload dialog through the
		// handler, fetches the movement synchronously, then re-runs onCreate half a second later
		// to rebuild every view from the intent's new movement extra.
		handler.post(dismissPDRunnable);
		handler.post(new Runnable() {
			public void run() {
				pd = ProgressDialog.show(AssetDispatchActivity.this, "", "Updating movement information...", true);
			}
		});
		HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/movements/" + move.getString("id"), null);
		if (request.code() < 400) {
			MovementParser parser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
			List<RowMovement> moves = parser.parseDataSet(request.body());
			// An empty result leaves the old movement in the intent, but the screen is still
			// rebuilt.
			if (moves.size() > 0) {
				getIntent().putExtra("move", moves.get(0));
			}
			// Rebuild the screen from the reloaded movement
			handler.postDelayed(new Runnable() {
				public void run() {
					AssetDispatchActivity.this.onCreate(savedInstanceState);
				}
			}, 500);
		} else {
			handler.postDelayed(new Runnable() {
				public void run() {
					// A failed reload only shows a message; the screen keeps the data it had.
					showMessageToast("Unable to reload movement data. You may need to reload the screen manually.");				
				}
			}, 500);
		}
	}

	/**
	 * Carries the answer of the trailer conflict prompt into overrideTrailerPreassignment, which
	 * updatePreassignments reads; run continues with the update.
	 */
	class PreassignmentPromptRunnable implements Runnable {
		
		private boolean value;

		void setValue(boolean newValue) {
			 value= newValue; 
			 overrideTrailerPreassignment = newValue;
		}
		
		boolean getValue() {
			return value;
		}

		public void run() {
			updatePreassignments();
		}
	}
	
	private void promptForOverridingTrailerPreassignments(PreassignmentPromptRunnable preassignmentPromptRunnable, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		alert.setMessage(message);
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				preassignmentPromptRunnable.setValue(true); 
				preassignmentPromptRunnable.run();
			}
		});
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				preassignmentPromptRunnable.setValue(false);
				preassignmentPromptRunnable.run();
			}
		});
		alert.show();
	}
	
	/**
	 * Posted from worker threads to close the screen through onBackPressed, so the caller still
	 * receives isMovementChanged.
	 */
	class FinishedActivityRunnable implements Runnable {
		public void run() {
			AssetDispatchActivity.this.onBackPressed();
		}
	}
	
	private boolean hasTractorChanged() {
		// Equal empty states and equal ids count as unchanged; everything else is a change.
		// Example: movement tractor T1 with field T1 is unchanged, an empty field is a change (a
		// removal), and no tractor with field T2 is a change. The driver and trailer checks below
		// follow the same rules.
		boolean changed = true;
		
		if (move.getTractor() == null && Util.isEmptyString(editTractorId.getText())) {
			changed = false;
		} else if (move.getTractor() != null && ! Util.isEmptyString(editTractorId.getText()) && move.getTractor().getId().equals(editTractorId.getText())) {
			changed = false;
		}
		return changed;
	}
	
	private boolean hasDriver1Changed() {
		boolean changed = true;

		if (move.getDriver1() == null && Util.isEmptyString(editDriver1Id.getText()) ) {
			changed = false;
		} else if (move.getDriver1() != null && ! Util.isEmptyString(editDriver1Id.getText()) && move.getDriver1().getId().equals(editDriver1Id.getText())) {
			changed = false;
		}
		return changed;
	}

	private boolean hasDriver2Changed() {
		boolean changed = true;

		if (move.getDriver2() == null && Util.isEmptyString(editDriver2Id.getText())) {
			changed = false;
		} else if (move.getDriver2() != null && ! Util.isEmptyString(editDriver2Id.getText()) && move.getDriver2().getId().equals(editDriver2Id.getText())) {
			changed = false;
		}
		return changed;
	}

	private boolean hasTrailer1Changed() {
		boolean changed = true;

		if (move.getTrailer1() == null && Util.isEmptyString(editTrailer1Id.getText())) {
			changed = false;
		} else if (move.getTrailer1() != null && ! Util.isEmptyString(editTrailer1Id.getText()) && move.getTrailer1().getId().equals(editTrailer1Id.getText())) {
			changed = false;
		}
		return changed;
	}

	private boolean hasTrailer2Changed() {
		boolean changed = true;
		if (move.getTrailer2() == null && Util.isEmptyString(editTrailer2Id.getText())) {
			changed = false;
		} else if (move.getTrailer2() != null && ! Util.isEmptyString(editTrailer2Id.getText()) && move.getTrailer2().getId().equals(editTrailer2Id.getText())) {
			changed = false;
		}	
		return changed;		
	}
	
	private boolean hasTrailer3Changed() {
		boolean changed = true;
		if (move.getTrailer3() == null && Util.isEmptyString(editTrailer3Id.getText())) {
			changed = false;
		} else if (move.getTrailer3() != null && ! Util.isEmptyString(editTrailer3Id.getText()) && move.getTrailer3().getId().equals(editTrailer3Id.getText())) {
			changed = false;
		}	
		return changed;		
	}
	
	private void verifyAndDispatch() {
		// Checks run in a fixed order and stop at the first failure: order hold, arrival not after
		// departure, tractor, first trailer, first driver, hub on the last stop when require_hubs
		// is on, then service failure.
		if (isOrderOnHold()) {
			showMessageToast("This order is on hold due to " + order.getString("hold_reason"));
		} else {
			if (editActualArrival.getEditText().hasFocus()) {
				editActualArrival.getEditText().clearFocus();
			}
			if (editActualDeparture.getEditText().hasFocus()) {
				editActualDeparture.getEditText().clearFocus();
			}
			if (! isArrivalBeforeDeparture()) {
				showMessageToast("Actual arrival must be before actual departure.");
			} else if (Util.isEmptyString(editTractorId.getText())) {
				showMessageToast("Tractor assignment is required to dispatch this movement.");
			} else if (Util.isEmptyString(editTrailer1Id.getText())) {
				showMessageToast("Trailer assignment is required to dispatch this movement.");
			} else if (Util.isEmptyString(editDriver1Id.getText())) {
				showMessageToast("Driver assignment is required to dispatch this movement.");
			} else if (dispatchControl.getBoolean("require_hubs") && isLastStop() && Util.isEmptyString(editHub.getText().toString())) {
				showMessageToast("Hub is required to dispatch this movement.");
			} else if (isServiceFailure()) {
				Intent serviceFailureIntent = new Intent();
				serviceFailureIntent.setClass(getApplicationContext(), ServiceFailureActivity.class);
				serviceFailureIntent.putExtra("stopId", stop.getString("id"));
				startActivityForResult(serviceFailureIntent, SERVICE_FAILURE_REQUEST_CODE);
			} else {
				dispatchMovement();
			}
		}
	}
	
	private void dispatchMovement() {

		pd = ProgressDialog.show(AssetDispatchActivity.this, "", "Clearing the current stop...", true);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				try {
					HttpRequest		request;
					HashMap<String, String>		params = new HashMap<String, String>();
					// Departure is always sent; arrival only when entered. The remaining values
					// are added only when non-empty.
					params.put("departureDate", DataFormatter.dateXmlConvert(editActualDeparture.getDate()));
					if (editActualArrival.getDate() != null) {
						params.put("arrivalDate", DataFormatter.dateXmlConvert(editActualArrival.getDate()));
					}
					if (! Util.isEmptyString(delayCode)) {
						params.put("delayCode", delayCode);
					}
					if (! Util.isEmptyString(delayComments)) {
						// Comments are URL-encoded with spaces as %20 rather than URLEncoder's
						// plus sign, e.g. "late truck" becomes "late%20truck".
						params.put("delayComments", URLEncoder.encode(delayComments, "UTF-8").replace("+", "%20"));
					}
					if (! Util.isEmptyString(editHub.getText().toString())) {
						params.put("hub", editHub.getText().toString());
					}
					request = TmsHttpRequest.post(getApplicationContext(), "/dispatch/clearStop/" + stop.getString("id"), params, null);
					// On success the stop shows as cleared, the movement is marked changed, and
					// the screen closes through onBackPressed; a 406 with a body shows the
					// server's reason.
					if (! request.isBodyEmpty() && request.code() < 400) {
						updateStatusToCleared();
						ActivityCompat.invalidateOptionsMenu(AssetDispatchActivity.this);
						showMessageToast("Stop successfully cleared.");
						isMovementChanged = true;
						handler.post(new FinishedActivityRunnable());
					} else if (! request.isBodyEmpty() && request.code() == 406) {
						showMessageToast("Unable to clear stop. " + request.body());
					} else {
						showMessageToast("Unable to clear stop for unknown reason.");
					}
			    } catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to clear stop due to " + e.getMessage());
					showMessageToast("Unable to clear stop.");
				} finally {
					handler.post(dismissPDRunnable);
				}
			}
		};
		t.start();
	}
	
	private void splitMovement() {
		// With exactly two stops the only split point is before the destination, so the selection
		// screen is skipped; otherwise the user first picks the stop.
		if (move.getStops().size() ==  2) {
			Intent splitIntent = new Intent();
			splitIntent.setClass(getApplicationContext(), CreateSplitStopActivity.class);
			splitIntent.putExtra("splitBeforeStop", move.getDestinationStop());
			splitIntent.putExtra("move", move); 
			startActivityForResult(splitIntent, SPLIT_REQUEST_CODE);
		} else {
			Intent stopSelectionIntent = new Intent();
			stopSelectionIntent.setClass(getApplicationContext(), SplitStopSelectionActivity.class);
			stopSelectionIntent.putExtra("move", move);
			startActivityForResult(stopSelectionIntent, SPLIT_STOP_SELECTION_CODE);
		}
	}
	
	private void unsplitMovement() {
		pd = ProgressDialog.show(AssetDispatchActivity.this, "", "Unsplitting the movement...", true);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				try {
					HttpRequest request = TmsHttpRequest.post(getApplicationContext(), "/dispatch/unsplit/" + move.getString("id"), null);
					// The dialog is dismissed before the result is handled, since the next step
					// may open another dialog or close the screen.
					handler.post(dismissPDRunnable);
					if (! request.isBodyEmpty() && request.code() < 400) {
						isMovementChanged = true;
						// When the movement has an override payee and the EDI logistics feature is
						// on, tender information is sent before closing; otherwise the screen
						// closes at once.
						if (! Util.isEmptyString(move.getString("override_payee_id")) && ContextWrapper.META.getBoolean("hasEDILogistics")) {
							handler.post(new Runnable() {
								public void run() {
									sendTenderInfo();
								}
							});
						} else {
							handler.post(new Runnable() {
								public void run() {
									onBackPressed();
								}
							});
						}
					} else {
						final String message = request.body();
						handler.post(new Runnable() {
							public void run() {
								showMessageToast(message);
							}
						});
					}
				} catch (Exception e) {
					handler.post(dismissPDRunnable);
					Log.e(Util.getTag(getApplicationContext()), "Unable to unsplit movement due to: " + e.getMessage());					
					showMessageToast("Unable to unsplit movement. " + e.getMessage());
				}
			}
		};
		t.start();


	}

	private boolean isLastStop() {
		// Compares the shown stop's id with the movement's dest_stop_id.
		return stop.getString("id").equals(move.getString("dest_stop_id"));
	}

	/**
	 * Last link of the cancel prompt chain: stores the empty-movement answer in deleteEmpties and
	 * runs cancelMovement.
	 */
	class DeleteEmptyPromptRunnable implements Runnable {
		
		private boolean value;

		void setValue(boolean newValue) {
			 value= newValue; 
			 deleteEmpties = newValue;
		}
		
		boolean getValue() {
			return value;
		}

		public void run() {
			cancelMovement();
		}
	}

	/**
	 * First link of the cancel prompt chain: stores the trailer answer in leaveTrailerAssigned and
	 * moves on to the empty-movement prompt.
	 */
	class TrailerPromptRunnable implements Runnable {
		
		private boolean value;

		void setValue(boolean newValue) {
			 value= newValue; 
			 leaveTrailerAssigned = newValue;
		}
		
		boolean getValue() {
			return value;
		}

		public void run() {
			promptForDeletingEmpties(new DeleteEmptyPromptRunnable());
		}
	}
	
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Yes fills only empty actual times with the current time and keeps times already
				// entered; No changes nothing.
				if (Util.isEmptyString(editActualArrival.getText())) {
					editActualArrival.setDate(new Date()); 
				}
				if (Util.isEmptyString(editActualDeparture.getText())) {
					editActualDeparture.setDate(new Date());
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	private void setAssignedDrivers(final String tractorId) {
		// The tractor's drivers are fetched when driver assignments come from dispatch control, or
		// when no first driver is entered yet.
		if (dispatchControl != null && (dispatchControl.getBoolean("driver_assignments") || Util.isEmptyString(editDriver1Id.getText()))) {	
			pd = ProgressDialog.show(this, "", "Getting assigned drivers...");
			Thread t = new Thread() {
				public void run() {
					Looper.prepare();
					try {
						HttpRequest		request = TmsHttpRequest.get(getApplicationContext(), "/tractors/" + tractorId, null);
						TractorParser	tParser = new TractorParser(TractorParser.TRACTOR_DETAIL);
						
						if (! request.isBodyEmpty()) {
							final List<RowTractor> tractors = tParser.parseDataSet(request.body());
							
							if (tractors.size() > 0) {
								handler.post(new Runnable() {
									public void run() {
										// With driver_assignments on, both driver fields are
										// overwritten, empty values included. Otherwise only empty
										// fields take the tractor's non-empty drivers: with driver
										// 1 set to D1 and tractor drivers D7 and D8, driver 1
										// stays D1 and driver 2 becomes D8 only if it was empty.
										if (dispatchControl.getBoolean("driver_assignments")) {
											editDriver1Id.setText(tractors.get(0).getString("driver1_id"));
											editDriver2Id.setText(tractors.get(0).getString("driver2_id"));
										} else {
											if (Util.isEmptyString(editDriver1Id.getText()) && ! Util.isEmptyString(tractors.get(0).getString("driver1_id"))) {
												editDriver1Id.setText(tractors.get(0).getString("driver1_id"));
											}
											if (Util.isEmptyString(editDriver2Id.getText()) && ! Util.isEmptyString(tractors.get(0).getString("driver2_id"))) {
												editDriver2Id.setText(tractors.get(0).getString("driver2_id"));
											}
										}
									}										
								});
							}
						}
					} catch (Exception ex) {
						Log.e(Util.getTag(getApplicationContext()), "Unable to get default drivers. " + ex.getMessage());
						showMessageToast("Unable to get default drivers." + ex.getMessage());
					} finally {
						// The dialog is dismissed here directly rather than through
						// dismissPDRunnable, on every path including failures.
						handler.post(new Runnable() {
							public void run() {
								pd.dismiss();
							}
						});
					}
				}
			};
			t.start();
		}
	}

	private void sendTenderInfo() {
		pd = ProgressDialog.show(this, "", "Getting carrier tender information...");
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Runs on a worker thread; getNextTenderInfo is the blocking step.
				try {
				final EdiLogisticsTenderInfo info = EdiLogisticsTenderInfo.getNextTenderInfo(getApplicationContext(), move, move.getString("override_payee_id"));
				handler.post(new Runnable() {
					public void run() {
						pd.dismiss();
					}
				});
				// A null result leaves the screen open with the dialog dismissed; an error closes
				// the screen without a message.
				if (info != null) {
					if (! Util.isEmptyString(info.getError())) {
						handler.post(new Runnable() {
							public void run() {
								finishOk("");
							}
						});						
					} else {
						// Auto-send posts the tender directly and closes the screen with the
						// server's reply or a fallback message; otherwise the tender screen opens
						// and its result arrives as EDI_REQUEST.
						if (info.isAutoSendTender()) {
							handler.post(new Runnable() {
								public void run() {
									pd = ProgressDialog.show(AssetDispatchActivity.this, "", "Sending EDI tender...");
								}
							});
							HttpRequest request = TmsHttpRequest.post(getApplicationContext(), "/carrierDispatch/logisticsTender/sendNonCancelTender/" + info.getAutoSendQueryString(move, EdiLogisticsTenderInfo.PURPOSE_CHANGE, true), null);
							handler.post(new Runnable() {
								public void run() {
									pd.dismiss();
								}
							});
							if (! request.isBodyEmpty()) {
								finishOk(request.body());
							} else {
								finishOk("Could not send EDI notification. Please retry manually from the movement screen.");
							}
						} else {
							handler.post(new Runnable() {
								public void run() {
									Intent i = new Intent();
									i.setClass(getApplicationContext(), OutboundLoadTenderActivity.class);
									i.putExtra("move", move);
									i.putExtra("info", info);
									startActivityForResult(i, EDI_REQUEST);
								}
							});
						}
					}
				}
				} catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to send EDI tender. " + e.getMessage());
					handler.post(dismissPDRunnable);
					finishOk("Could not send EDI notification. Please retry manually from the movement screen.");
				}
			}
		});
		t.start();
	}
	
	private void finishOk(String msg) {
		Intent returnIntent = new Intent();
		// The caller gets the change flag plus a message, which is empty when there is nothing to
		// report.
		returnIntent.putExtra("result", isMovementChanged);
		returnIntent.putExtra("msg", msg);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	/**
	 * Dismisses whatever dialog pd holds when it runs, not when it was posted; every action
	 * reassigns pd, so a dismissal must be posted after the show call it belongs to.
	 */
	private Runnable dismissPDRunnable = new Runnable() {
		public void run() {
			pd.dismiss();				
		}
	};		
}
