/*
 * Lists the preassignments for a tractor, driver or trailer named in the intent's "params" extra.
 * When the permission check for the movement entry screen passes, tapping a row opens that
 * movement's details. Both network calls run on plain threads that call Looper.prepare and then
 * hand UI work back through uiHandler. The shared progress bar is shown before each thread starts
 * and hidden by a Runnable posted at the end of the thread. getPreassignments parses the response
 * into the preassignments field and wraps it in a new PreassignmentAdapter, which binds each
 * Preassignment through a recycled ViewHolder.
 */
package com.tms.android.dsp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.Preassignment;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.lib.parsers.MovementParser;
import com.tms.android.lib.parsers.PreassignmentParser;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PreassignmentListActivity extends LmeActivity {

	ListView listViewPreassignments;
	List<Preassignment> preassignments = new ArrayList<Preassignment>();
	/**
	 * Created when the activity is constructed on the main thread, so Runnables posted to it from
	 * the worker threads run on the UI thread.
	 */
	Handler uiHandler = new Handler();
	ProgressBar pb;
	/**
	 * Signalled with message 0 when a load returns no preassignments.
	 */
	EmptyListHandler emptyListHandler = new EmptyListHandler();
	PreassignmentAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_progress);

		pb = (ProgressBar) this.findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		listViewPreassignments = (ListView) this.findViewById(R.id.listView);
		// Without this permission no click listener is installed, and the list is display only.
		if (ContextWrapper.META
				.isScreenAllowed("com.tms.client.loadmaster.dsp.EntryMovement")) {
			listViewPreassignments.setClickable(true);
			listViewPreassignments
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
							// Read on the main thread during the click and captured as final for
							// the worker thread.
							final Preassignment pre = (Preassignment) listViewPreassignments
									.getItemAtPosition(position);
							// Hidden again by the Runnable posted at the end of run(), whatever
							// the request's outcome.
							pb.setVisibility(View.VISIBLE);
							Thread t = new Thread() {

								@Override
								public void run() {
									Looper.prepare();

									try {
										HttpRequest response = TmsHttpRequest
												.get(getApplicationContext(),
														"/movements/"
																+ pre.getMoveId(),
														null);
										MovementParser parser = new MovementParser(
												1);
										// With an empty body nothing is posted here, so no toast
										// appears and only the final Runnable runs.
										if (!response.isBodyEmpty()) {
											final List<RowMovement> movements = parser
													.parseDataSet(response
															.body());

											uiHandler
													.post(new Runnable() {
														@Override
														public void run() {
															pb.setVisibility(View.GONE);
															// Only the first parsed movement is opened; an empty
															// parse result shows a retry toast instead.
															if (movements
																	.size() > 0) {
																Intent movementActivity = new Intent();
																movementActivity
																		.setClass(
																				getApplicationContext(),
																				MovementActivity.class);
																// The cast selects the Serializable overload of
																// putExtra.
																movementActivity
																		.putExtra(
																				"data",
																				(Serializable) movements
																						.get(0));
																startActivity(movementActivity);
															} else {
																Toast.makeText(
																		PreassignmentListActivity.this,
																		"Could not get movement details, please try again.",
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													});
										}

									} catch (Exception e) {
										// Failures are only logged, so the user just sees the
										// progress bar disappear.
										Log.e(Util
												.getTag(getApplicationContext()),
												"Unable to retrieve movement details");
									}
									// Posted on every path that reaches here, including after a
									// caught exception; on success the bar is set to GONE a second
									// time, which changes nothing.
									uiHandler
											.post(new Runnable() {
												@Override
												public void run() {
													pb.setVisibility(View.GONE);
												}
											});
								}
							};

							t.start();

						}
					});
		}

		getPreassignments(listViewPreassignments);
	}

	/**
	 * Loads the list on a worker thread; the adapter is built there but attached to the list only
	 * on the UI thread.
	 */
	private void getPreassignments(final ListView listViewPreassignments) {
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Intent intent = getIntent();
				// Expects at least two strings: index 0 is the equipment type code and index 1 the
				// identifier.
				String[] params = intent.getExtras().getStringArray("params");

				String equipmentType = params[0];
				StringBuilder urlBuilder = new StringBuilder();

				// "T" selects tractors and "D" drivers, and any other code falls back to trailers;
				// for example {"T", "A 12"} gives "/tractors/A%2012/preassignments", because
				// Uri.encode escapes the space.
				switch (equipmentType) {
				case "T":
					urlBuilder.append("/tractors");
					break;
				case "D":
					urlBuilder.append("/drivers");
					break;
				default:
					urlBuilder.append("/trailers");
					break;
				}
				
				urlBuilder.append("/").append(Uri.encode(params[1])).append("/preassignments");

				try {
				HttpRequest response = TmsHttpRequest.get(
						getApplicationContext(), urlBuilder.toString(), null);
				
				if (!response.isBodyEmpty()) {
					PreassignmentParser parser = new PreassignmentParser();
					// Replaces the field wholesale, and the new adapter wraps this same list.
					preassignments = parser.parseDataSet(response.body());
					adapter = new PreassignmentAdapter(
							PreassignmentListActivity.this, preassignments);

					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							listViewPreassignments.setAdapter(adapter);
							// An empty result still gets its adapter, so the list is emptied, and
							// the empty-list handler is also signalled.
							if (preassignments.size() == 0) {
								emptyListHandler.sendEmptyMessage(0);
							}
						}
					});
				}
				} catch (Exception e) {
					Log.e(Util.getTag(getApplicationContext()),
							"Unable to retrieve preassignments");
				}

				// Hides the bar after success and after a caught failure alike.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						pb.setVisibility(View.GONE);
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Read-only adapter over a fixed list, using positions as item ids.
	 */
	static class PreassignmentAdapter extends BaseAdapter {

		Context context;
		List<Preassignment> preassignments;

		public PreassignmentAdapter(Context context,
				List<Preassignment> preassignments) {
			this.context = context;
			this.preassignments = preassignments;
		}

		@Override
		public int getCount() {
			return preassignments.size();
		}

		@Override
		public Object getItem(int position) {
			return preassignments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Preassignment pre = preassignments
					.get(position);
			ViewHolder holder = null;

			// Inflate view if null
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.preassignment_listrow, parent, false);
				// The holder caches the twelve child views, so a recycled row does not repeat the
				// findViewById lookups.
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every field is rebound on each call because a recycled view still holds another
			// position's text.
			holder.tvSequence.setText(Integer.toString(pre.getSequence()));
			holder.tvOrderId.setText(pre.getOrderId());
			holder.tvSchedArrival.setText(pre.getScheduledArrival());
			holder.tvDriverId.setText(pre.getDriverId());
			holder.tvTractorId.setText(pre.getTractorId());
			holder.tvTrailerId.setText(pre.getTrailerId());
			setDecimalData(holder.tvLoadedDistance, pre.getLoadedDistance());
			setDecimalData(holder.tvEmptyDistance, pre.getEmptyDistance());
			holder.tvAccepted.setText(pre.getIsAcceptedAsString());
			holder.tvZmitted.setText(pre.getIsZmittedAsString());
			holder.tvOrigin.setText(pre.getOriginCityStateZip());
			holder.tvDestination.setText(pre.getDestCityStateZip());

			return convertView;
		}

		/**
		 * A null value clears the text of the row. -1 shows "Error"; otherwise
		 * at least one decimal place is forced, e.g. 12 becomes "12.0" and 12.5 stays "12.5".
		 */
		private void setDecimalData(TextView t, BigDecimal v) {
			if (v != null) {
				try {
					// compareTo ignores scale, so -1, -1.0 and -1.00 all show "Error".
					if (v.compareTo(new BigDecimal(-1)) == 0) {
						t.setText("Error");
					} else if (v.toString().contains(".")) {
						t.setText(v.toString());
					} else {
						t.setText(v.toString() + ".0");
					}
				} catch (Exception ex) {
					// A failure is logged at info level and leaves the view's previous text in
					// place.
					Log.i(Util.getTag(context), ex.getMessage());
				}
			} else {
				t.setText("");
			}
		}

		/**
		 * Filled once per inflated preassignment_listrow and then reused through the view tag.
		 */
		static class ViewHolder {
			final TextView tvSequence;
			final TextView tvOrderId;
			final TextView tvSchedArrival;
			final TextView tvDriverId;
			final TextView tvTractorId;
			final TextView tvTrailerId;
			final TextView tvLoadedDistance;
			final TextView tvEmptyDistance;
			final TextView tvAccepted;
			final TextView tvZmitted;
			final TextView tvOrigin;
			final TextView tvDestination;

			public ViewHolder(View convertView) {
				tvSequence = (TextView) convertView.findViewById(R.id.sequence);
				tvOrderId = (TextView) convertView.findViewById(R.id.orderId);
				tvSchedArrival = (TextView) convertView
						.findViewById(R.id.scheduledArrival);
				tvDriverId = (TextView) convertView.findViewById(R.id.driverId);
				tvTractorId = (TextView) convertView
						.findViewById(R.id.tractorId);
				tvTrailerId = (TextView) convertView
						.findViewById(R.id.trailerId);
				tvLoadedDistance = (TextView) convertView
						.findViewById(R.id.loadedDistance);
				tvEmptyDistance = (TextView) convertView
						.findViewById(R.id.emptyDistance);
				tvAccepted = (TextView) convertView.findViewById(R.id.isAccepted);
				tvZmitted = (TextView) convertView.findViewById(R.id.isZmitted);
				tvOrigin = (TextView) convertView.findViewById(R.id.origin);
				tvDestination = (TextView) convertView
						.findViewById(R.id.destination);
			}
		}
	}
}
