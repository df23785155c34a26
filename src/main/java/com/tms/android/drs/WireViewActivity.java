/*
 * Shows a single wire record read-only and lets the user open the related driver, user, order and
 * movement records or send the wire to the server. onCreate fills the form from the serialized
 * "wire" row and attaches click listeners. Each launch method shows a progress dialog, fetches the
 * linked record over HTTP on a new thread and parses it. It then posts back to the shared static
 * handler, which opens the matching activity with the first parsed row. The pd field and
 * dismissProgressRunnable tie those background threads to the one dialog currently showing.
 */
package com.tms.android.drs;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.tms.android.dsp.MovementActivity;
import com.tms.android.dsp.OrderActivity;
import com.tms.android.equip.DriverActivity;
import com.tms.android.general.UserActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.LmeUtil;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.DriverParser;
import com.tms.android.lib.parsers.MovementParser;
import com.tms.android.lib.parsers.OrderParser;
import com.tms.android.lib.parsers.UserParser;
import com.tms.android.lib.views.CurrencyEdit;

import java.net.URLEncoder;
import java.util.List;

public class WireViewActivity extends LmeActivity {
  /**
   * Static and created lazily in onCreate, so it is bound to the main thread's Looper and shared
   * by every instance; worker threads post all UI work through it.
   */
  static Handler handler;
  /**
   * Set only when the launching intent carries a "move" extra and null otherwise, which
   * onCreateOptionsMenu checks before reading brokerage.
   */
  RowMovement move;
  ProgressDialog pd;
  TableRow wire;
  /**
   * Dismisses whatever dialog pd refers to when it runs, so a later launch that replaces pd
   * redirects pending dismissals to the new dialog.
   */
  Runnable dismissProgressRunnable = new Runnable() {
    public void run() {
      pd.dismiss();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wire_view);

    if (handler == null) {
      handler = new Handler();
    }

    Intent intent = getIntent();
    // The "wire" extra must be present: wire is dereferenced below without a null check, and every
    // field and URL in this class is read from it.
    wire = (TableRow) intent.getExtras().getSerializable("wire");
    if (intent.hasExtra("move")) {
      move = (RowMovement) intent.getSerializableExtra("move");
    }

    EditText tvDriverId = (EditText) findViewById(R.id.driverId);
    EditText tvPayeeId = (EditText) findViewById(R.id.payeeId);
    EditText tvWireCode = (EditText) findViewById(R.id.wireCode);
    EditText tvDescription = (EditText) findViewById(R.id.description);
    EditText tvCheckCode = (EditText) findViewById(R.id.checkCode);
    EditText tvControlNumber = (EditText) findViewById(R.id.controlNumber);
    EditText tvDate = (EditText) findViewById(R.id.date);
    EditText tvUserId = (EditText) findViewById(R.id.userId);
    EditText tvOrderId = (EditText) findViewById(R.id.orderId);
    EditText tvMoveId = (EditText) findViewById(R.id.moveId);
    EditText tvManifestId = (EditText) findViewById(R.id.manifestId);
    CurrencyEdit tvAmount = (CurrencyEdit) findViewById(R.id.amount);

    tvDriverId.setText(wire.getString("driver_id"));
    tvPayeeId.setText(wire.getString("payee_id"));
    tvWireCode.setText(wire.getString("wirecode_id"));
    tvDescription.setText(wire.getString("descr"));
    tvCheckCode.setText(wire.getString("check_code"));
    tvControlNumber.setText(wire.getString("check_number"));
    tvDate.setText(wire.getDateTimeAsString("trans_date_time"));
    tvUserId.setText(wire.getString("user_id"));
    tvOrderId.setText(wire.getString("order_id"));
    tvMoveId.setText(wire.getString("movement_id"));
    tvManifestId.setText(wire.getString("manifest_id"));
    tvAmount.setCurrency(wire.getCurrency("check_amount"));

    // Turning off focus keeps the text from being edited while still letting the click listeners
    // below fire on a tap.
    tvDriverId.setFocusable(false);
    tvPayeeId.setFocusable(false);
    tvWireCode.setFocusable(false);
    tvDescription.setFocusable(false);
    tvCheckCode.setFocusable(false);
    tvControlNumber.setFocusable(false);
    tvDate.setFocusable(false);
    tvUserId.setFocusable(false);
    tvOrderId.setFocusable(false);
    tvMoveId.setFocusable(false);
    tvManifestId.setFocusable(false);
    tvAmount.setSearchMode(false);
    tvAmount.setEditEnabled(false);

    // A listener is attached only when the id is non-empty, so tapping a blank driver, user, order
    // or movement field does nothing.
    if (!Util.isEmptyString(wire.getString("driver_id"))) {
      tvDriverId.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          launchDriverActivity(wire.getString("driver_id"));
        }
      });
    }
    if (!Util.isEmptyString(wire.getString("user_id"))) {
      tvUserId.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          launchUserActivity(wire.getString("user_id"));
        }
      });
    }
    if (!Util.isEmptyString(wire.getString("order_id"))) {
      tvOrderId.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          launchOrderActivity(wire.getString("order_id"));
        }
      });
    }
    if (!Util.isEmptyString(wire.getString("movement_id"))) {
      tvMoveId.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          launchMovementActivity(wire.getString("movement_id"));
        }
      });
    }

    // Hide the fields for unposted and posted wires

    LmeUtil.setFieldsHidden((TableLayout) findViewById(R.id.tableLayout),
        "unposted_wire");

    LmeUtil.setFieldsHidden((TableLayout) findViewById(R.id.tableLayout),
        "posted_wire");
  }

  private void launchDriverActivity(final String driverId) {
    // The indeterminate dialog is stored in pd before the thread starts, so both the success
    // runnable and the final post can dismiss it.
    pd = ProgressDialog.show(this, "", "Searching", true);
    Thread t = new Thread() {
      public void run() {
        // Prepares a Looper for this worker thread; loop() is never called here, and all UI work
        // is handed to handler instead.
        Looper.prepare();
        try {
          String query;
          // The id is URL-encoded so it fits in one path segment, for example "AB 12" becomes
          // "AB+12"; if encoding throws, the raw id is used.
          try {
            query = URLEncoder.encode(driverId, "UTF-8");
          } catch (Exception e) {
            query = driverId;
          }

          HttpRequest request = TmsHttpRequest.get(
              getApplicationContext(), "/drivers/" + query, null);
          // An empty body skips navigation, leaving only the dismissal after the try; the driver
          // screen receives the first row of the parsed list.
          if (!request.isBodyEmpty()) {
            DriverParser parser = new DriverParser(DriverParser.DRIVER_DETAIL, "");
            final List<RowDriver> driver = parser
                .parseDataSet(request.body());

            // Runs on the main thread because the handler was made there, and startActivity and
            // the dialog both need that thread.
            if (!driver.isEmpty())
            handler.post(new Runnable() {
              public void run() {
                Intent driverActivity = new Intent();
                driverActivity.setClass(getApplicationContext(),
                    DriverActivity.class);
                driverActivity.putExtra("data", driver.get(0));

                handler.post(dismissProgressRunnable);

                startActivity(driverActivity);
              }
            });
          }

        } catch (Exception e) {
          Log.e(Util.getTag(getApplicationContext()),
              "Unable to parse results");
        }

        // Post a message to dismiss the status dialog
        handler.post(dismissProgressRunnable);
      }

    };
    t.start();
  }

  /*
   * Move to the user activity
   */
  private void launchUserActivity(final String userId) {
    pd = ProgressDialog.show(this, "", "Searching", true);
    Thread t = new Thread() {
      public void run() {
        Looper.prepare();
        try {
          // Unlike the driver lookup, an encoding failure here is not caught locally and falls
          // into the outer catch, so no request is sent.
          HttpRequest request = TmsHttpRequest.get(
              getApplicationContext(),
              "/users/" + URLEncoder.encode(userId, "UTF-8"), null);
          if (!request.isBodyEmpty()) {
            UserParser parser = new UserParser(UserParser.USER_DETAIL);
            final List<RowUsers> users = parser
                .parseDataSet(request.body());

            if (!users.isEmpty())
            handler.post(new Runnable() {
              public void run() {
                Intent userActivity = new Intent();
                userActivity.setClass(getApplicationContext(),
                    UserActivity.class);
                userActivity.putExtra("data", users.get(0));

                handler.post(dismissProgressRunnable);

                startActivity(userActivity);
              }
            });
          }

        } catch (Exception e) {
          Log.e(Util.getTag(getApplicationContext()),
              "Unable to display user activity.");
        }

        // Post a message to dismiss the status dialog
        handler.post(dismissProgressRunnable);

      }

    };
    t.start();
  }

  /*
   * Move to the order activity
   */
  public void launchOrderActivity(final String orderId) {
    pd = ProgressDialog.show(this, "", "Searching", true);
    Thread t = new Thread() {
      public void run() {
        Looper.prepare();
        try {
          // The order id is appended to the path as given, without URL encoding.
          HttpRequest request = TmsHttpRequest.get(
              getApplicationContext(), "/orders/" + orderId, null);
          if (!request.isBodyEmpty()) {
            OrderParser parser = new OrderParser(OrderParser.ORDER_DETAIL);
            final List<RowOrders> orders = parser.parseDataSet(request
                .body());

            if (!orders.isEmpty())
            handler.post(new Runnable() {
              public void run() {
                Intent oActivity = new Intent();
                oActivity.setClass(getApplicationContext(),
                    OrderActivity.class);
                oActivity.putExtra("data", orders.get(0));

                // This path closes the dialog directly rather than posting
                // dismissProgressRunnable; the post after the try still runs as well.
                pd.dismiss();
                startActivity(oActivity);
              }
            });
          }

        } catch (Exception e) {
          Log.e(Util.getTag(getApplicationContext()),
              "Unable to display order activity.");
        }

        // Post a message to dismiss the status dialog
        handler.post(dismissProgressRunnable);

      }

    };
    t.start();
  }

  /*
   * Move to the movement activity
   */
  public void launchMovementActivity(final String moveId) {
    pd = ProgressDialog.show(this, "", "Searching", true);
    Thread t = new Thread() {
      public void run() {
        Looper.prepare();
        try {
          // Same flow as the order lookup, against the movements endpoint, opening
          // MovementActivity with the first parsed movement.
          HttpRequest request = TmsHttpRequest.get(
              getApplicationContext(), "/movements/" + moveId, null);
          if (!request.isBodyEmpty()) {
            MovementParser parser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
            final List<RowMovement> moves = parser.parseDataSet(request
                .body());

            if (!moves.isEmpty())
            handler.post(new Runnable() {
              public void run() {
                Intent mActivity = new Intent();
                mActivity.setClass(getApplicationContext(),
                    MovementActivity.class);
                mActivity.putExtra("data", moves.get(0));

                pd.dismiss();
                startActivity(mActivity);
              }
            });
          }

        } catch (Exception e) {
          Log.e(Util.getTag(getApplicationContext()),
              "Unable to display move activity.");
        }

        // Post a message to dismiss the status dialog
        handler.post(dismissProgressRunnable);
      }
    };
    t.start();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.wire, menu);

    // The wire menu group is hidden when the service version is below 5, when the attached
    // movement is a brokerage move, or when the named entry screen is not allowed. For example,
    // version 4 hides it regardless of the other two checks.
    if (ContextWrapper.SERVICE_VERSION < 5
        || (move != null && move.getBoolean("brokerage"))
        || !ContextWrapper.META
        .isScreenAllowed("com.tms.client.loadmaster.mc.EntryMcMessage")) {
      menu.setGroupVisible(R.id.menuGroup_wire_5, false);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_zmit_wire:
        // For a wire whose id is "123", this builds "123/zmit", giving a PUT to "/wires/123/zmit".
        final String url = wire.getString("id") + "/zmit";
        pd = ProgressDialog.show(this, "", "Sending load info...", true);
        Thread t = new Thread() {
          public void run() {
            Looper.prepare();

            // Starts empty; if the request fails it is set to a failure message so the toast below
            // tells the user.
            String result = "";
            try {
              HttpRequest request = TmsHttpRequest.put(
                  getApplicationContext(), "/wires/" + url, null);
              result = request.body();
            } catch (Exception e) {
              Log.e(Util.getTag(getApplicationContext()),
                  "Unable to zmit wire info.");
              result = "Unable to send wire.";
            }

            handler.post(dismissProgressRunnable);

            // Copied into a final local so the anonymous runnable can capture it, since result is
            // reassigned inside the try.
            final String returnMessage = result;
            // Show the server's reply shortly after the dialog is dismissed
            handler.postDelayed(new Runnable() {
              public void run() {
                Toast.makeText(getApplicationContext(), returnMessage,
                    Toast.LENGTH_SHORT).show();
              }
            }, 1000);
          }
        };
        t.start();
        break;
    }
    // Every item is reported as handled, including ones the switch does not match.
    return true;
  }

}
