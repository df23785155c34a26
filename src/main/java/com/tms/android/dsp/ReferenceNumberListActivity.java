/*
 * Lists a stop's reference numbers and lets the user open, add, edit or delete them, then returns
 * the whole edited list to the caller. The list comes from the stop's "referenceNumbers" child
 * rows when present. Otherwise it is fetched from the server on a worker thread and parsed, and
 * the adapter is attached on the UI thread through the shared handler. Tapping a row or the add
 * menu opens ReferenceNumberActivity with a "position" string; its result reaches refreshRefnos,
 * which adds, replaces or removes a row and rebuilds the adapter. The send menu, and the back key
 * outside display mode, return listRefnos as the "result" extra.
 */
package com.tms.android.dsp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.TableRow;
import com.tms.android.parsers.ReferenceNumberParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ReferenceNumberListActivity extends LmeActivity implements AdapterView.OnItemClickListener{

	/**
	 * Static, so the first onCreate creates it on the main thread and later instances reuse it;
	 * runnables posted to it run on that thread.
	 */
	static Handler handler;	//Used for the runnable
    ProgressDialog pd;		//Displayed while loading data
    
    /**
     * Taken from the "mode" extra, with 2 as the default. In mode 2 rows open read-only and the
     * menu is hidden; any other value allows edits and collects their results.
     */
    static int MODE; //Read only(edit) or editable (search)
    
    /**
     * Starts empty so the send and back paths always have a list to return; it is replaced by the
     * stop's child rows or by the parsed server list.
     */
    List<TableRow> listRefnos = new ArrayList<TableRow>();		//The list that is returned
    ListView list;								//The actual displayed list
    ReferenceNumberAdapter adapter;
    RowStop stop;
    
    EmptyListHandler emptyListHandler = new EmptyListHandler();
    
    
    /**
     * When true, the fetch URL uses "/ediStops/" instead of "/stops/".
     */
    boolean isEdiStop = false;
    
    static final int ADD_REQUEST = 0;		// The request code
	
	
    /**
     * A runnable to use with handler to dismiss the progress dialog in the UI thread
     */
	private Runnable dismissPDRunnable = new Runnable() {
	    public void run() {	      	       	
	    	pd.dismiss();
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list);
		
		if (handler == null) handler = new Handler();
		
		
		final Intent i = getIntent();
		
		stop = (RowStop)i.getExtras().getSerializable("stop");
		if(i.hasExtra("isEdiStop")){
			isEdiStop = i.getExtras().getBoolean("isEdiStop");
		}
		MODE = i.getIntExtra("mode", 2);
		
		
		list = (ListView) findViewById(R.id.listView);
		list.setClickable(true);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		// When the stop already carries reference numbers, no network request is made.
		if (stop.getChildRows().containsKey("referenceNumbers")) {
			listRefnos = (ArrayList<TableRow>)stop.getChildRows().get("referenceNumbers");
			adapter = new ReferenceNumberAdapter(this, listRefnos);
			list.setAdapter(adapter);
		} else {
			populateRefnos(list);
		}

	}//End onCreate
	
	private void populateRefnos(final ListView listView) {
    	        
    	//Show the progress dialog
        pd = ProgressDialog.show(this, "", "Searching for reference numbers" , true);
        
    	// The request runs off the UI thread. Looper.prepare gives this thread a message queue of
    	// its own.
    	Thread t = new Thread() {
    		public void run() {
    			Looper.prepare();//For Preparing Message Pool for the child Thread
    			
				HttpRequest request = null;
		    	
				String url;
				
				if(isEdiStop) url = "/ediStops/";
				else url = "/stops/";

				String stopId;
				// The id is URL-encoded for use in the path; if encoding throws, the raw id is
				// used instead.
				try{ stopId = URLEncoder.encode(stop.getString("id"), "UTF-8"); }
				catch (Exception e) { stopId = stop.getString("id"); }

				try {
				request = TmsHttpRequest.get(getApplicationContext(),  url + stopId + "/referenceNumbers", null);
				    				    	
		    	// An empty body leaves the list and adapter as they were, but the progress dialog
		    	// is still dismissed below.
		    	if(!request.isBodyEmpty()){
		    		
		    		ReferenceNumberParser parser = new ReferenceNumberParser();
		    		listRefnos = parser.parseDataSet(request.body());
		    			    		
		    		adapter = new ReferenceNumberAdapter(ReferenceNumberListActivity.this, listRefnos);
		    		
		    		// The adapter is attached on the UI thread through the handler. An empty
		    		// parsed list also sends message 0 to the empty-list handler.
		    		handler.post(new Runnable() {
		    			public void run() {
		    				listView.setAdapter(adapter);
		    				if (listRefnos.size() == 0) {
		    					emptyListHandler.sendEmptyMessage(0);
		    				}
		    			}
		    		});
	
		    	}
				} catch (HttpRequest.HttpRequestException e) {
					// The list stays as it was; the dialog is still dismissed below.
				}
		    	// Posted after the adapter runnable, so the dialog closes after the list is set.
		    	// This runs whether or not the body was empty.
		    	handler.post(dismissPDRunnable);
    		}
    	};
    	t.start();
    }


	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
			
		TableRow refno = (TableRow)arg0.getItemAtPosition(position);
    	
        Intent refnoActivity = new Intent();
        refnoActivity.setClass(getApplicationContext(), ReferenceNumberActivity.class);
        refnoActivity.putExtra("refno", refno);
        refnoActivity.putExtra("data", stop);
        // The index travels as a string and is echoed back, so refreshRefnos can replace the item
        // at that index.
        refnoActivity.putExtra("position", String.valueOf(position));
        refnoActivity.putExtra("mode", MODE);
        
        // In display mode nothing comes back, so a plain start is enough; otherwise the result is
        // needed to update the list.
        if(MODE == 2){       			
            startActivity(refnoActivity);
		}
		else{
	        startActivityForResult(refnoActivity, ADD_REQUEST);
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.save_and_add, menu);
		if (this.getIntent().getIntExtra("mode", 2) == 2) {
			menu.setGroupVisible(R.id.menu_all, false);
		}
		return true;
	}
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			
		
		//Handle item selection
		
		Intent detailIntent;	
		
		// Reads the stop again from the same "stop" extra that onCreate used.
		RowStop stop = (RowStop)this.getIntent().getSerializableExtra("stop");
		
		switch (item.getItemId()) 
		{
		case R.id.menu_add:

			
		    detailIntent = new Intent();
			detailIntent.setClass(getApplicationContext(), ReferenceNumberActivity.class);
			detailIntent.putExtra("data", stop);
			detailIntent.putExtra("mode", 0);
			detailIntent.putExtra("stopId", stop.getString("id"));
			// No "refno" extra is sent, so the detail screen builds a fresh row. "new" tells
			// refreshRefnos to append the returned record instead of replacing one.
			detailIntent.putExtra("position", "new");
			
			startActivityForResult(detailIntent, ADD_REQUEST);
			break;
		case R.id.menu_send:
			Intent returnIntent = new Intent();
			//Convert back to ArrayList
			returnIntent.putExtra("result", (ArrayList<TableRow>)listRefnos);
			setResult(RESULT_OK,returnIntent);
			finish();
			
			
			break;
		default:

			break;
		}
		
		return true;
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent i) {
		super.onActivityResult(requestCode, resultCode, i);

		// Results from cancelled detail screens change nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADD_REQUEST:
				refreshRefnos(i);
				break;

			default:
					break;
			}
		}

	}

	private void refreshRefnos(final Intent i) {
		// Either "new" or the decimal index that onItemClick sent; for example, "3" addresses
		// index 3.
		String position = i.getStringExtra("position");

		if (i.hasExtra("delete")){
			//A record that was never added has nothing to remove
			if (!"new".equals(position)) {
        		// intValue() yields a primitive int, so remove(int) removes by index instead of
        		// searching for an object. Example: "2" removes the third row.
        		listRefnos.remove(Integer.valueOf(position).intValue());
			}
		}
        else{
		    TableRow refNo = (TableRow)i.getSerializableExtra("result");
			//Check for the position we recieved.  If an "add", then add to list, else replace item in list 
			if ("new".equals(position)) {
				listRefnos.add(refNo);
			} else {  
				// The returned record takes the place of the row at that index.
				listRefnos.set(Integer.valueOf(position).intValue(), refNo);
			}
		}
		
		// The adapter is rebuilt over the same list so the view reads the new count and rows.
		list.setAdapter(null);
		adapter = new ReferenceNumberAdapter(this, listRefnos);
		list.setAdapter(adapter);
	}
	 @Override
    public void onBackPressed() {
	    	
	    	// In display mode Back leaves without a result; otherwise the list is returned exactly
	    	// as the send item does, so Back also keeps the edits.
	    	if (MODE == 2) {
                super.onBackPressed();
	    	} else {
		    	Intent returnIntent = new Intent();
				//Convert back to ArrayList
				returnIntent.putExtra("result", (ArrayList<TableRow>)listRefnos);
				setResult(RESULT_OK,returnIntent);
				super.onBackPressed();
	    	}
	    }

	@Override
	protected void onDestroy() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}
	
	
	//Adapter for the reference number list
	
	static class ReferenceNumberAdapter extends BaseAdapter{
		
		/**
		 * Used only to get the layout inflater in getView.
		 */
		Context context;
		/**
		 * Keeps the list it was given, so later changes to that list appear once the view
		 * refreshes.
		 */
		List<TableRow> refnos;
	
		public ReferenceNumberAdapter(Context c, List<TableRow> r) { 
			context = c; 
			refnos = r;
		}
	
		public void setRefnos(List<TableRow> refnos) {
			this.refnos = refnos;
		}
	
		public int getCount() { 
			return refnos.size(); 
		}
		
		public Object getItem(int position) { 
			return refnos.get(position); 
		}
		
		/**
		 * Row ids are simply the positions.
		 */
		public long getItemId(int position) {
			return position; 
		}
				
		/**
		 * Keeps the row's TextView in the view tag, so a recycled row needs no new findViewById.
		 */
		static class ViewHolder {

			final TextView tv;

			public ViewHolder(View view) {
				this.tv = (TextView) view.findViewById(R.id.listText);
			}
		}	
		
		/**
		 * Displays the qualifier and number of a reference number
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TableRow refno = refnos.get(position);
	
			ViewHolder holder;
	
			// A row is inflated only when no recycled view is offered; otherwise the holder stored
			// in its tag is reused.
			if (convertView == null) {
				// This a new view we inflate the new layout
				LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.generic_listrow,
				parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	
			holder.tv.setEllipsize(TextUtils.TruncateAt.END);
			holder.tv.setSingleLine();
	
			// Each row reads "qualifier : number".
			holder.tv.setText(refno.getString("reference_qual") + " : " + refno.getString("reference_number"));
	
			return convertView;
		}
	}//End adapter

}
