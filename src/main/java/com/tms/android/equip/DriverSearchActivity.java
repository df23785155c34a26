/*
 * Shows a list of drivers from the server and opens the chosen one for viewing. The list fills in
 * one of two ways. A typed query, submitted from the keyboard's search action or the menu, runs
 * RunSearchTask against /drivers. If the activity was started with a "params" extra, the search
 * box is hidden and PopulateListTask queries /drivers/search with those parameters. Both tasks
 * replace listDrivers and adapter on the background thread, and the adapter is attached to the
 * ListView in onPostExecute. Tapping a row runs LaunchDriverActivityTask, which fetches the full
 * record and starts DriverActivity with it.
 */
package com.tms.android.equip;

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
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.parsers.DriverParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DriverSearchActivity extends LmeActivity {
    ProgressBar pb;
    EditText txtSearch;
    Intent i;
    /**
     * The list starts empty rather than null, so the size checks in onPostExecute still work when
     * a request returns no body on the first search.
     */
    List<RowDriver> listDrivers = new ArrayList<RowDriver>();
    ListView listViewDrivers;
    /**
     * The adapter stays null until a search returns a body. Setting a null adapter leaves the list
     * blank.
     */
    DriverAdapter adapter;
    Handler uiHandler = new Handler();
    /**
     * Receives message 0 whenever a search finishes with no drivers.
     */
    EmptyListHandler emptyListHandler = new EmptyListHandler();

    /**
     * The content view must be set before any findViewById call, or those lookups return null.
     */
    private void initUI() {
        this.setContentView(R.layout.activity_generic_search);
        i = this.getIntent();

        pb = (ProgressBar)findViewById(R.id.progressBar);
        // The progress bar stays hidden until one of the tasks makes it visible in onPreExecute.
        pb.setVisibility(View.GONE);

        // search edit box
        txtSearch = (EditText)findViewById(R.id.txtSearch);
        // list for results
        listViewDrivers = (ListView)findViewById(R.id.searchListView);
        listViewDrivers.setClickable(true);
        // The adapter is still null at this point. Rows appear only after a task installs a new
        // adapter.
        listViewDrivers.setAdapter(adapter);
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a query. Returning false for other actions
                // leaves them to the default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    runSearch();
                    return true;
                }
                else { return false; }
            }
        });

        Util.showSoftKeyboard(txtSearch, this);

        listViewDrivers.setAdapter(adapter);
        listViewDrivers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                LaunchDriverActivityTask launchActivity = new LaunchDriverActivityTask();
                // The RowDriver is read from the list view when the row is tapped and handed to
                // the task along with the row position.
                launchActivity.selected = (RowDriver) listViewDrivers.getItemAtPosition(position);
                launchActivity.execute(position);
            }
        });

        // With caller-supplied criteria there is nothing to type, so the search box is hidden and
        // the list loads at once.
        if (i.hasExtra("params")) {
            txtSearch.setVisibility(View.GONE);
            populateList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUI();
    }

    /**
     * The task reads the text box when it runs, so the keyboard can be hidden straight after
     * starting it.
     */
    private void runSearch() {
        RunSearchTask task = new RunSearchTask();
        task.execute();

        InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void populateList() {
        // The extra must have been stored as a HashMap of strings. Any other serializable type
        // fails this cast at runtime.
        @SuppressWarnings("unchecked")
        HashMap<String, String> params = (HashMap<String, String>) i.getSerializableExtra("params");

        new PopulateListTask().execute(params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_and_add, menu);

        MenuItem addButton = menu.findItem(R.id.menu_add);
        // The add button is hidden only when META has been loaded and refuses the add action.
        // While META is null, the button stays visible.
        if (ContextWrapper.META != null && !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryDriver", "toolbar:addAction")) {
           addButton.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add opens DriverActivity with mode 0 and advanced search opens it with mode 3. Viewing
        // an existing driver uses mode 2 in LaunchDriverActivityTask.
        Intent i;
        switch (item.getItemId()) {
            case R.id.menu_add:
                i = new Intent(this, DriverActivity.class);
                i.putExtra("mode", 0);
                startActivity(i);
                break;
            case R.id.menu_search:
                runSearch();
                break;
            case R.id.menu_advanced_search:
                i = new Intent(this, DriverActivity.class);
                i.putExtra("mode", 3);
                startActivity(i);
                break;
        }

        // The method returns true for every item id, including ids that no case handles.
        return true;
    }

    class DismissProgressRunnable implements Runnable {
        @Override
        public void run() {
           pb.setVisibility(View.GONE);
        }
    }

    class RunSearchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }
        @Override
        protected Void doInBackground(Void... params) {
            String query;
            try {
                // The text is URL-encoded as UTF-8, so "Smith Jr" becomes "Smith+Jr". If encoding
                // throws, the raw text is sent instead.
                query = URLEncoder.encode(txtSearch.getText().toString(), "UTF-8");
            } catch ( Exception ignored ) {
                query = txtSearch.getText().toString();
            }

            HashMap<String, String> qparams = new HashMap<String, String>();
            qparams.put("q", query);
            try {
                HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/drivers",  qparams);
                // When the body is empty, listDrivers is emptied and the adapter cleared. The list
                // is then blank and the empty-list message is sent.
                if (!request.isBodyEmpty()) {
                    DriverParser parser = new DriverParser(DriverParser.DRIVER_LIST, "");
                    listDrivers = parser.parseDataSet(request.body());
                    adapter = new DriverAdapter(DriverSearchActivity.this, listDrivers);
                } else {
                    listDrivers = new ArrayList<RowDriver>();
                    adapter = null;
                }
            } catch (HttpRequest.HttpRequestException e) {
                Log.e(Util.getTag(getApplicationContext()), "Unable to load search results");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            pb.setVisibility(View.GONE);
            listViewDrivers.setAdapter(adapter);

            // The empty-list message is sent only after the adapter has been set, so the list
            // already shows no rows when the handler reacts.
            if (listDrivers.size() == 0) {
                emptyListHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Follows the same flow as RunSearchTask. The difference is that the query parameters come
     * from the launching intent and go to /drivers/search.
     */
    class PopulateListTask extends AsyncTask<HashMap<String, String>, Void, Void> {

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(HashMap<String, String>... params) {
            // Only the first map passed to execute is used.
            try {
                HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/drivers/search", params[0], null);

                if (!request.isBodyEmpty() && request.code() < 400) {
                    DriverParser parser = new DriverParser(DriverParser.DRIVER_LIST);
                    listDrivers = parser.parseDataSet(request.body());
                    adapter = new DriverAdapter(DriverSearchActivity.this, listDrivers);
                }
            } catch (HttpRequest.HttpRequestException e) {
                Log.e(Util.getTag(getApplicationContext()), "Unable to load driver list");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            pb.setVisibility(View.GONE);
            listViewDrivers.setAdapter(adapter);

            if (listDrivers.size() == 0) {
                emptyListHandler.sendEmptyMessage(0);
            }
        }
    }


    /**
     * Turns a row position into the full driver record. It returns the parsed list, or null when
     * the body is empty or anything fails.
     */
    class LaunchDriverActivityTask extends AsyncTask<Integer, Void, List<RowDriver>> {
        RowDriver selected;

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<RowDriver> doInBackground(Integer... params) {
            // The driver was taken from the list that was on screen when the row was tapped.
            RowDriver rd = selected;

            try {
                // The extra flags ask the server to include the driver's comments and contacts in
                // the record.
                HashMap<String, String> qparams = new HashMap<String, String>();
                qparams.put("includeComments", "true");
                qparams.put("includeContacts", "true");
                HttpRequest request = TmsHttpRequest.get(getApplicationContext(),
                        "/drivers/" + URLEncoder.encode(rd.getId(), "UTF-8"),
                        qparams);

                DriverParser dParser = new DriverParser(DriverParser.DRIVER_DETAIL, "");
                if (!request.isBodyEmpty()) {
                    // Tabs, newlines and other control characters are dropped, while non-ASCII
                    // letters are kept.
                    String sJson = request.body();
                    // strip control characters before parsing
                    return dParser.parseDataSet(sJson.replaceAll("[\\x00-\\x1f]",""));
                }
            } catch (Exception ignored) {
                // Network, parsing and null-value failures all end here. Each is logged and leads
                // to the null return below.
                Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<RowDriver> drivers) {
            pb.setVisibility(View.GONE);

            // Only the first parsed driver is handed to DriverActivity. A null or empty result
            // shows the toast instead of navigating.
            if ( drivers != null && drivers.size() > 0 ) {
                Intent driverActivity = new Intent();
                driverActivity.setClass(getApplicationContext(), DriverActivity.class);
                driverActivity.putExtra("data", drivers.get(0));
                driverActivity.putExtra("mode", 2);
                // Whether DriverActivity allows adding comments depends on META's permission for
                // the comments grid add button.
                driverActivity.putExtra("addCommentEnabled",
                    ContextWrapper.META == null || ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryDriver", "commentsGrid:buttonAdd"));
                startActivity(driverActivity);
            } else {
                Toast.makeText(getApplicationContext(), "Unable to load driver record.", Toast.LENGTH_SHORT).show();
            }
        }
    }


    // Custom list adapter to make a nice little list row
    static class DriverAdapter extends BaseAdapter {
        Context context;
        List<RowDriver> drivers;

        /**
         * The adapter keeps the given list object itself, so its rows reflect whatever that list
         * holds.
         */
        public DriverAdapter(Context c, List<RowDriver> d) {
            context = c;
            drivers = d;
        }

        @Override
        public int getCount() { return drivers.size(); }

        @Override
        public Object getItem(int position) { return drivers.get(position); }

        /**
         * The item id is just the row position, which is also the value the click listener
         * receives as id.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            ViewHolder holder;
            RowDriver driver = drivers.get(position);

            // A row is inflated only when there is no recycled view to reuse. Its ViewHolder is
            // stored in the view's tag, so reused rows skip the findViewById lookup.
            if ( convertView == null ) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.generic_listrow, parent, false);
                holder = new ViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder)rowView.getTag();
            }

            // The row text is whatever RowDriver.toString returns.
            holder.tvText.setText(driver.toString());

            return rowView;
        }

        /**
         * Caches the row's single TextView so that getView does not search the row each time it is
         * reused.
         */
        public static class ViewHolder {
            public final TextView tvText;

            public ViewHolder(View view) {
                tvText = (TextView)view.findViewById(R.id.listText);
            }
        }
    }
}
