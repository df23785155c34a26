/*
 * Shows a searchable list of rows for one "kind" fetched from "/thumbs/<kind>" and returns the
 * tapped row to the caller as the "result" extra. Each search, started from the keyboard search
 * action or the search menu item, runs on a worker thread that parses the response and posts a new
 * ThumbRowAdapter to the UI thread. A progress bar is visible from the start of a request until
 * its end. Only the first Thumb in the parsed response supplies the rows shown.
 */
package com.tms.android.dsp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.tms.android.lib.models.Thumb;
import com.tms.android.lib.parsers.ThumbParser;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class ThumbListFullRowActivity extends LmeActivity {

    ThumbRowAdapter adapter;
    ListView listViewThumbRows;
    Intent intent;
    ProgressBar pb;

    EditText txtSearch;
    EmptyListHandler emptyListHandler = new EmptyListHandler();

    /**
     * Created on the main thread while the activity is built, so its posts update views on the UI
     * thread.
     */
    Handler uiHandler = new Handler();

    String kind;
	String title;
	
	String resultField;
	List<Thumb> thumbs;
	
    /**
     * Posted at the end of every request, whatever its outcome, to hide the progress bar.
     */
    class DissmissProgressBarRunnable implements Runnable {
        @Override
        public void run() {
            pb.setVisibility(ProgressBar.GONE);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		intent = getIntent();
        kind = intent.getStringExtra("kind");
        title = intent.getStringExtra("title");
		// The "title" extra replaces the activity title only when it is non-empty.
		if(!Util.isEmptyString(title))
			setTitle(title);

        setContentView(R.layout.activity_generic_search);
        pb = (ProgressBar) findViewById(R.id.progressBar);
        pb.setVisibility(ProgressBar.GONE);

        txtSearch = (EditText) findViewById(R.id.txtSearch);
        listViewThumbRows = (ListView) findViewById(R.id.searchListView);
        // adapter is still null here; the list fills once the first request posts an adapter.
        listViewThumbRows.setAdapter(adapter);
        listViewThumbRows.setClickable(true);

        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v,
                    final int actionId, final KeyEvent event) {
                boolean handled = false;
                // Only the IME search action starts a search; returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    populateThumbList(kind, null, txtSearch.getText()
                            .toString());
                    handled = true;
                }
                return handled;
            }
        });

        listViewThumbRows.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                    final View view, final int pos, final long id) {
                Intent intent = new Intent();

                final Thumb.Row selectedEntryDetails = (Thumb.Row) listViewThumbRows
                        .getItemAtPosition(pos);

				// Returns the tapped row itself and closes, so the caller receives exactly one
				// selection.
				intent.putExtra("result", selectedEntryDetails);		
				setResult(RESULT_OK, intent);
				finish();
            }
        });

        // The first load sends no query, so the server's unfiltered list for kind is shown.
        populateThumbList(kind, null, null);
    }

    /**
     * Builds optional "field" and "query" params, each URL-encoded, with the raw text used if
     * encoding throws, then calls "/thumbs/" + kind. For example, searching "a b" sends query
     * "a+b".
     */
    private void populateThumbList(final String kind,
            final String fieldString, final String searchString) {
        pb.setVisibility(ProgressBar.VISIBLE);

        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                HashMap<String, String> params = new HashMap<String, String>();

                // Empty or null strings add no parameter at all.
                if (!Util.isEmptyString(fieldString)) {
                    try {
                        params.put("field",
                                URLEncoder.encode(fieldString, "UTF-8"));
                    } catch (Exception e) {
                        params.put("field", fieldString);
                    }

                }
                if (!Util.isEmptyString(searchString)) {
                    try {
                        params.put("query",
                                URLEncoder.encode(searchString, "UTF-8"));
                    } catch (Exception e) {
                        params.put("query", searchString);
                    }
                }

                try {
                HttpRequest req = TmsHttpRequest.get(getApplicationContext(),
                        "/thumbs/" + kind, params);
                // An empty body leaves the current list unchanged and only hides the progress bar.
                if (!req.isBodyEmpty()) {
                    final ThumbParser parser = new ThumbParser();
                    thumbs = parser.parseDataSet(req.body());  

                    // An empty result only posts the empty-list message; the previous adapter, if
                    // any, stays in place.
                    if (thumbs.size() == 0) {
                        emptyListHandler.sendEmptyMessage(0);

                    } else {
                        // The adapter is built on the worker thread, but it is attached to the
                        // list only inside the posted runnable.
                        adapter = new ThumbRowAdapter(
                                ThumbListFullRowActivity.this,
                                thumbs.get(0));
						
						resultField = thumbs.get(0).getResultField();
						
                        uiHandler.post(new Runnable() {
                            public void run() {
                                listViewThumbRows.setAdapter(adapter);
                            }
                        });
                    }
                }
                } catch (HttpRequest.HttpRequestException e) {
                    // The request failed; the list keeps its previous contents and the failure is shown.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(ThumbListFullRowActivity.this, "An error has occurred. Unable to get records. Please try again later.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                uiHandler.post(new DissmissProgressBarRunnable());
            }
        };
        thread.start();

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.search_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_search:
            populateThumbList(kind, null, txtSearch.getText()
                    .toString());
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Adapts the rows of a single Thumb; the rows list is taken once in the constructor, so rows
     * added to the Thumb later are not shown.
     */
    static class ThumbRowAdapter extends BaseAdapter {
        Context context;
        Thumb thumb;
        List<Thumb.Row> rows;

        public ThumbRowAdapter(final Context context, final Thumb thumb) {
            this.context = context;
            this.thumb = thumb;
            this.rows = thumb.getRows();
        }

        @Override
        public int getCount() {
            return this.rows.size();
        }

        @Override
        public Object getItem(final int position) {
            return this.rows.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            final Thumb.Row row = this.rows.get(position);
            final ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.generic_listrow,
                        parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The label is "row : descr". For example, a row that prints as "A12" with descr "Main
            // yard" shows "A12 : Main yard", and with an empty descr it shows "A12 : ".
            final StringBuilder displayLabel = new StringBuilder(row.toString());
            displayLabel.append(" : ");
            if (!Util.isEmptyString(row.getRowData().get(
                    "descr"))) {
                displayLabel.append(row.getRowData().get(
                        "descr"));
            }
            holder.tvText.setText(displayLabel.toString());
            return convertView;
        }

        public static class ViewHolder {
            public final TextView tvText;

            public ViewHolder(final View view) {
                this.tvText = (TextView) view.findViewById(R.id.listText);
            }
        }
    }
}
