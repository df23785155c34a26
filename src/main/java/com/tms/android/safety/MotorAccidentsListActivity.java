/*
 * Shows the current driver's motor accident reports in a list whose first row is an add entry, and
 * opens a detail screen for a new or a chosen report. onCreate wires the list and starts
 * GetReportsTask, which fetches the report list over HTTP, parses it into accidents and hands it
 * to AccidentAdapter. The create flow comes back through onActivityResult, which reloads the list.
 * Tapping a report runs GetAccidentDetailTask, which fetches that one report and starts the detail
 * activity with it; while resumed, the activity also listens on a shared bus and moves to a
 * warning screen when told to.
 */
package com.tms.android.safety;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.otto.Subscribe;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.DriverWarningActivity;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.activities.LmeDriverActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.models.RowMotorAccident;
import com.tms.android.parsers.MotorAccidentParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MotorAccidentsListActivity extends LmeActivity {

	/**
	 * Shared by both tasks and the adapter. GetReportsTask replaces it whole on each successful
	 * parse, and it starts empty so the first list shows only the add row.
	 */
	List<RowMotorAccident> accidents = new ArrayList<RowMotorAccident>();
	ProgressBar pb;
	ListView listView;
	AccidentAdapter adapter;
	
	/**
	 * Request code for the create flow; onActivityResult reloads the list only for this code.
	 */
	private static int CREATE_ACCIDENT_RECORD = 1001;
	Handler handler = new Handler();
	EmptyListHandler emptyListHandler = new EmptyListHandler();
	
	
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.generic_list_with_progress);
        pb = (ProgressBar) findViewById(R.id.progressBar);
    	pb.setVisibility(View.GONE);
        
    	listView = (ListView)findViewById(R.id.listView);
    	
    	listView.setClickable(true);
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Position 0 is the add row, so tapping it opens the detail screen in create mode
				// (mode 0) and waits for a result, when the user may add (else the row is blank).
				if(position == 0 && (ContextWrapper.META == null
						|| ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryMotorAccident", "toolbar:addAction"))){
					Intent i = new Intent(getApplicationContext(), MotorAccidentsDetailActivity.class);
					i.putExtra("mode", 0);
					startActivityForResult(i, CREATE_ACCIDENT_RECORD);
				}else if(position > 0){
					// For a ListView without headers this goes to AccidentAdapter.getItem, which
					// shifts by one, so position 3 yields accidents.get(2).
					RowMotorAccident tmpAcc = (RowMotorAccident) parent.getItemAtPosition(position);
					if(tmpAcc != null){
						// The report's id becomes the last path segment of the detail request.
						new GetAccidentDetailTask().execute(tmpAcc.getString("id"));
					}
				}

			}    		
    	});
    	
    	// The first load runs as soon as the views exist; the task shows pb until it finishes.
    	new GetReportsTask().execute();
    }
    
    
    
    @Override
	protected void onResume(){
		super.onResume();
		// Registered here and unregistered in onPause, so busEvent only fires while the activity
		// is in the foreground.
		LmeDriverActivity.getBusInstance().register(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		try{
			LmeDriverActivity.getBusInstance().unregister(this);
		}catch(Exception ex){
			Log.e(Util.getTag(getApplicationContext()), ex.getMessage());
		}
	}
	
	/**
	 * Receives Integer events from the shared bus. A value of 0 replaces this screen with
	 * DriverWarningActivity, and any other value is ignored.
	 */
	@Subscribe
	public void busEvent(Integer activityType){
		if(activityType == 0){
			startActivity(new Intent(getApplicationContext(), DriverWarningActivity.class));
			finish();
		}
	}

	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    // The list is reloaded whatever the resultCode, so a cancelled create also triggers a
	    // fetch.
	    if (requestCode == CREATE_ACCIDENT_RECORD) { 
	    	new GetReportsTask().execute();
	    }
	       
    }
	

    /**
     * Reloads the accident list. The request runs off the main thread, and onPostExecute binds the
     * result to the ListView.
     */
    class GetReportsTask extends AsyncTask<Void, Void, Void>{

		@Override
    	protected void onPreExecute(){
    		//Show progress bar.
    		pb.setVisibility(View.VISIBLE);
    	}
		
		@Override
		protected Void doInBackground(Void... params) {
			HashMap<String, String> tempParams = new HashMap<String, String>();
			// The request carries the current user's type master code as driver_id.
			tempParams.put("driver_id", RowUsers.getCurrentUser().getTypeMasterCode());

			String xml = TmsHttpRequest.getWithCaching(getApplicationContext(),
					handler, "/motorAccidents", tempParams);
			
			
			// Only a body that begins with an XML declaration is parsed. On an empty or non-XML
			// body, accidents and adapter keep their earlier values (onPostExecute creates an
			// adapter if none exists yet).
			if(!Util.isEmptyString(xml) && xml.startsWith("<?xml")){
				MotorAccidentParser parser = new MotorAccidentParser(MotorAccidentParser.ACCIDENT_LIST);
				accidents = parser.parseDataSet(xml);
				adapter = new AccidentAdapter(MotorAccidentsListActivity.this, accidents);
			}
			return null;
		}
		
    	@Override
    	protected void onPostExecute(Void result){
    		pb.setVisibility(View.GONE);
    		// adapter is null only when no load has parsed yet. In that case it is built on the
    		// current, possibly empty, accidents list so the add row still appears.
    		if(adapter == null){
    			adapter = new AccidentAdapter(MotorAccidentsListActivity.this, accidents);
    		}
    		listView.setAdapter(adapter);
    		//Display Empty Message.
    		if(accidents.size() == 0){
    			emptyListHandler.sendEmptyMessage(0);
    		}
    		if(adapter != null){
    			adapter.notifyDataSetChanged();
    		}
    	}
    	
	}

    /**
     * Fetches one report's full details by id and opens it in MotorAccidentsDetailActivity, or
     * shows a toast when that fails.
     */
    class GetAccidentDetailTask extends AsyncTask<String, Void, Boolean>{
    	
    	RowMotorAccident tmpAcc;
    	String response;
    	
    	@Override
    	protected void onPreExecute(){
    		//Show progress bar.
    		pb.setVisibility(View.VISIBLE);
    	}
    	
		@Override
		protected Boolean doInBackground(String... id) {
			
			String result = TmsHttpRequest.getWithCaching(getApplicationContext(),
					handler, "/motorAccidents/" + id[0], null);
			
			try{
				// Detail response is parsed in detail mode. A non-XML body is kept in response
				// so it can be shown as the error text.
				if(!Util.isEmptyString(result) && result.startsWith("<?xml")){
					MotorAccidentParser parser = new MotorAccidentParser(MotorAccidentParser.ACCIDENT_DETAIL);
					List<RowMotorAccident> listAcc = parser.parseDataSet(result);
					// An XML body that parses to no rows leaves tmpAcc null, so true is returned
					// yet onPostExecute still takes the failure path.
					if(listAcc != null && listAcc.size() > 0)
						tmpAcc = listAcc.get(0);
					return true;
				}else{
					response = result;
					return false;
				}
				
			}catch(Exception ex){
				// A parse exception is logged and falls through to false with response still null,
				// so the toast shows the default message.
				Log.d(Util.getTag(getApplicationContext()),
						"Could not get accident details." + ex.getMessage());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess){
			pb.setVisibility(View.GONE);
			// Success needs both a true result and a parsed row. For example, a plain-text error
			// body sets response and returns false, and the toast shows that body.
			if(isSuccess && tmpAcc != null){
				Intent i = new Intent(getApplicationContext(), MotorAccidentsDetailActivity.class);
				// Any status other than "O" opens the report with comment adding turned off;
				// status "O" leaves the extra unset.
				if(!tmpAcc.getString("status").equals("O")){
					i.putExtra("addCommentEnabled", false);
				}
				// The row itself is passed as the data extra, with no mode, unlike the create path
				// that sends mode 0.
				i.putExtra("data", tmpAcc);
				startActivity(i);
			}else{
				Toast.makeText(MotorAccidentsListActivity.this,
						response != null ? response : "Could not get accident details.", Toast.LENGTH_LONG).show();
			}
			
		}
		
    }


            /**
             * Backs the list with the accidents passed in, plus one extra row at the top for
             * creating a report. getView chooses per position between the add row and a report
             * row, and reuses recycled views through ViewHolder.
             */
            static class AccidentAdapter extends BaseAdapter {
                Context context;
                List<RowMotorAccident> accidents;

                public AccidentAdapter(Context c, List<RowMotorAccident> accidents) {
                    this.context = c;
                    this.accidents = accidents;
                }

                // Row 0 is the "add accident" entry, followed by the accidents.
                @Override
                public int getCount() {
                    return accidents != null ? (accidents.size() + 1) : 1;
                }

                @Override
                public Object getItem(int position) {
                    // Valid only for positions 1 and up, which map to index position - 1; the
                    // click listener calls it only for those positions.
                    return accidents.get(position - 1);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(final int position, View convertView,
                            ViewGroup parent) {

                    ViewHolder holder;

                    // A new row view is inflated and bound once, and its holder is kept in the tag
                    // so recycled views skip the lookups.
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.motor_accident_listrow,
                                        parent, false);
                        holder = new ViewHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    // Row 0 is fully hidden when META exists and denies the add action, matching
                    // the click listener, which then ignores taps on it. With no META the add row
                    // is shown.
                    if(position == 0 && ContextWrapper.META != null && 
                            !ContextWrapper.META.isAllowed("com.tms.client.loadmaster.sf.EntryMotorAccident", "toolbar:addAction")){
                        holder.addAccident.setVisibility(View.GONE);
                        holder.reportNumber.setVisibility(View.GONE);
                        holder.reportDate.setVisibility(View.GONE);
                        holder.cityState.setVisibility(View.GONE);
                        holder.accidentType.setVisibility(View.GONE);
                    }else if(position == 0){
                        holder.addAccident.setVisibility(View.VISIBLE);
                        holder.reportNumber.setVisibility(View.GONE);
                        holder.reportDate.setVisibility(View.GONE);
                        holder.cityState.setVisibility(View.GONE);
                        holder.accidentType.setVisibility(View.GONE);
                    } else {
                        // Every branch sets all five visibilities, since a recycled view may come
                        // from either kind of row.
                        holder.addAccident.setVisibility(View.GONE);
                        holder.reportNumber.setVisibility(View.VISIBLE);
                        holder.reportDate.setVisibility(View.VISIBLE);
                        holder.cityState.setVisibility(View.VISIBLE);
                        holder.accidentType.setVisibility(View.VISIBLE);

                        RowMotorAccident acc = accidents.get(position - 1);
                        holder.reportNumber.setText(acc.getString("report_no"));
                        holder.reportDate.setText(acc.getDateAsString("accident_date"));
                        // City and state are joined only when present. City "Austin" and state
                        // "TX" give "Austin, TX", a city alone gives "Austin, " and a state alone
                        // gives "TX".
                        StringBuilder builder = new StringBuilder("");
                        if(!Util.isEmptyString(acc.getString("city"))){
                        	builder.append(acc.getString("city")).append(", ");
                        }
                        if(!Util.isEmptyString(acc.getString("state"))){
                        	builder.append(acc.getString("state"));
                        }

                        holder.cityState.setText(builder.toString());
                        holder.accidentType.setText(acc.getString("__accidentCodeDescr"));
                        holder.accidentType.setSingleLine();
                        holder.accidentType.setEllipsize(TextUtils.TruncateAt.END);
                    }

                        return convertView;
                    }

                /**
                 * Holds one row's five text views. The constructor binds them from the row through
                 * ButterKnife, so a holder is usable as soon as it is built.
                 */
                public static class ViewHolder {

                @InjectView(R.id.addAccident)
                TextView addAccident;

                @InjectView(R.id.reportNumber)
                TextView reportNumber;

                @InjectView(R.id.reportDate)
                TextView reportDate;

                @InjectView(R.id.cityState)
                TextView cityState;

                @InjectView(R.id.accidentType)
                TextView accidentType;

                public ViewHolder(View convertView) {
                    ButterKnife.inject(this, convertView);
                }
             }
            }
}
