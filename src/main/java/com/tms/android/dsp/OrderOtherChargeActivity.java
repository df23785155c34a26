/*
 * Lets the user view, add or edit one "other charge" line of an order, then hands the edited
 * record back to the calling screen. The mode, the charge and the order all come in as intent
 * extras. Picking or typing a charge code starts background lookups that fill in the calculation
 * method, the units and the rate, and set the amount to units × rate. Send copies the field values
 * into the charge through getChanges and returns it along with its list position. Delete returns a
 * delete flag instead, and cancel asks for confirmation when anything differs. The shared fields
 * pd, code, oldChargeCodeId and oldRate carry state between the listeners and the tasks.
 */
package com.tms.android.dsp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.ar.CustomerActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.Currency;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowOtherCharge;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.models.Thumb;
import com.tms.android.lib.parsers.ChargeCodeParser;
import com.tms.android.lib.parsers.CustomerParser;
import com.tms.android.lib.parsers.ThumbParser;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.ThumbEdit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class OrderOtherChargeActivity extends LmeActivity {

   /**
    * Request codes that tell onActivityResult which picker is returning, the charge code list or
    * the customer list.
    */
   private static final int CHARGE_CODE_REQUEST = 0;
   private static final int CUSTOMER_REQUEST = 1;

   CurrencyEdit amount;
   ThumbEdit chargeId;
   ThumbEdit customer;
   EditText estFuel;
   TableRow code;
   EditText rate;
   EditText calcMethod;
   EditText units;

   /**
    * Customer taken from the charge in setupDisplay; it is used only for the display text and the
    * link to the customer screen.
    */
   RowCustomer cust;

   /**
    * Static and created only once, so every instance posts to the same handler; the worker thread
    * in setupDisplay uses it to get back onto the UI thread.
    */
   private static Handler handler;
   /**
    * Shared by all background work: each task or lookup replaces this reference when it starts and
    * dismisses it when it ends.
    */
   private ProgressDialog pd;
   /**
    * The order supplies the rating units through charge.getRatingUnits; the charge is the record
    * being edited and is the one returned on save.
    */
   RowOrders order;
   RowOtherCharge charge;

   /**
    * Rate last used to compute the amount; compareTo treats 1.5 and 1.50 as equal, so refocusing
    * without a real change does not recompute.
    */
   BigDecimal oldRate;
   /**
    * Charge code id last loaded or looked up; it starts as the record's own id, so leaving the
    * field unchanged starts no lookup.
    */
   String oldChargeCodeId = "";

   // 0 = new record, 1 = edit record, 2 = view only
   static int MODE;

   /**
    * Launching intent; it holds mode, charge, order and position.
    */
   Intent i;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_other_charge);

      // Kept across instances because the field is static; a later instance reuses the first
      // handler.
      if (handler == null) {
         handler = new Handler();
      }

      i = getIntent();

      // With no "mode" extra the default of 2 makes the screen view-only.
      MODE = i.getIntExtra("mode", 2);
      charge = (RowOtherCharge) i.getExtras().getSerializable("charge");
      order = (RowOrders) i.getSerializableExtra("order");

      chargeId = (ThumbEdit) findViewById(R.id.chargeId);
      units = (EditText) findViewById(R.id.units);
      calcMethod = (EditText) findViewById(R.id.calcMethod);
      rate = (EditText) findViewById(R.id.rate);
      amount = (CurrencyEdit) findViewById(R.id.amount);
      customer = (ThumbEdit) findViewById(R.id.customerId);
      estFuel = (EditText) findViewById(R.id.estFuelSurcharge);

      // Calculation method, units and estimated fuel surcharge come from the charge code and the
      // order rather than from typing, and amount is always computed.
      calcMethod.setFocusableInTouchMode(false);
      amount.setEditEnabled(false);
      estFuel.setFocusableInTouchMode(false);
      units.setFocusableInTouchMode(false);

      // Hides the rows that the meta configuration marks hidden for the "other_charge" table.
      LmeUtil.setFieldsHidden((TableLayout) findViewById(R.id.tableLayout), "other_charge");

      // View mode only displays. A new record with no charge passed in gets an empty record and
      // only the editing setup. Every other case fills the fields first, so that setupAdd's
      // setFieldsEnabled(true) then overrides the disabled state set by setupDisplay.
      if (MODE == 2) {
         setupDisplay();
      } else if (MODE == 0 && charge == null) {
         charge = new RowOtherCharge();
         setupAdd();
      } else {
         setupDisplay();
         setupAdd();
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.send_cancel_delete, menu);
      // Reads the intent again rather than MODE; in view mode the whole menu group (send, cancel,
      // delete) is hidden.
      if (getIntent().getIntExtra("mode", 2) == 2) {
         menu.setGroupVisible(R.id.menuGroup_all, false);
      }
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.menu_cancel:
            cancelEdit();
            break;
         case R.id.menu_send:
            saveChanges();
            break;
         case R.id.menu_delete:
            deleteRecord();
            break;
      }
      return true;
   }

   /**
    * Mode 2 reaches neither branch, so there the charge code field keeps whatever state it already
    * has.
    */
   private void setFieldsEnabled(boolean enabled) {

      rate.setFocusable(enabled);
      customer.setFocusable(enabled);

      // the charge code can only be chosen for a new record; when editing it is locked
      if (MODE == 0) {
         chargeId.setFocusable(enabled);
      } else if (MODE == 1) {
         chargeId.setFocusableInTouchMode(false);
         chargeId.setDisplayMode();
      }
   }

   /**
    * Each field reads its value from the charge using its view tag as the key. For example,
    * charge_id "FS" with descr "Fuel" shows "FS: Fuel", while an empty id shows just "Fuel".
    */
   private void setupDisplay() {
      cust = charge.getCustomer();

      setFieldsEnabled(false);

      StringBuilder b = new StringBuilder();
      if (!Util.isEmptyString(charge.getString("charge_id"))) b.append(charge.getString("charge_id")).append(": ");

      b.append(charge.getString("descr"));
      chargeId.setText(b.toString());
      // Recorded so that leaving the code field unchanged does not start SetChargeCodeDataTask.
      oldChargeCodeId = charge.getString("charge_id");

      units.setText(charge.getString(units.getTag().toString()));
      calcMethod.setText(charge.getString(calcMethod.getTag().toString()));
      rate.setText(charge.getString(rate.getTag().toString()));

      amount.setCurrency(charge.getCurrency(amount.getTag().toString()));

      // The boolean flag is shown as the words "Yes" or "No".
      estFuel.setText(charge.getBoolean(estFuel.getTag().toString()) ? "Yes" : "No");

      if (cust != null) {
         customer.setText(cust.getId() + ": " + cust.getString("name"));

         try {
            // Only users allowed to open the customer entry screen get a clickable link;
            // otherwise, or if the permission check throws, the text is set to black so it reads
            // as a plain field.
            if (ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.ar.EntryCustomer")) {

               customer.setFocusable(true);
               customer.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View arg0) {
                     // Shows a progress dialog, then a worker thread fetches the customer by the
                     // charge's customer_id, parses it, and posts a runnable that opens
                     // CustomerActivity with the first parsed row.
                     pd = ProgressDialog.show(OrderOtherChargeActivity.this, "", "Searching", true);
                     Thread t = new Thread() {
                        @Override
                        public void run() {
                           Looper.prepare();
                           try {
                              HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/customers/" + charge.getString("customer_id"), null);
                              // An empty body opens no screen; only the dialog is dismissed.
                              if (!request.isBodyEmpty()) {
                                 final CustomerParser cParser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
                                 final List<RowCustomer> singleCustomer = cParser.parseDataSet(request.body());
                                 if (!singleCustomer.isEmpty()) handler.post(new Runnable() {
                                    public void run() {
                                       Intent customerActivity = new Intent();
                                       customerActivity.setClass(getApplicationContext(), CustomerActivity.class);
                                       customerActivity.putExtra("data", singleCustomer.get(0));
                                       startActivity(customerActivity);
                                    }
                                 });
                              }
                           } catch (Exception e) {
                              Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
                           } finally {
                              // Posted from finally so the dialog closes after success, after an
                              // empty body, or after any exception.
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
               });
            } else {
               customer.getEditText().setTextColor(Color.BLACK);
            }
         } catch (Exception e) {
            customer.getEditText().setTextColor(Color.BLACK);
         }
      } else {
         customer.setText(" ");
      }

   }

   private void setupAdd() {

      setFieldsEnabled(true);

      // "OTHER_CHARGE" selects which list the picker intent offers.
      chargeId.setThumbKind("OTHER_CHARGE");
      chargeId.setButtonOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            // The picker opens only while the text field is focusable; setFieldsEnabled and
            // setDisplayMode lock it when editing.
            if (chargeId.getEditText().isFocusable() == true) {
               chargeId.getIntent().setClass(getApplicationContext(), ThumbListFullRowActivity.class);
               startActivityForResult(chargeId.getIntent(), CHARGE_CODE_REQUEST);
            }
         }
      });
      chargeId.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            // When focus leaves the code field and the remembered id differs from the typed text,
            // the typed text is looked up to find a matching code row.
            if (!hasFocus &&
                  !oldChargeCodeId.equalsIgnoreCase(chargeId.getText())) {
               new SetChargeCodeDataTask().execute(new String[]{chargeId.getText()});
            }
         }
      });

      customer.setThumbKind("CUSTOMER");
      customer.setButtonOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (customer.getEditText().isFocusable() == true) {
               startActivityForResult(customer.getIntent(), CUSTOMER_REQUEST);
            }
         }
      });

      rate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            // When focus leaves the rate field with a non-empty rate (and units) that differs from
            // oldRate, the amount is recomputed as rate × units in USD. For example, rate 2.50 × units 4
            // gives 10.00 USD, and 2.50 is then remembered.
            try {
            if (!hasFocus &&
                  !Util.isEmptyString(rate.getText().toString()) && !Util.isEmptyString(units.getText().toString()) &&
                  (oldRate == null ||  oldRate.compareTo(new BigDecimal(rate.getText().toString())) != 0)) {
               BigDecimal rateAmount = new BigDecimal(rate.getText().toString());
               BigDecimal ratingUnits = new BigDecimal(units.getText().toString());
               amount.setCurrency(new Currency(rateAmount.multiply(ratingUnits), "USD"));
               oldRate = rateAmount;
            }
            } catch (NumberFormatException e) {
               // not a plain decimal; the amount stays as it was
            }
         }
      });

      // Run last so that the configured edit denials override the fields enabled above.
      setEditPermissions();
   }

   /**
    * Each denied item is matched against a view's tag; a denied charge code is switched to display
    * mode, the rate loses touch focus, and the customer is disabled.
    */
   private void setEditPermissions() {
      List<TableRow> rows = ContextWrapper.META.getTableEditDenies("other_charge");
      for (TableRow row : rows) {
         if (row.getString("item").equals(chargeId.getTag().toString())) {
            chargeId.setDisplayMode();
         } else if (row.getString("item").equals(rate.getTag().toString())) {
            rate.setFocusableInTouchMode(false);
         } else if (row.getString("item").equals(customer.getTag().toString())) {
            customer.setEnabled(false);
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      if (resultCode == RESULT_OK) {
         switch (requestCode) {
            case CHARGE_CODE_REQUEST:
               // The charge code picker returns the chosen row as a Thumb.Row in "result".
               setChargeCodeData((Thumb.Row) data.getSerializableExtra("result"));
               break;
            case CUSTOMER_REQUEST:
               // The customer picker returns the picked row's result field, the customer id,
               // which getChanges stores as customer_id.
               customer.setText(data.getStringExtra("result"));
               break;
         }
      }
   }

   /**
    * A null row (no match found) leaves everything as it was. Otherwise the id and the described
    * rate method are shown at once, and the rate details are fetched for that id.
    */
   private void setChargeCodeData(Thumb.Row row) {
      if (row != null) {
         chargeId.setText(row.getRowData().get("id"));
         calcMethod.setText(RowOtherCharge.getRateTypeDescription(row.getRowData().get("charge_rate_method")));

         new RecalcRatesTask().execute(new String[]{row.getRowData().get("id")});
      }
   }

   /**
    * Relies on code having been set by RecalcRatesTask. For example, rating units 3 and code
    * amount 12.00 give units "3", rate "12.00" and an amount of 36.00 USD.
    */
   private void updateRateDetails() {
      charge.setString("calc_method", code.getString("charge_rate_method"));

      BigDecimal ratingUnits = charge.getRatingUnits(order);
      BigDecimal rateAmount = code.getDecimal("amount");

      units.setText(ratingUnits.toString());
      rate.setText(rateAmount.toString());
      amount.setCurrency(new Currency(ratingUnits.multiply(rateAmount), "USD"));
   }

   private void saveChanges() {
      // The code check comes first, so a record with neither a code nor an amount reports only the
      // missing code.
      if (Util.isEmptyString(chargeId.getText())) {
         Toast.makeText(this, "A charge code type is required to save this record", Toast.LENGTH_SHORT).show();
      } else if (amount.getCurrency() == null) {
         Toast.makeText(this, "An amount is required to save this record", Toast.LENGTH_SHORT).show();
      } else {
         // Copies the edited values into charge so the returned record carries them.
         getChanges();

         Intent returnIntent = new Intent();
         returnIntent.putExtra("result", charge);
         // The incoming position is echoed back so the caller can replace the right row.
         returnIntent.putExtra("position", getIntent().getStringExtra("position"));
         setResult(RESULT_OK, returnIntent);
         finish();
      }
   }

   private void cancelEdit() {
      // getChanges also writes any differing values into charge while it checks; if nothing
      // differs the screen closes with no prompt.
      if (!getChanges()) {
         finish();
      } else {
         // changes have occurred, ask user to continue
         AlertDialog.Builder alert = new AlertDialog.Builder(this);
         alert.setMessage(getResources().getString(R.string.cancel_message));

         alert.setCancelable(true)
               .setPositiveButton(getResources().getString(R.string.menu_discard),
                     new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           finish();
                        }
                     })
               .setNegativeButton(getResources().getString(R.string.menu_cancel),
                     new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                        }
                     }).show();
      }
   }

   /**
    * Confirming returns a delete flag and the position in place of a record.
    */
   private void deleteRecord() {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setMessage("Delete this charge?");

      alert.setCancelable(true)
            .setPositiveButton("Delete",
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("delete", true);
                        returnIntent.putExtra("position", getIntent().getStringExtra("position"));
                        setResult(RESULT_OK, returnIntent);
                        finish();
                     }
                  })
            .setNegativeButton(getResources().getString(R.string.menu_cancel),
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                     }
                  }).show();
   }

   /**
    * Each field is compared with the stored value, copied when it differs, and the result reports
    * whether any copy happened. The code, description and rate method come from a charge code
    * detail loaded in this session, and a customer still shown as "id: name" is unchanged.
    */
   @SuppressWarnings("deprecation")
   private boolean getChanges() {

      boolean hasChanged = false;

      {

         if (code != null && Util.hasChanged(charge.getString("charge_id"), chargeId.getText())) {
            charge.put("charge_id", chargeId.getText());
            // The description always comes from the loaded code, so it matches the new id.
            charge.put("descr", code.get("descr"));
            hasChanged = true;
         }

         if (Util.hasChanged(charge.getString("units"), units.getText().toString())) {
            charge.put("units", units.getText().toString());
            hasChanged = true;
         }

         if (code != null && Util.hasChanged(charge.getString("calc_method"), code.getString("charge_rate_method"))) {
            charge.put("calc_method", code.getString("charge_rate_method"));
            hasChanged = true;
         }

         if (Util.hasChanged(charge.getString("rate"), rate.getText().toString())) {
            charge.put("rate", rate.getText().toString());
            hasChanged = true;
         }

         // The sanitized amount is written to both amount and amount_n with amount_r "1"; currency
         // and date are filled only when empty, so existing values are kept.
         if (Util.hasChanged(charge.getString("amount"), Util.sanitizeDecimal(amount.getText()).toString())) {
            charge.put("amount", Util.sanitizeDecimal(amount.getText()).toString());
            charge.put("amount_n", Util.sanitizeDecimal(amount.getText()).toString());
            charge.put("amount_r", "1");
            if (Util.isEmptyString(charge.get("amount_c"))) charge.put("amount_c", "USD");
            if (Util.isEmptyString(charge.get("amount_d"))) charge.put("amount_d", DataFormatter.dateXmlConvert(new Date()));
            hasChanged = true;
         }

         if (Util.hasChanged(charge.getString("customer_id"), customer.getText())
               && (cust == null || Util.hasChanged(cust.getId() + ": " + cust.getString("name"), customer.getText()))) {
            charge.put("customer_id", customer.getText());
            hasChanged = true;
         }
      }
      return hasChanged;
   }

   @Override
   public void onBackPressed() {
      // Both editing modes route Back through the discard confirmation; view mode leaves directly.
      if (MODE == 0 || MODE == 1) {
         cancelEdit();
      } else {
         super.onBackPressed();
      }
   }

   /**
    * Fetches the full detail for one charge code id. An empty body, a status of 400 or higher, or
    * no parsed rows gives false, in which case only the dialog is dismissed and the fields stay as
    * they were.
    */
   class RecalcRatesTask extends AsyncTask<String, Void, Boolean> {
      @Override
      protected void onPreExecute() {
         pd = ProgressDialog.show(OrderOtherChargeActivity.this, "", "Getting rate details...", true);
      }

      @Override
      protected Boolean doInBackground(String... params) {
         try {
         HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/otherCharges/codes/" + params[0], null);
         if (!request.isBodyEmpty() && request.code() < 400) {
            List<TableRow> codes = new ChargeCodeParser(ChargeCodeParser.DETAIL).parseDataSet(request.body());
            if (codes.size() > 0) {
               // Set on the worker thread and read later in onPostExecute on the UI thread, and in
               // getChanges.
               code = codes.get(0);
               return true;
            }
         }
         } catch (HttpRequest.HttpRequestException e) {
            Log.e(Util.getTag(getApplicationContext()), "Unable to get charge code details", e);
         }
         return false;
      }

      @Override
      protected void onPostExecute(Boolean success) {
         pd.dismiss();
         if (success) updateRateDetails();
      }
   }

   /**
    * Resolves typed text to a code row by downloading the whole OTHER_CHARGE list and returning
    * the first row whose id matches ignoring case, so "fs01" matches "FS01"; no match gives null.
    */
   class SetChargeCodeDataTask extends AsyncTask<String, Void, Thumb.Row> {

      @Override
      protected void onPreExecute() {
         pd = ProgressDialog.show(OrderOtherChargeActivity.this, "", "Getting charge code details...");
      }

      @Override
      protected Thumb.Row doInBackground(String... params) {
         // Recorded before the request, so the same text does not trigger another lookup even when
         // no row matches.
         oldChargeCodeId = params[0].toUpperCase();

         try {
         HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/thumbs/OTHER_CHARGE", null);
         if (!request.isBodyEmpty() && request.code() < 400) {
            List<Thumb> thumbs = new ThumbParser().parseDataSet(request.body());
            if (thumbs.size() > 0) {
               for (Thumb.Row row : thumbs.get(0).getRows()) {
                  if (row.getRowData().get("id").equalsIgnoreCase(oldChargeCodeId)) {
                     return row;
                  }
               }
            }
         }
         } catch (HttpRequest.HttpRequestException e) {
            Log.e(Util.getTag(getApplicationContext()), "Unable to get charge code details", e);
         }
         return null;
      }

      @Override
      protected void onPostExecute(Thumb.Row row) {
         pd.dismiss();
         // A match goes on into RecalcRatesTask through setChargeCodeData; null is ignored there.
         setChargeCodeData(row);
      }
   }
}
