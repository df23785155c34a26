/*
 * Lets a user review a movement's target and max pay and override how the carrier is paid. The
 * movement comes serialized in the launching intent, and onCreate fills mostly read-only fields
 * from it. The spinner and rate listeners recompute units, carrier pay and total pay through
 * recalculateTotals, which then checks the total against the max and target limits from the
 * dispatch control settings. Submitting runs that check again and posts only changed values on a
 * background thread. On success it may fetch and send EDI tender info before returning RESULT_OK.
 * Worker threads reach the UI only through the Handler created in onCreate.
 */
package com.tms.android.dsp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.edi.EdiLogisticsTenderInfo;
import com.tms.android.edi.OutboundLoadTenderActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.filters.DecimalInputFilter;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowDispatchControl;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.CurrencyEdit;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CarrierPayActivity extends LmeActivity {
	/**
	 * Request code for the outbound tender screen; onActivityResult ignores it and looks only at
	 * the result code.
	 */
	private static int EDI_REQUEST = 0;
	
	/**
	 * One shared filter array, applied to the rate, units and both override pay inputs.
	 */
	static InputFilter[] decimalFilter = new InputFilter[]{ new DecimalInputFilter() };
	
	/**
	 * Movement read from the "move" intent extra; it supplies the read-only pay values and the id
	 * and payee used when submitting.
	 */
	RowMovement move;
	/**
	 * Created on the UI thread in onCreate, so runnables posted to it from worker threads run on
	 * the UI thread.
	 */
	Handler handler;
	
	DecimalFormat formatter;
	
	CurrencyEdit editTargetPay;
	CurrencyEdit editMaxPay;
	CurrencyEdit editOverrideMaxPay;
	CurrencyEdit editOverrideTargetPay;
	
	Spinner spinPayMethod;
	EditText editPayUnits;
	EditText editRate;
	CurrencyEdit editCarrierPay;
	CurrencyEdit editOtherPay;
	CurrencyEdit editTotalPay;
	
	/**
	 * Null when the settings could not be loaded; validateCarrierPay then returns false and submit
	 * refuses to send.
	 */
	TableRow dispatchControl;
	
	/**
	 * Reused by submit and sendTenderInfo; each step dismisses it through the handler before the
	 * next one is shown.
	 */
	ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carrier_pay);
		
		// The launching intent must carry a RowMovement under "move"; every later read assumes it
		// is non-null.
		move = (RowMovement)this.getIntent().getSerializableExtra("move");
		handler = new Handler();
		
		// UI Elements
		editTargetPay = (CurrencyEdit)findViewById(R.id.target_pay);
		editMaxPay = (CurrencyEdit)findViewById(R.id.max_pay);
		editOverrideMaxPay = (CurrencyEdit)findViewById(R.id.override_max_pay);
		editOverrideTargetPay = (CurrencyEdit)findViewById(R.id.override_target_pay);
		
		spinPayMethod = (Spinner)findViewById(R.id.overrideType);
		editPayUnits = (EditText)findViewById(R.id.overrideUnits);
		editRate = (EditText)findViewById(R.id.overridePayRate);
		editCarrierPay = (CurrencyEdit)findViewById(R.id.overridePayAmt);
		editOtherPay = (CurrencyEdit)findViewById(R.id.overrideOtherPayAmt);
		editTotalPay = (CurrencyEdit)findViewById(R.id.overrideTotalPayAmt);
		
		// Making pay fields read-only
		editTargetPay.setEnabled(false);
		// Both the wrapper and its inner edit text are disabled so the value cannot be typed in.
		editTargetPay.getEdit().setEnabled(false);
		editMaxPay.setEnabled(false);
		editMaxPay.getEdit().setEnabled(false);
		// The override fields keep the wrapper enabled and disable only the inner edit text; the
		// unlock menu items turn it back on.
		editOverrideMaxPay.getEdit().setEnabled(false);
		editOverrideTargetPay.getEdit().setEnabled(false);
		
		// Units are filled in by getRatingUnits from the chosen pay method, not typed.
		editPayUnits.setEnabled(false);
		
		editCarrierPay.setEnabled(false);
		editCarrierPay.getEdit().setEnabled(false);
		editOtherPay.setEnabled(false);
		editOtherPay.getEdit().setEnabled(false);
		editTotalPay.setEnabled(false);
		editTotalPay.getEdit().setEnabled(false);
		
		// Populating the readonly data
		editTargetPay.setCurrency(move.getCurrency("target_pay"));
		editMaxPay.setCurrency(move.getCurrency("max_buy"));
		editOverrideMaxPay.setCurrency(move.getCurrency("override_max_pay"));
		editOverrideTargetPay.setCurrency(move.getCurrency("override_targetpay"));
		
		// Override pay fields
		spinPayMethod.setSelection(move.getTypeIndex(getResources()));
		editPayUnits.setText(move.getString("override_units"));
		editRate.setText(move.getString("override_pay_rate"));
		editCarrierPay.setCurrency(move.getCurrency("override_pay_amt"));
		// Other pay is shown read-only here and is added into the total by recalculateTotals.
		editOtherPay.setCurrency(move.getCurrency("__otherPay"));
		editTotalPay.setCurrency(move.getCurrency("__totalPay"));
		
		formatter = editTargetPay.getDecimalFormatter();
		
		// Listeners and input filters
		spinPayMethod.setOnItemSelectedListener(rateTypeListener);
		editRate.setOnFocusChangeListener(rateListener);
		editRate.setFilters(decimalFilter);
		editPayUnits.setFilters(decimalFilter);
		editOverrideMaxPay.getEdit().setFilters(decimalFilter);
		editOverrideTargetPay.getEdit().setFilters(decimalFilter);

		// Row visibility is handed to LmeUtil using the named table and field keys.
		LmeUtil.setFieldsHidden((TableLayout)findViewById(R.id.tableLayout1), "movement");
		LmeUtil.setSingleFieldHidden(findViewById(R.id.tableRowOtherPay), "driver_extra_pay", "rate");
		LmeUtil.setSingleFieldHidden(findViewById(R.id.tableRowTotalPay), "movement", "override_pay_rate");
		
		// Settings must be loaded before anything validates, because validateCarrierPay and submit
		// both test dispatchControl.
		getDispatchControlSettings();
		setEditPermissions();
	}
	/**
	 * Checks each edit-deny row for the movement table against the view tags of the pay method
	 * spinner and the rate field. A match disables the spinner or stops the rate field from taking
	 * touch focus, and rows naming other items are ignored.
	 */
	private void setEditPermissions() {
		for(TableRow row : ContextWrapper.META.getTableEditDenies("movement")) {
			if(row.getString("item").equals(spinPayMethod.getTag().toString())) {
				spinPayMethod.setEnabled(false);
			} else if(row.getString("item").equals(editRate.getTag().toString())) {
				editRate.setFocusableInTouchMode(false);
			}
		}
	}
	/**
	 * When no settings are found, only a toast is shown; submission is then blocked later.
	 */
	private void getDispatchControlSettings() {
		dispatchControl = RowDispatchControl.getInstance();
		
		if(dispatchControl == null) {
			Toast.makeText(this, "Unable to get dispatch control settings.", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Derives pay units from the selected pay method. Distance uses the movement's move_distance.
	 * CWT divides the summed order weight by 100 and Tons divides it by 2000, both rounded half up
	 * to two places. Flat gives 1, and any other type, or Distance with no distance, gives zero.
	 * For example, 12345 total weight gives CWT 123.45 and Tons 6.17, since 12345/2000 = 6.1725.
	 */
	private BigDecimal getRatingUnits() {
		String type = spinPayMethod.getSelectedItem().toString();
		if("Distance".equals(type) && !Util.isEmptyString(move.getString("move_distance"))) {
			return new BigDecimal(move.getString("move_distance"));
		} else if("CWT".equals(type)&&getOrdersWeight() != null) {
			return getOrdersWeight().divide(new BigDecimal(100),2,BigDecimal.ROUND_HALF_UP);
		} else if("Tons".equals(type)&&getOrdersWeight() != null) {
			return (getOrdersWeight()==null ? BigDecimal.ZERO : getOrdersWeight().divide(new BigDecimal(2000),2,BigDecimal.ROUND_HALF_UP));
		} else if("Flat".equals(type)) {
			return BigDecimal.ONE;
		} else {
			return BigDecimal.ZERO;
		}
	}
	/**
	 * Adds up the weight of every order on the movement, skipping blank weights; with no orders or
	 * no weights it returns zero, never null.
	 */
	public BigDecimal getOrdersWeight() {
		BigDecimal weight = new BigDecimal(0);
		for(RowOrders order : move.getOrders()) {
			if(!Util.isEmptyString(order.getString("weight"))) {
				weight = weight.add(order.getDecimal("weight"));
			}
		}
		
		return weight;
	}
	/**
	 * Does nothing unless both units and rate hold text. Carrier pay is units times rate, and the
	 * total adds other pay when that field has a value. For example, 123.45 units at a rate of 2
	 * gives carrier pay 246.9, and other pay of 50 makes the total 296.9. The result is then
	 * validated, which may toast a warning.
	 */
	public void recalculateTotals() {
		if(!Util.isEmptyString(editPayUnits.getText().toString()) && !Util.isEmptyString(editRate.getText().toString())) {
			// Units are parsed as plain decimal text, while the rate goes through
			// formattedStringToDecimal.
			BigDecimal units = new BigDecimal(editPayUnits.getText().toString());
			BigDecimal rate = Util.formattedStringToDecimal(editRate.getText().toString());
			
			BigDecimal total = units.multiply(rate);
			editCarrierPay.setText(total.toString());
			
			if(!Util.isEmptyString(editOtherPay.getText())) {
				total = total.add(editOtherPay.getCurrency().getValue());
			}
			
			editTotalPay.setText(total.toString());
			validateCarrierPay();
		}
	}
	/**
	 * Compares total pay against the max and target limits, using the override values when those
	 * fields hold text. Without dispatch control settings it returns false. When a limit is
	 * enforced and the total is above it, a delayed toast warns and false is returned; a total of
	 * 1200 against a max of 1000 fails. If an enforced limit has no value, it returns true at once
	 * and does not check the remaining limit.
	 */
	public boolean validateCarrierPay() {
		boolean result = false;
		
		BigDecimal maxPay = editMaxPay.getCurrency().getValue();
		if(!Util.isEmptyString(editOverrideMaxPay.getText())) {
			maxPay = Util.formattedStringToDecimal(editOverrideMaxPay.getText());
		}
		BigDecimal targetPay = editTargetPay.getCurrency().getValue();
		if(!Util.isEmptyString(editOverrideTargetPay.getText())) {
			targetPay = Util.formattedStringToDecimal(editOverrideTargetPay.getText());
		}
		
		BigDecimal totalPay = Util.formattedStringToDecimal(editTotalPay.getText());
		
		if(dispatchControl != null) {
			if(dispatchControl.getBoolean("enforce_max_pay")) {
				if(maxPay == null) {
					return true;
				}
				if(totalPay.compareTo(maxPay) > 0) {
					showMessageToast("Total pay is greater than max pay. You will not be able to submit these changes.");
					return result;
				}
			}
			if(dispatchControl.getBoolean("enforce_target_pay")) {
				if(targetPay == null) {
					return true;
				}
				if(totalPay.compareTo(targetPay) > 0) {
					showMessageToast("Total pay is greater than target pay. You will not be able to submit these changes.");
					return result;
				}
			}
			
			result = true;
		}
		
		
		return result;
	}
	/**
	 * Posts the toast through the handler half a second later, so it can be called from worker
	 * threads and still shows on the UI thread.
	 */
	private void showMessageToast(final String msg) {
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		}, 500);
	}
	/**
	 * Hides each unlock item when the user lacks the matching brokerage action permission; the
	 * send item always stays visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.carrier_pay, menu);
		
		for(int x = 0; x < menu.size(); x++) {
			switch(menu.getItem(x).getItemId()) {
				case R.id.menuUnlockOverride:
					if(!ContextWrapper.META.isAllowed("Action", "Brokerage.Max pay override")) {
						menu.getItem(x).setVisible(false);
					}
					break;
				case R.id.menuUnlockTarget:
					if(!ContextWrapper.META.isAllowed("Action", "Brokerage.Target pay override")) {
						menu.getItem(x).setVisible(false);
					}
					break;
			}
		}
		
		return true;
	}

	/**
	 * The unlock items make the override max or target pay field editable, and send runs submit;
	 * every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menuUnlockOverride:
				editOverrideMaxPay.setEnabled(true);
				editOverrideMaxPay.getEdit().setEnabled(true);
				editOverrideMaxPay.getEdit().setFocusable(true);
				break;
			case R.id.menuUnlockTarget:
				editOverrideTargetPay.setEnabled(true);
				editOverrideTargetPay.getEdit().setEnabled(true);
				editOverrideTargetPay.getEdit().setFocusable(true);
				break;
			case R.id.menuSend:
				submit();
				break;
		}
		
		return true;
	}
	/**
	 * Refuses to send without dispatch control settings. Clearing focus first fires the rate
	 * field's focus listener, so totals are recalculated before validation reads them. The network
	 * work runs on a new thread, and every UI change goes back through the handler.
	 */
	public void submit() {
		if(dispatchControl == null) {
			showMessageToast("Unable to get dispatch control settings. Cannot submit changes. Please reload this screen to try again.");
		} else {
			// Clear focus on any fields that might still have it.
			if(editRate.hasFocus()) {
				editRate.clearFocus();
			}
			if(editPayUnits.hasFocus()) {
				editPayUnits.clearFocus();
			}
			if(editOverrideMaxPay.hasFocus()) {
				editOverrideMaxPay.clearFocus();
			}
			if(editOverrideTargetPay.hasFocus()) {
				editOverrideTargetPay.clearFocus();
			}
			
			if(validateCarrierPay()) {
				// The dialog stays up until the worker posts its dismissal.
				pd = ProgressDialog.show(this, "", "Updating carrier pay information...", true);
				Thread t = new Thread() {
					@Override
					public void run() {
						Looper.prepare();

						try {
						HashMap<String, String> params = new HashMap<String, String>();
						// Override max pay is sent only when it parses, differs from the
						// movement's stored value and is non-zero; target pay below follows the
						// same rule. A stored 1000 with 1000 in the field sends nothing.
						BigDecimal maxPay = Util.formattedStringToDecimal(editOverrideMaxPay.getText());
						if(maxPay != null && (move.getCurrency("override_max_pay")==null || move.getCurrency("override_max_pay").getValue().compareTo(maxPay) != 0)) {
							if(BigDecimal.ZERO.compareTo(maxPay) != 0) {
								params.put("overrideMaxPay", maxPay.toString());
							}
						}
						
						BigDecimal targetPay = Util.formattedStringToDecimal(editOverrideTargetPay.getText());
						if(targetPay != null && (move.getCurrency("override_targetpay")==null || move.getCurrency("override_targetpay").getValue().compareTo(targetPay) != 0)) {
							if(BigDecimal.ZERO.compareTo(targetPay) != 0) {
								params.put("overrideTargetPay", targetPay.toString());
							}
						}
						
						BigDecimal carrierPay = Util.formattedStringToDecimal(editCarrierPay.getText());
						if(carrierPay != null && (move.getCurrency("override_pay_amt")==null || move.getCurrency("override_pay_amt").getValue()==null
								|| move.getCurrency("override_pay_amt").getValue().compareTo(carrierPay)!=0)) {
							// The spinner's display label is matched to the server value by
							// position: its index in movement_override_type picks the entry at the
							// same index in movement_override_type_db_values, so both arrays must
							// stay aligned.
							List<String> overrideTypeValues = Arrays.asList(getResources().getStringArray(R.array.movement_override_type));
							List<String> overrideTypeDBValues = Arrays.asList(getResources().getStringArray(R.array.movement_override_type_db_values));
							
							params.put("method", overrideTypeDBValues.get(overrideTypeValues.indexOf(spinPayMethod.getSelectedItem().toString())));
							params.put("units", editPayUnits.getText().toString());
							params.put("rate", editRate.getText().toString());
							params.put("carrierPay", carrierPay.toString());
						}
						
						// The post goes out even when params is empty, with the movement id in the
						// path.
						HttpRequest request = TmsHttpRequest.post(getApplicationContext(), "/carrierDispatch/setPay/"+move.getString("id"), params, null);
						
						// Success needs a non-empty body and a status below 400; otherwise the
						// response body is shown in the failure toast.
						if(!request.isBodyEmpty() && request.code()<400) {
							handler.post(new Runnable() { @Override public void run() { pd.dismiss(); }});
							
							// When the movement has an override payee and EDI logistics is
							// enabled, tender info is fetched next instead of finishing.
							if(!Util.isEmptyString(move.getString("override_payee_id")) && ContextWrapper.META.getBoolean("hasEDILogistics")) {
								handler.post(new Runnable() { @Override public void run() { sendTenderInfo(); }});
							} else {
								finishOk("");
							}
						} else {
							final String message = request.body();
							handler.post(new Runnable() { @Override public void run() { pd.dismiss(); showMessageToast("Unable to update carrier pay. "+message); }});
						}
						} catch (Exception e) {
							handler.post(new Runnable() { @Override public void run() { pd.dismiss(); showMessageToast("Unable to update carrier pay."); }});
						}
					}
				};
				t.start();
			}
		}
	}
	/**
	 * Fetches the next tender info for the override payee on a worker thread. If the info carries
	 * an error, the screen finishes at once. With auto-send, it posts a change tender and finishes
	 * with the server reply or a retry message. Otherwise it opens the outbound tender screen, and
	 * an OK result from that screen finishes this one. A null info leaves the screen open.
	 */
	private void sendTenderInfo() {
		pd = ProgressDialog.show(this, "", "Getting carrier tender information...");
		
		Thread t = new Thread(new Runnable() {
			@Override public void run() {
				try {
				final EdiLogisticsTenderInfo info = EdiLogisticsTenderInfo.getNextTenderInfo(getApplicationContext(), move, move.getString("override_payee_id"));
				handler.post(new Runnable() { @Override public void run() { pd.dismiss(); }});
				
				if(info != null) {
					if(!Util.isEmptyString(info.getError())) {
						handler.post(new Runnable() { @Override public void run() {finishOk("");}});
					} else if(info.isAutoSendTender()) {
						handler.post(new Runnable() { @Override public void run() { pd = ProgressDialog.show(CarrierPayActivity.this, "", "Sending EDI tender..."); }});
						
						HttpRequest request = TmsHttpRequest.post(getApplicationContext(), 
								"/carrierDispatch/logisticsTender/sendNonCancelTender/"+info.getAutoSendQueryString(move, EdiLogisticsTenderInfo.PURPOSE_CHANGE, true), null);
						
						handler.post(new Runnable() { @Override public void run() { pd.dismiss(); }});
						
						if(!request.isBodyEmpty()) {
							finishOk(request.body());
						} else {
							finishOk("Could not send EDI notification. Please retry manually from the movement screen.");
						}
					} else {
						handler.post(new Runnable() {
							@Override public void run() {
								Intent i = new Intent();
								i.setClass(getApplicationContext(), OutboundLoadTenderActivity.class);
								i.putExtra("move", move);
								i.putExtra("info", info);
								startActivityForResult(i, EDI_REQUEST);
							}
						});
					}
				}
				} catch (Exception e) {
					handler.post(new Runnable() { @Override public void run() { pd.dismiss(); }});
					finishOk("Could not send EDI notification. Please retry manually from the movement screen.");
				}
			}
		});
		t.start();
	}
	
	/**
	 * Returns RESULT_OK with "result" true and the message, then closes; the message is empty
	 * unless the EDI send produced one.
	 */
	private void finishOk(String msg) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result",true);
		returnIntent.putExtra("msg",msg);
		setResult(Activity.RESULT_OK,returnIntent);
		finish();
	}
	/**
	 * Any OK result finishes this screen; other results leave it open so the user can try again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			finishOk("");
		}
	}
	
	/**
	 * Listener for the rate field.
	 * Fires when the field loses focus.
	 */
	View.OnFocusChangeListener rateListener = new View.OnFocusChangeListener() {
		// Recalculates when the user leaves the rate field, not on each keystroke, which also
		// covers submit clearing its focus.
		@Override public void onFocusChange(View v, boolean hasFocus) {
			if(!hasFocus) {
				recalculateTotals();
			}
		}
	};
	
	/**
	 * Changing the pay method recomputes units from the movement and then refreshes the totals.
	 */
	AdapterView.OnItemSelectedListener rateTypeListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			editPayUnits.setText(getRatingUnits().toString());
			recalculateTotals();
		}
		@Override public void onNothingSelected(AdapterView<?> parent) {
		}
	};
}
