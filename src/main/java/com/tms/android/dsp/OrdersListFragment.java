/*
 * Shows the orders of the movement passed to the hosting activity in its launching intent, and
 * opens an order's details when a row is tapped. Each tap starts a LaunchOrderTask, which shows a
 * blocking dialog and fetches and parses that order away from the main thread. On the main thread
 * it then either opens OrderActivity with the first parsed record or shows a toast. The task
 * shares the fragment's pd and listViewOrders fields: the dialog is created in onPreExecute and
 * dismissed in onPostExecute.
 */
package com.tms.android.dsp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.tms.android.lib.parsers.OrderParser;

import java.util.ArrayList;
import java.util.List;

public class OrdersListFragment extends Fragment {

	ListView listViewOrders;
	Activity activity;
	RowMovement movement;
	ProgressDialog pd;
	MovementOrderAdapter orderAdapter;
	Handler uiHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.generic_list, container,
				false);
		activity = getActivity();
		Intent intent = activity.getIntent();

		// The movement comes in as a Serializable extra under "data", and the list below is built
		// from its orders.
		if (intent.hasExtra("data")) {
			movement = (RowMovement) intent.getSerializableExtra("data");
		}

		listViewOrders = (ListView) rootView.findViewById(R.id.listView);
		ArrayList<RowOrders> orders = (ArrayList<RowOrders>) movement
				.getOrders();
		orderAdapter = new MovementOrderAdapter(activity, orders);
		listViewOrders.setAdapter(orderAdapter);
		listViewOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Only the position is handed over; the task looks up the row itself.
				new LaunchOrderTask().execute(position);
			}
		});

		return rootView;
	}

	/**
	 * Converts a tapped position into a fully loaded order, or null if anything goes wrong.
	 */
	class LaunchOrderTask extends AsyncTask<Integer, Void, RowOrders> {
		@Override
		protected void onPreExecute() {
			// Indeterminate dialog, kept in pd so that onPostExecute can dismiss it.
			pd = ProgressDialog.show(activity, "", "Searching", true);
		}

		@Override
		protected RowOrders doInBackground(Integer... params) {
			// Going through the list's adapter, the row is the RowOrders at that position in
			// movement.getOrders().
			RowOrders order = (RowOrders) listViewOrders
					.getItemAtPosition(params[0]);
			HttpRequest response = null;
			List<RowOrders> returnOrder = null;

			try {
				response = TmsHttpRequest.get(activity
						.getApplicationContext(),
						"/orders/" + order.getString("id"), null);

				// An empty body and an empty parse result both fall through to null, which
				// onPostExecute turns into a toast.
				if (!response.isBodyEmpty()) {
					OrderParser parser = new OrderParser(OrderParser.ORDER_DETAIL);
					returnOrder = parser.parseDataSet(response.body());
					if ((returnOrder != null) && (returnOrder.size() > 0)) {
						return returnOrder.get(0);
					}
				}
			} catch (Exception e) {
				// Request and parse failures are only logged, and they also end in null.
				Log.e(Util.getTag(activity.getApplicationContext()),
						"Unable to parse results");
			}

			return null;
		}

		@Override
		protected void onPostExecute(RowOrders orderReturned) {
			// Once the fragment has been detached (e.g. the screen turned), its dialog's window is
			// gone and there is nothing to open the order from.
			if (getActivity() == null) {
				return;
			}
			pd.dismiss();

			if (orderReturned != null) {
				Intent orderActivity = new Intent();
				orderActivity.setClass(getActivity()
						.getApplicationContext(), OrderActivity.class);
				// The detail record is passed under the same "data" key that this fragment reads
				// its movement from.
				orderActivity.putExtra("data", orderReturned);
				startActivity(orderActivity);
			} else {
				Toast.makeText(getActivity(),
						"Unable to get order details.", Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
