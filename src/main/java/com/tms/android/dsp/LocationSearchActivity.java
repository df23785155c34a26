/*
 * Searches locations on the server and lets the user open one of them. A search starts either from
 * the keyboard's search action or the menu search button with a "q" query, or at once in onCreate
 * when the launching intent carries an advanced-search "params" map. GetLocationListTask fetches
 * and parses the list in the background, then replaces the shared listLocations and installs a
 * fresh adapter. Tapping a row runs GetLocationDetailsTask, which reloads that location with
 * comments and contacts and starts LocationActivity with the result. The progress bar is shown at
 * the start of each task and hidden when it finishes.
 */
package com.tms.android.dsp;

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

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowLocation;
import com.tms.android.lib.parsers.LocationParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocationSearchActivity extends LmeActivity implements AdapterView.OnItemClickListener{
	ListView listViewLocations;
	EditText txtSearch;
	/**
	 * Reassigned, not appended to, by each finished search, so it always holds only the latest
	 * result set; an empty-body request leaves the previous list in place, a failed one empties it.
	 */
	List<RowLocation> listLocations = new ArrayList<RowLocation>();
	/**
	 * Stays null until the first search completes, so the list view starts out with no adapter;
	 * item clicks read rows back through it by position.
	 */
	LocationAdapter adapter;
	ProgressBar pb;
	/**
	 * Receives message 0 whenever a search ends with no rows.
	 */
	EmptyListHandler emptyListHandler = new EmptyListHandler();
	Handler uiHandler = new Handler();
	Intent i;
	
	static class LocationAdapter extends BaseAdapter {
		Context context;
		List<RowLocation> locations;
		
		public LocationAdapter(Context context, List<RowLocation> items) {
			this.context = context;
			this.locations = items;
		}

		/*view holder for a list row*/
        static public class ViewHolder {
        	public final TextView tvText;

            public ViewHolder(View view) {
            	tvText = (TextView) view.findViewById(R.id.listText);
            }
        }

		@Override
		public int getCount() {
			return locations.size();
		}

		@Override
		public Object getItem(int i) {
			return locations.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as its id, so ids are only stable until the next search
			// replaces the list.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			ViewHolder holder;
            RowLocation location = (RowLocation) getItem(i);
            
			// A null view means no recycled row is available, so the row is inflated and its
			// holder stored as the tag; recycled rows reuse that holder and skip the findViewById
			// lookup.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.generic_listrow, parent, false);
				holder = new ViewHolder(view);
            	view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}
			
			// The row text is whatever RowLocation.toString returns.
			holder.tvText.setText(location.toString());
			return view;			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_generic_search);
				
		i = getIntent();
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		
		listViewLocations = (ListView) findViewById(R.id.searchListView);
		listViewLocations.setClickable(true);
		// adapter is still null here, so this call leaves the list empty until onPostExecute
		// installs a real adapter.
		listViewLocations.setAdapter(adapter);
		listViewLocations.setOnItemClickListener(this);
						
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action starts a search; other editor actions return
				// false so the system can handle them.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					runSearch(txtSearch);
					handled = true;
				}
				return handled;
			}
		});
		
		Util.showSoftKeyboard(txtSearch, LocationSearchActivity.this);
		
		//advanced search
		if (i.hasExtra("params")) {
			txtSearch.setVisibility(View.GONE);
			new GetLocationListTask().execute((HashMap<String, String>)i.getSerializableExtra("params"));
		}
	}
	
	class GetLocationListTask extends AsyncTask<HashMap<String, String>, Void, Void>{
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}
						
		@SafeVarargs
		@Override
		protected final Void doInBackground(HashMap<String, String>... params) {			
			try {
				// Only the first map passed to execute is used.
				HashMap<String, String> qParams = params[0];
				HttpRequest req;
				//standard query
				if (qParams.containsKey("q")) {
					req = TmsHttpRequest.get(LocationSearchActivity.this.getApplicationContext(), "/locations", qParams);
				}
				//advanced search
				else {
					req = TmsHttpRequest.get(LocationSearchActivity.this.getApplicationContext(), "/locations/search", qParams, null);   
				}
	
				if (!req.isBodyEmpty()) {
					LocationParser parser = new LocationParser(LocationParser.LOCATION_LIST);
					// Written on the background thread and read in onPostExecute on the UI thread;
					// AsyncTask runs onPostExecute after doInBackground returns, so the read sees
					// this value.
					listLocations = parser.parseDataSet(req.body());
				}
			}
			
			catch (Exception e) {
				// Any failure, including parsing, is only logged, and the task still finishes
				// normally with an empty list, so earlier results are not shown.
				Log.d(Util.getTag(getApplicationContext()), "Unable to get locations list");
				listLocations = new ArrayList<RowLocation>();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pb.setVisibility(View.GONE);
			// A new adapter is built around the current list on each search rather than notifying
			// the old one, because listLocations now points to a different list object.
			adapter = new LocationAdapter(LocationSearchActivity.this, listLocations);
			
			listViewLocations.setAdapter(adapter);
			
			if (listLocations.size() == 0) {
				emptyListHandler.sendEmptyMessage(0);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		
		// The row position is passed on, and the task looks the row up in the adapter.
		GetLocationDetailsTask task = new GetLocationDetailsTask();
		task.execute(pos);
	}

	/**
	 * Loads the details of the selected location and opens it.
	 */
	class GetLocationDetailsTask extends AsyncTask<Integer, Void, RowLocation> {
		LocationAdapter taskAdapter;

		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
			taskAdapter = adapter;
		}

		@Override
		protected RowLocation doInBackground(Integer... params) {
			String id = null;
			// Reads the row by the clicked position from the adapter that was shown when the row
			// was tapped.
			RowLocation location = (RowLocation) taskAdapter.getItem(params[0]);
			if (location != null) {
				id = location.getId();
				
				HashMap<String, String> qParams = new HashMap<String, String>();
				// Asks the server to include the location's comments and contacts in the detail
				// response.
				qParams.put("includeComments", "true");
				qParams.put("includeContacts", "true");
				
				try {
					HttpRequest req;
					try {
						// The id is URL-encoded so characters such as spaces or slashes stay inside
						// one path segment; if UTF-8 were unavailable the raw id is used instead.
						req = TmsHttpRequest.get(getApplicationContext(), "/locations/" + URLEncoder.encode(id, "UTF-8"), qParams);
					}
					catch (UnsupportedEncodingException e) {
						req = TmsHttpRequest.get(getApplicationContext(), "/locations/" + id, qParams);
					}
					
					if (!req.isBodyEmpty()) {
						LocationParser parser = new LocationParser(LocationParser.LOCATION_DETAILS);
					
						List<RowLocation> result = parser.parseDataSet(req.body());
						// Only the first parsed row is returned; a null or empty parse result yields
						// null, and onPostExecute then opens nothing.
						if (result != null && result.size() > 0) {
							return result.get(0);
						}
						
					}
				}
				catch (HttpRequest.HttpRequestException e) {
					Log.d(Util.getTag(getApplicationContext()), "Unable to get location details");
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(RowLocation result) {
			
			pb.setVisibility(View.GONE);
			if (result != null) {
				Intent newIntent = new Intent();
				newIntent.setClass(getApplicationContext(), LocationActivity.class); 
				
				newIntent.putExtra("data", result);
				newIntent.putExtra("mode", 2);
				// The add-comment flag comes from the permission check on the location entry's
				// comment grid and travels to LocationActivity as a boolean extra.
				newIntent.putExtra("addCommentEnabled", ContextWrapper.META == null ||
						ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.EntryLocation",
								"commentsGrid:buttonAdd"));
				startActivity(newIntent);
			}
					
		}
	
	}
			
	/**
	 * Hides the progress bar.
	 */
	class DismissProgressRunnable implements Runnable{
		@Override
		public void run() {
			pb.setVisibility(View.GONE);
			
		}
		
	}
	
	private void runSearch(EditText txt) {
		String txtVal = "";
		
		try {
			// The text is URL-encoded before it goes into the "q" parameter, so "a b" becomes
			// "a+b"; on an encoding error the raw text is used.
			txtVal = URLEncoder.encode(txt.getText().toString(), "UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			txtVal = txt.getText().toString();
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("q", txtVal);
		new GetLocationListTask().execute(params);
		// Hides the soft keyboard after the search starts so the results are visible.
		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(txt.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_and_add, menu);
		//Enable/disable add button
		MenuItem addButton = menu.findItem(R.id.menu_add);
		// The add action is hidden only when META exists and denies the toolbar add action; with
		// META null the button stays visible.
		if (ContextWrapper.META != null && !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.EntryLocation", "toolbar:addAction")) {
			addButton.setVisible(false);
		}
		return true;
	}
	
	/**
	 * Every item, including ones not listed here, reports itself handled by returning true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add:
			Intent newIntent = new Intent(this, LocationActivity.class);
			// Opens LocationActivity with mode 0 for a new location and with mode 3 for the
			// advanced search menu item.
			newIntent.putExtra("mode", 0);
			startActivity(newIntent);
			break;
		case R.id.menu_advanced_search:
			Intent advIntent = new Intent(this, LocationActivity.class);
			advIntent.putExtra("mode", 3);
			startActivity(advIntent);
			break;
		case R.id.menu_search:
			//menu search button can just run search
			runSearch(txtSearch);
			break;
		}
		return true;
	}
}
