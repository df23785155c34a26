/*
 * Loads and shows a CRM call list driven by a chosen call list profile. On creation
 * FillAdapterTask runs with a null id, which fetches the profiles, adds a blank row at index 0,
 * finds the profile matching the saved "callListProfile" preference and posts its XML to fetch the
 * list. After that first load the spinner gets its listener, so each later choice reruns the task
 * with the chosen id. Tapping a row opens ProspectActionActivity, directly or after CallListTask
 * fetches details, and an edited profile returned by CallListProfileActivity is posted by
 * ActivityResultTask. The tasks share the activities, profiles, adapter and pd fields.
 */
package com.tms.android.crm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.TableRow;
import com.tms.android.models.RowProspectAction;
import com.tms.android.parsers.CallListProfileParser;
import com.tms.android.parsers.ProspectActionParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallListActivity extends LmeActivity
{	
	ProgressBar pb;
	ListView listView;
	Spinner spinProfile;
	ImageButton btnProfile;
	
	List<TableRow> profiles = new ArrayList<TableRow>();
	ArrayAdapter<TableRow> profileAdapter;
	TableRow defaultProfile;
	List<RowProspectAction> activities = new ArrayList<RowProspectAction>();
	
	/**
	 * Starts as the stored preference, or "" when none is saved, and is replaced by each spinner
	 * choice in FillAdapterTask.
	 */
	String defaultProfileId;
	
	ProgressDialog pd; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_list);
		
		pb = (ProgressBar)findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
		listView = (ListView)findViewById(R.id.listView);
		
		btnProfile = (ImageButton)findViewById(R.id.btnProfile);
		btnProfile.setImageResource(R.drawable.mag);
		btnProfile.setAdjustViewBounds(true);
		btnProfile.getBackground().setAlpha(65);
		btnProfile.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		spinProfile = (Spinner)findViewById(R.id.profile);
		
		profileAdapter = new ArrayAdapter<TableRow>(this, android.R.layout.simple_spinner_item);
		profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		defaultProfileId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("callListProfile", "");
		
		// A null id marks the first load, the only path that fetches profiles and fills the
		// spinner.
		fillAdapter(null);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows with an empty id open the action screen in mode 0 straight from the list
				// data; any other row needs its full details fetched by CallListTask first.
				RowProspectAction action = (RowProspectAction)adapter.getItem(position);
				if(Util.isEmptyString(action.getId()))
				{
					Intent i = new Intent(getApplicationContext(), ProspectActionActivity.class);
					i.putExtra("mode", 0);
					i.putExtra("data", action);
					i.putExtra("isHistory", false);
					startActivity(i);
				}
				else
					new CallListTask().execute(action);
			}
			
		});
		
		btnProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), CallListProfileActivity.class);
				i.putExtra("defaultPosition", spinProfile.getSelectedItemPosition());
				// Sends the current spinner position and the whole profile list, blank row
				// included; the edited profile comes back as the "result" extra.
				i.putExtra("data", (ArrayList<TableRow>)profiles);
				
				startActivityForResult(i, PROFILE_REQUEST);
			}
		});
	}
	
	public void fillAdapter(String id)
	{	
		new FillAdapterTask().execute(id);
	}
	
	public int getDefaultSpinnerPosition()
	{
		// Starts at 1 to skip the blank row; with no match, such as an empty saved id, position 0
		// (the blank row) is chosen.
		for(int i = 1; i < profiles.size(); i++)
			if(profiles.get(i).getString("id").equals(defaultProfileId))
				return i;
		return 0;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK triggers a reload; a cancelled editor leaves the list unchanged.
		if(resultCode == RESULT_OK)
			new ActivityResultTask().execute(data);
	}
	
	private class ProfileSelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The selected row's id becomes the profile to load.
			fillAdapter(profileAdapter.getItem(position).getString("id"));
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	}
	
	CallListAdapter adapter;
	
	class ActivityResultTask extends AsyncTask<Intent, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			// The last two arguments make the dialog indeterminate and cancelable.
			pd = ProgressDialog.show(CallListActivity.this, "",
					"Updating results...", true, true);
		}
		@Override
		protected Void doInBackground(Intent... params) {
			try{
				TableRow p = (TableRow)params[0].getSerializableExtra("result");
				String xml = p.getUpdateXml();
				Log.d(Util.getTag(), xml != null ? xml : "No call list profile defined for user.");
				
				HttpRequest request = TmsHttpRequest.post(getApplicationContext(), "/crm/prospectActions/callList", xml);
				// On an empty body or a status of 400 or above, activities keeps its earlier list,
				// and onPostExecute rebinds that list.
				if(request.isBodyEmpty() || request.code() >= 400)
					return null;
				ProspectActionParser parser = new ProspectActionParser(ProspectActionParser.ACTION_LIST);
				// Replaces the shared list rather than filling it, so onPostExecute must bind a
				// new adapter for the change to show.
				activities = parser.parseDataSet(request.body());
				Log.d(Util.getTag(), "activity count: " + activities.size());
			}
			catch(HttpRequest.HttpRequestException e)
			{
				Log.e(Util.getTag(), "Unable to update call list due to " + e.getMessage());
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void v)
		{
			adapter = new CallListAdapter(CallListActivity.this, activities);
			listView.setAdapter(adapter);
			pd.dismiss();
		}
	}
	
	class FillAdapterTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			pb.setVisibility(View.VISIBLE);
			// Clears the shared list in place so the visible rows empty while loading, before
			// doInBackground swaps in a new list.
			if(activities != null && adapter != null)
			{
				activities.clear();
				adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected String doInBackground(String... params)
		{
			String profileId = params[0];
			try
			{
			
			// A null id means the first load: fetch the profiles. Any other id comes from the
			// spinner ("" for the blank row) and becomes the new default for the lookup below.
			if(profileId == null)
			{
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/crm/callListProfiles", null);
				if(!request.isBodyEmpty() && request.code() < 400)
				{
					CallListProfileParser parser = new CallListProfileParser(getApplicationContext());
					profiles = parser.parseDataSet(request.body());
					// The blank row at index 0 lets the spinner show no profile;
					// getDefaultSpinnerPosition skips it.
					profiles.add(0, new TableRow());
				}
			}
			else {
				defaultProfileId = profileId;
				defaultProfile = null;
			}
			
			try
			{
				for(TableRow p : profiles)
				{
					// If nothing matches, defaultProfile stays as it was: null after a spinner choice.
					if(!Util.isEmptyString(defaultProfileId) && defaultProfileId.equalsIgnoreCase(p.getString("id")))
					{
						defaultProfile = p;
						break;
					}
				}
			}
			catch(Exception ex)
			{
				Log.d(Util.getTag(), "Unable to get call list profiles. " + ex.getMessage());
			}
			
			String xml = "";
			if(defaultProfile != null)
				xml = defaultProfile.getUpdateXml();
			Log.d(Util.getTag(), !Util.isEmptyString(xml) ? xml : "No call list profile defined for user.");
			
			// Example: choosing the blank row sets defaultProfileId to "", nothing matches,
			// defaultProfile stays null, xml stays "", and the empty call_list_profile element is
			// posted instead.
			if(Util.isEmptyString(xml))
				xml = "<call_list_profile />";
			Log.d(Util.getTag(), xml);
			
			HttpRequest request = TmsHttpRequest.post(getApplicationContext(), "/crm/prospectActions/callList", xml);
			if(request.isBodyEmpty() || request.code() >= 400)
				return profileId;
			ProspectActionParser parser = new ProspectActionParser(ProspectActionParser.ACTION_LIST);
			activities = parser.parseDataSet(request.body());
			
			}
			catch(HttpRequest.HttpRequestException e)
			{
				Log.e(Util.getTag(), "Unable to load call list due to " + e.getMessage());
			}
			return profileId;
		}
		@Override
		protected void onPostExecute(String profileId)
		{
			pb.setVisibility(View.GONE);
			
			// Only the first load rebuilds the spinner; later loads just replace the list adapter.
			if(profileId == null)
			{
				profileAdapter.clear();
				for(TableRow p : profiles)
				{
					profileAdapter.add(p);
				}
				
				spinProfile.setAdapter(profileAdapter);
				spinProfile.setSelection(getDefaultSpinnerPosition());
				// Attach the listener after the initial selection has been applied
				spinProfile.post(new Runnable() {
					@Override
					public void run() {
						spinProfile.setOnItemSelectedListener(new ProfileSelectedListener());
						}
				});
			}
			
			// Runs for every outcome and binds whatever activities holds, which is the cleared
			// list if the request failed.
			adapter = new CallListAdapter(CallListActivity.this, activities);
			listView.setAdapter(adapter);
		}
	}
	
	class CallListTask extends AsyncTask<RowProspectAction, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			pd = ProgressDialog.show(CallListActivity.this, "",
					"Getting activity details...");
		}
		@Override
		protected Void doInBackground(RowProspectAction... params)
		{
			RowProspectAction action = params[0];
			try
			{
			// Starts the detail screen from the background thread, using only the first parsed
			// action; an empty result opens nothing.
			HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/crm/prospectActions/" + action.getId(), null);
			if(request.isBodyEmpty() || request.code() >= 400)
				return null;
			ProspectActionParser parser = new ProspectActionParser(ProspectActionParser.ACTION_DETAIL);
			List<RowProspectAction> actions = parser.parseDataSet(request.body());
			
			if(actions.size() > 0)
			{
				Intent i = new Intent(getApplicationContext(), ProspectActionActivity.class);
				i.putExtra("data", actions.get(0));
				startActivity(i);
			}
			}
			catch(HttpRequest.HttpRequestException e)
			{
				Log.e(Util.getTag(), "Unable to get activity details due to " + e.getMessage());
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void v)
		{
			// Dismisses the dialog for every outcome, including failed requests.
			pd.dismiss();
		}
	}
	
	/**
	 * Request code for the profile editor; onActivityResult does not check it and acts on any
	 * RESULT_OK.
	 */
	public static final int PROFILE_REQUEST = 0;
}
