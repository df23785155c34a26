/*
 * Lets the user search carriers by free text, or runs a preset search at once when the launching
 * intent carries a "params" map, and lists the matches. Tapping a row fetches that carrier's full
 * record, with comments and contacts, and opens CarrierActivity to show it. Each network call runs
 * in an AsyncTask: doInBackground replaces the shared listCarriers and adapter fields, and
 * onPostExecute attaches the adapter, hides the progress bar and signals an empty list. The
 * options menu adds search, advanced search and add entries, and the add entry is subject to a
 * permission check.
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
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowPayee;
import com.tms.android.lib.parsers.PayeeParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CarrierSearchActivity extends LmeActivity {

	EditText txtSearch;
	CarrierAdapter adapter;
	ListView listViewCarriers;
	Intent i;
	/**
	 * Starts as an empty list, so the size checks in onPostExecute have a list to read even when
	 * no request has filled it yet; each task swaps in a new list rather than changing this one.
	 */
	List<RowPayee> listCarriers = new ArrayList<RowPayee>();
	ProgressBar pb;
	EmptyListHandler emptyListHandler = new EmptyListHandler();
	Handler uiHandler = new Handler();
	
	private void initUI() {
		setContentView(R.layout.activity_generic_search);
		
		i = getIntent();
		
		pb = (ProgressBar)findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
		txtSearch = (EditText)findViewById(R.id.txtSearch);
		listViewCarriers = (ListView)findViewById(R.id.searchListView);
		listViewCarriers.setClickable(true);
		// The adapter is still unset at this point, so the list shows nothing until a task assigns
		// one and attaches it.
		listViewCarriers.setAdapter(adapter);
		txtSearch.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event)
            {
                // Only the keyboard's search action starts a query; any other action returns false
                // so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    runSearch(txtSearch, listViewCarriers);

                    return true;
                }

                return false;
            }
        });
		
		Util.showSoftKeyboard(txtSearch, this);
		
		listViewCarriers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The row is read from the list view when it is tapped and handed to the task.
				ListViewCarriersTask task = new ListViewCarriersTask();
				task.selected = (RowPayee) listViewCarriers.getItemAtPosition(position);
				task.execute(position);
			}
		});
		
		// A preset "params" map hides the search box and loads results straight away instead of
		// waiting for typed input.
		if(i.hasExtra("params")){
			txtSearch.setVisibility(View.GONE);
			populateList();
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initUI();
	}

	private void runSearch(EditText txtSearch, ListView listViewCarriers){
    	// The task reads the search text from the field itself, and the keyboard is hidden using
    	// that field's window token.
    	new RunSearchTask().execute();;
		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
	
	private void populateList(){
		new PopulateListTask().execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_and_add, menu);
        MenuItem addButton = menu.findItem(R.id.menu_add);
        // The add entry is hidden only when META exists and denies the "toolbar:addAction"
        // permission; with no META it stays visible.
        if(ContextWrapper.META != null){
        	if(!ContextWrapper.META.isAllowed("com.tms.client.loadmaster.brdsp.EntryCarrierPayee", "toolbar:addAction")){
        		addButton.setVisible(Boolean.FALSE);
        	}
        }
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_search:
				runSearch(txtSearch, listViewCarriers);
				break;
				
			case R.id.menu_advanced_search:
				// CarrierActivity handles advanced search, add and detail view, told apart only by
				// the "mode" extra: 3 here, 0 for add, and 2 for a fetched carrier.
				Intent intentSearchCriteria = new Intent(this, CarrierActivity.class);
				intentSearchCriteria.putExtra("mode", 3);
				startActivity(intentSearchCriteria);
				break;
			
			case R.id.menu_add:
				Intent intentAdd = new Intent(this, CarrierActivity.class);
				intentAdd.putExtra("mode", 0);
				startActivity(intentAdd);
				break;
			
			default:
				break;
		}
		// Every item is reported as handled, including ids that no case matches.
		return true;
	}
	
	/**
	 * Shows the list it was given without copying it, using each RowPayee's toString as the row
	 * text.
	 */
	static class CarrierAdapter extends BaseAdapter{
		Context context;
		List<RowPayee> carriers;
			
		public CarrierAdapter(Context context, List<RowPayee> carriers) {
			this.context = context;
			this.carriers = carriers;
		}
		
		@Override
		public int getCount() {
			return carriers.size();
		}

		@Override
		public Object getItem(int position) {
			return carriers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowPayee carrier = carriers.get(position);
			ViewHolder holder;
			// The ViewHolder is stored in the row's tag, so findViewById runs only when a row is
			// first inflated and recycled rows reuse it.
			if(convertView== null){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.generic_listrow, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tvText.setText(carrier.toString());
			
			return convertView;
		}
		
		public static class ViewHolder{
			TextView tvText;
			
			public ViewHolder(View view){
				tvText = (TextView) view.findViewById(R.id.listText);
			}
		}
	}
	
	class PopulateListTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... param) {
			// The map from the "params" extra is passed unchanged as the query of the
			// /carriers/search request.
			HashMap<String, String> params = (HashMap<String, String>)i.getSerializableExtra("params"); 
			try {
			HttpRequest request = TmsHttpRequest.get(
					getApplicationContext(),
					"/carriers/search", params, null);
        	// An empty body or an error status leaves listCarriers and adapter as they were;
        	// onPostExecute reports an empty list.
        	if(!request.isBodyEmpty() && request.code() < 400){
        		// Both list searches construct the parser with 2, while the detail fetch uses 1.
        		PayeeParser parser = new PayeeParser(PayeeParser.CARRIER_LIST);
    			listCarriers = parser.parseDataSet(request.body());
    			adapter = new CarrierAdapter(CarrierSearchActivity.this, listCarriers);
        	}
			} catch (HttpRequest.HttpRequestException e) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to load carriers");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			pb.setVisibility(View.GONE);
			listViewCarriers.setAdapter(adapter);
			// The size is checked after the adapter is attached, so it applies to whatever list is
			// current, including the initial empty one.
			if(listCarriers.size() == 0){
				emptyListHandler.sendEmptyMessage(0);
			}
		}
	}
	
	class RunSearchTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... param) {
			String query = "";
			try{
				// The text is URL-encoded before being sent as the "q" parameter, so "a b" goes
				// out as "a+b"; if encoding throws, the raw text is sent instead.
				query = URLEncoder.encode(txtSearch.getText().toString(), "UTF-8");
			} catch (Exception ex){
				query = txtSearch.getText().toString();
			}
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("q", query);
			try {
			HttpRequest request = TmsHttpRequest.get(
					getApplicationContext(),
					"/carriers", params);
        	if(!request.isBodyEmpty()){
        		PayeeParser cParser = new PayeeParser(PayeeParser.CARRIER_LIST);
        		listCarriers = cParser.parseDataSet(request.body());
    			adapter = new CarrierAdapter(CarrierSearchActivity.this, listCarriers);
        	} else {
        		listCarriers = new ArrayList<RowPayee>();
    			adapter = new CarrierAdapter(CarrierSearchActivity.this, listCarriers);
        	}
			} catch (HttpRequest.HttpRequestException e) {
				Log.e(Util.getTag(getApplicationContext()), "Unable to load search results");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			pb.setVisibility(View.GONE);
			listViewCarriers.setAdapter(adapter);
			if(listCarriers.size() == 0){
				emptyListHandler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Only hides the progress bar, in a form that can be posted to a Handler.
	 */
	class DismissProgressRunnable implements Runnable{
		@Override
		public void run(){
			pb.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fetches the full data set for a clicked row on the list, including its comments and contacts.
	 */
	class ListViewCarriersTask extends AsyncTask<Integer, Void, List<RowPayee>>{
		RowPayee selected;

		@Override
		protected void onPreExecute(){
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<RowPayee> doInBackground(Integer... position){
			List<RowPayee> carrier = null;
			// The row was taken from the list that was on screen when it was tapped.
			RowPayee payee = selected;
			try{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("includeComments", "true");
				params.put("includeContacts", "true");
				HttpRequest request = TmsHttpRequest.get(
						getApplicationContext(),
						"/carriers/" + URLEncoder.encode(payee.getId(), "UTF-8"), params);
				if(!request.isBodyEmpty()){
					PayeeParser cParser = new PayeeParser(PayeeParser.CARRIER_DETAIL);
					carrier = cParser.parseDataSet(request.body());
				}
			} catch(Exception ex){
				Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
			}
			return carrier;
		}

		@Override
		protected void onPostExecute(List<RowPayee> carrier){
			pb.setVisibility(View.GONE);
			// Only the first parsed record is passed on; a null or empty result shows a retry
			// toast instead of opening the screen.
			if(carrier != null && carrier.size() > 0){
				Intent carrierActivity = new Intent();
				carrierActivity.setClass(getApplicationContext(), CarrierActivity.class);
				carrierActivity.putExtra("data", carrier.get(0));
				carrierActivity.putExtra("mode", 2);
				// Whether comments may be added is decided here from the "commentsGrid:buttonAdd"
				// permission and passed along as an extra.
				carrierActivity.putExtra("addCommentEnabled", ContextWrapper.META == null || ContextWrapper.META.isAllowed("com.tms.client.loadmaster.brdsp.EntryCarrierPayee", "commentsGrid:buttonAdd"));
				startActivity(carrierActivity);
			} else {
				Toast.makeText(CarrierSearchActivity.this, "Unable to get carrier details. Please try again.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
