package com.tms.android.dsp.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.models.RowDailyBrokProfile;
import com.tms.android.parsers.BrokerageVitalSignsParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

// ========================================================================
/**
 * The fragment that handles the display of the Vital Signs Daily
 * data list.
 * 
 */
// ========================================================================

public class BrokerageVitalSignsDataListActivity extends Fragment
{

	protected RecyclerView										recyclerViewVitalSigns;
	protected BrokerageVitalSignsDataListActivity.VitalSignsAdapter			adapter;
	protected ArrayList<BrokerageVitalSignsDataColumn>					listVitalSigns = new ArrayList<BrokerageVitalSignsDataColumn>();
	protected EmptyListHandler									emptyListHandler;
	protected RowDailyBrokProfile								profile;
	protected String											type;
	protected ProgressDialog									pd;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// This calls the superclass onCreate, not onCreateView, so the inflated view comes only
		// from the code below.
		super.onCreate( savedInstanceState );
    	// Retrieve the profile that was passed in from the calling activity.
        final Intent inputIntent = getActivity().getIntent();
        // The profile must be present in the hosting activity's intent; if it is missing, the
        // background task fails on the id lookup and shows an empty list.
        profile = (RowDailyBrokProfile)inputIntent.getSerializableExtra("profile");

		emptyListHandler = new EmptyListHandler();

		// Set the content view and get handles to the relevant GUI elements.
		View view = inflater.inflate(R.layout.activity_vital_signs_list, container, false);
		recyclerViewVitalSigns = (RecyclerView )view.findViewById(R.id.vitalsignsRV);
		recyclerViewVitalSigns.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter is still null at this point; the real adapter is attached in onPostExecute
		// once the data has loaded.
		recyclerViewVitalSigns.setAdapter(adapter);

		// Retrieve a data list for the given ID.
		new GetDataTask().execute();

		recyclerViewVitalSigns.setClickable(true);

		return view;
	}

	@Override
	public void onDestroyView() {
		if (pd != null && pd.isShowing())
			pd.dismiss();
		super.onDestroyView();
	}

	// ====================================================================
	/**
	 * VitalSignsAdapter
	 * <p>
	 * The primary adapter to the Vital Signs customized view.
	 *
	 */
	// ====================================================================

	static class VitalSignsAdapter extends RecyclerView.Adapter<VitalSignsAdapter.ViewHolder>	{

		ArrayList<BrokerageVitalSignsDataColumn>              vitalSigns;
		Context mContext;
		String            type;

		////////////////////////////////////////////////////////////////////
		//
		// class VitalSignsAdapter
		//


		public VitalSignsAdapter(Context context, ArrayList<BrokerageVitalSignsDataColumn> points, String type) {
			this.mContext = context;
			this.vitalSigns = points;
			this.type = type;
		}


		@Override
		public VitalSignsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);

			// Inflate the custom layout
			View rowView = inflater.inflate(R.layout.vital_signs_listrow, parent, false);

			// Return a new holder instance
			return new ViewHolder(rowView);
		}

		// Involves populating data into the item through holder
		@Override
		public void onBindViewHolder(VitalSignsAdapter.ViewHolder viewHolder, final int position) {

			// Position indexes directly into the list the adapter was built with; the list must
			// not shrink without notifying the adapter.
			BrokerageVitalSignsDataColumn point = vitalSigns.get(position);

			TextView tvDate = viewHolder.tvDate;
			tvDate.setText(point.getDate());

			TextView tvDayOfWeek = viewHolder.tvDayOfWeek;
			tvDayOfWeek.setText(point.getDayOfWeek());

			viewHolder.lnrLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Create the intent that will launch the vital signs data view.
					Intent vitalSignsViewActivity = new Intent(mContext, BrokerageVitalSignsDataActivity.class);
					// The column is passed as a Serializable extra, so every field type added to
					// the column class must stay serializable or this launch will fail.
					vitalSignsViewActivity.putExtra("data", vitalSigns.get(position));
					// The context given to the adapter is the application context, which is not an
					// activity, so starting an activity from it needs FLAG_ACTIVITY_NEW_TASK.
					vitalSignsViewActivity.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					mContext.startActivity(vitalSignsViewActivity);
				}
			});
		}

		// Returns the total count of items in the list
		@Override
		public int getItemCount() {
			return vitalSigns.size();
		}

	// A VH that stores and recycles views as they are scrolled off screen
		public static class ViewHolder extends RecyclerView.ViewHolder {
			final TextView tvDate;
			final TextView tvDayOfWeek;
			final LinearLayout lnrLayout;

			public ViewHolder(View itemView) {
				// Stores the itemView in a public final member variable that can be used
				// to access the context from any ViewHolder instance.
				super(itemView);

				tvDate = (TextView) itemView.findViewById(R.id.date);
				tvDayOfWeek = (TextView) itemView.findViewById(R.id.day_of_week);
				lnrLayout = (LinearLayout) itemView.findViewById(R.id.vital_signs_listrow);
			}
		}
	}


	// ====================================================================
	/**
	 * GetDataTask
	 * <p>
	 * The mechanism for starting the retrieval of Vital Signs data from
	 * the server.
	 *
	 */
	// ====================================================================
	class GetDataTask extends AsyncTask<Void, Void, Void>
	{
		Context appContext;

		@Override
		protected void onPreExecute()
		{
			appContext = getActivity().getApplicationContext();
			pd = ProgressDialog.show(getActivity(), "", "Loading data", true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Build the arguments to the server call.
				HashMap<String, String>	urlArgs	= new HashMap<String, String>();

				// The id is URL-encoded here before being placed into the argument map.
				urlArgs.put( "id",
						URLEncoder.encode( profile.getString( "id" ), "UTF-8" ) );



				HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/vitalSigns/brokerage/data", urlArgs);

				// With an empty body the list and adapter keep their earlier values, so
				// onPostExecute shows the empty-list state.
				if (!request.isBodyEmpty())
				{
					BrokerageVitalSignsParser parser = new BrokerageVitalSignsParser();
					// Replacing the list field, rather than filling the existing list, means the
					// new adapter must be built from this same reference.
					listVitalSigns = (ArrayList<BrokerageVitalSignsDataColumn>) parser.parseDataSet(request.body());
					adapter = new BrokerageVitalSignsDataListActivity.VitalSignsAdapter (getActivity().getApplicationContext(), listVitalSigns, type);
				}
			}
			catch (Exception e)
			{
				// Any failure, including a missing profile or a parse error, is only logged; the
				// UI then falls through to the empty-list path.
				Log.e(Util.getTag(appContext), "Unable to retrieve vital signs data");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
	        // Close the progress dialog.
            if (pd != null && pd.isShowing())
                pd.dismiss();
			// This runs on the UI thread, so the adapter built in the background thread is
			// attached here; it may be null if loading failed.
			recyclerViewVitalSigns.setAdapter(adapter);

			// The list field is initialised to an empty list and is replaced only after a
			// successful parse, so this check never sees null unless the parser itself returns
			// null.
			if (listVitalSigns.size() == 0)
			    emptyListHandler.sendEmptyMessage(0);
		}
	}
}
// END BrokerageVitalSignsDataListActivity
