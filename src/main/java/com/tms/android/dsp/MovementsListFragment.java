/*
 * The movements page of OrderActivity: lists the movements of the order in the host activity's
 * "data" extra with MovementAdapter, and opens a tapped one in MovementActivity after loading it
 * in full from /movements/{id}.
 */
package com.tms.android.dsp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.parsers.MovementParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The movements page of OrderActivity: shows the movements of the order passed in the host
 * activity's "data" extra and opens the full movement in MovementActivity when a row is tapped.
 */
public class MovementsListFragment extends Fragment {

	ListView listViewMovements;
	Activity activity;
	RowOrders order;
	ProgressDialog pd;
	MovementAdapter movementAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.generic_list, container,
				false);
		activity = getActivity();
		Intent intent = activity.getIntent();

		if (intent.hasExtra("data")) {
			order = (RowOrders) intent.getSerializableExtra("data");
		}

		listViewMovements = (ListView) rootView.findViewById(R.id.listView);
		// An order whose answer held no movements has none stored, so the page shows an empty list.
		List<RowMovement> movements = null;
		if (order != null) {
			movements = order.getMovements();
		}
		if (movements == null) {
			movements = new ArrayList<RowMovement>();
		}
		movementAdapter = new MovementAdapter(activity, movements);
		listViewMovements.setAdapter(movementAdapter);
		listViewMovements.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				new LaunchMovementTask().execute(position);
			}
		});

		return rootView;
	}

	/**
	 * Loads the tapped movement in full by its id and opens it.
	 */
	class LaunchMovementTask extends AsyncTask<Integer, Void, RowMovement> {
		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(activity, "", "Searching", true);
		}

		@Override
		protected RowMovement doInBackground(Integer... params) {
			RowMovement movement = (RowMovement) listViewMovements
					.getItemAtPosition(params[0]);

			try {
				HttpRequest response = TmsHttpRequest.get(activity
						.getApplicationContext(),
						"/movements/" + movement.getString("id"), null);

				if (!response.isBodyEmpty()) {
					MovementParser parser = new MovementParser(MovementParser.MOVEMENT_DETAIL);
					List<RowMovement> returnMovement = parser.parseDataSet(response.body());
					// Only the first parsed movement is used; an empty body, an empty list or any
					// exception all end in null and the toast.
					if ((returnMovement != null) && (returnMovement.size() > 0)) {
						return returnMovement.get(0);
					}
				}
			} catch (Exception e) {
				Log.e(Util.getTag(activity.getApplicationContext()),
						"Unable to parse results");
			}

			return null;
		}

		@Override
		protected void onPostExecute(RowMovement movementReturned) {
			pd.dismiss();

			if (movementReturned != null) {
				Intent movementActivity = new Intent();
				movementActivity.setClass(activity.getApplicationContext(),
						MovementActivity.class);
				movementActivity.putExtra("data", movementReturned);
				startActivity(movementActivity);
			} else {
				Toast.makeText(activity,
						"Unable to get movement details.", Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
