/*
 * Shows one driver extra pay, or carrier other pay for a brokerage movement, and creates new ones.
 * An "extraPay" row in the intent opens a read-only view filled from that row; otherwise the form
 * is prefilled from the "move" movement. In create mode the code is picked through
 * DeductCodeListActivity. Its returned amount becomes the rate, and amount is units × rate,
 * recomputed when a code is picked or when units or rate lose focus. The menu action builds one
 * XML element from the fields and PUTs it to the movement's otherPay path on a worker thread. A
 * 201 reply finishes with RESULT_OK, and any other reply shows the body in a toast.
 */
package com.tms.android.dsp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.drs.DeductCodeListActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.filters.DecimalInputFilter;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowDeductCode;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.math.BigDecimal;
import java.util.Date;

public class ExtraPayActivity extends LmeActivity {
  /**
   * Request code sent with the deduct-code picker intent and matched again in onActivityResult.
   */
  static final int CODE_THUMB = 0;
  
  /**
   * Static, so it is created on the first onCreate, on the main thread, and shared by every later
   * instance; runnables posted to it run on the main thread.
   */
  private static Handler handler;
  
  DataFormatter formatter;
  ArrayAdapter<String> driverIdAdapter;
  
  // Controls
  EditText editOrderId;
  EditText editMoveId;
  Spinner spinDriverId;
  EditText editIssuedBy;
  EditText editDate;
  EditText editMemo;
  ThumbEdit editCode;
  EditText editDescr;
  EditText editUnits;
  EditText editRate;
  CurrencyEdit editAmount;
  
  TextView lblDriverId;
  
  TextView orderIdLabel;
  
  // Data
  Intent editIntent;
  RowMovement move;
  RowDeductCode code;
  TableRow extraPay;
  /**
   * Left false unless the intent carries an "extraPay" row.
   */
  boolean isViewMode;
  /**
   * Set only in create mode; dataToXml reads it for transaction_date.
   */
  Date transactionDate;
  BigDecimal rate;
  BigDecimal units;
  BigDecimal amount;
  
  // Progress Dialog
  ProgressDialog pd;
  
  // Input filter for rate and units
  static InputFilter[] decimalFilter = { new DecimalInputFilter() };
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_extra_pay);
    
    if (handler == null) {
      handler = new Handler();
    }
    
    // Data formatter
    formatter = new DataFormatter();
    
    // See whether view or create mode
    Intent intent = getIntent();
    
    // First, check whether a payroll table row was passed, if not, it is create
    // mode
    if (intent.hasExtra("extraPay")) {
      extraPay = (TableRow) intent.getSerializableExtra("extraPay");
      isViewMode = true;
    }
    
    // Get the movement from parent intent
    move = (RowMovement) intent.getSerializableExtra("move");
    
    // Extra pay row fields
    editOrderId = (EditText) findViewById(R.id.orderId);
    editMoveId = (EditText) findViewById(R.id.moveId);
    spinDriverId = (Spinner) findViewById(R.id.driverId);
    lblDriverId = (TextView) findViewById(R.id.labelDriverId);
    editIssuedBy = (EditText) findViewById(R.id.issuedBy); // User ID
    editDate = (EditText) findViewById(R.id.date);
    editMemo = (EditText) findViewById(R.id.memo);
    editCode = (ThumbEdit) findViewById(R.id.code);
    editDescr = (EditText) findViewById(R.id.descr);
    editUnits = (EditText) findViewById(R.id.units);
    editRate = (EditText) findViewById(R.id.rate);
    editAmount = (CurrencyEdit) findViewById(R.id.amount);
    
    orderIdLabel = (TextView) findViewById(R.id.orderIdLabel);
    
    // Spinner adapter
    driverIdAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
    driverIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinDriverId.setAdapter(driverIdAdapter);
    
    // Set the heading if multiple orders are present
    if (move.getOrders().size() > 1) {
      orderIdLabel.setText("Manifest");
    }
    
    // Handle if the movement is third party
    if (move.getBoolean("brokerage")) {
      lblDriverId.setText("Carrier");
    }
    
    // Set hidden fields based on metadata
    LmeUtil.setFieldsHidden((TableLayout) findViewById(R.id.tableLayout1), "driver_extra_pay");
    
    if (isViewMode) {
      setupViewMode();
    }
    else {
      setupCreateMode();
    }
  }
  
  private void setupViewMode() {
    // Form is view only
    setFieldsEnabled(false);
    
    // Set the field values
    editOrderId.setText(extraPay.getString("order_id"));
    editMoveId.setText(extraPay.getString("movement_id"));
    // Shown as the child row's toString, while the click handler below passes the same child on as
    // a RowUsers.
    editIssuedBy.setText(extraPay.getChildRows().get("enteredByUser").toString());
    editDate.setText(extraPay.getDateTimeAsString("transaction_date"));
    editMemo.setText(extraPay.getString("reference_no"));
    editCode.setText(extraPay.getString("deduct_code_id"));
    editDescr.setText(extraPay.getString("short_desc"));
    editUnits.setText(extraPay.getString("units"));
    editRate.setText(extraPay.getString("rate"));
    editAmount.setCurrency(extraPay.getCurrency("amount"));
    
    // Carrier is Payee_id ; driver is driver_id
    if (move.getBoolean("brokerage")) {
      // In view mode the spinner holds exactly one entry, the stored payee or driver.
      driverIdAdapter.add(extraPay.getString("payee_id"));
    }
    else {
      driverIdAdapter.add(extraPay.getString("driver_id"));
    }
    
    // Issuer is a link
    editIssuedBy.setTextColor(getResources().getColor(R.color.link_blue));
    
    // Issuer set onClick to show user activity
    editIssuedBy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), UserActivity.class);
        intent.putExtra("data", (RowUsers) extraPay.getChildRows().get("enteredByUser"));
        startActivity(intent);
      }
    });
  }
  
  /**
   * Prefills identifiers, date and defaults, then wires the code picker and the units/rate
   * recalculation.
   */
  private void setupCreateMode() {
    // Form is editable
    setFieldsEnabled(true);
    
    // Set driver drop down
    if (move.getBoolean("brokerage")) {
      driverIdAdapter.add(move.getCarrier().getId());
    }
    else {
      // The first entry added is the spinner's initial selection, so driver 1 is chosen unless the
      // user picks driver 2.
      driverIdAdapter.add(move.getDriver1().getId());
      
      // If driver2 is present, add it
      if (move.getDriver2() != null) {
        driverIdAdapter.add(move.getDriver2().getId());
      }
    }
    
    // Set the order id and movement id
    // If multiple orders are present, use manifest_id
    if (move.getOrders().size() == 1) {
      editOrderId.setText(move.getOrders().get(0).getString("id"));
    }
    else {
      editOrderId.setText(move.getString("manifest_id"));
    }
    editMoveId.setText(move.getString("id"));
    editIssuedBy.setText(RowUsers.getCurrentUser().getId());
    
    // Get the current date and reformat it
    transactionDate = new Date();
    // The same Date is written to the XML later in dateXmlConvert form, so the displayed text is
    // never parsed back.
    editDate.setText(formatter.dateOutConvert(transactionDate, true));
    
    // Set initial values
    editUnits.setText("1");
    units = BigDecimal.ONE;
    rate = BigDecimal.ZERO;
    amount = BigDecimal.ZERO;
    
    // Assign the activity to be launched for the thumb listing
    editIntent = editCode.getIntent();
    editIntent.setClass(getApplicationContext(), DeductCodeListActivity.class);
    
    // Call the activity with a result
    editCode.setButtonOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivityForResult(editCode.getIntent(), CODE_THUMB);
      }
    });
    
    // Handle units
    editUnits.setFilters(decimalFilter);
    editUnits.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Parses only on focus loss and only non-empty text; clearing the field keeps the previous
        // units value. For example, units 2 and rate 12.50 give amount 25.00.
        if (!hasFocus && !Util.isEmptyString(editUnits.getText().toString())) {
          units = new BigDecimal(editUnits.getText().toString());
          updateAmounts();
        }
      }
    });
    
    // Handle rate
    editRate.setFilters(decimalFilter);
    editRate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && !Util.isEmptyString(editRate.getText().toString())) {
          rate = new BigDecimal(editRate.getText().toString());
          updateAmounts();
        }
      }
    });
    
    // Set edit permissions
    setEditPermissions();
  }
  
  /**
   * Each deny row whose "item" equals a view's tag locks that view, and the else-if chain matches
   * at most one view per row. Only create mode applies these denies.
   */
  private void setEditPermissions() {
    for (TableRow deny : ContextWrapper.META.getTableEditDenies("driver_extra_pay")) {
      if (deny.getString("item").equals(spinDriverId.getTag().toString())) {
        spinDriverId.setEnabled(false);
      }
      else if (deny.getString("item").equals(editMemo.getTag().toString())) {
        editMemo.setFocusableInTouchMode(false);
      }
      else if (deny.getString("item").equals(editCode.getTag().toString())) {
        editCode.setDisplayMode();
      }
      else if (deny.getString("item").equals(editDescr.getTag().toString())) {
        editDescr.setFocusableInTouchMode(false);
      }
      else if (deny.getString("item").equals(editUnits.getTag().toString())) {
        editUnits.setFocusableInTouchMode(false);
      }
      else if (deny.getString("item").equals(editRate.getTag().toString())) {
        editRate.setFocusableInTouchMode(false);
      }
    }
  }
  
  /**
   * The flag governs only the user-editable fields. Identifiers, date and amount are always
   * disabled, while the issuer is made non-focusable rather than disabled, so it can still take
   * the link click in view mode.
   */
  private void setFieldsEnabled(boolean enabled) {
    spinDriverId.setEnabled(enabled);
    editMemo.setEnabled(enabled);
    editCode.setEnabled(enabled);
    editDescr.setEnabled(enabled);
    editUnits.setEnabled(enabled);
    editRate.setEnabled(enabled);
    editOrderId.setEnabled(false);
    editMoveId.setEnabled(false);
    editIssuedBy.setFocusable(false);
    editDate.setEnabled(false);
    editAmount.setEnabled(false);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.extra_pay, menu);
    
    // If this is view mode, hide more options
    Intent intent = getIntent();
    // Checks the intent directly, which gives the same result as isViewMode and hides the extra
    // options group when viewing.
    if (intent.hasExtra("extraPay")) {
      // More options
      menu.setGroupVisible(R.id.menuGroup_extra_pay_6, false);
    }
    
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // The menu item is the only route to submit.
    case R.id.menu_create_extra_pay:
      submit();
      break;
    }
    
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled picker returns without changing any field.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
      case CODE_THUMB:
        code = (RowDeductCode) data.getSerializableExtra("result");
        editCode.setText(code.getString("id"));
        editDescr.setText(code.getString("short_desc"));
        
        // Set the rate from the deduct code amount field
        BigDecimal codeRate = code.getDecimal("amount");
        
        if (codeRate != null && codeRate.compareTo(BigDecimal.ZERO) != 0) {
          rate = codeRate;
          editRate.setText(rate.toString());
        }
        
        updateAmounts();
        break;
      }
    }
  }
  
  private void updateAmounts() {
    // Both operands must be set; the product keeps BigDecimal scale, e.g. 1 × 7.25 gives 7.25.
    if (units != null && rate != null) {
      amount = units.multiply(rate);
      editAmount.setText(amount.toString());
    }
  }
  
  private void submit() {
    // Clear the focus from units and rate are so the values are updated
    if (editUnits.hasFocus()) {
      editUnits.clearFocus();
    }
    
    if (editRate.hasFocus()) {
      editRate.clearFocus();
    }
    
    // Built on the main thread before the worker starts, since it reads view contents.
    final String xml = dataToXml();
    
    Log.d(Util.getTag(getApplicationContext()), xml);
    
    pd = ProgressDialog.show(this, "", move.getBoolean("brokerage") ? "Creating carrier other pay..." : "Creating driver extra pay", true);
    
    Thread t = new Thread() {
      public void run() {
        // Each submit makes a new thread, so prepare runs once per thread; loop() is never called.
        Looper.prepare();
        
        try {
          HttpRequest request = TmsHttpRequest.put(getApplicationContext(), "/movements/" + move.getString("id") + "/otherPay", xml);
          final String responseMessage = request.body();
          final int code = request.code();
          
          // handleResult touches views and may finish the activity, so it is posted to run on the
          // main thread.
          handler.post(new Runnable() {
            @Override
            public void run() {
              handleResult(code, responseMessage);
            }
          });
        }
        catch (Exception ex) {
          Log.e(Util.getTag(getApplicationContext()), "Unable to send extra/other pay.", ex);
          handler.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(getApplicationContext(), "Unable to send extra/other pay.", Toast.LENGTH_LONG).show();
            }
          });
        }
        finally {
          // Runs after success and failure alike, so the progress dialog is always dismissed.
          handler.post(dismissPDRunnable);
        }
      }
    };
    
    t.start();
  }
  
  /**
   * Builds one self-closing element, with attributes in a fixed order, from the current field
   * texts. Only memo and description pass through escapeXmlAttribute; a memo of A&B "x" is written
   * as A&amp;B &quot;x&quot;.
   */
  private String dataToXml() {
    StringBuilder builder = new StringBuilder();
    
    builder.append("<driver_extra_pay ");
    builder.append("amount=\"").append(editAmount.getText()).append("\" ");
    builder.append("deduct_code_id=\"").append(editCode.getText()).append("\" ");
    builder.append("entered_user_id=\"").append(editIssuedBy.getText().toString()).append("\" ");
    builder.append("movement_id=\"").append(editMoveId.getText().toString()).append("\" ");
    builder.append("order_id=\"").append(editOrderId.getText().toString()).append("\" ");
    builder.append("rate=\"").append(editRate.getText().toString()).append("\" ");
    builder.append("reference_no=\"").append(escapeXmlAttribute(editMemo.getText().toString())).append("\" ");
    builder.append("short_desc=\"").append(escapeXmlAttribute(editDescr.getText().toString())).append("\" ");
    builder.append("units=\"").append(editUnits.getText().toString()).append("\" ");
    builder.append("transaction_date=\"").append(DataFormatter.dateXmlConvert(transactionDate)).append("\" ");
    
    // The selected spinner entry is sent as payee_id for brokerage movements and as driver_id
    // otherwise.
    if (move.getBoolean("brokerage")) {
      builder.append("payee_id=\"").append(spinDriverId.getSelectedItem().toString()).append("\" ");
    }
    else {
      builder.append("driver_id=\"").append(spinDriverId.getSelectedItem().toString()).append("\" ");
    }
    
    builder.append(" />");
    
    return builder.toString();
  }
  
  // Escapes characters that are not allowed inside an XML attribute value
  private static String escapeXmlAttribute(String value) {
    // Copies each character, replacing the five XML special ones with entities, e.g. "a<b" becomes
    // "a&lt;b"; an empty string returns empty, and null throws at value.length().
    StringBuilder escaped = new StringBuilder(value.length());
    
    for (int index = 0; index < value.length(); index++) {
      char c = value.charAt(index);
      switch (c) {
      case '&':
        escaped.append("&amp;");
        break;
      case '<':
        escaped.append("&lt;");
        break;
      case '>':
        escaped.append("&gt;");
        break;
      case '"':
        escaped.append("&quot;");
        break;
      case '\'':
        escaped.append("&apos;");
        break;
      default:
        escaped.append(c);
        break;
      }
    }
    
    return escaped.toString();
  }
  
  // Handle what happens against the various response codes
  private void handleResult(int result, String responseMessage) {
    // Only 201 counts as success, returning the response body and result=true to the caller. Any
    // other code shows the body in a toast and keeps the form open so it can be sent again.
    if (result == java.net.HttpURLConnection.HTTP_CREATED) {
      Intent resultData = new Intent();
      resultData.putExtra("message", responseMessage);
      resultData.putExtra("result", true);
      setResult(Activity.RESULT_OK, resultData);
      
      finish();
    }
    else {
      Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_SHORT).show();
    }
  }
  
  // Runners
  
  private Runnable dismissPDRunnable = new Runnable() {
    @Override
    public void run() {
      pd.dismiss();
    }
  };
  
}
