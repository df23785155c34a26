/*
 * Searches EDI orders on the server and opens the one the user taps. It has three ways to start:
 * an express search runs at once with the stored current user, a typed search sends the trimmed
 * text as "q", and a "params" extra runs /ediOrder/search with the text box hidden. Every request
 * runs on its own worker thread and is parsed with EdiOrderParser. UI changes (swapping the
 * adapter, hiding the progress bar) are posted back through uiHandler. listOrders and adapter are
 * replaced with new objects on each search, not cleared, and a tapped row is fetched in full by id
 * before EdiOrderActivity opens.
 */
package com.tms.android.edi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.tms.android.models.RowEdiOrder;
import com.tms.android.parsers.EdiOrderParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EdiSearchActivity extends LmeActivity {

	ListView listViewOrders;
	EditText txtSearch;
	EdiOrderAdapter adapter;
	Intent i;
	ProgressBar pb;
	boolean isExpressSearch;
	
	/**
	 * Reassigned by the worker threads and then read inside the runnables they post, so the size
	 * check sees the list from that same search.
	 */
	List<RowEdiOrder> listOrders = new ArrayList<RowEdiOrder>();
	
	/**
	 * Built during field setup, so it is bound to the main looper and its posted runnables can
	 * touch views.
	 */
	Handler uiHandler = new Handler();
	EmptyListHandler emptyListHandler = new EmptyListHandler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_search);
		
		i = getIntent();
		// The launching intent must carry extras, because getExtras() is dereferenced directly.
		isExpressSearch = i.getExtras().getBoolean("isExpressSearch");
		pb = (ProgressBar)findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		txtSearch = (EditText)findViewById(R.id.txtSearch);
		listViewOrders = (ListView) findViewById(R.id.searchListView);
		
		txtSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the field wipes the previous query so a new one can be typed.
				txtSearch.setText("");
			}
		});
		
		// pressing "search" on the soft keyboard runs the search
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					runSearch(txtSearch, listViewOrders, isExpressSearch);
					return true;
				}
				return false;
			}
		});
		
		// pop up the soft keyboard
		Util.showSoftKeyboard(txtSearch,this);
		// adapter is still null at this point, so the list is empty until a search posts a filled
		// adapter.
		listViewOrders.setAdapter(adapter);
		
		listViewOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				final RowEdiOrder order = (RowEdiOrder)listViewOrders.getItemAtPosition(position);
				pb.setVisibility(View.VISIBLE);
				
				final Thread t = new Thread() {
					
					public void run() {
						Looper.prepare();
						try {
							HttpRequest request = TmsHttpRequest.get(getApplicationContext(),"/ediOrder/" + order.getString("id"), null);
							if (!request.isBodyEmpty()) {
								EdiOrderParser parser = new EdiOrderParser(EdiOrderParser.EDI_ORDER_DETAIL);
								final List<RowEdiOrder> singleOrder = parser.parseDataSet(request.body());
								
								if (!singleOrder.isEmpty())
								uiHandler.post(new Runnable() {

									@Override
									public void run() {
										// open the order activity and pass the order via the intent
										Intent orderActivity = new Intent();
										orderActivity.setClass(getApplicationContext(), EdiOrderActivity.class);
										// Only the first parsed order is handed on, together with
										// the express flag so the next screen knows how it was
										// reached.
										orderActivity.putExtra("data", singleOrder.get(0));
										orderActivity.putExtra("isExpressSearch", isExpressSearch);
										
										pb.setVisibility(View.GONE);
										startActivity(orderActivity);
									}
								});
							}
						} catch (Exception e) {
							Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
						}
						// Posted on every path, including an empty body or a parse failure, so the
						// spinner never stays visible.
						uiHandler.post(new DissmissProgressRunnable());
					}
				};
				t.start();
			}
			
		});
		
		// if this is an express search, automatically run the search
		if (isExpressSearch) {
			runSearch(txtSearch, listViewOrders, isExpressSearch);
		}
		// otherwise, if search parameters were passed in, run the expanded query
		else if (i.hasExtra("params")) {
			txtSearch.setVisibility(View.GONE);
			populateList();
		}
	}	
	
	private void runSearch(final EditText txtSearch, final ListView listViewOrders, final boolean isExpressSearch) {
			
		pb.setVisibility(View.VISIBLE);
		
		final Thread t = new Thread() {
			
			public void run() {
				Looper.prepare();
				
				String query;
				try {
					// Falls back to the raw trimmed text if encoding throws.
					query = URLEncoder.encode(txtSearch.getText().toString().trim(),"UTF-8");
				} catch (Exception e) {
					query = txtSearch.getText().toString().trim();
				}
			
				HashMap<String, String> params = new HashMap<String, String>();
				HttpRequest request;
				try {
				// Express mode ignores the typed text and sends the "currentUser" preference, or
				// null if it was never stored.
				if (isExpressSearch)
				{
					params.put("userId", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("currentUser", null));
					request = TmsHttpRequest.get(getApplicationContext(), "/ediOrder/ltx", params);
				}
				else
				{
					params.put("q", query);
					request = TmsHttpRequest.get(getApplicationContext(), "/ediOrder/", params);
				}
				
					// An empty body leaves the previous results on screen and sends no empty-list
					// message.
					if (!request.isBodyEmpty()) {
						EdiOrderParser parser = new EdiOrderParser(EdiOrderParser.EDI_ORDER_LIST);
						listOrders = parser.parseDataSet(request.body());

						// The adapter is built on the worker thread but attached only on the UI
						// thread, through the post below.
						adapter = new EdiOrderAdapter(EdiSearchActivity.this, listOrders);
						
						uiHandler.post(new Runnable() {
				
							@Override
							public void run() {
								listViewOrders.setAdapter(adapter);
								// The empty-list message is sent only when the body parsed to zero
								// rows.
								if (listOrders.size() == 0)
									emptyListHandler.sendEmptyMessage(0);
							}
						});
					}
				
				} catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
				}
				uiHandler.post(new DissmissProgressRunnable());
			}
		};
		t.start();

        // The keyboard is hidden right away on the calling thread and does not wait for the search
        // to finish.
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void populateList() {
		
		// The "params" extra must be a HashMap<String, String>; the cast is not checked.
		@SuppressWarnings("unchecked")
		final HashMap<String, String> params = (HashMap<String, String>)i.getSerializableExtra("params");
		
		pb.setVisibility(View.VISIBLE);
		
		final Thread t = new Thread() {
				
				public void run() {
					Looper.prepare();
					
					try {
					final HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/ediOrder/search", params, null);
							
					if (!request.isBodyEmpty()) {
						EdiOrderParser parser = new EdiOrderParser(EdiOrderParser.EDI_ORDER_LIST);
						listOrders = parser.parseDataSet(request.body());
						adapter = new EdiOrderAdapter(EdiSearchActivity.this, listOrders);

						uiHandler.post(new Runnable() {

							@Override
							public void run() {						
								listViewOrders.setAdapter(adapter);
								if (listOrders.size() == 0)
									emptyListHandler.sendEmptyMessage(0);
							}
						});
					}
					else if (request.code() == 204)
						emptyListHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
					}
					
					uiHandler.post(new DissmissProgressRunnable());
				}
			};
			
			t.start();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edi_order_search, menu);
        
        // Items in the group for service version 5 are hidden when the server reports an older
        // version.
        if(ContextWrapper.SERVICE_VERSION < 5)
        	menu.setGroupVisible(R.id.menuGroup_edi_order_search_5, false);
        
        // Refresh makes sense only for express searches, which rerun the same user-based query.
        if (!isExpressSearch)
        	menu.setGroupVisible(R.id.menuGroup_refresh, false);
        
        return true;
    }
	
	/**
	 * Shared by all three worker paths to hide the progress bar from the UI thread.
	 */
	class DissmissProgressRunnable implements Runnable {
		
		@Override
		public void run() {
			pb.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.menu_advanced_search:	{
				// This local i shadows the field holding the launch intent.
				Intent i = new Intent(this, EdiOrderActivity.class);
				i.putExtra("searchMode", true);
				i.putExtra("mode", 3);

  				startActivity(i);
				break;
			}
		
			case R.id.menu_search: {
				runSearch(txtSearch, listViewOrders, isExpressSearch);
				break;
			}
			
			case R.id.menu_refresh: {
				// Repeats the menu rule, so refresh does nothing outside express mode even if it
				// were shown.
				if(isExpressSearch)
					runSearch(txtSearch, listViewOrders, isExpressSearch);
				break;
			}
		}
		
		return true;
	}
}
