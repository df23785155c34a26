/*
 * Lets the user look up tractors on the server and open one of them. initUI is called once from
 * onCreate and sets up the search box and the list. A search action from the keyboard or the menu
 * runs RunSearchTask. If the intent carries a "params" extra, the box is hidden and
 * PopulateListTask runs instead. Both tasks fetch rows in the background and replace listTractors
 * and adapter, then on the UI thread attach the adapter and signal emptyListHandler when no rows
 * are present. Tapping a row runs HandleTractorListClickTask, which fetches that tractor's full
 * record and opens TractorActivity with it.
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
import com.tms.android.lib.models.RowTractor;
import com.tms.android.lib.parsers.TractorParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TractorSearchActivity extends LmeActivity {
		ListView listViewTractors;
		TractorAdapter adapter;
		/**
		 * Rows currently shown. The tasks replace the whole reference rather than editing it, and
		 * onPostExecute reads its size to decide whether to signal an empty result.
		 */
		List<RowTractor> listTractors = new ArrayList<RowTractor>();
		ProgressBar pb;
		EditText txtSearch;
		/**
		 * Launch intent, kept so PopulateListTask can read its "params" extra later.
		 */
		Intent i;
		/**
		 * Created with the activity on the UI thread, so messages sent to it from background code
		 * are handled on that thread.
		 */
		EmptyListHandler emptyListHandler = new EmptyListHandler();
		Handler uiHandler = new Handler();
		
		private void initUI() {
				setContentView(R.layout.activity_generic_search);
				
				i = getIntent();
				
				pb = (ProgressBar) findViewById(R.id.progressBar);
				pb.setVisibility(View.GONE);
				
				txtSearch = (EditText) findViewById(R.id.txtSearch);
				listViewTractors = (ListView) findViewById(R.id.searchListView);
				
				// adapter is still null here on first creation; a real one is attached only when a
				// search or populate task finishes.
				listViewTractors.setAdapter(this.adapter);
				listViewTractors.setClickable(true);
				
				txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				    @Override
				    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				        boolean handled = false;
				        // Only the keyboard's search action starts a query; other actions return
				        // false so the default handling still applies.
				        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				        	runSearch();
				            handled = true;
				        }
				        return handled;
				    }
				});
				
				Util.showSoftKeyboard(txtSearch, this);
				
				listViewTractors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						 @Override
						 public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							 // The row is read from the list view when it is tapped and handed
							 // to the task.
							 HandleTractorListClickTask task = new HandleTractorListClickTask();
							 task.selected = (RowTractor) listViewTractors.getItemAtPosition(position);
							 task.execute(position);
						 }
				});

				// With "params" present the list is filled at once from those parameters and the
				// search box is hidden, so no query is typed on this path.
				if (i.hasExtra("params")) {
					//we came from somewhere and should collect this info
					txtSearch.setVisibility(View.GONE);
					
					populateList();
				}
		}
				
		@Override
		public void onCreate(Bundle savedInstanceState) {  //Runs when activity is created.
				super.onCreate(savedInstanceState);
			    // All setup, including the possible PopulateListTask start, happens in initUI
			    // after super.onCreate.
			    initUI();
		}

		private void populateList() {
				new PopulateListTask().execute();
		}
		
		private void runSearch() {
				(new RunSearchTask()).execute();

				//hide the keyboard
				InputMethodManager in = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // execute only queues the task, so hiding the keyboard afterwards does not wait
                // for the request.
                in.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
			
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
				// Inflate the menu; this adds items to the action bar if it is present.
				this.getMenuInflater().inflate(R.menu.search_and_add, menu);
				
				MenuItem addButton = menu.findItem(R.id.menu_add);
				
				// The add button stays visible when META is null; it is hidden only when META
				// exists and denies the add action.
				if(ContextWrapper.META != null){
					if(!ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryTractor", "toolbar:addAction")){
						addButton.setVisible(false);
					}
				}
				
				return true;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
				// The local i declared under menu_add is in scope for the whole switch, so
				// menu_advanced_search reuses it and the field i is untouched.
				switch(item.getItemId()) {
					case R.id.menu_add:
						Intent i = new Intent(this,TractorActivity.class);
						i.putExtra("mode",0);
						startActivity(i);
						break;
					case R.id.menu_search:
						this.runSearch();
						break;
					case R.id.menu_advanced_search:
						i = new Intent(this,TractorActivity.class);
						i.putExtra("mode",3);
						startActivity(i);
						break;
				}
				
				// true is returned for every item, including ids no case matches.
				return true;
		}	
		

		
		/**
		 * Hides the progress bar; it touches a view, so it must run on the UI thread.
		 */
		class DismissProgressRunnable implements Runnable {
				@Override
				public void run() {
					pb.setVisibility(View.GONE);
				}
		}
		
		/**
		 * Shows the list it was built with. The tasks build a new adapter for each result instead
		 * of changing that list in place.
		 */
		static class TractorAdapter extends BaseAdapter {
				Context context;
				List<RowTractor> tractors;

				public TractorAdapter(Context context, List<RowTractor> tractors) {
						this.context = context;
						this.tractors = tractors;
				}

				@Override
				public int getCount() {
						return tractors.size();
				}

				@Override
				public Object getItem(int position) {
						return tractors.get(position);
				}

				@Override
				public long getItemId(int position) {
						// The position doubles as the id, so ids are not stable across result
						// sets.
						return position;
				}
				
				public static class ViewHolder {
						public final TextView tvText;

						public ViewHolder(View view) {
								tvText = (TextView) view.findViewById(R.id.listText);
						}
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
						RowTractor  tractor = tractors.get(position);
						ViewHolder holder;
						
						// Rows are recycled: a layout is inflated only when convertView is null,
						// and its ViewHolder is stored as the tag so reuse skips findViewById.
						if(convertView==null) {
								LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								convertView = inflater.inflate(R.layout.generic_listrow, parent, false);
								
								holder = new ViewHolder(convertView);
								convertView.setTag(holder);
						} else {
								holder = (ViewHolder) convertView.getTag();
						}
						
						// Row text is whatever RowTractor.toString returns.
						holder.tvText.setText(tractor.toString());
				
						return convertView;
				}
		}
		
		/**
		 * Run the search specified by the search bar
		 *
		 */
		class RunSearchTask extends AsyncTask<Void,Void,Void> {
				@Override
				protected void onPreExecute() {
						pb.setVisibility(View.VISIBLE);
				}
				
				@Override
				protected Void doInBackground(Void... params) {
						String query = "";
						try{
							// The query is URL-encoded as UTF-8; if encoding throws, the raw text
							// is used instead.
							query = URLEncoder.encode(txtSearch.getText().toString(),"UTF-8");
						}catch(Exception e){
							query = txtSearch.getText().toString();
						}
						
						HashMap<String,String> qparams = new HashMap<String,String>();
						qparams.put("q",query);
						
						// Rows are filled only for a non-empty body with a status below 400.
						// Otherwise listTractors and adapter stay empty, so earlier rows are not
						// shown again.
						listTractors = new ArrayList<RowTractor>();
						adapter = new TractorAdapter(TractorSearchActivity.this, listTractors);
						try {
						HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/tractors", qparams);
						
						if (!request.isBodyEmpty()) {
								if(request.code() < 400){
									//only parse successful responses
									TractorParser tParser = new TractorParser(TractorParser.TRACTOR_LIST);				
									listTractors = tParser.parseDataSet(request.body());
									// The fresh adapter is attached to the view only in
									// onPostExecute, on the UI thread.
									adapter = new TractorAdapter(TractorSearchActivity.this, listTractors);
								}
						}
						} catch (HttpRequest.HttpRequestException e) {
							Log.e(Util.getTag(getApplicationContext()), "Unable to load search results");
						}
				
						return null;
				}
						
				@Override
				protected void onPostExecute(Void obj) {
						pb.setVisibility(View.GONE);
						listViewTractors.setAdapter(adapter);
						
						// Emptiness is judged from listTractors, which after a failed request
						// is empty.
						if(listTractors.size()==0){
							//the list is empty!
							emptyListHandler.sendEmptyMessage(0);
						}
				}
				
		}
		
		class PopulateListTask extends AsyncTask<Void,Void,Void> {
				boolean emptySignalled = false;
				
				@Override
				protected void onPreExecute() {
						pb.setVisibility(View.VISIBLE);
				}
				
				@Override
				protected Void doInBackground(Void... nothing) {
						// The cast assumes the extra is a HashMap of strings; any other type
						// throws ClassCastException here.
						HashMap<String,String> qparams = (HashMap<String,String>)i.getSerializableExtra("params");
						
						try {
						HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/tractors/search", qparams, null);
						
						// As in RunSearchTask, only a non-empty body with a status below 400
						// is parsed.
						if (!request.isBodyEmpty() && request.code() < 400) {				
								TractorParser tParser = new TractorParser(TractorParser.TRACTOR_LIST);				
								listTractors = tParser.parseDataSet(request.body());
								adapter = new TractorAdapter(TractorSearchActivity.this, listTractors);
								
						}else if(request.code() == 204){
							emptyListHandler.sendEmptyMessage(0);
							emptySignalled = true;
						}
						} catch (HttpRequest.HttpRequestException e) {
							Log.e(Util.getTag(getApplicationContext()), "Unable to load tractor list");
						}
				
						return null;
				}
						
				@Override
				protected void onPostExecute(Void obj) {
						pb.setVisibility(View.GONE);
						listViewTractors.setAdapter(adapter);
						
						if(listTractors.size()==0 && !emptySignalled){
							//the list is empty!
							emptyListHandler.sendEmptyMessage(0);
						}
				}
				
		}
		
		class HandleTractorListClickTask extends
				AsyncTask<Integer, Void, List<RowTractor>> {
			RowTractor selected;
			
			@Override
			protected void onPreExecute() {
				pb.setVisibility(View.VISIBLE);
			}

			@Override
			protected List<RowTractor> doInBackground(Integer... position) {
				// The tractor was taken from the list that was on screen when the row was tapped.
				RowTractor tractor = selected;
				try {
					
					HashMap<String,String> qparams = new HashMap<String,String>();
					qparams.put("includeComments", "true");
					
					//get the full record from the server
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/tractors/"+tractor.getId(), qparams);
					
					// Null is returned for an empty body, a status of 400 or more, or any
					// exception; onPostExecute turns that into a toast.
					if(!request.isBodyEmpty() && request.code()<400){
						TractorParser tParser = new TractorParser(TractorParser.TRACTOR_DETAIL);
						// At most we should have one record set in this list
						return tParser.parseDataSet(request.body());
					}
						
				} catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
				}

				return null;
			}

			@Override
			protected void onPostExecute(List<RowTractor> tractor) {			
				pb.setVisibility(View.GONE);				
				// Only the first parsed record is sent, as the "data" extra, together with mode 2.
				if ((tractor != null) && (tractor.size() > 0)) {
					Intent tractorActivity = new Intent();
					tractorActivity.setClass(getApplicationContext(), TractorActivity.class);
					tractorActivity.putExtra("data", tractor
							.get(0));
					tractorActivity.putExtra("mode", 2);
					// "addCommentEnabled" is added only when META is present; otherwise the extra
					// is absent.
					if(ContextWrapper.META != null)
						tractorActivity.putExtra("addCommentEnabled", ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryTractor", "commentsGrid:buttonAdd"));
					startActivity(tractorActivity);
				} else {
					Toast.makeText(TractorSearchActivity.this,
							"Unable to parse tractor records.",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
}
