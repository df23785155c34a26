/*
 * Lets the user find orders and open one in OrderActivity. Orders come either from a typed numeric
 * query sent to /orders as q, or from /orders/search with a params map from the starting intent,
 * in which case the search box is hidden. Each request runs on its own worker thread and parses
 * the body with OrderParser. It then posts UI work back through uiHandler, ending with
 * DismissProgressRunnable to hide the progress bar. Tapping a result fetches that order again by
 * id before opening it with mode 2, and the menu opens OrderActivity in mode 0 or 3.
 */
package com.tms.android.dsp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.parsers.OrderParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class sets up the text box and search button. Based on the URL
 * parameters given to the activity, the list of search results is displayed
 * in the list view.
 * 
 */
@SuppressWarnings("deprecation")
public class OrderSearchActivity extends LmeActivity {

    EditText txtSearch;
    ListView listViewOrders;
    /**
     * Replaced as a whole by each search on a worker thread; the posted UI runnable then reads it
     * to decide whether to signal an empty list.
     */
    List<RowOrders> listOrders = new ArrayList<RowOrders>();
    /**
     * Built on the worker thread around the new list and attached to the ListView only inside a
     * uiHandler post.
     */
    OrderAdapter adapter;
    /**
     * Set in initUI to the starting intent; populateList reads its params extra.
     */
    Intent i;
    ProgressBar pb;
    /**
     * Created while the activity is constructed on the main thread, so runnables that worker
     * threads post to it run on the UI thread.
     */
    Handler uiHandler = new Handler();

    // Add the empty list message.
    EmptyListHandler emptyListHandler = new EmptyListHandler();

    /**
     * Builds the screen and wires the keyboard search action and row taps; when params are
     * present, it also starts a filtered load straight away.
     */
    private void initUI() {
        setContentView(R.layout.activity_generic_search);
        txtSearch = (EditText) findViewById(R.id.txtSearch);
        listViewOrders = (ListView) findViewById(R.id.searchListView);
        i = getIntent();

        pb = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden until a request starts; each request shows it and then posts
        // DismissProgressRunnable when done.
        pb.setVisibility(View.GONE);

        // Handle soft keyboard "Enter Key"
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @SuppressWarnings("static-access")
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action runs a search; any other action returns false,
                // leaving the default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    runSearch(txtSearch, listViewOrders);
                    handled = true;
                }
                return handled;
            }
        });

        // Force the soft keyboard to display
        Util.showSoftKeyboard(txtSearch, this);

        // Number input makes the soft keyboard offer digits, so typed queries are numeric.
        txtSearch.setInputType(InputType.TYPE_CLASS_NUMBER);
        listViewOrders.setAdapter(adapter);

        listViewOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The row holds only list data; the full order is requested again by its id before
                // it is opened.
                final RowOrders order = (RowOrders) listViewOrders.getItemAtPosition(position);

                pb.setVisibility(View.VISIBLE);

                // The request runs on this new thread because Android forbids network access on
                // the main thread.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Gives this worker thread a Looper, which Android requires before a Toast
                        // or Handler is created on a thread; a fresh thread has none yet, so the
                        // call does not fail.
                        Looper.prepare();

                        try {
                            HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/orders/" + order.getString("id"), null);

                            if (!request.isBodyEmpty()) {
                                final OrderParser parser = new OrderParser(OrderParser.ORDER_DETAIL);
                                final List<RowOrders> singleOrder = parser.parseDataSet(request.body());

                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        pb.setVisibility(View.GONE);
                                        // An empty parse result shows a retry toast instead of
                                        // opening anything.
                                        if (singleOrder.size() > 0) {
                                            Intent orderActivity = new Intent();
                                            orderActivity.setClass(getApplicationContext(), OrderActivity.class);
                                            // Only the first parsed order is passed on, under the
                                            // data extra, together with mode 2.
                                            orderActivity.putExtra("data", singleOrder.get(0));
                                            orderActivity.putExtra("mode", 2);
                                            startActivity(orderActivity);
                                        } else {
                                            Toast.makeText(OrderSearchActivity.this, "Could not retrieve order details, please try again.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            }
                        } catch (Exception e) {
                            // Any failure in the request or parsing is only logged, and the tap
                            // does nothing further; the post that follows still hides the progress
                            // bar.
                            Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
                        }

                        // Posted after the success runnable on the same handler, so it runs after
                        // it and also hides the bar when the body was empty.
                        uiHandler.post(new DismissProgressRunnable());
                    }
                };
                t.start();
            };
        });

        // Filter and populate list. This code exists here in case a filter is 
        // specified to show only certain records.
        if (i.hasExtra("params")) {
            // With a params filter, typed search is not used, so the box is hidden and the list
            // loads at once.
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
     * The parameters shadow the fields of the same names; both callers pass those same fields.
     */
    private void runSearch(final EditText txtSearch, final ListView listViewOrders) {
        // Show the loading progress bar
        pb.setVisibility(View.VISIBLE);

        // Start up a request in a separate thread
        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                
                // Encoding the trimmed text as UTF-8 is tried first; if encoding throws, the raw
                // trimmed text is sent instead.
                String query = "";
                try {
                    query = URLEncoder.encode(txtSearch.getText().toString().trim(), "UTF-8");
                } catch (Exception e) {
                    query = txtSearch.getText().toString().trim();
                }
                HashMap<String,String> queryParams = new HashMap<String,String>();
                queryParams.put("q", query);
                
                HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/orders", queryParams);

                try {
                    // An empty body leaves the list and adapter as they were; the thread only
                    // dismisses the progress bar.
                    if (!request.isBodyEmpty()) {
                        final OrderParser parser = new OrderParser(OrderParser.ORDER_LIST);
                        listOrders = parser.parseDataSet(request.body());

                        adapter = new OrderAdapter(OrderSearchActivity.this, listOrders);

                        uiHandler.post(new Runnable() {
                            public void run() {
                                listViewOrders.setAdapter(adapter);
                                // A reply with no orders still replaces the list, then signals
                                // emptyListHandler so the empty-list message appears.
                                if (listOrders.size() == 0) {
                                    // Send the message
                                    emptyListHandler.sendEmptyMessage(0);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Posted to uiHandler so the toast is shown on the UI thread.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(OrderSearchActivity.this, "An error has occurred. Unable to get orders. Please try again later.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                
                // Posted whether the parse succeeded or the catch ran, so the progress bar is
                // hidden after either outcome.
                uiHandler.post(new DismissProgressRunnable());
            }
        };
        t.start();

        // Runs right after the thread starts, so the keyboard closes without waiting for results.
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * URL parameters for the OrdersSearchActivity are displayed as search
     * results in the results list view.
     * 
     */
    private void populateList() {
        // /orders/search
        @SuppressWarnings("unchecked")
        final HashMap<String, String> params = (HashMap<String, String>) i.getSerializableExtra("params");
        pb.setVisibility(View.VISIBLE);
        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                try {
                // The params map from the intent is sent as the query of /orders/search.
                HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/orders/search", params, null);

                // There are three outcomes. A body is parsed and shown as for a typed search. An
                // empty body with status 204 only signals the empty-list handler. Any other empty
                // reply leaves the list untouched.
                if (!request.isBodyEmpty()) {
                    OrderParser parser = new OrderParser(OrderParser.ORDER_LIST);
                    listOrders = parser.parseDataSet(request.body());

                    adapter = new OrderAdapter(OrderSearchActivity.this, listOrders);

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listViewOrders.setAdapter(adapter);
                            if (listOrders.size() == 0) {
                                // Send the message
                                emptyListHandler.sendEmptyMessage(0);
                            }
                        }
                    });
                } else if (request.code() == 204) {
                    // Send the message
                    emptyListHandler.sendEmptyMessage(0);
                }
                } catch (Exception e) {
                    Log.e(Util.getTag(getApplicationContext()), "Unable to get orders", e);
                }

                uiHandler.post(new DismissProgressRunnable());
            }
        };
        t.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_and_add, menu);
        
        // Show/Hide add button
        MenuItem addButton = menu.findItem(R.id.menu_add);
        // The add item is hidden only when META is loaded and refuses toolbar:addAction for the
        // entry-order name; when META is null, it stays visible.
        if((ContextWrapper.META != null && !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.EntryOrder", "toolbar:addAction"))) {
            addButton.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            // Add opens a blank OrderActivity in mode 0 and advanced search opens one in mode 3;
            // neither waits for a result.
            case R.id.menu_add:
                i = new Intent(this, OrderActivity.class);
                i.putExtra("mode", 0);
                startActivity(i);
                break;
            case R.id.menu_advanced_search:
                i = new Intent(this, OrderActivity.class);
                i.putExtra("mode", 3);
                startActivity(i);
                break;
            // The menu search button runs the same search as the keyboard action.
            case R.id.menu_search:
                runSearch(txtSearch, listViewOrders);
                break;
        }
        return true;
    }

    /**
     * Hides the progress bar; worker threads post it to uiHandler so the change happens on the UI
     * thread.
     */
    class DismissProgressRunnable implements Runnable {
        public void run() {
            pb.setVisibility(View.GONE);
        }
    }
}
