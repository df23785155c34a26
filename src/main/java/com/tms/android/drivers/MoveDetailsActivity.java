/*
 * Shows one freight movement, passed in the launching intent under "data", as a two-page pager: a
 * detail page for a single stop and a list of all stops. onCreate reads the movement and three
 * boolean flags from the intent. NextStopFragment reads those flags back through its host activity
 * to choose a stop, fills its views, and starts background tasks for the distance, dispatch
 * comments and reference numbers. Position-update clicks go to a driver or a carrier send task,
 * depending on the current user's web user type, and each task reports its outcome as a toast. The
 * activity listens on the shared event bus only between onResume and onPause.
 */
package com.tms.android.drivers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.github.kevinsawicki.http.HttpRequest;
import com.squareup.otto.Subscribe;
import com.tms.android.R;
import com.tms.android.dsp.SignatureCaptureActivity;
import com.tms.android.dsp.StopsListFragment;
import com.tms.android.imaging.CreateImageActivity;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.DriverWarningActivity;
import com.tms.android.lib.activities.LmeDriverActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.StopNoteParser;
import com.tms.android.lib.services.AttemptResendService;
import com.tms.android.lib.services.PositionTrackerService;
import com.tms.android.mc.RouteListActivity;
import com.tms.android.parsers.ReferenceNumberParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Holds the movement and the flags that NextStopFragment and SectionsPagerAdapter read directly
 * from their enclosing activity.
 */
public class MoveDetailsActivity extends LmeDriverActivity {

    /**
     * Set only when the intent carries "data", but onCreate calls setTitle on it unconditionally,
     * so the launching intent is expected to supply it.
     */
    RowMovement move;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager viewPager;
	NextStopFragment stopFragment;
	StopsListFragment stopsListFragment;
	/**
	 * Filled by getItem as pages are created, and read by getPageTitle to find the stops list
	 * fragment for its stop count.
	 */
	HashMap<Integer, Fragment> fragmentHashMap = new HashMap<Integer, Fragment>();
	/**
	 * Request code passed with the signature capture intent so that the returned result can be
	 * recognised.
	 */
	static final int SIGNATURE_REQUEST = 1;
	Boolean calledFromMyLoads;
	/**
	 * Defaults to true when the intent lacks the extra; it picks which stop is shown and whether
	 * the route and position buttons appear.
	 */
	Boolean mIsCurrent;
	/**
	 * Also defaults to true, but it is only consulted when mIsCurrent is false.
	 */
	Boolean mIsPreassignment;
	
	@Override
	public SectionsPagerAdapter getPagerAdapter() {
		return mSectionsPagerAdapter;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_view_pager_no_progress);

        if (getIntent().hasExtra("data"))
        {
            this.move = (RowMovement)getIntent().getSerializableExtra("data");

        }

		
		//Determine if user came from MyLoads
		calledFromMyLoads = getIntent().getBooleanExtra("calledFromMyLoads", false);
		
		// When the extra is missing this is true, so the fragment takes the "next uncleared stop"
		// path.
		mIsCurrent = getIntent().getBooleanExtra("isCurrent", true);
		
		//Determine if user came from the Preassignment tab
		mIsPreassignment = getIntent().getBooleanExtra("isPreassignment", true);
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(mSectionsPagerAdapter);
		
		// Uses the manifest id as the title, or the first order id when the movement has no
		// manifest_id.
		this.setTitle(move.getString("manifest_id", move.getFirstOrderId()));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause limits bus events to the time the screen
		// is in the foreground.
		getBusInstance().register(this);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A failed unregister is only logged, so it cannot break the pause.
		try {
			getBusInstance().unregister(this);
		} catch (Exception ex) {
			Log.e(Util.getTag(getApplicationContext()), ex.getMessage());
		}
	}
	
	/**
	 * Integer bus events; 0 is the driver warning signal, and any other value is ignored.
	 */
	@Subscribe
	public void busEvent(Integer activity) {
        if (activity == 0) { // driver warning flag
        	if (shouldCheckActivty())
        	{
	    		// When the inherited check allows it, this screen is replaced by the warning
	    		// screen, and finish() keeps Back from returning here.
	    		Intent intent = new Intent(getApplicationContext(), DriverWarningActivity.class);
	    		startActivity(intent);
	    		finish();        		
        	}
        }
    }

	/**
	 * Detail page for one stop of the movement; it reads the movement and flags from its host
	 * activity, so it only works inside MoveDetailsActivity.
	 */
	public static class NextStopFragment extends Fragment {
		RowStop stop;

		@InjectView(R.id.tvStopName) TextView tvStopName;
		@InjectView(R.id.tvStopAddress) TextView tvStopAddress;
        @InjectView(R.id.tvStopCSZ) TextView tvStopCSZ;
        @InjectView(R.id.tvStopPhone) TextView tvStopPhone;
        @InjectView(R.id.tvStopStatus) TextView tvStopStatus;
        @InjectView(R.id.tvStopSchedArrivalEarly) TextView tvStopSchedArrivalEarly;
        @InjectView(R.id.tvStopSchedArrivalLate) TextView tvStopSchedArrivalLate;
        @InjectView(R.id.tvStopActArrival) TextView tvStopActArrival;
        @InjectView(R.id.tvStopActDepart) TextView tvStopActDepart;
        @InjectView(R.id.tvStopDriverLoad) TextView tvStopDriverLoad;
        @InjectView(R.id.tvStopWeightPiecesPallets) TextView tvStopWeightPiecesPallets;
        @InjectView(R.id.tvCurStopBol) TextView tvCurStopBol;
        @InjectView(R.id.tvCurStopConsRefNo) TextView tvCurStopConsRefNo;
        @InjectView(R.id.btnRequestRoute) Button btnRequestRoute;
        @InjectView(R.id.btnPositionUpdate) Button btnPositionUpdate;
        @InjectView(R.id.btnCaptureImage) Button btnCaptureImage;
        @InjectView(R.id.btnCaptureSignature) Button btnCaptureSignature;
        @InjectView(R.id.tvRefNumbersAll) TextView tvRefNumbersAll;
        @InjectView(R.id.tvStopNotesAll) TextView tvStopNotesAll;
		@InjectView(R.id.tvLoadingInstructions) TextView tvLoadingInstructions;
        @InjectView(R.id.tvUnloadingInstructions) TextView tvUnloadingInstructions;
        @InjectView(R.id.tvDistanceToStop) TextView tvDistanceToStop;
        @InjectView(R.id.tvMoveDistance) TextView tvMoveDistance;
        @InjectView(R.id.tvDirections) TextView tvDirections;
        @InjectView(R.id.tvCommodity) TextView tvCommodity;
        @InjectView(R.id.tvTrailerTemps) TextView tvTrailerTemps;
        /**
         * Root container of the details, kept hidden until setupDisplay finds a stop.
         */
        RelativeLayout layout;
				

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_next_stop, container, false);
			
			layout = (RelativeLayout) rootView.findViewById(R.id.nextStopLayout);
			// Hidden first, so that when no stop is found the user sees only the toast and not
			// empty labels.
			layout.setVisibility(View.GONE);
			
			// Injection must come before setupDisplay, which writes to the injected views.
			ButterKnife.inject(this, rootView);
			setupDisplay();
			
			return rootView;
		}

		
		@Override
		public void onDestroyView() {
		    super.onDestroyView();
		    // Releases the injected view references once the view hierarchy is gone.
		    ButterKnife.reset(this);
		}
		
		/**
		 * Stop choice: for a current move, the next uncleared stop, or the destination when every
		 * stop is cleared; otherwise the origin for a preassignment, else the destination.
		 */
		public void setupDisplay() 
		{
			final MoveDetailsActivity activity = (MoveDetailsActivity) getActivity();
			
			if (activity.mIsCurrent) {
				stop = activity.getMove().getNextUnclearedStop();
				if (stop == null) {
					stop = ((MoveDetailsActivity) getActivity()).getMove().getDestinationStop();
				}
			} else if (activity.mIsPreassignment) {
				stop = activity.getMove().getOriginStop();
			} else {
				stop = ((MoveDetailsActivity) getActivity()).getMove().getDestinationStop();
			}
						
			// With no stop, the method stops after the toast: no listeners are set and no
			// background task is started.
			if (stop == null) 
			{
				Toast.makeText(getActivity(), "No uncleared stops information is available.",
						Toast.LENGTH_LONG).show();
			} 
			else 
			{
				layout.setVisibility(View.VISIBLE);
				tvStopName.setText(stop.get("location_name"));
				tvStopAddress.setText(stop.getAddr1());
				tvStopCSZ.setText(stop.getCityStateZip());
				tvStopPhone.setText(stop.getString("phone"));
				tvStopStatus.setText("Status: " + stop.getStatusDescr());
				tvStopSchedArrivalEarly.setText("Scheduled arrival: " + stop.getDateTimeAsString("sched_arrive_early"));
				tvStopSchedArrivalLate.setText("                             to " + stop.getDateTimeAsString("sched_arrive_late"));
				tvStopActArrival.setText("Actual arrival: " + stop.getDateTimeAsString("actual_arrival"));
				tvStopActDepart.setText("Actual departure: " + stop.getDateTimeAsString("actual_departure"));
				tvStopDriverLoad.setText("Driver load: " + stop.getString("__loadUnloadDescr"));
				// Weight, cases and pallets share one line, separated by two spaces.
				StringBuilder weightPieces = new StringBuilder("Weight: ");
				weightPieces.append(stop.getDecimal("weight")).append("lb");
				weightPieces.append("  Cases: ").append(stop.getInt("cases"));
				weightPieces.append("  Pallets: ").append(stop.getInt("pallets_picked_up"));
				tvStopWeightPiecesPallets.setText(weightPieces.toString());
				
				// The phone label becomes tappable only when the stop has a "phone" key.
				if (stop.containsKey("phone")) 
				{
					tvStopPhone.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							Util.call(getActivity(), stop.getString("phone"));
						}
					});
				}
				
				// AddressClickListener is a non-static inner class of the activity, so it must be
				// created through the activity instance.
				tvStopAddress.setOnClickListener(activity.new AddressClickListener(stop));
	            tvStopCSZ.setOnClickListener(activity.new AddressClickListener(stop));
	            
				// For stops with status "D" the distance line is hidden; for every other status
				// the stop id goes to a background lookup, and a placeholder shows until it
				// answers.
				if ("D".equals(stop.getString("status"))) 
				{
					tvDistanceToStop.setVisibility(View.GONE);
				} 
				else 
				{
					tvDistanceToStop.setText("Distance to stop: CALCULATING...");
					new GetDistanceToStopTask().execute(stop.getString("id"));
				}
				
				RowMovement move = ((MoveDetailsActivity) getActivity()).getMove();
	            tvMoveDistance.setText("Move distance: " + move.getString("move_distance"));
	            
	            tvDirections.setText(stop.getString("__directions"));
	            tvLoadingInstructions.setText(stop.getString("__loadingInstructions"));
				tvUnloadingInstructions.setText(stop.getString("__unloadingInstructions"));

				// For a current move this is the order whose id matches the stop's order_id, which
				// may be null; otherwise it is the move's first order, so the move is expected to
				// hold at least one order.
				RowOrders order;
				if (activity.mIsCurrent) {
					order = getOrderForStop();
				} else {
					order = move.getOrders().get(0);
				}
	            
	            if (order != null) {
	            	tvCommodity.setText("Commodity: " + order.getString("commodity"));
	            	tvTrailerTemps.setText("Trailer temp: " + order.getDecimal("temperature_min") + " to " + order.getDecimal("temperature_max"));
	            	tvCurStopBol.setText("Bill of Lading: " + order.getString("blnum"));
	                tvCurStopConsRefNo.setText("Consignee Ref #: " + order.getString("consignee_refno"));	                
	                // Both tasks read the chosen stop's child rows, and they run only when an
	                // order was found.
	                new DispatchCommentTask().execute();
	                new ReferenceNumberTask().execute();
	            } else {
	            	tvCommodity.setText("Commodity: ");
	            	tvTrailerTemps.setText("Trailer temp: ");
	            	tvCurStopBol.setText("Bill of Lading: ");
	                tvCurStopConsRefNo.setText("Consignee Ref #: ");
	            }
	            
	            if (activity.mIsCurrent) {
					// The button is hidden only when permission metadata is loaded and denies the
					// position screen; with no metadata it stays available.
					if (ContextWrapper.META != null && !ContextWrapper.META.isScreenAllowed("com.tms.client.loadmaster.mc.PanelMcPositionListGrid")) {
						btnPositionUpdate.setVisibility(View.GONE);
					} else {
						btnPositionUpdate.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								final EditText input = new EditText(activity);
								 
								// Web user type "D" sends a driver update at once, and "R" first
								// asks for a remark; for any other type the click does nothing.
								if ("D".equals(RowUsers.getCurrentUser().getWebUserType())) {
									PositionTrackerService tracker = new PositionTrackerService(getActivity());
									if (tracker.canGetLocation()) {
										activity.sendDriverPositionUpdate(tracker);	
									} else {
										tracker.showSettingsAlert();
									}
								} else if ("R".equals(RowUsers.getCurrentUser().getWebUserType())) {
									new AlertDialog.Builder(activity)
									.setTitle("Update Position")
									.setMessage("Remarks:")
									.setView(input)
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Editable value = input.getText();									
											// Grab current location
											PositionTrackerService tracker = new PositionTrackerService(getActivity());
											if (tracker.canGetLocation()){
												if ("R".equals(RowUsers.getCurrentUser().getWebUserType())) {
													StringBuilder builder = new StringBuilder();
													// Builds a single self-closing element, e.g. <callin
													// movement_id="M1" order_id="O1"
													// call_date_time="..." remark="Late &amp; wet" />,
													// where htmlEncode turned "&" into "&amp;".
													builder.append("<callin ");
													builder.append("movement_id=\"").append(activity.getMove().getString("id")).append("\" ");
													builder.append("order_id=\"").append(activity.getMove().getFirstOrderId()).append("\" ");
													builder.append("call_date_time=\"").append(DataFormatter.dateXmlConvert(new Date())).append("\" ");
													// Escape the remark so it stays inside the XML attribute
													builder.append("remark=\"").append(TextUtils.htmlEncode(value.toString())).append("\" ");
													builder.append("/>");
													
													activity.sendCarrierPositionUpdate(tracker, builder.toString());
												}
												// GPS tracking is stopped here on the UI thread,
												// right after the send task is queued.
												tracker.stopUsingGPS();
											} else {
												tracker.showSettingsAlert();
											}
										}
									}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// Canceled.
										}
									}).show();
								}
							}
						});
					}
					
					
					btnRequestRoute.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Opens the route list for this movement, keyed by its id.
							Intent intent = new Intent(getActivity().getApplicationContext(), RouteListActivity.class);
							intent.putExtra("moveId", ((MoveDetailsActivity) getActivity()).getMove().getString("id"));
							startActivity(intent);		
						}				
					});
				
				} else {
					btnPositionUpdate.setVisibility(View.GONE);
					btnRequestRoute.setVisibility(View.GONE);
				}
	            
	            if (order != null) 
	            {
	            	// Image capture is hidden only when metadata is loaded and lacks imaging
	            	// permission for orders.
	            	if (ContextWrapper.META != null && !ContextWrapper.META.hasImagingPerms("orders")) 
	            	{
						btnCaptureImage.setVisibility(View.GONE);
					}
	            	else 
	            	{
	            		// A final copy is needed because the anonymous listener captures it.
	            		final RowOrders orders = order;
		                btnCaptureImage.setOnClickListener(new View.OnClickListener() {
		                	@Override
		                	public void onClick(View view) 
		                	{
		                		Intent intent = new Intent(getActivity().getApplicationContext(), CreateImageActivity.class);
		                		intent.putExtra("type", "O");
		                		intent.putExtra("id", orders.getString("id"));
		                		startActivity(intent);
		                	}
		                });
	            	}
	                
	            	final RowOrders orders = order;
	                btnCaptureSignature.setOnClickListener(new View.OnClickListener() {
	                	@Override
	                	public void onClick(View view) 
	                	{
	                		Intent intent = new Intent(getActivity().getApplicationContext(), SignatureCaptureActivity.class);
	                		intent.putExtra("move", ((MoveDetailsActivity) getActivity()).getMove());
	                		intent.putExtra("orderId", orders.getString("id"));
	                		// Started from the fragment, so the result comes back to it with
	                		// SIGNATURE_REQUEST as its request code.
	                		startActivityForResult(intent, SIGNATURE_REQUEST);
	                	}
	                });
	            } 
	            else 
	            {
	            	// With no order there is no id to attach an image or signature to, so both
	            	// buttons are hidden.
	            	btnCaptureImage.setVisibility(View.GONE);
	            	btnCaptureSignature.setVisibility(View.GONE);
	            }
	            

	            
	            
			}
		}

		
		/**
		 * Keeps only rows whose comment_type is "DC" and joins their comments with a blank line;
		 * e.g. rows DC "A", XX "B", DC "C" give "A\n\nC", and an empty list gives "".
		 */
		private String formatNotes(List<TableRow> listNotes){
			String dispatchComments = "";
			
			for (int i=0; i < listNotes.size(); i++){
				if (listNotes.get(i).getString("comment_type", "").equals("DC")){		
					if (dispatchComments.isEmpty() == false){
						dispatchComments = dispatchComments + "\n\n";
					}		
					dispatchComments = dispatchComments + listNotes.get(i).getString("comments", "");
				}
			}
			
			return dispatchComments;
		}
		
		/**
		 * Turns each row into "description - number", one per line; e.g. ("PO","123") and
		 * ("SO","9") give "PO - 123\nSO - 9". A missing field becomes "", so that row becomes " -
		 * 9".
		 */
		private String formatRefNos(List<TableRow> listRefNos){
			String referenceNumberString = "";
			
			for (int i=0; i<listRefNos.size(); i++){
				if (referenceNumberString.isEmpty() == false){
					referenceNumberString = referenceNumberString + "\n";
				}
				referenceNumberString = referenceNumberString + listRefNos.get(i).getString("__referenceQualDescr", "") + " - " + listRefNos.get(i).getString("reference_number", "");
			}
			
			return referenceNumberString;
		}
		
		/**
		 * Matches the stop's order_id against each order id in the movement; it returns null when
		 * the stop has no order_id or no order matches.
		 */
		private RowOrders getOrderForStop() {
			if (!Util.isEmptyString(stop.getString("order_id"))) {
				RowMovement move = ((MoveDetailsActivity) getActivity()).getMove();
				for (RowOrders order: move.getOrders()) {
					if (stop.getString("order_id").equals(order.getString("id"))) {
						return order;
					}
				}
			}
			
			return null;
		}
		
		/**
		 * Reference numbers come from the stop's cached child rows when present, or else from the
		 * server in the background.
		 */
		class ReferenceNumberTask extends AsyncTask<Void, Void, String> 
		{
			List<TableRow> listRefNos = new ArrayList<TableRow>();
			boolean isNecessaryToHitApi = true;

			@Override
			protected void onPreExecute() 
			{
				// Runs on the UI thread, so cached rows are shown at once and the background fetch
				// is switched off.
				if (stop.getChildRows().containsKey("referenceNumbers"))
				{
					listRefNos = (ArrayList) stop.getChildRows().get("referenceNumbers");
					tvRefNumbersAll.setText(formatRefNos(listRefNos));
					isNecessaryToHitApi = false;
				}
			}
			
			@Override
			protected String doInBackground(Void... parms) 
			{				
				if (isNecessaryToHitApi)
				{
					// Checked again off the UI thread, in case the child rows were filled after
					// onPreExecute.
					if (stop.getChildRows().containsKey("referenceNumbers"))
					{
						listRefNos = (ArrayList) stop.getChildRows().get("referenceNumbers");
					}
					else
					{
						String stopId;
						try {
							// The stop id is URL-encoded for the path; if encoding fails, the raw
							// id is used.
							stopId = URLEncoder.encode(stop.getString("id"), "UTF-8");
						} catch (Exception ex) {
							stopId = stop.getString("id");
						}
						
						HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/stops/" + stopId + "/referenceNumbers", null);	
						// With no connection there is no answer, and the list stays empty.
						try {
						// A request failure is caught and the list stays empty, so "" is returned
						// and the label is cleared.
						if (!request.isBodyEmpty()) 
						{	
							ReferenceNumberParser parser = new ReferenceNumberParser();	
							listRefNos = parser.parseDataSet(request.body());
						}	
						} catch (HttpRequest.HttpRequestException ex) {
							Log.d(Util.getTag(getActivity().getApplicationContext()), "Could not get referenceNumbers for the stop.");
						}
					}								
				}					

				// Formatting also runs in the cached case, but onPostExecute then ignores the
				// result.
				return formatRefNos(listRefNos);
			}
	
			@Override
			protected void onPostExecute(String referenceNumbers) 
			{
				// Writes only when the background path ran, since onPreExecute already showed any
				// cached rows.
				if (isNecessaryToHitApi)
				{
					tvRefNumbersAll.setText(referenceNumbers);
				}					
			}
		}
            
		/**
		 * Same flow as ReferenceNumberTask, but for stop notes, which are filtered to dispatch
		 * comments by formatNotes.
		 */
		class DispatchCommentTask extends AsyncTask<Void, Void, String> 
		{
			List<TableRow> listNotes = new ArrayList<TableRow>();
			boolean isNecessaryToHitApi = true;

			@Override
			protected void onPreExecute() 
			{
				// Cached notes are shown immediately, and the server is not called.
				if (stop.getChildRows().containsKey("stopNotes"))
				{
					listNotes = (ArrayList) stop.getChildRows().get("stopNotes");
					tvStopNotesAll.setText(formatNotes(listNotes));
					isNecessaryToHitApi = false;
				}
			}
			
			@Override
			protected String doInBackground(Void... parms) 
			{				
				if (isNecessaryToHitApi)
				{
					if (stop.getChildRows().containsKey("stopNotes"))
					{
						listNotes = (ArrayList) stop.getChildRows().get("stopNotes");
					}
					else
					{
						String stopId;
						try {
							stopId = URLEncoder.encode(stop.getString("id"), "UTF-8");
						} catch (Exception ex) {
							stopId = stop.getString("id");
						}
						
						// Fetches the notes for this stop through the shared request helper.
						HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/stops/" + stopId + "/stopNotes", null);	
						// With no connection there is no answer, and the list stays empty.
						try {
						if (!request.isBodyEmpty()) 
						{	
							StopNoteParser parser = new StopNoteParser();	
							listNotes = parser.parseDataSet(request.body());
						}	
						} catch (HttpRequest.HttpRequestException ex) {
							Log.d(Util.getTag(getActivity().getApplicationContext()), "Could not get stopNotes for the stop.");
						}
					}								
				}					

				// Returns "" when nothing was fetched, which blanks the notes label.
				return formatNotes(listNotes);
			}
	
			@Override
			protected void onPostExecute(String dispatchComment) 
			{
				if (isNecessaryToHitApi)
				{
					tvStopNotesAll.setText(dispatchComment);
				}					
			}
		}
	
		/**
		 * Sends the device position and the stop id to the mileage service, and shows the distance
		 * text it returns.
		 */
		class GetDistanceToStopTask extends AsyncTask<String, Void, String> {

			String latitude, longitude;

			@Override
			protected String doInBackground(String ... stopId)
			{
				String returnResult = null;
				PositionTrackerService tracker = null;

				try
				{
					tracker = new PositionTrackerService(getActivity());

					Location location = tracker.getLocation();

					// A latitude of exactly 0 is treated the same as having no fix, and then no
					// request is made.
					if (location != null &&
							location.getLatitude() != 0)
					{
						latitude = String.valueOf(location.getLatitude());
						longitude = String.valueOf(location.getLongitude());

						HashMap<String, String> inputParamMap = new HashMap<String, String>();
						inputParamMap.put("latitude", latitude);
						inputParamMap.put("longitude", longitude);
						inputParamMap.put("stopId", stopId[0]);

						HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/mileage/distanceToNext", inputParamMap);

						// Only a non-empty body with a status below 204 is accepted; every other
						// response leaves the result null.
						if (!request.isBodyEmpty() && request.code() < 204)
						{
							returnResult = request.body();
						}
					}
				}
				catch (Exception ex)
				{
					Log.d(Util.getTag(getActivity().getApplicationContext()), "Could not get distance for current stop.");
				}
				finally
				{
					// GPS is stopped whatever happened, as long as the tracker was created.
					if (tracker != null) {
						tracker.stopUsingGPS();
					}
				}

				return returnResult;
			}

			@Override
			protected void onPostExecute(String distance)
			{
				if (!Util.isEmptyString(distance))
				{
					// ".0" is appended to the server text; e.g. "12" shows as "Distance to stop:
					// 12.0".
					tvDistanceToStop.setText("Distance to stop: " + distance + ".0");
				}
				else
				{
					// A null or empty result, from any failure, shows the unavailable text.
					tvDistanceToStop.setText("Distance to stop: *** UNAVAILABLE ***");
				}
			}
		}
	}
	
	/**
	 * Opens a map app at the stop's coordinates when an address line is tapped.
	 */
	private class AddressClickListener implements View.OnClickListener 
	{			
		RowStop stop;
		
		AddressClickListener(RowStop stop)
		{
			this.stop = stop;
		}
		
		@Override
		public void onClick(View v) 
		{
			//version using geo:latitude,longitude lat,lon geo:0,0?q=1.234,2.345
            try
            {
                // e.g. latitude "41.5" and longitude "-87.6" give "geo:0,0?q=41.5,-87.6".
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + this.stop.getString("latitude") + "," + this.stop.getString("longitude")));
                startActivity(intent);
            }
            catch (Exception ex)
            {
                // If no app can handle the geo URI, or the parse fails, the error is logged and a
                // short toast is shown.
                Log.d(Util.getTag(MoveDetailsActivity.this.getApplicationContext()), ex.getMessage());
                Toast.makeText(MoveDetailsActivity.this,"Unable to show map position.", Toast.LENGTH_SHORT).show();
            }
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    return true;
	}
	
	public RowMovement getMove() {
		return move;
	}
	
	/**
	 * Two fixed pages: position 0 is the stop detail page and position 1 is the stops list.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter 
	{
		public SectionsPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position) 
		{
			// Any position other than 0 or 1 yields null, but getCount limits requests to those
			// two.
			Fragment fragment = null;
			switch (position) 
			{
			case 0:
				fragment = new NextStopFragment();
				// Keeps references to the created fragments so the activity and getPageTitle can
				// reach them later.
				stopFragment = (NextStopFragment)fragment;
				fragmentHashMap.put(position, fragment);
				break;
			case 1:
				fragment = new StopsListFragment();
				stopsListFragment = (StopsListFragment)fragment;
				fragmentHashMap.put(position, fragment);
				break;
			}		
			
			return fragment;
		}

		@Override
		public int getCount() 
		{
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) 
		{
			Locale l = Locale.getDefault();
			String result = null;
			switch (position) 
			{
			case 0:
				// The first tab reads "next stop" for a current move and "this stop" otherwise.
				if (mIsCurrent) {
					result = getString(R.string.next_stop);
				} else {
					result = getString(R.string.this_stop);
				}
				break;
			case 1:
				result = getString(R.string.all_stops).toUpperCase(l);
				// The count is added only once the list fragment exists and has an adapter; until
				// then the tab shows the bare title.
				StopsListFragment sFrag = (StopsListFragment) fragmentHashMap.get(position);
				if (sFrag != null && sFrag.getStopAdapter() != null) {
					// Shows the adapter count minus one, so an adapter count of 5 appends " (4)".
					result += " (" + (sFrag.getStopAdapter().getCount() - 1) + ")";
				}
				break;
			}
			
			return result;
		}
	}
	
    /**
     * Passes the tracker and the callin XML as untyped task parameters, in the order the task
     * reads them.
     */
    private void sendCarrierPositionUpdate(PositionTrackerService tracker, String xml) {
		SendCarrierPositionTask task = new SendCarrierPositionTask();
		task.execute(tracker, xml);
	}

	/**
	 * The result array reads as [sent, will retry]: sent shows success; not sent with retry shows
	 * a retry notice; not sent without retry, or a null array, shows a fatal error.
	 */
	class SendCarrierPositionTask extends AsyncTask<Object, Void, Boolean[]> {
		@Override
		protected Boolean[] doInBackground(Object... params) {
			PositionTrackerService tracker = (PositionTrackerService) params[0];
			String xml = (String) params[1];
			return tracker.sendCarrierPositionUpdate(xml);
		}
    	
		@Override
		protected void onPostExecute(Boolean[] result) {
			if (result != null) {
				if (!result[0]) {
					if (result[1]) {
					Toast.makeText(MoveDetailsActivity.this, "Could not send position update. The system will attempt to resend later.",
						Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(MoveDetailsActivity.this, "Could not send position update due to fatal error. Automatic resend will not be attempted..",
								Toast.LENGTH_LONG).show();				}
				}
				else {
					Toast.makeText(MoveDetailsActivity.this, "Position update sent successfully.",
						Toast.LENGTH_LONG).show();
					// Each successful send starts AttemptResendService.
					startService(new Intent(getApplicationContext(), AttemptResendService.class));
				}
			}
			else {
				Toast.makeText(MoveDetailsActivity.this, "Could not send position update due to fatal error. Automatic resend will not be attempted..",
						Toast.LENGTH_LONG).show();
			}
		}
	}

/**
 * Sends the driver position in the background, using the tracker already checked for a location.
 */
private void sendDriverPositionUpdate(PositionTrackerService tracker) {
	SendDriverPositionTask task = new SendDriverPositionTask();
	task.execute(tracker);
}

    class SendDriverPositionTask extends AsyncTask<Object, Void, Boolean[]> {
        /**
         * Kept in a field so that onPostExecute can stop GPS once the send has finished.
         */
        PositionTrackerService tracker;
        @Override
        protected Boolean[] doInBackground(Object... params) {
            tracker = (PositionTrackerService) params[0];
            return tracker.sendDriverPositionUpdate();
        }

		@Override
		protected void onPostExecute(Boolean[] results) {
			if (results != null) {
				// Both result entries are logged before they are interpreted.
				Log.d(Util.getTag(getApplicationContext()), "Results: [0]=" + results[0] + ", [1]=" + results[1]);
			}
			if(tracker != null){
				tracker.stopUsingGPS();
			}
			// Unlike the carrier task, a null first entry is also treated as a fatal error.
			if (results != null && results[0] != null) {
				if (!results[0]) {
					if (results[1]) {
					Toast.makeText(MoveDetailsActivity.this, "Could not send position update. The system will attempt to resend later.",
						Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(MoveDetailsActivity.this, "Could not send position update due to fatal error. Automatic resend will not be attempted.",
								Toast.LENGTH_LONG).show();				}
				}
				else {
					Toast.makeText(MoveDetailsActivity.this, "Position update sent successfully.",
						Toast.LENGTH_LONG).show();
					// As with carrier updates, a successful send starts AttemptResendService.
					startService(new Intent(getApplicationContext(), AttemptResendService.class));
				}
			}
			else {
				Toast.makeText(MoveDetailsActivity.this, "Could not send position update due to fatal error. Automatic resend will not be attempted.",
						Toast.LENGTH_LONG).show();
			}
			
		}
    	
    }
}
