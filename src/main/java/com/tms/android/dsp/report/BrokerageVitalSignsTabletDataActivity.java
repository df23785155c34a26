/*
 * Shows one profile's brokerage vital-signs figures as a table inside a fragment. When the view is
 * created, it reads the profile from the host activity's intent and starts a background task. That
 * task shows a progress dialog, requests the data for the profile's id and parses the response
 * into the shared dataset field. Back on the UI thread, the dialog is dismissed. If rows came back
 * and the fragment is still attached, setData fills the layout's TableLayout with one row per
 * metric and one column per dataset entry. Labels and cells read the shared cellShaded flag, which
 * getTableRow flips once per row so rows alternate white and gray.
 */
package com.tms.android.dsp.report;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.models.RowDailyBrokProfile;
import com.tms.android.parsers.BrokerageVitalSignsParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class BrokerageVitalSignsTabletDataActivity extends Fragment {

	/**
	 * Shading state for the row being built. getTableRow flips it once per row, after the label is
	 * made and before the data cells, so createRowLabel and createDataView test it with opposite
	 * senses to give the whole row one color. Starting from true, the first row is white and the
	 * second gray.
	 */
	protected boolean cellShaded = Boolean.TRUE;
	/**
	 * One params instance is reused for every row: full width, and height fitted to content. It is
	 * set on each row and passed again when the row is added to the table.
	 */
	protected TableRow.LayoutParams params = new TableRow.LayoutParams(
			TableRow.LayoutParams.MATCH_PARENT,
			TableRow.LayoutParams.WRAP_CONTENT);
	/**
	 * Columns parsed from the response, one entry per day. The background task writes this field
	 * and setData reads it on the UI thread once the task has finished; it stays null if the first
	 * load fails before parsing.
	 */
	protected ArrayList<BrokerageVitalSignsDataColumn> dataset;
	/**
	 * Comes from the host activity's intent; its "id" value is the only parameter sent with the
	 * data request.
	 */
	protected RowDailyBrokProfile profile;
	/**
	 * Shown while loading, and dismissed when the task completes or when the view is destroyed,
	 * whichever comes first.
	 */
	protected ProgressDialog pd;
	protected Resources res;
	
	/**
	 * The profile is read before the task starts, because doInBackground needs
	 * profile.getString("id"). setData only runs later from onPostExecute on the UI thread, after
	 * this method has returned the inflated layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		
		// get agent info passed in	
		Intent i = getActivity().getIntent();
		profile = (RowDailyBrokProfile) i.getSerializableExtra("profile");
		
		res = getResources();
		
		new GetDataTask().execute();
		
		return inflater.inflate(R.layout.fragment_brok_vital_signs_data, container,
				false);
	}

	@Override
	public void onDestroyView() {
		// A dialog still showing here would outlive the view while the request is running, so it
		// is dismissed before the view goes away.
		if (pd != null && pd.isShowing())
			pd.dismiss();
		super.onDestroyView();
	}

	/**
	 * Task that retrieves the vital signs data for the profile
	 * 
	 *
	 */
	class GetDataTask extends AsyncTask<Void, Void, ArrayList<BrokerageVitalSignsDataColumn>> {

		@Override
		protected void onPreExecute() {

			// An indeterminate dialog with an empty title, kept in pd so onPostExecute and
			// onDestroyView can both dismiss it.
			pd = ProgressDialog
					.show(BrokerageVitalSignsTabletDataActivity.this
							.getActivity(), "", "Loading data", true);

		}

		/**
		 * Get the vital sign performance data
		 */
		@Override
		protected ArrayList<BrokerageVitalSignsDataColumn> doInBackground(Void... params) {

			try {

				// setup params
				HashMap<String, String> localParams = new HashMap<String, String>();
				// The id is URL-encoded as UTF-8 before it goes into the parameter map. An
				// exception from here to the parse is caught below.
				localParams.put("id",
						URLEncoder.encode(profile.getString("id"),
								"UTF-8"));

				// A blocking GET runs on this background thread against a relative path, and the
				// helper is handed the application context rather than the activity.
				HttpRequest request = TmsHttpRequest.get(
						BrokerageVitalSignsTabletDataActivity.this.getActivity()
								.getApplicationContext(), "/vitalSigns/brokerage/data",
						localParams);

				// An empty body leaves dataset untouched, so the task returns whatever the field
				// already held, which is null on a first load.
				if (!request.isBodyEmpty()) {

					// parse the response
					BrokerageVitalSignsParser parser = new BrokerageVitalSignsParser();
					// The parser's list is cast to the column type and kept in the field, which is
					// the copy setData reads.
					dataset = (ArrayList<BrokerageVitalSignsDataColumn>) parser.parseDataSet(request
							.body());
				}

			} catch (Exception e) {
				// Any failure in encoding, the request or parsing is only logged. The task then
				// returns the field's current value, and onPostExecute skips the table when that
				// is null or empty.
				Log.e(Util.getTag(BrokerageVitalSignsTabletDataActivity.this
						.getActivity().getApplicationContext()),
						"Unable to retrieve vital signs data", e);
			}

			return dataset;
		}

		/**
		 * Load the data if a result has been returned
		 */
		@Override
		protected void onPostExecute(
				ArrayList<BrokerageVitalSignsDataColumn> dataset) {
			// Dismissed first, whether or not any data came back.
			pd.dismiss();
			
			// A null or empty result leaves the table blank. The getActivity check skips drawing
			// once the fragment has detached, since setData finds the table through the activity.
			if (dataset != null && !dataset.isEmpty()
					&& BrokerageVitalSignsTabletDataActivity.this.getActivity() != null) {
				BrokerageVitalSignsTabletDataActivity.this.setData();
			}

		}

	}
	
	/**
	 * Creates a row with the specified label
	 * 
	 * @param type the type for the row value
	 * @return a table row and takes shading into account
	 */
	private TableRow getTableRow(String type) {
		TableRow tr = new TableRow(this.getActivity());
		tr.setLayoutParams(params);
		
		tr.addView(createRowLabel(type));
		
		// Flipping after the label and before the caller adds data cells keeps one color per row.
		// With cellShaded true, the label is white, the flag becomes false, and createDataView
		// then also picks white.
		cellShaded = !cellShaded;
		
		return tr;
	}
	
	/**
	 * Returns a view that is formatted for a data value
	 * @param value the value to be added to the view
	 * @return the formatted view
	 */
	private TextView createDataView(String value) {
		TextView col = new TextView(this.getActivity());
		col.setTextColor(Color.BLACK);
		
		// Gray when the flag is true; getTableRow has already flipped it for this row, so this
		// matches the label's color.
		if (cellShaded) {
			col.setBackgroundColor(res.getColor(R.color.vital_signs_gray));
		} else {
			col.setBackgroundColor(Color.WHITE);
		}		
		
		// A value starting with a minus sign, such as "-12.5", is drawn red. An empty value
		// becomes a single space, so the cell still holds a line of text.
		if (!Util.isEmptyString(value)) {
			col.setText(value);
			if(value.startsWith("-")) {
				col.setTextColor(Color.RED);
			}			
		} else {
			col.setText(" ");
		}
		
		// Values are right-aligned, so the numbers in a column line up at the cell's end edge.
		col.setGravity(Gravity.END);
		col.setPadding(2, 0, 8, 1);
		
		return col;
	}
	
	/**
	 * Creates a TextView for a row label
	 * 
	 * @param text The label
	 * @return a TextView for the label text
	 */
	private TextView createRowLabel(String text) {
		TextView tv = new TextView(this.getActivity());
		
		// This test is inverted compared with createDataView, because the label is created before
		// getTableRow flips cellShaded.
		if (!cellShaded) {
			tv.setBackgroundColor(res.getColor(R.color.vital_signs_gray));
		} else {
			tv.setBackgroundColor(Color.WHITE);
		}
		tv.setTextColor(Color.BLACK);
		tv.setTypeface(null,Typeface.BOLD);
		
		tv.setText(text);
		
		// A blank label, including the single-space label of the day row, gets one pixel of bottom
		// padding like the data cells do; a real label gets none.
		if (!Util.isEmptyString(text) && !text.equalsIgnoreCase(" ")) {
			tv.setPadding(2, 0, 8, 0);
		} else {
			tv.setPadding(2, 0, 8, 1);
		}		
		
		return tv;
	}
	
	/**
	 * Populate the table for the vital signs
	 */
	private void setData() {

		// The rows below are appended in a fixed order, one per metric, each starting with its
		// label cell.
		TableLayout t1 = (TableLayout) this.getActivity().findViewById(
				R.id.tableLayout);

		// day label
		TableRow tr = getTableRow(" ");
		// Header row: a blank label, then each entry's day of week in bold. Every row loops over
		// dataset in the same order, so column i always holds entry i.
		for (int i = 0; i < dataset.size(); i++) {
			
			TextView view =	createDataView(dataset.get(i).getDayOfWeek());
			view.setTypeface(null,Typeface.BOLD);
			tr.addView(view);
		}
		t1.addView(tr, params);
		
		// Date
		tr = getTableRow("Date");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getDate()));
		}
		t1.addView(tr, params);
		
		// Shipped Revenue
		tr = getTableRow("Shipped Revenue");
		// Each of the remaining rows passes one getter's string straight to createDataView, so red
		// negatives and blank cells follow from the text the parser produced.
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getShippedRevenue()));
		}
		t1.addView(tr, params);
		
		// Delivered Revenue
		tr = getTableRow("Delivered Revenue");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getDeliveredRevenue()));
		}
		t1.addView(tr, params);
		
		// Billed Revenue
		tr = getTableRow("Billed Revenue");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getBilledRevenue()));
		}
		t1.addView(tr, params);
		
		// Gross Revenue
		tr = getTableRow("Gross Revenue");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getGrossRevenue()));
		}
		t1.addView(tr, params);
		
		// Fuel Surcharge
		tr = getTableRow("Fuel Surcharge");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getFuelSurcharge()));
		}
		t1.addView(tr, params);
		
		// % Fuel Surcharge
		tr = getTableRow("% Fuel Surcharge");
		for (int i = 0; i < dataset.size(); i++) {
			// Percentage and difference rows show the parsed strings as they are; nothing here
			// computes them from neighbouring rows.
			tr.addView(createDataView(dataset.get(i).getPercentFuelSurcharge()));
		}
		t1.addView(tr, params);
		
		// Total Accessorials
		tr = getTableRow("Total Accessorials");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getTotalAccessorials()));
		}
		t1.addView(tr, params);
		
		// % Accessorials
		tr = getTableRow("% Accessorials");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getPercentAccessorial()));
		}
		t1.addView(tr, params);
		
		// Revenue
		tr = getTableRow("Revenue");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getRevenue()));
		}
		t1.addView(tr, params);
		
		// Revenue Goal
		tr = getTableRow("Revenue Goal");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getRevenueGoal()));
		}
		t1.addView(tr, params);
		
		// % Revenue Goal
		tr = getTableRow("% Revenue Goal");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getPercentRevenueGoal()));
		}
		t1.addView(tr, params);
		
		// Margin
		tr = getTableRow("Margin");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getMargin()));
		}
		t1.addView(tr, params);
		
		// Margin Goal
		tr = getTableRow("Margin Goal");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getMarginGoal()));
		}
		t1.addView(tr, params);
		
		// Margin Difference
		tr = getTableRow("Margin Difference");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getMarginDifference()));
		}
		t1.addView(tr, params);
		
		// % Margin
		tr = getTableRow("% Margin");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getPercentMargin()));
		}
		t1.addView(tr, params);
		
		// % Margin Goal
		tr = getTableRow("% Margin Goal");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getPercentMarginGoal()));
		}
		t1.addView(tr, params);
		
		// % Margin Difference
		tr = getTableRow("% Margin Difference");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getPercentMarginDifference()));
		}
		t1.addView(tr, params);
		
		// Target Pay
		tr = getTableRow("Target Pay");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getTargetPay()));
		}
		t1.addView(tr, params);
		
		// Target Pay Difference
		tr = getTableRow("Target Pay Difference");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getTargetPayDifference()));
		}
		t1.addView(tr, params);
		
		// % Target Margin
		tr = getTableRow("% Target Margin");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getPercentTargetMargin()));
		}
		t1.addView(tr, params);
		
		// % Target Margin Difference
		tr = getTableRow("% Target Margin Diff");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getPercentTargetMarginDifference()));
		}
		t1.addView(tr, params);
		
		// Movement Count
		tr = getTableRow("Movement Count");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getMovementCount()));
		}
		t1.addView(tr, params);
		
		// Movement Count Goal
		tr = getTableRow("Movement Count Goal");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getMovementCountGoal()));
		}
		t1.addView(tr, params);
		
		// Movement Count Difference
		tr = getTableRow("Movement Count Diff");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getMovementCountDifference()));
		}
		t1.addView(tr, params);
		
		// Loaded Miles
		tr = getTableRow("Loaded Miles");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getLoadedMiles()));
		}
		t1.addView(tr, params);
		
		// Movement Avg Miles
		tr = getTableRow("Movement Avg Miles");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getMovementAvgMileage()));
		}
		t1.addView(tr, params);
		
		// Movements Entered
		tr = getTableRow("Movements Entered");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getMovementsEntered()));
		}
		t1.addView(tr, params);
		
		// Dispatches Made
		tr = getTableRow("Dispatches Made");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getDispatchesMade()));
		}
		t1.addView(tr, params);
		
		// Dispatches Completed
		tr = getTableRow("Dispatches Completed");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getDispatchesCompleted()));
		}
		t1.addView(tr, params);
		
		// Service Failures
		tr = getTableRow("Service Failures");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getServiceFailures()));
		}
		t1.addView(tr, params);
		
		// Carriers Added
		tr = getTableRow("Carriers Added");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getCarriersAdded()));
		}
		t1.addView(tr, params);
		
		// Telemarketing Calls
		tr = getTableRow("Telemarketing calls");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getTelemarketingCallsMade()));
		}
		t1.addView(tr, params);
		
		// Customers Serviced
		tr = getTableRow("Customers serviced");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getCustomersServiced()));
		}
		t1.addView(tr, params);
		
		// Negative Margin Moves
		tr = getTableRow("Negative Margin Moves");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getNegativeMarginMoves()));
		}
		t1.addView(tr, params);
		
		// Customers Added
		tr = getTableRow("Customers Added");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getCustomersAdded()));
		}
		t1.addView(tr, params);
		
		// Orders Billed
		tr = getTableRow("Orders Billed");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getOrdersBilled()));
		}
		t1.addView(tr, params);
		
		// Cash Receipts
		tr = getTableRow("Cash Receipts");
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getCashReceipts()));
		}
		t1.addView(tr, params);
		
		// Collection Calls
		tr = getTableRow("Collection calls");
		// Collection calls is the fortieth row counting the day header, so cellShaded has been
		// flipped forty times and ends back at true; even rows, including this one, are gray.
		for (int i = 0; i < dataset.size(); i++) {
			tr.addView(createDataView(dataset.get(i).getCollectionCalls()));
		}
		t1.addView(tr, params);
		
	}
}
