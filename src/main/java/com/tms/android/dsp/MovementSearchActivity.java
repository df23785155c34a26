/*
 * Lets the user find movements and open one in MovementActivity. Movements come either from a
 * typed numeric query sent to /movements as q, or from /movements/search with the params map that
 * MovementActivity's advanced search puts in the starting intent, in which case the search box is
 * hidden. Each request runs on its own worker thread and parses the body with MovementParser. It
 * then posts UI work back through uiHandler, ending with DismissProgressRunnable to hide the
 * progress bar. Tapping a result fetches that movement again by id before opening it, and the
 * advanced search menu item opens MovementActivity in search mode.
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
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.parsers.MovementParser;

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
public class MovementSearchActivity extends LmeActivity {

    EditText txtSearch;
    ListView listViewMovements;
    /**
     * Replaced as a whole by each search on a worker thread; the posted UI runnable then reads it
     * to decide whether to signal an empty list.
     */
    List<RowMovement> listMovements = new ArrayList<RowMovement>();
    /**
     * Built on the worker thread around the new list and attached to the ListView only inside a
     * uiHandler post.
     */
    MovementAdapter adapter;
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
        listViewMovements = (ListView) findViewById(R.id.searchListView);
        i = getIntent();

        pb = (ProgressBar) findViewById(R.id.progressBar);
        pb.setVisibility(View.GONE);

        // Handle soft keyboard "Enter Key"
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    runSearch();
                    handled = true;
                }
                return handled;
            }
        });

        // Force the soft keyboard to display
        Util.showSoftKeyboard(txtSearch, this);

        // Movement ids are numeric, so the soft keyboard offers digits.
        txtSearch.setInputType(InputType.TYPE_CLASS_NUMBER);
        listViewMovements.setAdapter(adapter);

        listViewMovements.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The row holds only list data; the full movement is requested again by its id
                // before it is opened.
                final RowMovement movement = (RowMovement) listViewMovements.getItemAtPosition(position);

                pb.setVisibility(View.VISIBLE);

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();

                        try {
                            HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/movements/" + movement.getString("id"), null);

                            if (!request.isBodyEmpty()) {
                                final MovementParser parser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
                                final List<RowMovement> singleMovement = parser.parseDataSet(request.body());

                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        pb.setVisibility(View.GONE);
                                        if (singleMovement != null && singleMovement.size() > 0) {
                                            Intent movementActivity = new Intent();
                                            movementActivity.setClass(getApplicationContext(), MovementActivity.class);
                                            movementActivity.putExtra("data", singleMovement.get(0));
                                            startActivity(movementActivity);
                                        } else {
                                            Toast.makeText(MovementSearchActivity.this, "Could not get movement details, please try again.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
                            uiHandler.post(new ErrorToastRunnable());
                        }

                        uiHandler.post(new DismissProgressRunnable());
                    }
                };
                t.start();
            };
        });

        // Filter and populate list: MovementActivity's advanced search starts this screen with
        // the search values in params.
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
     * Sends the typed text to /movements as q and shows the answer.
     */
    private void runSearch() {
        // Show the loading progress bar
        pb.setVisibility(View.VISIBLE);

        // Read on the UI thread; the worker only sends it.
        final String text = txtSearch.getText().toString().trim();

        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                String query = "";
                try {
                    query = URLEncoder.encode(text, "UTF-8");
                } catch (Exception e) {
                    query = text;
                }
                HashMap<String,String> queryParams = new HashMap<String,String>();
                queryParams.put("q", query);

                try {
                    HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/movements", queryParams);

                    if (!request.isBodyEmpty()) {
                        showList(request.body());
                    } else if (request.code() == 204) {
                        emptyListHandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    uiHandler.post(new ErrorToastRunnable());
                }

                uiHandler.post(new DismissProgressRunnable());
            }
        };
        t.start();

        // Runs right after the thread starts, so the keyboard closes without waiting for results.
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * URL parameters for the MovementSearchActivity are displayed as search
     * results in the results list view.
     * 
     */
    private void populateList() {
        // /movements/search
        @SuppressWarnings("unchecked")
        final HashMap<String, String> params = (HashMap<String, String>) i.getSerializableExtra("params");
        pb.setVisibility(View.VISIBLE);
        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                try {
                    HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/movements/search", params, null);

                    if (!request.isBodyEmpty()) {
                        showList(request.body());
                    } else if (request.code() == 204) {
                        emptyListHandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    uiHandler.post(new ErrorToastRunnable());
                }

                uiHandler.post(new DismissProgressRunnable());
            }
        };
        t.start();
    }

    /**
     * Parses a movement list answer on the calling worker thread and shows it in a new adapter.
     */
    private void showList(String body) {
        MovementParser parser = new MovementParser(MovementParser.MOVEMENT_LIST);
        listMovements = parser.parseDataSet(body);

        adapter = new MovementAdapter(MovementSearchActivity.this, listMovements);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listViewMovements.setAdapter(adapter);
                if (listMovements.size() == 0) {
                    // Send the message
                    emptyListHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_and_add, menu);

        // Movements are made by their orders, not here, so there is no add.
        menu.findItem(R.id.menu_add).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // MovementActivity in search mode fills its form with search values and comes back
            // here with them as params.
            case R.id.menu_advanced_search:
                Intent searchIntent = new Intent(this, MovementActivity.class);
                searchIntent.putExtra("searchMode", true);
                startActivity(searchIntent);
                break;
            // The menu search button runs the same search as the keyboard action.
            case R.id.menu_search:
                runSearch();
                break;
        }
        return true;
    }

    /**
     * Tells the user a list request failed; posted to uiHandler by the worker threads.
     */
    class ErrorToastRunnable implements Runnable {
        public void run() {
            Toast.makeText(MovementSearchActivity.this, "An error has occurred. Unable to get movements. Please try again later.", Toast.LENGTH_SHORT).show();
        }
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
