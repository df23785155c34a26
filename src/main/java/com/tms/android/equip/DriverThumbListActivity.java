/*
 * Shows a searchable list of records fetched from the server for a given kind, and hands the
 * chosen record's result field back to the caller. onCreate reads "kind" and "title" from the
 * launching intent. It wires the search box, the menu and list clicks, then starts an unfiltered
 * first load. populateThumbList runs the request on a worker thread and parses the reply, then
 * posts the new adapter and the spinner dismissal through uiHandler, because views may only be
 * changed on the main thread. The field name taken from each non-empty reply is kept in
 * resultField and sent with later searches.
 */
package com.tms.android.equip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.Thumb;
import com.tms.android.lib.parsers.ThumbParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DriverThumbListActivity extends LmeActivity {


    ListView listViewThumbRows;

    ThumbRowAdapter adapter;
    List<Thumb> thumbs;
    List<Thumb.Row> thumbRows = new ArrayList<Thumb.Row>();
    EmptyListHandler emptyListHandler = new EmptyListHandler();
    /**
     * Created on the main thread when the activity is built, so runnables posted from worker
     * threads run on the main looper.
     */
    Handler uiHandler = new Handler();

    String kind;
    String title;
    ProgressBar pb;
    
    Intent intent;

	/**
	 * Null until the first non-empty reply sets it; after that it is sent as "field" whenever a
	 * search passes no field of its own.
	 */
	volatile String resultField;

	/**
	 * Counts loads started on the main thread; only the reply of the latest load is applied.
	 */
	int loadGeneration;

	EditText txtSearch;
    
    /**
     * Posted at the end of every load, whether or not the body was empty, so the spinner does not
     * stay visible after a request returns.
     */
    class DissmissProgressBarRunnable implements Runnable {

  		@Override
  		public void run() {
  			pb.setVisibility(View.GONE);
  		}

  	}
    
  	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        intent = getIntent();
		kind = intent.getStringExtra("kind");
		title = intent.getStringExtra("title");
		
		// Only a non-empty title replaces the default activity title.
		if (!Util.isEmptyString(title)){
    		setTitle(title);	
    	}
		setContentView(R.layout.activity_generic_search);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		txtSearch = (EditText) findViewById(R.id.txtSearch);
        listViewThumbRows = (ListView) findViewById(R.id.searchListView);
        // adapter is still null here; the real adapter is attached on the main thread when the
        // first load finishes.
        listViewThumbRows.setAdapter(adapter);
        listViewThumbRows.setClickable(true);
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action starts a query; other actions return false so
				// the system handles them.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				// Passing null as the field makes populateThumbList fall back to resultField from
				// the previous load.
				populateThumbList(kind, null, txtSearch.getText().toString());
				handled = true;
	            }
	        return handled;
	    }});
        listViewThumbRows.setOnItemClickListener(new AdapterView.OnItemClickListener(){					
		@Override 		
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id){ 
			
			Intent returnIntent = new Intent();
			// The tapped row's result field is returned under "result" with RESULT_OK, and the
			// activity closes.
			returnIntent.putExtra("result", 
					(((Thumb.Row)listViewThumbRows.getItemAtPosition(pos)).getResultField()));
			setResult(RESULT_OK, returnIntent);
			finish();
			
		}
		});
        populateThumbList(kind, null, null);
    }

    @SuppressLint("UseSparseArrays")
	private void populateThumbList(final String kind, final String fieldString,final String searchString) {
    	pb.setVisibility(View.VISIBLE);
    	final int generation = ++loadGeneration;
    	Thread t = new Thread(){
			
			@Override
			public void run() {
				
				Looper.prepare();
				HashMap<String, String> params = new HashMap<String,String>();
				// Values are URL-encoded as UTF-8, and the raw value is stored if encoding throws;
				// on the first load both fieldString and resultField are null, so encode throws
				// and "field" is stored as null.
				if (!Util.isEmptyString(fieldString)){
				try {
					params.put("field", URLEncoder.encode(fieldString, "UTF-8"));
				} catch (Exception e) {
					params.put("field", fieldString);
				}
				}
				else {
					try {
						params.put("field", URLEncoder.encode(resultField, "UTF-8"));
					} catch (Exception e) {
						params.put("field", resultField);
					}
				}
				// "query" is added only for a non-empty search string, so the first load and blank
				// searches ask for the unfiltered list.
				if (!Util.isEmptyString(searchString)){
				try {
					params.put("query", URLEncoder.encode(searchString, "UTF-8"));
				} catch (Exception e) {
					params.put("query", searchString);
				}
				}
				// The kind is appended to the path; for example, kind "tractor" requests
				// "/thumbs/tractor".
				try {
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/thumbs/"+kind, params);
				
					if (!request.isBodyEmpty()) {
						// get the thumb list from the response
						
						ThumbParser parser = new ThumbParser();
						final List<Thumb> parsed = parser.parseDataSet(request.body());
						uiHandler.post(new Runnable(){
							public void run(){
								// A reply from a superseded load is dropped.
								if (generation != loadGeneration) {
									return;
								}
								thumbs = parsed;

						// An empty data set is reported to emptyListHandler with what 0, and the
						// current adapter is left in place.
						if (thumbs.size() == 0) {
							emptyListHandler.sendEmptyMessage(0);
						} else {
							// Only the first Thumb of the data set is shown, and its rows become
							// the list items.
							adapter = new ThumbRowAdapter(DriverThumbListActivity.this, thumbs.get(0));							
							resultField = thumbs.get(0).getResultField();
							uiHandler.post(new Runnable(){
								public void run(){
									listViewThumbRows.setAdapter(adapter);
								}
							});
							
						}
					}
				
						});
					}
				} catch (HttpRequest.HttpRequestException e) {
					// The request failed; the spinner is still dismissed below.
				}
				uiHandler.post(new DissmissProgressBarRunnable());
			}
		};
    	
    	t.start();
		
	}
	
	@Override
  	public boolean onCreateOptionsMenu(final Menu menu) {
      getMenuInflater().inflate(R.menu.search_only, menu);
      return true;
  	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
      switch (item.getItemId()) 
      {
        case R.id.menu_search:
        	// Runs the same search as the keyboard action, using the text currently in the box.
        	populateThumbList(kind, null, txtSearch.getText().toString());
            break;
      }
      // Returning true marks every menu selection as handled, not just search.
      return true;
    }


    /**
     * Lists the rows of one Thumb; the row list is taken once in the constructor, so each new
     * result needs a new adapter.
     */
    static class ThumbRowAdapter extends BaseAdapter {

        Context context;
        List<Thumb.Row> rows;
        Thumb thumb;

        public ThumbRowAdapter(Context context, Thumb thumb) {
            this.context = context;
            this.thumb = thumb;
            rows = thumb.getRows();
            
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the rows change.
            return position;
        }
        
        /**
         * Keeps the text view so that a recycled row can skip findViewById.
         */
        public static class ViewHolder {
            public final TextView tvText;

            public ViewHolder(View view) {
            	tvText = (TextView)view.findViewById(R.id.listText);
            }
        }

        
        
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	Thumb.Row row = rows.get(position);
            StringBuilder displayLabel;

            // A row view is inflated only when the list has none to recycle, and its holder is
            // stored as the view's tag for reuse.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.generic_listrow, parent, false);
                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

         // append the first name and name from the row data to the row text
                displayLabel = new StringBuilder(row.toString());
                displayLabel.append(" : ");
                if (!Util.isEmptyString(row.getRowData().get("first_name"))){
                	displayLabel.append(row.getRowData().get("first_name"));
                }
                if (!Util.isEmptyString(row.getRowData().get("name"))){
                	displayLabel.append(" ").append(row.getRowData().get("name"));
                }

                holder.tvText.setText(displayLabel.toString());
            return convertView;
        }

        

    }
    
}
