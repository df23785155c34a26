/*
 * Lets the user search for customers, lists the matches and opens the chosen customer in
 * CustomerActivity. Search results come from one of two background tasks. Typed queries go to
 * /customers, and a search map passed in the launching intent goes to /customers/search. Both
 * tasks replace the shared listCustomers and adapter fields, then attach the adapter on the UI
 * thread. Tapping a row starts a third task, which fetches the full record with its comments and
 * contacts. The menu either starts CustomerActivity in add mode or advanced-search mode, or reruns
 * the typed search.
 */
package com.tms.android.ar;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.parsers.CustomerParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerSearchActivity extends LmeActivity {

  Intent intent;
  ProgressBar pb;
  EditText txtSearch;
  ListView listViewCustomers;
  /**
   * Starts empty rather than null, so the size check after a failed first search sees zero and
   * reports an empty list instead of throwing.
   */
  List<RowCustomer> listCustomers = new ArrayList<RowCustomer>();
  EmptyListHandler emptyListHandler = new EmptyListHandler();
  Handler uiHandler = new Handler();
  CustomerAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_generic_search);

    intent = getIntent();

    pb = (ProgressBar) findViewById(R.id.progressBar);
    pb.setVisibility(View.GONE);

    txtSearch = (EditText) findViewById(R.id.txtSearch);
    listViewCustomers = (ListView) findViewById(R.id.searchListView);
    listViewCustomers.setClickable(true);
    // The adapter is still null at this point. The list only gets real rows when a search task
    // finishes and attaches its own adapter.
    listViewCustomers.setAdapter(adapter);

    listViewCustomers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Looks up the row in the list on screen; a search still running may already have
        // replaced the adapter field.
        new GetCustomerTask().execute((RowCustomer) parent.getItemAtPosition(pos));
      }
    });

    txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the keyboard's search action triggers a query. Any other action returns false,
        // which leaves it to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          runSearch();
          handled = true;
        }
        return handled;
      }
    });

    Util.showSoftKeyboard(txtSearch, this);

     // A launching intent that carries a search map skips typed search entirely. The text box is
     // hidden and the map is sent straight to the server.
     if (intent.hasExtra("params")) {
      txtSearch.setVisibility(View.GONE);
      populateList();
    }
  }

  private void populateList() {
    // The map is read back as a serializable extra. This assumes the caller stored a HashMap of
    // strings under "params".
    HashMap<String, String> params = (HashMap<String, String>)intent.getSerializableExtra("params");
    new PopulateListTask().execute(params);
  }

  /**
   * Starts the search before hiding the keyboard. The task reads the search text itself, so
   * nothing is passed to it.
   */
  private void runSearch() {
    new RunSearchTask().execute();
    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    in.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.search_and_add, menu);
    MenuItem addButton = menu.findItem(R.id.menu_add);

    // The add button stays visible when no permission metadata is loaded. It is hidden only when
    // metadata exists and denies the add action.
    if (ContextWrapper.META != null && !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.ar.EntryCustomer",
      "toolbar:addAction")) {
      addButton.setVisible(false);
    }
    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Each menu entry starts CustomerActivity with a different "mode" extra. Add uses 0 and
      // advanced search uses 3, while opening an existing customer uses 2.
      case R.id.menu_add: {
        Intent intent = new Intent(this, CustomerActivity.class);
        intent.putExtra("mode", 0);
        startActivity(intent);
        break;
      }
      case R.id.menu_advanced_search:
        Intent intent = new Intent(this, CustomerActivity.class);
        intent.putExtra("mode", 3);
        startActivity(intent);
        break;

      case R.id.menu_search:
        runSearch();
        break;
    }
    return true;
  }


  class RunSearchTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected void onPreExecute() {
      pb.setVisibility(View.VISIBLE);
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // The text is URL-encoded as UTF-8 here, before it goes into the map that is passed to
        // TmsHttpRequest.
        String query = URLEncoder.encode(txtSearch.getText().toString(), "UTF-8");

        HashMap<String, String> qparams = new HashMap<>();

        qparams.put("q", query);

        HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/customers", qparams, null);
        // An empty response leaves listCustomers and adapter as they were. In that case
        // onPostExecute reattaches the previous results.
        if (!request.isBodyEmpty()) {
          CustomerParser cParser = new CustomerParser(CustomerParser.CUSTOMER_LIST);
          listCustomers = cParser.parseDataSet(request.body());
          adapter = new CustomerAdapter(CustomerSearchActivity.this, listCustomers);
        }
      } catch (Exception e) {
        // Any failure, whether in the request or in parsing, is only logged. The earlier list then
        // stays in place as described above.
        Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void param) {
      pb.setVisibility(View.GONE);
      listViewCustomers.setAdapter(adapter);
      // The empty-list message is sent only when the current list has no entries. A search that
      // failed but kept old rows therefore shows no notice.
      if (listCustomers.size() == 0)
        emptyListHandler.sendEmptyMessage(0);
    }
  }

  class PopulateListTask extends AsyncTask<HashMap<String, String>, Void, Void> {
    @Override
    protected void onPreExecute() {
      pb.setVisibility(View.VISIBLE);
    }

    @SafeVarargs
	@Override
    protected final Void doInBackground(HashMap<String, String> ... params) {

      try {
        // Only the first map passed to execute is used. It is sent as the query parameters
        // unchanged. As in the typed search, a failure is only logged.
        HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/customers/search", params[0], null);
        if (!request.isBodyEmpty()) {
          CustomerParser cParser = new CustomerParser(CustomerParser.CUSTOMER_LIST);
          listCustomers = cParser.parseDataSet(request.body());
          adapter = new CustomerAdapter(CustomerSearchActivity.this, listCustomers);
        }
      } catch (Exception e) {
        Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void param) {
      pb.setVisibility(View.GONE);
      listViewCustomers.setAdapter(adapter);
      if (listCustomers.size() == 0)
        emptyListHandler.sendEmptyMessage(0);
    }
  }


  class GetCustomerTask extends AsyncTask<RowCustomer, Void, RowCustomer> {
    @Override
    protected void onPreExecute() {
      pb.setVisibility(View.VISIBLE);
    }

    @Override
    protected RowCustomer doInBackground(RowCustomer... params) {
      List<RowCustomer> singleCustomer = null;
      try {
        HashMap<String, String> qparams = new HashMap<>();

        // Both flags ask the server for the customer's comments and contacts in the same response,
        // so the detail screen receives them along with the record.
        qparams.put("includeComments", "true");
        qparams.put("includeContacts", "true");
        HttpRequest request = TmsHttpRequest.get(getApplicationContext(),
          "/customers/" + URLEncoder.encode(params[0].getId(), "UTF-8"), qparams);

        if (!request.isBodyEmpty()) {
          // The parser gets 1 here, while the list searches use 0. The result is still a list, and
          // only its first entry is used.
          CustomerParser cParser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
          singleCustomer = cParser.parseDataSet(request.body());
        }
      } catch (Exception e) {
        Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
      }

      // A null or empty parse result becomes null, which tells onPostExecute to stay on this
      // screen.
      return (singleCustomer == null || singleCustomer.isEmpty()) ? null : singleCustomer.get(0);
    }

    @Override
    protected void onPostExecute(RowCustomer singleCustomer) {
      pb.setVisibility(View.GONE);
      // The detail screen opens only when a record was returned. Otherwise the progress bar is
      // simply hidden.
      if (singleCustomer != null) {
        Intent customerActivity = new Intent();
        customerActivity.setClass(getApplicationContext(), CustomerActivity.class);
        customerActivity.putExtra("data", singleCustomer);
        customerActivity.putExtra("mode", 2);
        // Whether comments may be added is decided here and passed as an extra, so
        // CustomerActivity does not have to check the permission itself.
        customerActivity.putExtra("addCommentEnabled", ContextWrapper.META == null || ContextWrapper.META
          .isAllowed("com.tms.client.loadmaster.ar.EntryCustomer", "commentsGrid:buttonAdd"));
        startActivity(customerActivity);
      }
    }
  }


  /**
   * Hides the progress bar when run. It touches a view, so it must run on the UI thread.
   */
  private class DismissProgressBarRunnable implements Runnable {
    @Override
    public void run() {
      pb.setVisibility(View.GONE);
    }
  }

  /**
   * Static, so it holds no reference to the activity apart from the context it is given. The list
   * it stores is the one handed in, not a copy.
   */
  static class CustomerAdapter extends BaseAdapter {
    Context context;
    List<RowCustomer> customers;

    public CustomerAdapter(Context context, List<RowCustomer> customers) {
      this.context = context;
      this.customers = customers;
    }

    @Override
    public int getCount() {
      return customers.size();
    }

    @Override
    public Object getItem(int position) {
      return customers.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The row position serves as the item ID, so IDs are stable only for as long as this
      // adapter's list stays the same.
      return position;
    }


    //this method, also reuses the views
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      RowCustomer customer = customers.get(position);

      ViewHolder holder;
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.generic_listrow, parent, false);
        // The holder is stored in the view's tag, so a recycled row can skip the findViewById
        // lookup.
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // Each row shows whatever RowCustomer's toString returns, in a single text view.
      holder.tvText.setText(customer.toString());

      return convertView;
    }

    public static class ViewHolder {
      public final TextView tvText;

      public ViewHolder(View view) {
        tvText = (TextView) view.findViewById(R.id.listText);
      }
    }
  }
}
