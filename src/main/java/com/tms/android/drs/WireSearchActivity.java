/*
 * Lists wires from three kinds of lookup and opens a tapped wire in WireActivity in view mode
 * (mode 2). With a "move" extra, the search box is hidden, the totals row shown and the search
 * menu items removed, and wires for the movement id are fetched in onCreate and again in each
 * onResume. Otherwise a fetch starts when the user types a query and presses search, or when a
 * "params" map extra is passed. Every fetch runs through GetWireListTask, which picks the endpoint
 * and parses the body with WireParser into the shared listWires. On the UI thread it then rebuilds
 * the WireAdapter and, for a movement, writes the count and the summed amount. Menu items open
 * WireActivity to create a wire (mode 0, passing any movement) or to run an advanced search (mode
 * 3).
 */
package com.tms.android.drs;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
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

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WireSearchActivity extends LmeActivity {

  /**
   * Written by doInBackground on a worker thread and read in onPostExecute. It is replaced only
   * when a response body is non-empty, so an empty fetch shows the previous results again; a
   * failed fetch clears it.
   */
  List<TableRow> listWires = new ArrayList<TableRow>();
  /**
   * Null until the first GetWireListTask finishes, so the setAdapter call in onCreate attaches
   * nothing.
   */
  WireAdapter adapter;
  EditText txtSearch;
  ListView listViewWires;
  ProgressBar pb;
  Intent i;
  RowMovement move;
  EmptyListHandler emptyListHandler = new EmptyListHandler();
  Handler uiHandler = new Handler();
  /**
   * Set when a movement is passed; onCreateOptionsMenu reads it to hide the search items, which is
   * why onCreate calls invalidateOptionsMenu after setting it.
   */
  boolean isFromMove = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wire_search);
    this.i = getIntent();

    pb = (ProgressBar) findViewById(R.id.progressBar);
    pb.setVisibility(View.GONE);
    txtSearch = (EditText) findViewById(R.id.txtSearch);
    listViewWires = (ListView) findViewById(R.id.searchListView);
    listViewWires.setClickable(true);
    listViewWires.setAdapter(adapter);

    listViewWires.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
        Intent wireActivity = new Intent(getApplicationContext(), WireActivity.class);
        wireActivity.putExtra("data",
            (TableRow) listViewWires.getItemAtPosition(position));
        // View mode
        wireActivity.putExtra("mode", 2);

        startActivity(wireActivity);
      }
    });

    // If we were passed a move, set visibility on props
    this.move = (RowMovement) i.getSerializableExtra("move");

    // A passed movement limits the screen to that movement's wires, so free-text search is hidden
    // and the totals row is shown.
    if (this.move != null) {
      // Hide search box
      findViewById(R.id.txtSearch).setVisibility(View.GONE);

      // Show wire totals
      findViewById(R.id.linlayTotalWires).setVisibility(View.VISIBLE);

      // Set flag
      isFromMove = true;

      // Invalidate menu options
      invalidateOptionsMenu();

      // Run the queryForWires passing our move
      queryForWires(this.move.getString("id"));
    }

    // Set return key to perform the associated search action
    txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId,
          KeyEvent event) {
        boolean handled = false;
        // Only the keyboard's search action runs a search; returning false for other actions
        // leaves them to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          // Run the search
          runSearch();
          handled = true;
        }
        return handled;
      }
    });

    // Show the soft keyboard automatically
    Util.showSoftKeyboard(this.txtSearch, this);

    // Check for params
    if (i.hasExtra("params")) {
      // A caller-supplied params map replaces the search box. It goes to the standard search if it
      // has a "q" key, and to the advanced search otherwise.
      txtSearch.setVisibility(View.GONE);

      // Direct to task
      new GetWireListTask().execute(
          (HashMap<String, String>) i.getSerializableExtra("params"));
    }
  }

  /**
   * onResume also runs right after onCreate. With a movement, the list is therefore fetched each
   * time the activity comes to the front, which picks up wires added in the editor.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if (this.move != null) {
      queryForWires(this.move.getString("id"));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.search_and_add, menu);

    MenuItem addButton = menu.findItem(R.id.menu_add);

    // Show/hide new based on permissions
    if (ContextWrapper.META != null
        && !ContextWrapper.META
        .isAllowed(
            "com.tms.client.loadmaster.dsp.EntryWire",
            "toolbar:addAction")) {
      addButton.setVisible(false);
    }

    // If passed a move, remove our search menu options
    if (isFromMove) {
      menu.findItem(R.id.menu_search).setVisible(false);
      menu.findItem(R.id.menu_advanced_search).setVisible(false);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    Intent i;
    switch (item.getItemId()) {
      case R.id.menu_add:
        // Launch the wire activity in create mode
        i = new Intent(this, WireActivity.class);
        // Mode 0 opens the editor to create a new wire.
        i.putExtra("mode", 0);

        // Check if passed a move
        if (this.move != null) {
          // Pass the move on to the editor
          i.putExtra("move", this.move);
          Log.i(Util.getTag(getApplicationContext()),
              "Passing move to editor. id=[" + this.move.getString("id")
                  + "]");
        }

        startActivity(i);
        break;
      case R.id.menu_advanced_search:
        // Launch the wire activity in advanced search mode
        i = new Intent(this, WireActivity.class);
        i.putExtra("mode", 3);
        startActivity(i);
        break;
      case R.id.menu_search:
        runSearch();
        break;
    }
    return true;
  }

  /**
   * Sends the box text, form-encoded, as the "q" parameter, then hides the soft keyboard; an empty
   * box still runs a search with an empty query.
   */
  private void runSearch() {
    String query;
    try {
      query = URLEncoder.encode(txtSearch.getText().toString(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      query = txtSearch.getText().toString();
    }

    HashMap<String, String> params = new HashMap<String, String>();
    params.put("q", query);

    // Direct to task
    new GetWireListTask().execute(params);

    // Hide the soft keyboard
    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    in.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(),
        InputMethodManager.HIDE_NOT_ALWAYS);
  }

  /**
   * Wraps the movement id as "q", unencoded. Because move is set, doInBackground encodes it for
   * the path; for example, "A B" becomes "A%20B" in the URL.
   */
  private void queryForWires(final String movementId) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("q", movementId);

    // Direct to task
    new GetWireListTask().execute(params);
  }

  /**
   * Each execute uses a new task and nothing cancels an earlier one, so overlapping fetches each
   * overwrite listWires and rebuild the adapter in turn.
   */
  class GetWireListTask extends AsyncTask<HashMap<String, String>, Void, Void> {

    boolean failed = false;

    @Override
    protected void onPreExecute() {
      pb.setVisibility(View.VISIBLE);
    }

    @SafeVarargs
    @Override
    protected final Void doInBackground(HashMap<String, String>... params) {
      HttpRequest request;

      try {
        // Only the first map passed to execute is used.
        HashMap<String, String> qParams = params[0];

        // The endpoint is chosen in order: with a movement, /wires/move/{q}; with a "q" key,
        // /wires with the map as query parameters; otherwise /wires/search with the whole map.
        if (move != null) {
          String query;
          try {
            query = URLEncoder.encode(qParams.get("q"), "UTF-8").replace("+", "%20");
          } catch (Exception e) {
            query = qParams.get("q");
          }

          // Make an http call to fetch the wires for this move
          request = TmsHttpRequest.get(getApplicationContext(), "/wires/move/" + query, null);
        } else if (qParams.containsKey("q")) {
          // A plain query goes to the standard search
          request = TmsHttpRequest.get(getApplicationContext(), "/wires", qParams);
        } else {
          // Any other parameters go to the advanced search
          request = TmsHttpRequest.get(getApplicationContext(), "/wires/search", qParams, null);
        }

        if (!request.isBodyEmpty()) {
          // Parse our returned payload
          WireParser wireParser = new WireParser();
          listWires = wireParser
              .parseDataSet(request.body());
        }
      } catch (Exception e) {
        // Any failure, whether a request or a parse error, is logged and clears listWires;
        // onPostExecute still runs and tells the user.
        Log.d(Util.getTag(getApplicationContext()),
            "Unable to get locations list");
        listWires = new ArrayList<TableRow>();
        failed = true;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      pb.setVisibility(View.GONE);

      if (failed) {
        Toast.makeText(WireSearchActivity.this, "Unable to get wires", Toast.LENGTH_LONG).show();
      }

      // Builds a new adapter over the current list on every completion, whether or not the fetch
      // succeeded.
      adapter = new WireAdapter(WireSearchActivity.this, listWires);
      listViewWires.setAdapter(adapter);

      if (listWires.size() == 0) {
        emptyListHandler.sendEmptyMessage(0);
      }

      // Totals are written only in movement mode, since the totals row is visible only then.
      if (move != null) {
        // Get total amount
        BigDecimal total = new BigDecimal(0.0);

        // Get the currency or default to USD
        String currencyCode = "USD";

        // Example: rows of 20.00 and 5.50 give 25.50. Rows lacking check_amount add nothing, and
        // with no rows the text shows 0 in USD.
        if (listWires.size() > 0) {
          // Sum the currency amounts, and get the currency code set
          for (TableRow wire : listWires) {
            if (wire.containsKey("check_amount")) {
              total = total.add(wire.getCurrency("check_amount").getValue());
            }
          }

          // The currency code comes from the first row alone and labels the whole sum.
          currencyCode = listWires.get(0).getCurrency("check_amount").getCurrencyCode();
        }

        // Format for the UI
        final String formattedTotal = DataFormatter.getCurrencyDisplayAmount(getApplicationContext(), total, currencyCode);

        // Set the count of wires to the text view
        ((EditText) findViewById(R.id.txtTotalWires))
            .setText("Previous wires: " + listWires.size() + "    Total: "
                + formattedTotal);
      }
    }
  }

  /**
   * Adapter over the list it is given, kept by reference; the position doubles as the row id.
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
     * Caches the row views so lookups happen once per inflated row.
     */
    public static class ViewHolder {

      /**
       * WIRES.MOVEMENT_ID
       */
      final TextView tvMoveId;

      /**
       * WIRES.TRANS_DATE_TIME
       */
      final TextView tvEnteredByDate;

      /**
       * WIRES.DRIVER_ID
       */
      final TextView tvDriverId;

      /**
       * WIRES.PAYEE_ID
       */
      final TextView tvPayeeId;

      /**
       * WIRES.CHECK_AMOUNT
       */
      final TextView tvAmount;

      /**
       * WIRES.ORDER_ID
       */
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
      // Only new rows are inflated and given a holder tag; recycled rows reuse the holder stored
      // on them.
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
      // The amount cell uses the display form of the row's check_amount currency value.
      holder.tvAmount.setText(wire.getCurrency("check_amount").getDisplayAmount());
      holder.tvOrderId.setText(wire
          .getString("order_id"));

      return convertView;
    }
  }
}
