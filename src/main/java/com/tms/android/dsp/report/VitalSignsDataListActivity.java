/*
 * Lists the vital-signs columns for the profile handed to the hosting activity. onCreateView sets
 * up the RecyclerView and starts GetDataTask. The task fetches and parses /vitalSigns/data off the
 * UI thread and builds the adapter there. onPostExecute then attaches the adapter and signals the
 * empty-list handler when no rows came back. onDestroyView cancels the task, and tapping a row
 * opens VitalSignsDataActivity for that column.
 */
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
import com.tms.android.models.RowDailySnapProfile;
import com.tms.android.parsers.VitalSignsParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class VitalSignsDataListActivity extends Fragment
{
	public VitalSignsDataListActivity(){}
	
	VitalSignsAdapter adapter;
	RecyclerView recyclerViewVitalSigns;
	protected String type;
	protected ProgressDialog pd;
	protected RowDailySnapProfile profile;
	EmptyListHandler emptyListHandler;
	protected ArrayList<VitalSignsDataColumn> listVitalSigns = new ArrayList<>();
	GetDataTask task;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The hosting activity must supply a serializable "profile" extra. If it is missing,
		// profile is null, the request fails inside the try block, and the failure is only logged,
		// leaving an empty list.
		profile = (RowDailySnapProfile) this.getActivity().getIntent().getSerializableExtra("profile");
		
		emptyListHandler = new EmptyListHandler();
		View v = inflater.inflate(R.layout.activity_vital_signs_list, container, false);
		recyclerViewVitalSigns = (RecyclerView) v.findViewById(R.id.vitalsignsRV);
		recyclerViewVitalSigns.setLayoutManager(new LinearLayoutManager(this.getActivity()));
		// adapter is still null here; the real adapter is attached in onPostExecute once data
		// arrives.
		recyclerViewVitalSigns.setAdapter(adapter);
		task = new GetDataTask();
		task.execute();
		recyclerViewVitalSigns.setClickable(true);
		
		return v;
	}

	@Override
	public void onDestroyView()
	{
		if (task != null) {
			// Cancelling means onPostExecute will not run, so a late result cannot set an adapter
			// on views that are being destroyed.
			task.cancel(true);
			task = null;
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroyView();
	}

	class GetDataTask extends AsyncTask<Void, Void, Void>
	{
		Context appContext;
		
		@Override
		protected void onPreExecute()
		{
			// Captured here on the UI thread because doInBackground runs off it; the application
			// context also outlives the fragment's activity.
			appContext = getActivity().getApplicationContext();
			pd = ProgressDialog.show(getActivity(), "", "Loading data", true);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				HashMap<String, String> urlArgs = new HashMap<String, String>();
				// The id is URL-encoded before it goes into the query arguments.
				urlArgs.put("id", URLEncoder.encode(profile.getString("id"), "UTF-8"));
				
				HttpRequest request = TmsHttpRequest.get(appContext, "/vitalSigns/data", urlArgs);
				
				// An empty body leaves listVitalSigns unchanged and adapter null, so onPostExecute
				// reports an empty list.
				if (!request.isBodyEmpty())
				{
					VitalSignsParser parser = new VitalSignsParser();
					
					listVitalSigns = (ArrayList<VitalSignsDataColumn>) parser.parseDataSet(request.body());
					// Built on the background thread, but only attached to the RecyclerView in
					// onPostExecute on the UI thread.
					adapter = new VitalSignsAdapter(appContext, listVitalSigns, type);
				}
			}
			catch (Exception ex)
			{
				Log.e(Util.getTag(appContext), "Unable to retrieve vital signs data");
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			pd.dismiss();
			
			recyclerViewVitalSigns.setAdapter(adapter);
			// Covers an empty body, a parse with no rows and a caught exception alike, since each
			// leaves the list empty.
			if(listVitalSigns.size() == 0) {
				emptyListHandler.sendEmptyMessage(0);
			}
		}
	}
	
	static class VitalSignsAdapter extends RecyclerView.Adapter<VitalSignsAdapter.ViewHolder> {
		Context mContext;
	    ArrayList<VitalSignsDataColumn> vitalSigns;
		String type;
		
		public VitalSignsAdapter(Context context, ArrayList<VitalSignsDataColumn> vitalSigns, String type) {
			mContext = context;
			this.vitalSigns = vitalSigns;
			this.type = type;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();
		    LayoutInflater inflater = LayoutInflater.from(context);

		    // Inflate the custom layout
		    View rowView = inflater.inflate(R.layout.vital_signs_listrow, parent, false);

		    // Return a new holder instance
		    return new ViewHolder(rowView);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final int position) {
			// Get the data model based on position
			final VitalSignsDataColumn vitalSign = vitalSigns.get(position);

		    // Set item views based on your views and data model
		    TextView tvDate = viewHolder.tvDate;
		    tvDate.setText(vitalSign.getDateOrValue());
			TextView tvDayOfWeek = viewHolder.tvDayOfWeek;
		    tvDayOfWeek.setText(vitalSign.getDayOfWeek());
		    
		    // Rebound on every bind, so a recycled holder uses the position of the row it
		    // currently shows.
		    viewHolder.lnrLayout.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	Intent i = new Intent(mContext, VitalSignsDataActivity.class);
		        	// The column object is passed as a Serializable extra.
		        	i.putExtra("data", vitalSigns.get(position));
		        	// Needed because mContext is the application context, and Android requires a
		        	// new-task flag to start an activity from a non-activity context.
		        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	mContext.startActivity(i);
		        }
		    });
		}

		@Override
		public int getItemCount() {
			return vitalSigns.size();
		}
		
		public static class ViewHolder extends RecyclerView.ViewHolder {
		    public final TextView tvDate;
			public final TextView tvDayOfWeek;
		    public final LinearLayout lnrLayout;

		    
		    /**
		     * Looks up the three views once per holder, so binding does not search the layout
		     * again.
		     */
		    public ViewHolder(View convertView) {
		        super(convertView);

		        tvDate = (TextView) convertView.findViewById(R.id.date);
				tvDayOfWeek = (TextView) convertView.findViewById(R.id.day_of_week);
		        lnrLayout = (LinearLayout) convertView.findViewById(R.id.vital_signs_listrow);
		    }
		}
	}
}
