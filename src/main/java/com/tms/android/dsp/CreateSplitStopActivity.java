/*
 * Collects the details of a new stop to insert before a chosen stop of a movement and posts it to
 * the server as a split point. onCreate reads the stop and movement from the intent, wires the
 * location and city pickers, and derives date bounds from the stops around the split. The send
 * menu item runs checkAndCreateSplitPoint, which validates the city and dates; for movements with
 * status "D" it chains through equipment and empty-to-correct selection screens via
 * onActivityResult before createSplitPoint runs. Network calls run on worker threads that post
 * view updates and progress-dialog dismissal through one shared static Handler, and success may
 * lead into EDI tender sending before the activity finishes with a result.
 */
package com.tms.android.dsp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.edi.EdiLogisticsTenderInfo;
import com.tms.android.edi.OutboundLoadTenderActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.XmlHelper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.parsers.LocationParser;
import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.PhoneNumberEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CreateSplitStopActivity extends LmeActivity {

	/**
	 * Request codes for startActivityForResult, matched against requestCode in onActivityResult to
	 * decide which step of the flow just returned.
	 */
	private static final int LOCATION_REQUEST = 0;
	private static final int CITY_REQUEST = 1;
	private static final int EQUIPMENT_REQUEST = 2;
	private static final int EMPTY_TO_CORRECT_REQUEST = 3;
	private static final int EDI_REQUEST = 4;
	
	/**
	 * Static, so it is shared by every instance; it is created on the first onCreate, which runs
	 * on the UI thread, so posted runnables run there.
	 */
	private static Handler handler;
	
	/**
	 * Reassigned each time a progress dialog is shown; dismissPDRunnable dismisses whichever
	 * dialog pd refers to when it runs.
	 */
	ProgressDialog pd;
	Resources res;
	
	/**
	 * Location id seen when the id field last lost focus or a location was picked; lets the focus
	 * listener tell that a filled id was erased.
	 */
	String oldLocationId;
	String cityId;
	int disabledTextColor;
	
	Intent i;
	DataFormatter formatter;
	
	ThumbEdit editLocationId;
	EditText editLocationName;
	EditText editLocationAddress;
	CityEdit editLocationCSZ;
	EditText editLocationContact;
	PhoneNumberEdit editLocationPhone;
	Spinner spinnerStatus;
	DateTimeEdit editSchedArriveEarly;
	DateTimeEdit editSchedArriveLate;
	DateTimeEdit editActualArrival;
	DateTimeEdit editActualDeparture;
	
	String tractorId;
	String driver1Id;
	String driver2Id;
	
	/**
	 * Bounds set by setDateLimits from the neighbouring stops and used by checkDatesAreValid; each
	 * stays null when the neighbour has no matching date.
	 */
	Date earliestAllowedActualDate = null;
	Date latestAllowedActualDate = null;	
	Date earliestAllowedScheduledArrival = null;
	Date latestAllowedScheduledArrival = null;
	
	RowStop splitBeforeStop;
	RowMovement move;
	
	/**
	 * Chosen on the empty-to-correct screen and sent only together with a tractor; reset by
	 * checkAndCreateSplitPoint before each attempt.
	 */
	String emptyToCorrectMovementId;
	
	private Runnable dismissPDRunnable = new Runnable() {
		public void run() {
			pd.dismiss();
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_split_stop_details);
		
		if (handler == null) handler = new Handler();
		
		i = getIntent();
		res = getResources();
		disabledTextColor = res.getColor(R.color.disabled_text);
		
		formatter = new DataFormatter();

		// Both extras are required: move is dereferenced below for its status, and setDateLimits
		// reads splitBeforeStop's id and the move's stops.
		splitBeforeStop = (RowStop) i.getSerializableExtra("splitBeforeStop");
		move = (RowMovement) i.getSerializableExtra("move");
		
		editLocationId = (ThumbEdit) findViewById(R.id.locationId);
		editLocationName = (EditText) findViewById(R.id.stopName);
		editLocationAddress = (EditText) findViewById(R.id.address);
		editLocationCSZ = (CityEdit) findViewById(R.id.city);
		editLocationContact = (EditText) findViewById(R.id.contactName);
		editLocationPhone = (PhoneNumberEdit) findViewById(R.id.phone);
		spinnerStatus = (Spinner) findViewById(R.id.status);
		editSchedArriveEarly = (DateTimeEdit) findViewById(R.id.scheduledArrivalEarly);
		editSchedArriveLate = (DateTimeEdit) findViewById(R.id.scheduledArrivalLate);
		editActualArrival = (DateTimeEdit) findViewById(R.id.actualArrival);
		editActualDeparture = (DateTimeEdit) findViewById(R.id.actualDeparture);
		
		editLocationId.setThumbKind("LOCATION");
		editLocationId.setTitle("Locations");
		editLocationId.setButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(editLocationId.getIntent(), LOCATION_REQUEST);
			}
		});
		
		// On any focus change, an id field that is now empty while oldLocationId is not clears all
		// location fields; on focus loss the current text is remembered. Example: after picking
		// "ABC", erasing it and leaving the field clears every field and stores an empty
		// oldLocationId.
		editLocationId.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (Util.isEmptyString(((EditText) v).getText().toString()) && !Util.isEmptyString(oldLocationId)) {
					clearLocationFields();
				}
				if (!hasFocus) {
					oldLocationId = ((EditText) v).getText().toString();
				}
			}
		});
		
		// The city text cannot be typed, so a city only arrives through the picker or from a
		// fetched location, which keeps getCity meaningful for validation.
		editLocationCSZ.setEditFocusable(false);
		editLocationCSZ.setButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(editLocationCSZ.getIntent(), CITY_REQUEST);
			}
		});

		// For a move with status "A" the stop status and actual times are locked, so the
		// actual-date checks keyed on the status spinner are never reached through user edits.
		if ("A".equals(move.getString("status"))) {
			spinnerStatus.setEnabled(false);
			editActualArrival.setEnabled(false);
			editActualDeparture.setEnabled(false);
		} 

		setDateLimits();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored, so cancelling any screen in the chain
		// abandons the split without creating anything.
		if (resultCode == RESULT_OK) {		
			switch (requestCode) {
				case LOCATION_REQUEST:
					updateLocationFields(data.getStringExtra("result"));
					oldLocationId = editLocationId.getText();
					break;
				case CITY_REQUEST:
					editLocationCSZ.setCity((RowCity) data.getSerializableExtra("CITY"));
					break;	
				// Equipment selection is followed by the empty-to-correct screen, which receives
				// the move and chosen tractor; driver2Id is only overwritten when supplied,
				// relying on the reset in checkAndCreateSplitPoint.
				case EQUIPMENT_REQUEST:
					tractorId = data.getStringExtra("tractorId");
					driver1Id = data.getStringExtra("driver1Id");
					if (data.hasExtra("driver2Id")) {
						driver2Id = data.getStringExtra("driver2Id");
					}
					Intent emptyIntent = new Intent();
					emptyIntent.putExtra("move", move);
					emptyIntent.putExtra("tractorId", tractorId);
					emptyIntent.setClass(getApplicationContext(), SplitEmptyToCorrectSelectionActivity.class);
					startActivityForResult(emptyIntent, EMPTY_TO_CORRECT_REQUEST);					
					break;
				// The selection screen may return no movement; the split is still created, just
				// without emptyToCorrectMovementId.
				case EMPTY_TO_CORRECT_REQUEST:
					if (data != null && data.hasExtra("result")) {
						emptyToCorrectMovementId = data.getStringExtra("result");
					}
					createSplitPoint();
					break;					
				// Returning from the tender screen finishes this activity with an empty message.
				case EDI_REQUEST:
					finishOk("");
					break;
			}
		}
	}	
	
	/**
	 * Clears the fields first, then fetches /locations/{id} on a worker thread and fills the views
	 * through the handler. An empty body, non-200 code or zero rows leave the fields cleared with
	 * no message; an exception logs and toasts. The dialog is dismissed in finally on every path.
	 */
	private void updateLocationFields(final String locationId) {
		pd = ProgressDialog.show(this, "", "Getting location details...");
		clearLocationFields();
		setLocationFieldsFocusable(true);
		
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				try {
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/locations/" + locationId, null);					
					if (!request.isBodyEmpty() && request.code() == HttpURLConnection.HTTP_OK) {
						LocationParser parser = new LocationParser(LocationParser.LOCATION_DETAILS);
						final List<RowLocation> locs = parser.parseDataSet(request.body());		
						if (locs.size() > 0) {
							final RowLocation loc = locs.get(0);
							handler.post(new Runnable() {
								public void run() {
									editLocationId.setText(loc.getId());
									editLocationName.setText(loc.getString("name"));
									editLocationAddress.setText(loc.getAddr1());
									// The location's flat city, state and zip values are packed
									// into a RowCity so the CityEdit holds a city object, which
									// checkAndCreateSplitPoint requires to be non-null.
									cityId = loc.getString("city_id");
									RowCity city = new RowCity();
									city.put("id", loc.getString("city_id"));
									city.put("name", loc.getCity());
									city.put("state_id", loc.getState());
									city.put("zip_code", loc.getZip());
									editLocationCSZ.setCity(city);		
									// Only the first contact's name and phone are used.
									if (loc.getContacts() != null && loc.getContacts().size() > 0) {
										editLocationContact.setText(loc.getContacts().get(0).getString("name"));
										editLocationPhone.setText(loc.getContacts().get(0).getString("phone"));
									}
									// After the fetched details fill the fields they are made
									// non-focusable and greyed so they are not edited by hand.
									setLocationFieldsFocusable(false);
								} 
							});
						}
					} 
				} catch (Exception ex) {
					Log.e(Util.getTag(getApplicationContext()), "Could not get location details. " + ex.getMessage()); 
					showMessageToast("Unable to get location details. Please enter location details manually.");
				} finally {
					handler.post(dismissPDRunnable);
				}
			}
		};
		
		t.start();
	}
	
	private void clearLocationFields() {
		editLocationId.setText("");
		editLocationName.setText("");
		editLocationAddress.setText("");
		editLocationCSZ.setText("");
		editLocationContact.setText("");
		editLocationPhone.setText("");
	}	
	
	/**
	 * Toggles focusability of all location fields together and colours their text with the
	 * disabled colour when locked, black otherwise.
	 */
	private void setLocationFieldsFocusable(boolean focusable) {
		editLocationId.setFocusable(focusable);
		editLocationName.setFocusable(focusable);
		editLocationAddress.setFocusable(focusable);
		editLocationCSZ.setFocusable(focusable);
		editLocationContact.setFocusable(focusable);
		editLocationPhone.setFocusable(focusable);
		
		if (!focusable) {
			editLocationId.getEditText().setTextColor(disabledTextColor);
			editLocationName.setTextColor(disabledTextColor);
			editLocationAddress.setTextColor(disabledTextColor);
			editLocationCSZ.getEditText().setTextColor(disabledTextColor);
			editLocationContact.setTextColor(disabledTextColor);
			editLocationPhone.setTextColor(disabledTextColor);							
		} else {
			editLocationId.getEditText().setTextColor(Color.BLACK);
			editLocationName.setTextColor(Color.BLACK);
			editLocationAddress.setTextColor(Color.BLACK);
			editLocationCSZ.getEditText().setTextColor(Color.BLACK);
			editLocationContact.setTextColor(Color.BLACK);
			editLocationPhone.setTextColor(Color.BLACK);													
		}
	}
	
	/**
	 * Posts through the main-thread handler after 500 ms, so worker threads can call it.
	 */
	private void showMessageToast(final String msg) {
		handler.postDelayed(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		}, 500);
	}
	
	/**
	 * Builds the stop XML and POSTs it to /dispatch/split/{splitBeforeStop id} on a worker thread.
	 * Success means a non-empty body and a code below 400; then, if the move has an override payee
	 * and META reports hasEDILogistics, tender sending starts on the UI thread, otherwise the
	 * activity finishes. Failures toast the server body or a generic message.
	 */
	private void createSplitPoint() {
		pd = ProgressDialog.show(this, "", "Creating split point in " + editLocationCSZ.getText() + "...");
		
		Thread t = new Thread() {
			public void run() {

				Looper.prepare();

				try {	
					final String requestBody = getRequestBody();
					HashMap<String,String> params = new HashMap<String,String>();
					// Equipment parameters are sent only when a tractor was chosen; the
					// empty-to-correct id is nested under that check. Example: tractor "T1",
					// driver1 "D1", no driver2 gives params {tractorId=T1, driver1Id=D1}.
					if (!Util.isEmptyString(tractorId)) {
						params.put("tractorId", tractorId);
						params.put("driver1Id", driver1Id);
						if (!Util.isEmptyString(driver2Id)) {
							params.put("driver2Id", driver2Id);
						}
						if (!Util.isEmptyString(emptyToCorrectMovementId)) {
							params.put("emptyToCorrectMovementId", emptyToCorrectMovementId);
						}
					}
					HttpRequest request = TmsHttpRequest.post(getApplicationContext(), 
							"/dispatch/split/" + splitBeforeStop.getString("id"), params, requestBody);

					if (!request.isBodyEmpty() && request.code() < 400) {

						if (!Util.isEmptyString(move.getString("override_payee_id")) && ContextWrapper.META.getBoolean("hasEDILogistics")) {
							handler.post(new Runnable() {
								public void run() {
									sendTenderInfo();
								}
							});
						} else {
							finishOk("");
						}
					} else {
						if (!request.isBodyEmpty()) {
							String message = request.body();
							showMessageToast(message);
						} else {
							showMessageToast("Could not create split point.");
						}						
					}															
				} catch (Exception ex) {
					Log.e(Util.getTag(getApplicationContext()), "Could not create split point. " + ex.getMessage()); 
					showMessageToast("Could not create split point. " + ex.getMessage());
				} finally {
					handler.post(dismissPDRunnable);
				}
			}
		};
		
		t.start();		
	}
	
	/**
	 * Reads the field values under tableLayoutStop into a map, then replaces each date key that is
	 * present with the XML date form from the matching DateTimeEdit; absent keys are not added.
	 */
	private String getRequestBody() {
		HashMap<String,String> map = new HashMap<String,String>();
		TableLayout mainTable = (TableLayout) findViewById(R.id.tableLayoutStop);
		map.putAll(LmeUtil.getSearchValuesAsMap(mainTable));
		
		if (map.containsKey("actual_arrival")) {
			map.put("actual_arrival", DataFormatter.dateXmlConvert(editActualArrival.getDate()));
		}
		if (map.containsKey("actual_departure")) {
			map.put("actual_departure", DataFormatter.dateXmlConvert(editActualDeparture.getDate()));
		}
		if (map.containsKey("sched_arrive_early")) {
			map.put("sched_arrive_early", DataFormatter.dateXmlConvert(editSchedArriveEarly.getDate()));
		}
		if (map.containsKey("sched_arrive_late")) {
			map.put("sched_arrive_late", DataFormatter.dateXmlConvert(editSchedArriveLate.getDate()));
		}
		
		String xml = buildRequestXml(map);
		Log.d(Util.getTag(getApplicationContext()), xml);
		return xml;
	}
	
	/**
	 * Writes one self-closing stop element with every map entry as an attribute, in HashMap order.
	 * The status display text is mapped to a database value by index: text at position n of
	 * stop_status_no_null becomes entry n of stop_status_no_null_db_values. Other values are
	 * escaped with XmlHelper.
	 */
	private String buildRequestXml(HashMap<String,String> map) {
		List<String> statusValues = Arrays.asList(res.getStringArray(R.array.stop_status_no_null));
		List<String> statusDbValues = Arrays.asList(res.getStringArray(R.array.stop_status_no_null_db_values));
		
		StringBuilder xml = new StringBuilder("<stop ");
		for (String key : map.keySet()) {
			if (key.equals("status")) {
				xml.append("status").append("=").append("\"").
					append(statusDbValues.get(statusValues.indexOf(map.get(key)))).append("\" "); 
			} else {
				xml.append(key).append("=").append("\"").append(
					XmlHelper.protectSpecialCharacters(map.get(key))).append("\" ");		
			}
		}
		
		xml.append("/>");
		return xml.toString();
	}
	
	/**
	 * Clears equipment choices from any earlier attempt, then requires a city and valid dates. A
	 * move with status "D" goes through equipment and empty-to-correct selection first; any other
	 * status creates the split at once.
	 */
	public void checkAndCreateSplitPoint() {
		emptyToCorrectMovementId = null;
		tractorId = null;
		driver1Id = null;
		driver2Id = null;
				
		if (editLocationCSZ.getCity() == null) {
			showMessageToast("A valid city is required to create a split point.");
		} else if (checkDatesAreValid()) {
			if ("D".equals(move.getString("status"))) {			
				Intent equipIntent = new Intent();
				equipIntent.setClass(getApplicationContext(), SplitEquipmentSelectionActivity.class);
				startActivityForResult(equipIntent, EQUIPMENT_REQUEST);
			} else {
				createSplitPoint();
			}
		}	
	}
	
	/**
	 * Collects every failed rule into one toast instead of stopping at the first. The scheduled
	 * early date is required and the late date optional; both must fall within the scheduled
	 * bounds. A date equal to a bound passes, since only compareTo results below or above zero
	 * fail.
	 */
	public boolean checkDatesAreValid() {
		StringBuilder msg = new StringBuilder();
		boolean result = true;
		
		if (editSchedArriveEarly.getDate() != null) {
			if (earliestAllowedScheduledArrival != null && editSchedArriveEarly.getDate().compareTo(earliestAllowedScheduledArrival) < 0) {
				msg.append("Scheduled arrive early date must be after ").append(
					formatter.dateOutConvert(earliestAllowedScheduledArrival, false)).
					append("\n");
				result = false;
			} 
			if (latestAllowedScheduledArrival != null && editSchedArriveEarly.getDate().compareTo(latestAllowedScheduledArrival) > 0) {
				msg.append("Scheduled arrive early date must be before ").append(
					formatter.dateOutConvert(latestAllowedScheduledArrival, false)).
					append("\n");
				result = false;
			}	
		} else {
			msg.append("Scheduled arrive early date cannot be null.\n");
			result = false;
		}
			
		if (editSchedArriveLate.getDate() != null) {
			if (latestAllowedScheduledArrival != null && editSchedArriveLate.getDate().compareTo(latestAllowedScheduledArrival) > 0) {
				msg.append("Scheduled arrive late date must be before ").append(
					formatter.dateOutConvert(latestAllowedScheduledArrival, false)).
					append("\n");
				result = false;
			}
			if (earliestAllowedScheduledArrival != null && editSchedArriveLate.getDate().compareTo(earliestAllowedScheduledArrival) < 0) {
				msg.append("Scheduled arrive late date must be after ").append(
					formatter.dateOutConvert(earliestAllowedScheduledArrival, false)).
					append("\n");
				result = false;
			}
		}
		
		// Spinner position 1 is the case the messages call a delivered split stop; only then are
		// both actual times required and checked against the actual-date bounds.
		if (spinnerStatus.getSelectedItemPosition() == 1) {
			if (editActualArrival.getDate() != null) {
				// The else-if means at most one bound message per actual date, since a date cannot
				// break both bounds when earliest precedes latest.
				if (earliestAllowedActualDate != null && editActualArrival.getDate().compareTo(earliestAllowedActualDate) < 0) {
					msg.append("Actual arrival date must be after ").append(
						formatter.dateOutConvert(earliestAllowedActualDate, false)).
						append("\n");
					result = false;
				} else if (latestAllowedActualDate != null && editActualArrival.getDate().compareTo(latestAllowedActualDate) > 0) {
					msg.append("Actual arrival date must be before ").append(
						formatter.dateOutConvert(latestAllowedActualDate, false)).
						append("\n");
					result = false;
				}							
			} else {
				msg.append("Actual arrival is required for creation of a delivered split stop.\n");
				result = false;
			}
			
			if (editActualDeparture.getDate() != null) {
				if (earliestAllowedActualDate != null && editActualDeparture.getDate().compareTo(earliestAllowedActualDate) < 0) {
					msg.append("Actual departure date must be after ").append(
						formatter.dateOutConvert(earliestAllowedActualDate, false)).
						append("\n");
					result = false;
				}
				else if (latestAllowedActualDate != null && editActualDeparture.getDate().compareTo(latestAllowedActualDate) > 0) {
					msg.append("Actual departure date must be before ").append(
						formatter.dateOutConvert(latestAllowedActualDate, false)).
						append("\n");
					result = false;
				}							
			} else {
				msg.append("Actual departure is required for creation of a delivered split stop.\n");
				result = false;
			}
		}
		
		if (!result) showMessageToast(msg.toString());
		return result;
	}
	
	/**
	 * Walks the move's stops keeping the last two seen and stops at splitBeforeStop's id, so
	 * nextStop is that stop and previousStop the one before it. Example: stops A, B, C splitting
	 * before B gives previous A and next B. Splitting before the first stop leaves previousStop
	 * null and the earliest bounds unset.
	 */
	public void setDateLimits() {
		RowStop previousStop = null;
		RowStop nextStop = null;
		String nextStopId = splitBeforeStop.getString("id");
		
		for (RowStop stop : move.getStops()) {
			previousStop = nextStop;
			nextStop = stop;
			
			if (stop.getString("id").equals(nextStopId)) {
				break;
			}
		}
		
		// The previous stop's actual departure, else actual arrival, sets both earliest bounds;
		// with only a scheduled early date just the scheduled bound is set.
		if (previousStop != null) {
			if (previousStop.getDate("actual_departure") != null) {
				earliestAllowedActualDate = previousStop.getDate("actual_departure");
				earliestAllowedScheduledArrival = earliestAllowedActualDate;
			} else if (previousStop.getDate("actual_arrival") != null) {
				earliestAllowedActualDate = previousStop.getDate("actual_arrival");
				earliestAllowedScheduledArrival = earliestAllowedActualDate;
			}  else if (previousStop.getDate("sched_arrive_early") != null) {
				earliestAllowedScheduledArrival = previousStop.getDate("sched_arrive_early");
			}
		} 
		
		// The next stop's actual arrival, else actual departure, sets both latest bounds; with
		// only a scheduled early date just the scheduled bound is set.
		if (nextStop != null) {
			if (nextStop.getDate("actual_arrival") != null) {
				latestAllowedActualDate = nextStop.getDate("actual_arrival");
				latestAllowedScheduledArrival = latestAllowedActualDate;
			} else if (nextStop.getDate("actual_departure") != null) {
				latestAllowedActualDate = nextStop.getDate("actual_departure");
				latestAllowedScheduledArrival = latestAllowedActualDate;
			} else if (nextStop.getDate("sched_arrive_early") != null) {
				latestAllowedScheduledArrival = nextStop.getDate("sched_arrive_early");
			}			
		} 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.report_send, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the send item triggers work; every item reports handled by returning true.
		switch (item.getItemId()) {			
			case R.id.menu_report_send:
				checkAndCreateSplitPoint();
				break;
		}
		return true;		
	}
	
   /**
    * Fetches the next tender info on a worker thread. A null result does nothing further and the
    * activity stays open; an error finishes with an empty message. Auto-send tenders call
    * sendNonCancelTender with a PURPOSE_CHANGE query string and finish with the response or a
    * retry message; otherwise the tender screen opens and its OK result finishes this activity.
    */
   private void sendTenderInfo() {
		pd = ProgressDialog.show(this, "", "Getting carrier tender information...");

		Thread t = new Thread(new Runnable() {			
			public void run() {
				try {
				final EdiLogisticsTenderInfo info = EdiLogisticsTenderInfo.getNextTenderInfo(getApplicationContext(), 
						move, move.getString("override_payee_id"));
				handler.post(dismissPDRunnable);

				if (info != null) {
					if (!Util.isEmptyString(info.getError())) {
						handler.post(new Runnable() {
							public void run() {
								finishOk("");
							}
						});
					} else if (info.isAutoSendTender()) {

						handler.post(new Runnable() {
							public void run() {
								pd = ProgressDialog.show(CreateSplitStopActivity.this, "", "Sending EDI tender...");
							}
						});

						HttpRequest request = TmsHttpRequest.post(getApplicationContext(), "/carrierDispatch/logisticsTender/" +
								"sendNonCancelTender/" + info.getAutoSendQueryString(move, EdiLogisticsTenderInfo.PURPOSE_CHANGE, true), null);	
						handler.post(dismissPDRunnable);

						if (!request.isBodyEmpty()) {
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
				} catch (Exception ex) {
					Log.e(Util.getTag(getApplicationContext()), "Could not send EDI notification. " + ex.getMessage());
					handler.post(dismissPDRunnable);
					finishOk("Could not send EDI notification. Please retry manually from the movement screen.");
				}
			}
		});
		
		t.start();
	}
	
	/**
	 * Reports success to the caller with result=true and a message that may be empty or carry the
	 * EDI response.
	 */
	private void finishOk(String msg) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", true);
		returnIntent.putExtra("msg", msg);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
