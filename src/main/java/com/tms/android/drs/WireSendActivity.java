package com.tms.android.drs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.TableRow;
import com.tms.android.parsers.FuelCardParser;
import com.tms.android.parsers.WireCodeParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WireSendActivity extends LmeActivity {

	/**
	 * Set from the intent extra in onCreate before anything else reads it; every fill and the
	 * XML's movement_id come from it.
	 */
	RowMovement move;

	@InjectView(R.id.wireCode) Spinner spinWireCode;
	@InjectView(R.id.description) EditText editDescription;
	@InjectView(R.id.createDeduction) CheckBox checkCreateDeduction;
	@InjectView(R.id.orderId) Spinner orderIdView;
	@InjectView(R.id.driverId) Spinner spinDriver;
	@InjectView(R.id.payeeId) EditText editPayee;
	@InjectView(R.id.checkCode) EditText editCheckCode;
	@InjectView(R.id.controlNumber) EditText editControlNumber;
	@InjectView(R.id.amount) EditText editAmount;
	@InjectView(R.id.generateCheckCode) CheckBox checkGenerateCheckCode;
	@InjectView(R.id.zmitWire) CheckBox checkSendWire;
	@InjectView(R.id.fuelCardId) Spinner spinFuelCard;

	ArrayAdapter<TableRow> wireCodeAdapter;
	/**
	 * Row picked in the wire code spinner, null until the first selection; verifyData refuses to
	 * send while it is null or its id is empty.
	 */
	TableRow wireCode;
	/**
	 * Stays null when the payee comes from the override payee, so dataToXml omits driver_id and
	 * the fuel card lookup falls back to override_payee_id.
	 */
	String driverId;
	ArrayAdapter<String> orderAdapter;
	ArrayAdapter<String> driverIdAdapter;
	ArrayAdapter<TableRow> fuelCardAdapter;
	/**
	 * Set either by the user or by the task preselecting the first loaded card; sendWire only
	 * sends it for wire type "A".
	 */
	TableRow fuelCard;
	/**
	 * Shared by the wire code load, the fuel card task and the send; dismissPDRunnable closes
	 * whichever dialog was assigned last.
	 */
	ProgressDialog pd;
	private final Handler toastHandler = new Handler();
	/**
	 * Written on the send worker thread and read on the main thread by the posted result runnable
	 * and by displayFailure.
	 */
	String responseMessage;

	private static Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_wire);
		ButterKnife.inject(this);
		// Created on the main thread by the first instance and kept across instances, so it is
		// bound to the main looper and posts from worker threads run on the UI thread.
		if (handler == null) handler = new Handler();

		move = (RowMovement)getIntent().getSerializableExtra("move");

		// The payee is never typed; it comes from the driver selection or from the override payee.
		editPayee.setClickable(false);
		editPayee.setEnabled(false);

		// fill order ids
		orderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Each order's id becomes a spinner item, and dataToXml reads the selected one as
		// order_id.
		ArrayList<RowOrders> orders = (ArrayList)move.getChildRows().get("orders");
		for(RowOrders o: orders) orderAdapter.add(o.getString("id"));
		orderIdView.setAdapter(orderAdapter);

		// fill driver id
		driverIdAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		driverIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDriver.setAdapter(driverIdAdapter);
		spinDriver.setOnItemSelectedListener(new DriverIdSelectedListener());

		// fill list of wire types
		wireCodeAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
		wireCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinWireCode.setAdapter(wireCodeAdapter);
		spinWireCode.setOnItemSelectedListener(new WireCodeSelectedListener());

		fuelCardAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
		fuelCardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinFuelCard.setAdapter(fuelCardAdapter);
		spinFuelCard.setOnItemSelectedListener(new FuelCardSelectedListener());

		// Both start locked; the generate checkbox listener and setCheckFieldsEnabled unlock them
		// later.
		editCheckCode.setEnabled(false);
		editControlNumber.setEnabled(false);

		// The send checkbox is disabled for brokerage movements or when the screen permission
		// check fails, so zmitWire then goes out with whatever state the box had.
		if (move.getBoolean("brokerage") || 
				!ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.mc.EntryMcMessage")) {
			checkSendWire.setEnabled(false);
		}

		// Checking auto-generate clears the manual fields, and dataToXml skips empty values, so
		// check_code and check_number are then left out of the XML.
		checkGenerateCheckCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					editCheckCode.setText("");
					editCheckCode.setEnabled(false);
					editControlNumber.setText("");
					editControlNumber.setEnabled(false);
				} else {
					editCheckCode.setEnabled(true);
					editControlNumber.setEnabled(true);
				}
			}
		});
		
		LmeUtil.setFieldsHidden((TableLayout)findViewById(R.id.tableLayout1), "unposted_wire");
		// Permissions run after the defaults so a deny wins; for example setDefaultValues enables
		// spinDriver, and a deny row for the driver tag then disables it again.
		setDefaultValues();
		setEditPermissions();
	}
	
	private void setEditPermissions() {
		// Each deny row's "item" is matched against the view tags; a matching spinner or checkbox
		// is disabled, and a matching text field just loses touch focus.
		for(TableRow deny: ContextWrapper.META.getTableEditDenies("unposted_wire")) {
			if (deny.getString("item").equals(spinDriver.getTag().toString())) {
				spinDriver.setEnabled(false);
			} else if (deny.getString("item").equals(editPayee.getTag().toString())) {
				editPayee.setFocusableInTouchMode(false);
			} else if (deny.getString("item").equals(orderIdView.getTag().toString())) {
				orderIdView.setEnabled(false);
			} else if (deny.getString("item").equals(spinWireCode.getTag().toString())) {
				spinWireCode.setEnabled(false);
			} else if (deny.getString("item").equals(editDescription.getTag().toString())) {
				editDescription.setFocusableInTouchMode(false);
			} else if (deny.getString("item").equals(editCheckCode.getTag().toString())) {
				editCheckCode.setFocusableInTouchMode(false);
			} else if (deny.getString("item").equals(editControlNumber.getTag().toString())) {
				editControlNumber.setFocusableInTouchMode(false);
			} else if (deny.getString("item").equals(editAmount.getTag().toString())) {
				editAmount.setFocusableInTouchMode(false);
			} else if (deny.getString("item").equals(checkGenerateCheckCode.getTag().toString())) {
				checkGenerateCheckCode.setEnabled(false);
			} else if (deny.getString("item").equals(checkSendWire.getTag().toString())) {
				checkSendWire.setEnabled(false);
			} else if (deny.getString("item").equals(checkCreateDeduction.getTag().toString())) {
				checkCreateDeduction.setEnabled(false);
			}
		}
	}

	private void fillDriverAdapter() {
		// Clearing first keeps repeated calls from duplicating ids; driver 1 is added before
		// driver 2, and missing drivers or ids are skipped.
		driverIdAdapter.clear();
		if (move.getDriver1() != null && move.getDriver1().getId() != null) 
			driverIdAdapter.add(move.getDriver1().getId());
		if (move.getDriver2() != null && move.getDriver2().getId() != null)
			driverIdAdapter.add(move.getDriver2().getId());
	}

	private void setDefaultValues() {
		// With a brokerage movement and an override payee, the payee is fixed and the driver
		// spinner stays empty and locked.
		if (move.getBoolean("brokerage") && !Util.isEmptyString(move.getString("override_payee_id"))) {
			editPayee.setText(move.getString("override_payee_id"));
			spinDriver.setEnabled(false);
			spinDriver.setClickable(false);
		} else {
			fillDriverAdapter();
			spinDriver.setEnabled(true);
			spinDriver.setClickable(true);
		}

		fillWireTypesAdapter();
	}

	private class WireCodeSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Selecting a code copies its description and default deduction flag into the form,
			// overwriting any text already typed.
			wireCode = (TableRow) parent.getItemAtPosition(pos);
			editDescription.setText(wireCode.getString("descr"));
			checkCreateDeduction.setChecked(wireCode.getBoolean("create_deduction"));
			// Only wire type "A" uses fuel cards; other types lock the card spinner and empty its
			// list.
			if ("A".equals(wireCode.getString("wire_type"))) {
				spinFuelCard.setEnabled(true);
				fuelCardAdapter.clear();
				fuelCard = null;
				new GetCheckCountAndFillFuelCardsTask().execute();
			} else {
				spinFuelCard.setEnabled(false);
				fuelCardAdapter.clear();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) { }
	}
	
	/**
	 * Turns the single-letter fuel_interface_id into a display name for the no-checks toast; a
	 * letter not listed is returned unchanged.
	 */
	private String getVendorName() {
		String vendor = wireCode.getString("fuel_interface_id");
		
		switch (vendor) {
			case "E": 
				vendor = "EFS"; break;
			case "A": 
				vendor = "FleetOne"; break;
			case "H": 
				vendor = "TCH"; break;
			case "C": 
				vendor = "Comdata"; break;
			case "T": 
				vendor = "TCheck"; break;
			case "U": 
				vendor = "USBank"; break;
			case "Q":
				vendor = "QuickQ"; break;
		}
		
		return vendor;
	}

	private class DriverIdSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Driver 1 is checked first, so if both drivers share the id the payee comes from
			// driver 1; if neither matches, the payee keeps its previous text.
			driverId = (String)parent.getItemAtPosition(pos);
			if (move.getDriver1() != null && driverId.equals(move.getDriver1().getId())) {
				editPayee.setText(move.getDriver1().getString("payee_id"));
			} else if (move.getDriver2() != null && move.getDriver2().getId().equals(driverId)) {
				editPayee.setText(move.getDriver2().getString("payee_id"));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) { }
	}

	private class FuelCardSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			fuelCard = (TableRow)parent.getItemAtPosition(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) { }
	}

	/**
	 * true means auto-generate: the box is checked and usable and the manual fields are locked;
	 * false unchecks and locks the box and unlocks the manual fields, which verifyData then
	 * requires. setChecked also fires the checkbox listener, so true clears the manual fields too.
	 */
	private void setCheckFieldsEnabled(boolean enabled) {
		checkGenerateCheckCode.setChecked(enabled);
		checkGenerateCheckCode.setEnabled(enabled);
		editCheckCode.setEnabled(!enabled);
		editControlNumber.setEnabled(!enabled);
	}
	
	private void fillWireTypesAdapter() {
		// The dialog is dismissed by dismissPDRunnable after the request, whether it succeeded or
		// threw.
		pd = ProgressDialog.show(this, "", "Populating list of wire codes", true);
		Thread t = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(), 
							"/wires/wireServiceCodes", null);
					if (!request.isBodyEmpty()) {
						WireCodeParser parser = new WireCodeParser();
						final List<TableRow> codes = parser.parseDataSet(request.body());
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (codes != null) {
									// A blank row goes first so no real code is preselected; the
									// spinner's automatic selection of it is not type "A", so fuel
									// cards stay locked.
									wireCodeAdapter.add(new TableRow());
									for(TableRow code : codes) wireCodeAdapter.add(code);
								}
							}
						});
					}
				} catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), 
							"Unable to retrieve list of wire codes.");
				}
				// Posted after the fill runnable, so the main thread fills the list before it
				// closes the dialog.
				handler.post(dismissPDRunnable);
			}
		};
		t.start();
	}

	private Runnable dismissPDRunnable = new Runnable() {
		@Override
		public void run() { pd.dismiss(); }
	};

	private void displayFailure() {
		// The delay puts the toast after the dismiss runnable that sendWire has already queued.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_SHORT).show();
			}
		}, 500);
	}

	// escapes a value for use inside a double-quoted XML attribute
	private static String escapeXml(String value) {
		// Null passes through and StringBuilder appends it as "null". "&" is replaced first so
		// later entities are not escaped again: "<" becomes "&lt;", not "&amp;lt;".
		if (value == null) return null;
		return value.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;")
			.replace("'", "&apos;");
	}
	
	/**
	 * Builds one self-closing element in which only the typed text is escaped; the ids are
	 * appended as is. With driver "D1", movement "7", order "9", payee "P", code "W", amount "10"
	 * and no optional text, it yields <unposted_wire driver_id="D1" movement_id="7" order_id="9"
	 * payee_id="P" wirecode_id="W" check_amount="10" deduct_flag="false" autogen_check_code="true"
	 * /> with booleans printed as true or false.
	 */
	private String dataToXml() {
		StringBuilder builder = new StringBuilder("<unposted_wire ");

		if (!Util.isEmptyString(driverId)) builder.append("driver_id=\"")
			.append(driverId)
			.append("\" ");
		builder.append("movement_id=\"")
			.append(move.getString("id"))
			.append("\" ")
			.append("order_id=\"")
			.append(orderIdView.getSelectedItem().toString())
			.append("\" ")
			.append("payee_id=\"")
			.append(escapeXml(editPayee.getText().toString()))
			.append("\" ")
			.append("wirecode_id=\"")
			.append(wireCode.getString("id"))
			.append("\" ");
			if (!Util.isEmptyString(editDescription.getText().toString()))
				builder.append("descr=\"")
				.append(escapeXml(editDescription.getText().toString()))
				.append("\" ");
			if (!Util.isEmptyString(editCheckCode.getText().toString()))
				builder.append("check_code=\"")
				.append(escapeXml(editCheckCode.getText().toString()))
				.append("\" ");
			if (!Util.isEmptyString(editControlNumber.getText().toString()))
				builder.append("check_number=\"")
				.append(escapeXml(editControlNumber.getText().toString()))
				.append("\" ");
			builder.append("check_amount=\"")
				.append(escapeXml(editAmount.getText().toString()))
				.append("\" ")
				.append("deduct_flag=\"")
				.append(checkCreateDeduction.isChecked())
				.append("\" ")
				.append("autogen_check_code=\"")
				.append(checkGenerateCheckCode.isChecked())
				.append("\" ")
				.append(" />");
		return builder.toString();
	}

	private void sendWire() {
		if (verifyData()) {
			final String xml = dataToXml();
			Log.d(Util.getTag(getApplicationContext()), xml);
			final HashMap<String, String> params = new HashMap<String, String>();
			// The send checkbox state travels as a request parameter, not inside the XML.
			params.put("zmitWire", String.valueOf(checkSendWire.isChecked()));
			// Any exception while reading the card just leaves fuelCardId out of the request.
			try {
				if ("A".equals(wireCode.getString("wire_type")) && fuelCard != null 
						&& !Util.isEmptyString(fuelCard.getString("id")))
					params.put("fuelCardId", fuelCard.getString("id"));
			} catch (Exception ex) {
				// send without a fuel card
			}
			pd = ProgressDialog.show(this, "", "Sending wire", true);
			Thread t = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					try {
						// PUT with the map as parameters and the XML as body; the result is
						// handled on the main thread through the handler.
						HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/wires", params, xml);
						final int code = request.code();
						responseMessage = request.body();
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Only 201 counts as success and returns the response body to the
								// caller as "message"; any other code shows the body as a toast.
								if (code == HttpURLConnection.HTTP_CREATED) {
									Intent resultData = new Intent();
									resultData.putExtra("message", responseMessage);
									setResult(Activity.RESULT_OK, resultData);
									finish();
								} else displayFailure();
							}
						});
					} catch (Exception ex) {
						responseMessage = "Unable to send wire.";
						displayFailure();
						Log.e(Util.getTag(getApplicationContext()), "Unable to send wire.");
						Log.e(Util.getTag(getApplicationContext()), ex.getMessage());
					} finally {
						handler.post(dismissPDRunnable);
					}
				}
			};
			t.start();
		}
	}

	/**
	 * The checks run in order and the first failure shows its toast; manual check code and control
	 * number are required only when auto-generate is off.
	 */
	private boolean verifyData() {
		boolean result = false;
		if (Util.isEmptyString(editAmount.getText().toString())) {
			Toast.makeText(getApplicationContext(), "Check amount cannot be blank.", 
					Toast.LENGTH_SHORT).show();
		} else if (Util.isEmptyString(editPayee.getText().toString())) {
			Toast.makeText(getApplicationContext(), "Payee cannot be determined.", 
					Toast.LENGTH_SHORT).show();
		} else if (wireCode == null || Util.isEmptyString(wireCode.getString("id"))) {
			Toast.makeText(getApplicationContext(), "Wire code cannot be blank.", 
					Toast.LENGTH_SHORT).show();
		} else if ("A".equals(wireCode.getString("wire_type")) && 
				(fuelCard == null || Util.isEmptyString(fuelCard.getString("id")))) {
			Toast.makeText(getApplicationContext(), "A Fuel Card is required for ATM Cash Transactions.", 
					Toast.LENGTH_SHORT).show();
		} else result = true;

		if (result && !checkGenerateCheckCode.isChecked()) {
			if (Util.isEmptyString(editCheckCode.getText().toString())) {
				result = false;
				Toast.makeText(getApplicationContext(), "Check code must be entered to create this record.", 
						Toast.LENGTH_SHORT).show();
			} else if (Util.isEmptyString(editControlNumber.getText().toString())) {
				result = false;
				Toast.makeText(getApplicationContext(), "Control number must be entered to create this record.", 
						Toast.LENGTH_SHORT).show();
			}
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Sends from the menu; every item is reported as handled.
		case R.id.menu_report_send:
			sendWire();
			break;
		}

		return true;
	}
	
	/**
	 * Runs after a type "A" code is picked: the dialog opens on the main thread, then the
	 * background step loads cards for the payee and, unless the fuel interface is "A", the number
	 * of available checks. onPostExecute uses that count to choose the check mode.
	 */
	class GetCheckCountAndFillFuelCardsTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(WireSendActivity.this, "", 
					"Populate list of available fuel cards and checking for available checks.", true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				String payee = driverId;
				// Without a selected driver, the override payee id is used in the card URL.
				if (Util.isEmptyString(payee)) payee = move.getString("override_payee_id");
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), 
						"/wires/fuelCards/" + payee + "/" + wireCode.getString("fuel_interface_id"), null);
				if (!request.isBodyEmpty()) {
					FuelCardParser parser = new FuelCardParser();
					final List<TableRow> cards = parser.parseDataSet(request.body());
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The first card is stored directly so verifyData passes even if the
							// user never touches the card spinner; an empty list shows a toast
							// after one second.
							if (cards.size() > 0 && cards.get(0) != null) {
								fuelCard = cards.get(0);
								for(TableRow c : cards) fuelCardAdapter.add(c);
								fuelCardAdapter.notifyDataSetChanged();
							} else {
								toastHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getApplicationContext(), 
												"No available fuel cards for driver.", Toast.LENGTH_SHORT).show();
									}
								}, 1000);
							}
						}
					});
				}
			} catch (Exception e) {
				Log.e(Util.getTag(getApplicationContext()), 
								"Unable to retrieve list of available fuel cards." + e.getMessage());
				toastHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), 
								"Could not determine fuel cards for driver.", Toast.LENGTH_SHORT).show();
					}
				}, 1000);
			}

			// Interface "A" skips the count request and returns 0.
			if (!"A".equals(wireCode.getString("fuel_interface_id"))) {
				try {
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(), 
							"/wires/" + wireCode.getString("fuel_interface_id") + "/checkCount", null);
					// Any code below 400 is parsed as an integer count; a body that is not a
					// number throws and the method returns 0.
					if (request.code() < HttpURLConnection.HTTP_BAD_REQUEST) {
						return Integer.valueOf(request.body());
					}
				} catch (Exception ex) {
					Log.d(Util.getTag(getApplicationContext()), "Unable to get check count.");
				}
			}

			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer checkCount) {
			pd.dismiss();
			// Interface "A" always means manual entry; otherwise a count of 0 forces manual entry
			// with a toast, and a count such as 3 turns on auto-generate.
			if ("A".equals(wireCode.getString("fuel_interface_id"))) {
				setCheckFieldsEnabled(false);
			} else {
				if (checkCount < 1) {
					Toast.makeText(WireSendActivity.this, "There are no check codes available for " + 
							getVendorName() + ". You must manually enter a check code and control number.", Toast.LENGTH_LONG).show();
					setCheckFieldsEnabled(false);
				} else {
					setCheckFieldsEnabled(true);
				}
			}
		}
	}
}
