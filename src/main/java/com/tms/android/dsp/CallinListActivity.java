/*
 * Shows the callins for a movement or other record named by a type and id pair in the "params"
 * extra, and lets the user open one or create a new one. populateCallins fetches
 * "/callins/{type}/{id}" on a worker thread, parses the rows and posts a CallinAdapter to the list
 * on the UI thread, while a progress bar is shown and later hidden by DismissProgressRunnable.
 * Clicking a row fetches that callin by id and opens CallinViewActivity. When opened for a
 * movement with the right permissions, the menu can start CallinCreateActivity; a RESULT_OK reply
 * reloads the list.
 */
package com.tms.android.dsp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.tms.android.lib.models.RowCallin;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.parsers.CallinParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CallinListActivity extends LmeActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Replaced wholesale by the worker thread on each load; the adapter holds the same list.
	 */
	List<RowCallin> callins = new ArrayList<RowCallin>();
	/**
	 * Built during field initialisation on the UI thread, so runnables posted from worker threads
	 * update views safely on the main thread.
	 */
	Handler uiHandler = new Handler();
	ListView list;
	ProgressBar pb;
	String id, type;
	
	EmptyListHandler emptyListHandler = new EmptyListHandler();
	CallinAdapter adapter;	
	
	// use movement parameters to determine what/who to send to Callin Create
	boolean calledFromMovementActivity = false;
	static final int REQUEST_CODE = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_progress);
		Intent i = getIntent();
		
		// progress (spinner)
		pb = ((ProgressBar)findViewById(R.id.progressBar));
		pb.setVisibility(View.GONE);
		
		// the type is the 0th element in the params array
		// the id is in the 1th location
		String [] params = i.getExtras().getStringArray("params");
		type = params[0];
		id = params[1];
		
		// set bool for whether this came from a movement
		if ("M".equals(params[0]))
			calledFromMovementActivity = true;
		
		// get the list view and set it clickable
		list = (ListView)findViewById(R.id.listView);
		list.setClickable(true);
		
		// start off by populating the callin list
		populateCallins(list, id, type);
		
		// put the adapter on the gui
		list.setAdapter(adapter);
		
		// make the items clickable (so you can view the callin)
		list.setOnItemClickListener(this);				
	}
	
	private void populateCallins(final ListView listView, final String id, final String type) {
		
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				String query;
				
				try {
					// The id is URL-encoded for the path; if encoding throws, the raw id is used
					// instead.
					query = URLEncoder.encode(id, "UTF-8");
				}
				catch (Exception ex) { query = id; }
				
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/callins/" + type + "/" + query, null);
				// An empty body leaves the list unchanged; the progress bar is still hidden below.
				if (!request.isBodyEmpty()) {
					CallinParser parser = new CallinParser(true);
					callins = parser.parseDataSet(request.body());
					adapter = new CallinAdapter(CallinListActivity.this, callins);
					uiHandler.post(new Runnable() {
						public void run() {
							listView.setAdapter(adapter);
							// An empty parsed list sends message 0 to emptyListHandler so the
							// empty state can be handled.
							if (callins.size() == 0)
								emptyListHandler.sendEmptyMessage(0);
						}
					});
				}
				
				uiHandler.post(new DismissProgressRunnable());
			}
		};
		t.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The clicked row only supplies the id; the full callin is fetched again, parsed with
		// CallinParser(false), and the first parsed row is handed to CallinViewActivity.
		final RowCallin callin = (RowCallin)list.getItemAtPosition(position);
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				
				try {				
					String query = URLEncoder.encode(callin.getString("id"), "UTF-8");
					HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/callins/" + query, null);
					
					if (!request.isBodyEmpty()) {
						CallinParser parser = new CallinParser(false);
						final List<RowCallin> callins = parser.parseDataSet(request.body());
						if (!callins.isEmpty())
						uiHandler.post(new Runnable() {
							public void run() {
								Intent callinActivity = new Intent();
								callinActivity.setClass(getApplicationContext(), CallinViewActivity.class);
								callinActivity.putExtra("callin", callins.get(0));
								pb.setVisibility(View.GONE);
								startActivity(callinActivity);
							}
						});
					}
					
				} catch (Exception ex) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to parse results");
				}
				
				uiHandler.post(new DismissProgressRunnable());
			}
		};
		t.start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		
		// Reloads the whole list on any RESULT_OK, which CallinCreateActivity returns after a
		// successful create.
		if (resultCode == RESULT_OK) {
			populateCallins(list, id, type);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intent i = getIntent();
		MenuInflater inflater = getMenuInflater();
		
		boolean isLicensed = false;
		
		// Brokerage moves need the carrier callin permission and an assigned carrier; other moves
		// need the dispatch callin permission and a tractor. In both cases the status must not be
		// "V".
		if (calledFromMovementActivity) {
			RowMovement move = (RowMovement)i.getExtras().getSerializable("movement");
			if (move.getBoolean("brokerage") && ContextWrapper.META.isAllowed("com.tms.client.loadmaster.brdsp.EntryCarrierCallin", "toolbar:addAction") && move.getCarrier() != null && !"V".equals(move.getString("status")))
				isLicensed = true;
			else if (!move.getBoolean("brokerage") && ContextWrapper.META.isAllowed("com.tms.client.loadmaster.dsp.EntryCallin", "toolbar:addAction") && move.getTractor() != null && !"V".equals(move.getString("status")))
				isLicensed = true;
		}
		
		inflater.inflate(R.menu.callin_list, menu);
		// The create group shows only when the service version is at least 5, the screen was
		// opened for a movement and the check above passed.
		if (ContextWrapper.SERVICE_VERSION < 5 || !calledFromMovementActivity || !isLicensed)
			menu.setGroupVisible(R.id.menuGroup_callin_5, false);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = getIntent();
		// The movement extra is read before the switch, and CallinCreateActivity needs it to fill
		// its order spinner.
		RowMovement move = (RowMovement)i.getExtras().getSerializable("movement");
		
		switch(item.getItemId()) {
		case R.id.menu_create_callin:
			Intent callinCreateActivity = new Intent();
			callinCreateActivity.setClass(getApplicationContext(), CallinCreateActivity.class);
			callinCreateActivity.putExtra("movement", move);
			// Started for a result so that a successful create triggers the reload in
			// onActivityResult.
			startActivityForResult(callinCreateActivity, REQUEST_CODE);
			break;
		}
		return true;
	}
	
	/**
	 * Callin Adapter
	 * This adapter is the mechanism that actually binds a Callin to the list view. 
	 *
	 */
	static class CallinAdapter extends BaseAdapter {

		Context context;
		List<RowCallin> callins;

		public CallinAdapter(Context context, List<RowCallin> callins) {
			this.context = context;
			this.callins = callins;
		}

		public int getCount() {
			return callins.size();
		}

		public Object getItem(int position) {
			return callins.get(position);
		}

		/**
		 * Row ids are just positions, since rows carry no separate numeric key.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			RowCallin callin = callins.get(position);
			ViewHolder holder;

			// New row views are inflated once and given a ViewHolder tag; recycled views reuse
			// their tag and skip the findViewById lookups.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.callin_listrow, parent, false);

				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			else 
				holder = (ViewHolder)convertView.getTag();

			holder.enteredDate.setText(callin.getDateTimeAsString("call_date_time"));
			holder.csz.setText(callin.getCityState());
			if (callin.getDecimal("miles2consignee") != null)
				holder.distance.setText(callin.getDecimal("miles2consignee").toString());
			else
				holder.distance.setText("");
			holder.orderId.setText(callin.getString("order_id"));
			holder.driverId.setText(callin.getString("driver_id"));
			holder.tractorId.setText(callin.getString("tractor_id"));
			holder.carrierId.setText(callin.getString("payee_id"));
			if (callin.getDate("new_eta") != null)
				holder.eta.setText(callin.getDateTimeAsString("new_eta"));
			else
				holder.eta.setText("");
			
			// A row with no payee_id hides the carrier fields; a row with a payee_id hides the
			// tractor and driver fields instead. Recycled rows get the other fields shown again.
			int carrier = Util.isEmptyString(callin.getString("payee_id")) ? View.GONE : View.VISIBLE;
			int asset = carrier == View.GONE ? View.VISIBLE : View.GONE;
			holder.carrierLabel.setVisibility(carrier);
			holder.carrierId.setVisibility(carrier);
			holder.tractorLabel.setVisibility(asset);
			holder.tractorId.setVisibility(asset);
			holder.driverLabel.setVisibility(asset);
			holder.driverId.setVisibility(asset);

			return convertView;
		}

		/**
		 * Holds the row's child views, found once when the row is inflated and then reused for
		 * every position bound into that view.
		 */
		public static class ViewHolder {
			final TextView enteredDate;
			final TextView csz;
			final TextView distance;
			final TextView orderId;
			final TextView driverId;
			final TextView tractorId;
			final TextView carrierId;
			final TextView eta;
			final TextView carrierLabel;
			final TextView tractorLabel;
			final TextView driverLabel;
			
			public ViewHolder(View view) {
				enteredDate = (TextView)view.findViewById(R.id.enteredDate);
				csz = (TextView)view.findViewById(R.id.csz);
				distance = (TextView)view.findViewById(R.id.distance);
				orderId = (TextView)view.findViewById(R.id.orderId);
				driverId = (TextView)view.findViewById(R.id.driverId);
				tractorId = (TextView)view.findViewById(R.id.tractorId);
				carrierId = (TextView)view.findViewById(R.id.carrierId);
				eta = (TextView)view.findViewById(R.id.eta);
				carrierLabel = (TextView)view.findViewById(R.id.carrierLabel);
				tractorLabel = (TextView)view.findViewById(R.id.tractorLabel);
				driverLabel = (TextView)view.findViewById(R.id.driverLabel);
			}
		}
	}
	
	/**
	 * Posted to uiHandler at the end of each worker thread so the progress bar is hidden on the
	 * main thread.
	 */
	class DismissProgressRunnable implements Runnable {
		@Override public void run() {
			pb.setVisibility(View.GONE);
		}
	}
}
