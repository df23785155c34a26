/*
 * Screen for finding prospects and opening one of them. A typed query (IME search action or the
 * search menu item) runs RunSearchTask against /crm/prospects. A "params" map in the launching
 * intent hides the search bar and runs PopulateListTask against /crm/prospects/search. Both tasks
 * replace the shared listCustomers and adapter in the background and set the adapter on the list
 * when they finish. Tapping a row runs GetCustomerTask, which fetches that prospect's full record
 * and opens ProspectActivity with it.
 */
package com.tms.android.crm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class ProspectSearchActivity extends LmeActivity {

    EditText txtSearch;
    ProgressBar pb;
    ListView listViewCustomers;
    /**
     * Stays null until a task gets a non-empty body. Each successful load builds a new adapter
     * instead of changing the old one.
     */
    CustomerAdapter adapter;
    Intent i;
    /**
     * Starts empty so the size check after a task works even if no load has succeeded yet. Tasks
     * swap in a new list rather than adding to this one.
     */
    List<RowCustomer> listCustomers = new ArrayList<>();
    /**
     * Sent an empty message whenever a finished load leaves listCustomers with zero entries.
     */
    EmptyListHandler emptyListHandler = new EmptyListHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_search);

        i = getIntent();
        pb = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden until a task's onPreExecute shows it. Each task's onPostExecute hides it again.
        pb.setVisibility(View.GONE);

        txtSearch = (EditText) findViewById(R.id.txtSearch);
        listViewCustomers = (ListView) findViewById(R.id.searchListView);
        listViewCustomers.setClickable(true);
        // adapter is still null at this point, so the list starts out blank until a task sets a
        // real adapter.
        listViewCustomers.setAdapter(adapter);
        listViewCustomers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter that is currently set. Rows only exist after a load
                // has set a non-null adapter, so the lookup always has an item.
                new GetCustomerTask().execute((RowCustomer) parent.getItemAtPosition(position));
            }

        });

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key runs a query. Returning false for other actions leaves their
                // default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    new RunSearchTask().execute();
                    return true;
                }
                return false;
            }
        });

        // Initiate and focus the search bar.
        Util.showSoftKeyboard(txtSearch, this);

        // If we were started with search parameters, populate and hide the search bar.
        if (i.hasExtra("params")) {
            txtSearch.setVisibility(View.GONE);
            populateList();
        }
    }

    /**
     * Expects the "params" extra to have been stored as a HashMap of strings. That map is passed
     * unchanged as the task's single argument.
     */
    private void populateList() {
        @SuppressWarnings("unchecked")
        HashMap<String, String> params = (HashMap<String, String>) i.getSerializableExtra("params");
        new PopulateListTask().execute(params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_and_add, menu);

        MenuItem addButton = menu.findItem(R.id.menu_add);
        // The add button is hidden only when META is loaded and denies the permission. When META
        // is null the button stays visible.
        if (ContextWrapper.META != null && !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.crm.EntryProspect", "toolbar:addAction")){

            addButton.setVisible(Boolean.FALSE);  //SETS ADD BUTTON VISIBILITY TO FALSE WHEN USER DO NOT HAVE PERMISSIONS!
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ProspectActivity is started with mode 0 from add and mode 3 from advanced search.
        // GetCustomerTask uses mode 2. These numbers must match what ProspectActivity reads.
        switch(item.getItemId()) {
            case R.id.menu_add:
                Intent i = new Intent(this, ProspectActivity.class);
                i.putExtra("mode", 0);
                startActivity(i);
                break;
            case R.id.menu_advanced_search:
                Intent j = new Intent(this, ProspectActivity.class);
                j.putExtra("mode", 3);
                startActivity(j);
                break;
            case R.id.menu_search:
                new RunSearchTask().execute();
                break;
        }
        // Returns true for every item, including ids not listed in the switch.
        return true;
    }

    /**
     * Reads the list it was given directly, without copying it. A fresh adapter is made for each
     * new result list, so item positions always match the list shown.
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
            return position;
        }

        /**
         * Keeps the row's text view on the row through setTag, so recycled rows skip findViewById.
         */
        public static class ViewHolder {
            public final TextView tvText;
            public ViewHolder(View view) {
                tvText = (TextView) view.findViewById(R.id.listText);
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            RowCustomer customer = customers.get(i);
            ViewHolder viewHolder;

            if (view == null) {
                // A row is inflated only when ListView has no recycled view to offer. attachToRoot
                // is false because the ListView adds the row itself.
                view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.generic_listrow, viewGroup, false);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Each row shows only customer.toString().
            viewHolder.tvText.setText(customer.toString());
            return view;
        }
    }

    /**
     * Runs a free-text search. onPreExecute and onPostExecute run on the UI thread and
     * doInBackground on a worker thread.
     */
    class RunSearchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
            InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard so it does not cover the results while the request runs.
            in.hideSoftInputFromWindow(ProspectSearchActivity.this.txtSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The query is encoded before it goes into the map, so for example "a b" becomes
                // "a+b" and "&" becomes "%26".
                String query = URLEncoder.encode(txtSearch.getText().toString(), "UTF-8");
                HashMap<String, String> localParams = new HashMap<>();
                localParams.put("q", query);
                
                HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/crm/prospects", localParams, null);
                // When the body is empty, listCustomers and adapter keep their previous values, so
                // the last results stay on screen.
                if (!request.isBodyEmpty()) {
                    CustomerParser cParser = new CustomerParser(CustomerParser.CUSTOMER_LIST);
                    listCustomers = cParser.parseDataSet(request.body());
                    adapter = new CustomerAdapter(ProspectSearchActivity.this, listCustomers);
                }
            } catch(Exception e) {
                // Any failure, whether in encoding, the request or parsing, is only logged. The
                // previous results are then shown again in onPostExecute.
                Log.e(Util.getTag(), "Unable to parse results");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            pb.setVisibility(View.GONE);
            listViewCustomers.setAdapter(adapter);
            // Zero entries, for example from a parsed empty data set, triggers the empty-list
            // message. The adapter is still set on the list first.
            if (listCustomers.size() == 0) {
                emptyListHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Runs the search described by the launching intent's params map instead of the text box.
     */
    class PopulateListTask extends AsyncTask<HashMap<String, String>, Void, Void> {

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @SafeVarargs
		@Override
        protected final Void doInBackground(HashMap<String, String>... params) {
            try {
                // params[0] is the map from populateList, sent as-is to the search endpoint.
                HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/crm/prospects/search", params[0], null);
                if (!request.isBodyEmpty()) {
                    CustomerParser cParser = new CustomerParser(CustomerParser.CUSTOMER_LIST);
                    listCustomers = cParser.parseDataSet(request.body());
                    adapter = new CustomerAdapter(ProspectSearchActivity.this, listCustomers);
                }
            } catch(Exception e) {
                Log.e(Util.getTag(), "Unable to parse results");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            pb.setVisibility(View.GONE);
            listViewCustomers.setAdapter(adapter);
            if (listCustomers.size() == 0) {
                emptyListHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Loads the full record for a tapped row and opens it in ProspectActivity.
     */
    class GetCustomerTask extends AsyncTask<RowCustomer, Void, RowCustomer> {

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected RowCustomer doInBackground(RowCustomer... params) {
            List<RowCustomer> singleCustomer = null;
            try {
                HashMap<String, String> localParams = new HashMap<>();
                // Asks for comments and contacts as well as the basic prospect record.
                localParams.put("includeComments", "true");
                localParams.put("includeContacts", "true");

                HttpRequest request = TmsHttpRequest.get(
                        getApplicationContext(),
                        "/crm/prospects/" + URLEncoder.encode(params[0].getId(), "UTF-8"),
                        localParams);

                if (!request.isBodyEmpty()) {
                    // Uses CustomerParser.CUSTOMER_DETAIL, where the list searches use CustomerParser.CUSTOMER_LIST.
                    CustomerParser cParser = new CustomerParser(CustomerParser.CUSTOMER_DETAIL);
                    singleCustomer = cParser.parseDataSet(request.body());
                }
            } catch (Exception e) {
                Log.e(Util.getTag(), "Unable to parse results");
            }

            // Returns the first parsed record. It returns null for an empty body, an empty parse
            // result or any exception.
            return singleCustomer != null && !singleCustomer.isEmpty() ? singleCustomer.get(0) : null;
        }

        @Override
        protected void onPostExecute(RowCustomer singleCustomer) {
            pb.setVisibility(View.GONE);

            // On null nothing opens and only the progress bar is hidden, so the user stays on the
            // results list.
            if (singleCustomer != null) {
                Intent customerActivity = new Intent();
                customerActivity.setClass(getApplicationContext(), ProspectActivity.class);
                customerActivity.putExtra("data", singleCustomer);
                customerActivity.putExtra("mode", 2);
                // Whether comments can be added comes from the META permission check and is passed
                // as an extra. It is computed each time a record is opened.
                customerActivity.putExtra("addCommentEnabled", ContextWrapper.META == null || ContextWrapper.META.isAllowed("com.tms.client.loadmaster.crm.EntryProspect", "commentsGrid:buttonAdd"));
                startActivity(customerActivity);
            }
        }
    }
}
