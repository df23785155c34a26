/*
 * Shows the wires already recorded for the one movement passed in as the "move" extra, with a
 * count and a summed amount above the list. onCreate reads the movement and calls queryForWires,
 * which shows a progress dialog and fetches on a worker thread, parses the body with WireParser,
 * sums check_amount and builds a WireAdapter. It then posts the UI updates and the dialog
 * dismissal through the shared static handler. Tapping a row opens WireViewActivity with the wire
 * and the movement. The create-wire menu item opens WireSendActivity for a result, and a RESULT_OK
 * return toasts the returned message and runs the query again.
 */
package com.tms.android.drs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.TableRow;
import com.tms.android.parsers.WireParser;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Grabs all the wires for a specific movement
 */
public class WireListActivity extends LmeActivity {
  /**
   * Replaced wholesale by the worker thread in queryForWires; the posted Runnable reads it back on
   * the UI thread for the count and the empty check.
   */
  List<TableRow> listWires = new ArrayList<TableRow>();
  /**
   * Null until the first fetch finishes, so the setAdapter call in onCreate attaches nothing; the
   * real adapter is attached by the Runnable posted from queryForWires.
   */
  WireAdapter adapter;
  ListView listViewWires;
  DataFormatter formatter;

  /**
   * Posted after every fetch, whether or not the body was empty, so the dialog opened by
   * queryForWires is closed in both cases.
   */
  private Runnable dismissPDRunnable = new Runnable() {
    @Override
    public void run() {
      pd.dismiss();
    }
  };
  /**
   * Recreated by each call to queryForWires.
   */
  ProgressDialog pd;
  EditText txtWireTotals;
  /**
   * Request code for WireSendActivity; onActivityResult checks only the result code, not this
   * value.
   */
  static final int REQUEST_CREATE_WIRE = 0;
  RowMovement move;
  /**
   * Static, so every instance shares one Handler. It is created in onCreate on the main thread, so
   * Runnables posted to it from the worker thread run on the UI thread.
   */
  public static Handler handler;
  EmptyListHandler emptyListHandler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wire_list);

    // Created only on the first onCreate; later instances reuse the existing Handler.
    if (handler == null) {
      handler = new Handler();
    }

    formatter = new DataFormatter();
    emptyListHandler = new EmptyListHandler();
    txtWireTotals = (EditText) findViewById(R.id.txtTotalWires);
    listViewWires = (ListView) findViewById(R.id.wireListView);
    listViewWires.setAdapter(adapter);

    // The caller must supply this extra; its "id" drives the query, and the whole movement is
    // forwarded to the child activities.
    move = (RowMovement) getIntent().getSerializableExtra("move");
    queryForWires(move.getString("id"), listViewWires, txtWireTotals);

    listViewWires.setClickable(true);

    // Open Wire on click
    listViewWires.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position,
          long id) {
        Intent wireViewActivity = new Intent(
            getApplicationContext(),
            WireViewActivity.class);
        wireViewActivity.putExtra("wire",
            (TableRow) listViewWires.getItemAtPosition(position));
        wireViewActivity.putExtra("move", move);
        startActivity(wireViewActivity);
      }
    });
  }

  private void queryForWires(final String movementId, final ListView listViewWires,
      final TextView txtWireTotals) {
    // Make the progressDialog and spawn a new thread to download a group of
    // wires
    pd = ProgressDialog.show(this, "",
        "Getting previous wires for this order", true);
    Thread t = new Thread() {
      @Override
      public void run() {
        // Attaches a Looper to this worker thread, so code called from it that creates a Handler
        // has one to bind to.
        Looper.prepare();

        String query;
        try {
          // Form-encodes the movement id for use as a path segment (a space becomes "+"); if
          // encoding throws, the raw id is used unchanged.
          query = URLEncoder.encode(movementId, "UTF-8");
        } catch (Exception e) {
          query = movementId;
        }

        try {
        // Make an http call to fetch the wires for this move
        HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/wires/move/" + query, null);


        // With an empty body the list, totals and adapter are left as they were, and only the
        // dialog is dismissed.
        if (!request.isBodyEmpty()) {
          // Fetch our list
          WireParser parser = new WireParser();
          listWires = parser.parseDataSet(request.body());

          // Get total amount
          BigDecimal total = new BigDecimal(0.0);

          // Get the currency or default to USD
          String currencyCode = "USD";

          // Example: wires of 100.00 and 50.25 give a total of 150.25. Rows without check_amount
          // add nothing, and with zero rows the total stays 0 in USD.
          if (listWires.size() > 0) {
            // Sum the currency amounts, and get the currency code set
            for (TableRow wire : listWires) {
              if (wire.containsKey("check_amount")) {
                total = total.add(wire.getCurrency("check_amount").getValue());
              }
            }

            // The currency is taken from the first row only and applied to the whole sum.
            currencyCode = listWires.get(0).getCurrency("check_amount").getCurrencyCode();
          }

          // Create our custom adapter with the wire
          adapter = new WireAdapter(WireListActivity.this, listWires);

          // Format for the UI
          final String formattedTotal = DataFormatter.getCurrencyDisplayAmount(getApplicationContext(), total, currencyCode);

          // Views may only be touched on the main thread, so the text, the adapter and the empty
          // notice are applied through the handler.
          handler.post(new Runnable() {
            @Override
            public void run() {
              // Set the count of wires to the text view
              txtWireTotals.setText("Previous wires: " + listWires.size() + "    Total: "
                      + formattedTotal);

              // Load our arraylist adapter
              listViewWires.setAdapter(adapter);

              // If last fetch was empty, inform the handler
              if (listWires.size() == 0) {
                // Sends message 0 to the EmptyListHandler when the fetch returned a body with no
                // rows.
                emptyListHandler.sendEmptyMessage(0);
              }
            }
          });

        }
        } catch (HttpRequest.HttpRequestException e) {
          // A failed request leaves the list, totals and adapter as they were.
        }
        handler.post(dismissPDRunnable);
      }
    };
    t.start();
  }

  /**
   * The group holding the send-wire action is hidden when the service version is below 5, when
   * META denies toolbar:addAction on EntryWire, or when the movement already has a settle-transfer
   * date.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.wire_list, menu);
    // Show Send Wire button based on permissions
    if (ContextWrapper.SERVICE_VERSION < 5
            || !ContextWrapper.META.isAllowed(
            "com.tms.client.loadmaster.dsp.EntryWire",
            "toolbar:addAction")
            || !moveOkToSendWire()) {
      menu.setGroupVisible(R.id.menuGroup_wire_list_5, false);
    }
    return true;
  }

  /**
   * Returns true only when xfer2settle_date is empty according to Util.isEmptyString.
   */
  private boolean moveOkToSendWire() {
    String xfer2settleDate = move.getString("xfer2settle_date");
    return Util.isEmptyString(xfer2settleDate);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent i;
    i = getIntent();
    // Re-reads the movement from the launching intent into a local that shadows the field.
    RowMovement move = (RowMovement) i.getExtras().getSerializable("move");

    switch (item.getItemId()) {
      // If create wire is selected, then start a new activity. Pass in the
      // movement
      case R.id.menu_create_wire:
        Intent sendWireActivity = new Intent();
        sendWireActivity.setClass(getApplicationContext(), WireSendActivity.class);
        sendWireActivity.putExtra("move", move);
        // The outcome comes back to onActivityResult.
        startActivityForResult(sendWireActivity, REQUEST_CREATE_WIRE);
        break;
    }

    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Any other result, such as backing out of the send screen, leaves the list as it is.
    if (resultCode == RESULT_OK) {
      // If a wire was saved show the return message as a toast
      displayMessage(data.getStringExtra("message"));

      // Also refresh list
      queryForWires(move.getString("id"), listViewWires, txtWireTotals);
    }
  }

  /**
   * Posted on the shared handler with a 500 ms delay rather than shown at once.
   */
  private void displayMessage(final String message) {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
            .show();
      }
    }, 500);
  }

  /**
   * Adapter over the list it is given, holding a reference to it rather than a copy; the position
   * doubles as the row id.
   */
  static class WireAdapter extends BaseAdapter {
    Context context;
    List<TableRow> wires;

    public WireAdapter(Context context, List<TableRow> wires) {
      this.context = context;
      this.wires = wires;
    }

    @Override
    public int getCount() {
      return wires.size();
    }

    @Override
    public Object getItem(int position) {
      return wires.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Caches the row's views so findViewById runs only when a row is first inflated.
     */
    public static class ViewHolder {
      final TextView tvMoveId;
      final TextView tvEnteredByDate;
      final TextView tvDriverId;
      final TextView tvPayeeId;
      final TextView tvAmount;
      final TextView tvOrderId;

      public ViewHolder(View convertView) {
        tvMoveId = (TextView) convertView.findViewById(R.id.moveId);
        tvEnteredByDate = (TextView) convertView.findViewById(R.id.enteredDate);
        tvDriverId = (TextView) convertView.findViewById(R.id.driverId);
        tvPayeeId = (TextView) convertView.findViewById(R.id.payeeId);
        tvAmount = (TextView) convertView.findViewById(R.id.amount);
        tvOrderId = (TextView) convertView.findViewById(R.id.orderId);
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      final TableRow wire = wires.get(position);
      final ViewHolder holder;
      // Recycled rows already carry their ViewHolder as the tag, so inflation and lookups happen
      // only for new rows.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.wire_listrow, parent, false);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.tvMoveId.setText(wire.getString("movement_id"));
      holder.tvEnteredByDate.setText(wire.getDateTimeAsString("trans_date_time"));
      holder.tvDriverId.setText(wire.getString("driver_id"));
      holder.tvPayeeId.setText(wire.getString("payee_id"));
      // The amount cell shows the check_amount value in its display form.
      holder.tvAmount.setText(wire.getCurrency("check_amount").getDisplayAmount());
      holder.tvOrderId.setText(wire
          .getString("order_id"));

      return convertView;
    }
  }
}
