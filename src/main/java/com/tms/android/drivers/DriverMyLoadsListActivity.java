/*
 * Shows the signed-in driver's assigned movements as a list and opens full details for a tapped
 * row. On start it requests assignments from the last three days; the filter activity can return
 * other query parameters, which trigger a new request. GetLoadsTask replaces the shared mLoads
 * list on a worker thread, and its onPostExecute hands that list to a fresh LoadAdapter. Row taps
 * read the shown adapter's item by position and pass the movement id to GetMoveDetailsTask. Both tasks show the
 * shared progress bar while they run and hide it when they finish.
 */
package com.tms.android.drivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.squareup.otto.Subscribe;
import com.tms.android.R;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.DriverWarningActivity;
import com.tms.android.lib.activities.LmeDriverActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.parsers.MovementParser;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DriverMyLoadsListActivity extends LmeDriverActivity {

	/**
	 * Request code for the filter activity; onActivityResult reloads only when it sees this code.
	 */
	private static final int PARAM_REQUEST = 1000;
	
	/**
	 * Replaced wholesale by each successful GetLoadsTask. The adapter keeps its own reference to
	 * the list, and the click listener reads the adapter's item by row position.
	 */
	List<RowMovement> mLoads = new ArrayList<>();
	
	LoadAdapter adapter;
	EmptyListHandler emptyListHandler = new EmptyListHandler();
	Handler handler;
	ProgressBar pb;
	ListView listViewMyLoads;

	/**
	 * Days subtracted from now for the first request. Opened on the 10th at 08:00, it asks for
	 * loads from the 7th at 08:00, because Calendar.add on DATE keeps the time of day.
	 */
	private static final int NUM_DAYS_BACK_DEFAULT = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_progress);
		
		// Hidden until a task's onPreExecute shows it; both tasks share this one bar.
		pb = (ProgressBar)findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		// Created on the main thread and passed to getWithCaching by GetMoveDetailsTask.
		handler = new Handler();
		
		listViewMyLoads = (ListView)findViewById(R.id.listView);
		listViewMyLoads.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GetMoveDetailsTask t = new GetMoveDetailsTask();
				// The tapped row's movement id becomes the last segment of the details request
				// path.
				t.execute(((RowMovement) parent.getItemAtPosition(position)).getString("id"));
			}
		});

		HashMap<String, String> reqParams = new HashMap<>();
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.DATE, -NUM_DAYS_BACK_DEFAULT);
		Date startDate = cal.getTime();
		// The default request asks for every load in the window, not only loaded ones; the filter
		// sends "Y" when its box is checked.
		reqParams.put("loadedOnly", "N");
		reqParams.put("startDate", DataFormatter.DATETIME_SEND_FORMATTER.format(startDate));
		new GetLoadsTask().execute(reqParams);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.filter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_add:
				// The filter returns its parameters through onActivityResult rather than reloading
				// the list itself.
				startActivityForResult(new Intent(getApplicationContext(), DriverMyLoadsListFilterActivity.class), PARAM_REQUEST);
				break;
		}

		// Consumes every item, including ones the switch does not match.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results, such as leaving the filter with Back, keep the current list
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == PARAM_REQUEST) {
				// This is the map built by the filter activity, and it fully replaces the default
				// parameters. If no start date was picked, no startDate is sent at all.
				HashMap<String, String> params = (HashMap<String, String>)data.getSerializableExtra("result");
				new GetLoadsTask().execute(params);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Bus events reach the subscriber below only while this screen is registered.
		getBusInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			getBusInstance().unregister(this);
		} catch (Exception ex) {
			Log.e(Util.getTag(getApplicationContext()), ex.getMessage());
		}
	}

	@Subscribe
	public void busEvent(Integer activityType) {
		// Reached when an Integer is posted on the Otto bus. Only 0, and only when
		// shouldCheckActivty() agrees, swaps this screen for the warning screen.
		if (activityType == 0 && shouldCheckActivty()) {
			startActivity(new Intent(getApplicationContext(), DriverWarningActivity.class));
			finish();
		}
	}

	/**
	 * Binds one row per movement, reusing recycled row views through a ViewHolder stored in the
	 * view's tag.
	 */
	static class LoadAdapter extends BaseAdapter {
		Context context;
		List<RowMovement> mLoads;

		public LoadAdapter(Context context, List<RowMovement> loads) {
			this.context = context;
			this.mLoads = loads;
		}

		@Override
		public int getCount() {
			return mLoads.size();
		}

		@Override
		public Object getItem(int i) {
			return mLoads.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row id is just the position; nothing here reads it.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
				RowMovement load = mLoads.get(i);
				ViewHolder viewHolder;
				// A new row is inflated and bound only once. Recycled rows reuse their holder, so
				// every field below must be set again to overwrite the previous movement's values.
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.driver_loads_listrow, viewGroup, false);
					viewHolder = new ViewHolder(view);
					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) view.getTag();
				}
				viewHolder.tvOrderId.setText(load.getFirstOrderId());
				viewHolder.tvOrderStatus.setText(load.getFirstOrderStatus());
			

				// Origin stop
				viewHolder.tvSchedArrival.setText(load.getOriginStop().getDateTimeAsString("sched_arrive_early"));
				// The schedule time above is replaced by the actual arrival later if the movement
				// is neither current nor a preassignment.
				viewHolder.tvOrigin.setText(load.getOriginStop().getCityStateZip());
				viewHolder.tvOriginStopType.setText(load.getOriginStop().getString("__typeDescr"));
			
				// Destination stop
				viewHolder.tvScheduledDelivery.setText(load.getDestinationStop().getDateTimeAsString("sched_arrive_early"));
				viewHolder.tvDestination.setText(load.getDestinationStop().getCityStateZip());
				viewHolder.tvDestStopType.setText(load.getDestinationStop().getString("__typeDescr"));
			
			
				// A movement with no tractor shows an empty field instead of the id.
				viewHolder.tvTractorId.setText(load.getTractor() != null ? load.getTractor().getId() : "");
			
				viewHolder.tvTrailerId.setText(load.getTrailerIds());

				// "L" in any case shows the loaded label; any other value shows the empty label.
				viewHolder.tvLoadedLabel.setText(load.getString("loaded").equalsIgnoreCase("L") ? context.getString(R.string.loaded_label) : context.getString(R.string.empty_label));
				// Clear the distance of a recycled row before filling it in
				viewHolder.tvLoadedDistance.setText("");
				// An empty distance leaves the field blank. Otherwise the value is parsed as a
				// BigDecimal here, outside setDecimalData's try block.
				if (!load.getString("move_distance").isEmpty()) {
					setDecimalData(viewHolder.tvLoadedDistance, new BigDecimal(load.getString("move_distance")));
				}

				Resources res = context.getResources();
				// Current movements are yellow. Movements that are neither current nor
				// preassignments show actual arrival times on a gray background. Preassignments
				// fall back to the theme background.
				if(load.isCurrent()){
					viewHolder.mLinearLayout.setBackgroundColor(Color.YELLOW);
				} else if (!load.isPreassignment()){
					viewHolder.tvSchedArrival.setText(load.getOriginStop().getDateTimeAsString("actual_arrival"));
					viewHolder.tvScheduledDelivery.setText(load.getDestinationStop().getDateTimeAsString("actual_arrival"));
					viewHolder.mLinearLayout.setBackgroundColor(res.getColor(R.color.vital_signs_gray));
				} else {
					// A recycled row may still carry yellow or gray set by setBackgroundColor,
					// which leaves a ColorDrawable. Only then is it reset; a background from the
					// layout itself is left alone.
					Drawable background = viewHolder.mLinearLayout.getBackground();
					if(background instanceof ColorDrawable){
						int[] attr = { android.R.attr.colorBackground };
						viewHolder.mLinearLayout.setBackgroundColor(getColor(context, attr));
					}
				}
			return view;
		}
		
		/**
		 * Reads the "theme" preference as a style resource name, looks up its id by name, and
		 * returns the first requested attribute's color from that style.
		 */
		private static int getColor(Context context, int[] textColorAttr) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			TypedArray a = context.obtainStyledAttributes(context.getResources().getIdentifier(pref.getString("theme", "R.style.AppTheme"), "style", context.getPackageName()), textColorAttr);
			// Returns -1 when the attribute cannot be resolved.
			int color = a.getColor(0, -1);
			// The TypedArray must be recycled after use.
			a.recycle();
			return color;
		}

		private void setDecimalData(TextView t, BigDecimal v) {
			try {
				if (v != null) {
					// compareTo ignores scale, so a distance of "-1.00" also shows "Error".
					if (v.compareTo(new BigDecimal(-1.0)) == 0)
						t.setText("Error");
					else {
						// %f always prints six decimals, so 12.5 becomes "12.500000", using the
						// device locale's decimal separator.
						String value = String.format(Locale.getDefault(), "%f", v);
						t.setText(value);
					}
				}
			} catch (Exception ex) {
				// A formatting failure is only logged, so the field stays blank as getView cleared
				// it.
				Log.i(Util.getTag(context), ex.getMessage());
			}
		}
		
		static public class ViewHolder {
			@InjectView(R.id.listRow) LinearLayout mLinearLayout;
			@InjectView(R.id.orderStatus) TextView tvOrderStatus;
			@InjectView(R.id.orderId) TextView tvOrderId;
			@InjectView(R.id.scheduledArrival) TextView tvSchedArrival;
			@InjectView(R.id.origin) TextView tvOrigin;
			@InjectView(R.id.originStopType) TextView tvOriginStopType;
			@InjectView(R.id.scheduledDelivery) TextView tvScheduledDelivery;
			@InjectView(R.id.destination) TextView tvDestination;
			@InjectView(R.id.destStopType) TextView tvDestStopType;
			@InjectView(R.id.tractorId) TextView tvTractorId;
			@InjectView(R.id.loadedLabel) TextView tvLoadedLabel;
			@InjectView(R.id.loadedDistance) TextView tvLoadedDistance;
			@InjectView(R.id.trailerId) TextView tvTrailerId;

			public ViewHolder(View v) {
				// Fills the annotated fields from the inflated row. Any id missing from the row
				// layout fails here.
				ButterKnife.inject(this, v);
			}
		}


	}
	
	/**
	 * Fetches one movement by id and opens MoveDetailsActivity with it, or shows a toast with the
	 * server's reply.
	 */
	class GetMoveDetailsTask extends AsyncTask<String, Void, RowMovement> {

		/**
		 * Holds the raw body for the failure toast; it is set only when no movement is returned.
		 */
		String response;
		
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);	
		}
		
		@Override
		protected RowMovement doInBackground(String... params) {
			RowMovement movement = null;
			String body = TmsHttpRequest.getWithCaching(getApplicationContext(), handler, "/movements/" + params[0], null);
			// Only a body beginning with an XML declaration is parsed. Anything else, such as an
			// error text, goes to the toast.
			if(!Util.isEmptyString(body) && body.startsWith("<?xml")){ 
				MovementParser mParser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
				List<RowMovement> moves = mParser.parseDataSet(body);
				// Only the first parsed movement is used.
				if(!moves.isEmpty()) return moves.get(0);
			}
			response = body;
			return movement;
		}

		@Override
		protected void onPostExecute(RowMovement rowMovement) {
			pb.setVisibility(View.GONE);
			if(rowMovement != null){
				Intent intent = new Intent(getApplicationContext(), MoveDetailsActivity.class);
				intent.putExtra("data", rowMovement);
				// Tells the details screen where it was opened from, along with the movement's
				// state flags.
				intent.putExtra("calledFromMyLoads", true);
				intent.putExtra("isCurrent", rowMovement.isCurrent());
				intent.putExtra("isPreassignment", rowMovement.isPreassignment());
				startActivity(intent);
			} else {
				Toast.makeText(DriverMyLoadsListActivity.this, "Unable to get move details. " + response, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Loads the driver's assignments using the query parameters in the first argument, or none if
	 * it is absent, then rebuilds the list.
	 */
	class GetLoadsTask extends AsyncTask<HashMap<String, String>, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(HashMap<String, String>... args) {
			boolean success = false;
			// The path uses the current user's type master code, so a user must already be signed
			// in.
			HttpRequest request;
			String body;
			// With no connection there is no answer, which fails like an error answer.
			try {
				request = TmsHttpRequest.get(getApplicationContext(), "/drivers/" + URLEncoder.encode(RowUsers.getCurrentUser().getTypeMasterCode(), "UTF-8") + "/assignments", (args != null && args.length > 0 ? args[0] : null));
				body = request.body();
			} catch (HttpRequest.HttpRequestException | UnsupportedEncodingException ex) {
				return false;
			}
			// Success needs a non-empty body and an HTTP status below 400; a 404 or an empty 200
			// fails.
			if(!request.isBodyEmpty() && request.code() < 400){
				MovementParser parser = new MovementParser(MovementParser.LOAD_LIST);
				// This runs on the worker thread; onPostExecute reads the new list afterwards on
				// the main thread.
				mLoads = parser.parseDataSet(body);
				success = true;
			} else {
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			pb.setVisibility(View.GONE);
			if(isSuccess && mLoads.size() > 0) {
				// A fresh adapter is built around the new list instead of notifying the old one.
				adapter = new LoadAdapter(DriverMyLoadsListActivity.this, mLoads);
				listViewMyLoads.setAdapter(adapter);
			} else {
				// Both a failed request and an empty result go to the empty-list handler.
				emptyListHandler.sendEmptyMessage(0);
			}
		}
	}
}
