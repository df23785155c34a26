/*
 * Loads vital-signs figures for the profile passed in the host activity's intent and shows them as
 * a table with one column per dataset entry and one row per metric. onCreateView reads the profile
 * and starts GetDataTask. The task shows a progress dialog, fetches "/vitalSigns/data" for the
 * profile id off the UI thread and parses the body into the dataset field. It then dismisses the
 * dialog and calls setData when there is data. setData builds each row through getTableRow, which
 * flips the shared cellShaded flag that createDataView and createRowLabel read to alternate row
 * shading.
 */
package com.tms.android.dsp.report;

import android.app.ProgressDialog;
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
import com.tms.android.models.RowDailySnapProfile;
import com.tms.android.parsers.VitalSignsParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class VitalSignsTabletDataActivity extends Fragment {
	protected RowDailySnapProfile profile;
	protected ProgressDialog pd;
	protected Resources res;
	/**
	 * Starts true and is flipped once per row by getTableRow. The first row therefore comes out
	 * white, the second gray, and so on, as traced at the flip in getTableRow.
	 */
	protected boolean cellShaded = Boolean.TRUE;
	/**
	 * Written by GetDataTask.doInBackground and read by setData. Element i supplies column i of
	 * every row. It stays null until a fetch succeeds with a non-empty body.
	 */
	protected ArrayList<VitalSignsDataColumn> dataset;
	/**
	 * One shared instance (width MATCH_PARENT, height WRAP_CONTENT) is set on every row and also
	 * passed to each TableLayout.addView call.
	 */
	protected android.widget.TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
		View v = inf.inflate(R.layout.fragment_vital_signs_data, container, false);
		// doInBackground reads the "id" value from this profile. If the extra is absent, that call
		// throws inside the task's try block, and the error is only logged.
		profile = (RowDailySnapProfile) getActivity().getIntent().getSerializableExtra("profile");
		
		// Cached so createDataView and createRowLabel can look up the gray shading color.
		this.res = this.getResources();
		// The table is filled later, in onPostExecute, after this view has been returned and
		// attached. setData depends on that, because it finds the table through the activity
		// rather than through v.
		new GetDataTask().execute();
		
		return v;
	}

	@Override
	public void onDestroyView() {
		// Dismissing here keeps the dialog from outliving the view when the view is torn down
		// while the task is still loading.
		if (pd != null && pd.isShowing())
			pd.dismiss();
		super.onDestroyView();
	}
	/**
	 * Builds a bold day-of-week header row, then one labelled row per metric. Every row adds its
	 * cells in dataset order, so column i always belongs to dataset.get(i). It needs a non-null
	 * dataset and the fragment's layout attached to the activity, since the table is found with
	 * getActivity().findViewById.
	 */
	private void setData() {
		TableLayout t = (TableLayout) getActivity().findViewById(R.id.tableLayout);
		// The single-space label leaves the top-left corner blank above the row labels.
		TableRow row = getTableRow(" ");
		int i;
		for(i=0; i<dataset.size(); i++) {
			TextView tv = this.createDataView(dataset.get(i).getDayOfWeek());
			// Only header cells are bolded; every other data cell keeps the default typeface.
			tv.setTypeface(null, Typeface.BOLD);
			row.addView(tv);
		}
		t.addView(row, params);
		row = getTableRow("Date");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getDateOrValue()));
		}
		t.addView(row, params);
		
		row = getTableRow("Scheduled Shipped Revenue");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getSchedShipRev()));
		}
		t.addView(row, params);
		row = getTableRow("Scheduled Delivered Revenue");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getSchedDelRev()));
		}
		t.addView(row, params);
		row = getTableRow("Billed Revenue");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getBilledRevenue()));
		}
		t.addView(row, params);
		row = getTableRow("Gross Revenue");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getGrossRevenue()));
		}
		t.addView(row, params);
		row = getTableRow("Fuel Surcharge");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getFuelSurcharge()));
		}
		t.addView(row, params);
		// Percentages are shown exactly as the parser produced them; createDataView never
		// reformats a value.
		row = getTableRow("% Fuel Surcharge");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getFuelSurchargePercentage()));
		}
		t.addView(row, params);
		row = getTableRow("Total Accessorials");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getTotalAccessorials()));
		}
		t.addView(row, params);
		row = getTableRow("% Accessorials");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getAccessorialsPercentage()));
		}
		t.addView(row, params);
		row = getTableRow("Revenue");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getRevenue()));
		}
		t.addView(row, params);
		row = getTableRow("Revenue Goal");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getRevenueGoal()));
		}
		t.addView(row, params);		
		// Difference rows are where the leading "-" check in createDataView matters: a negative
		// difference shows in red.
		row = getTableRow("Difference");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getRevenueDifference()));
		}
		t.addView(row, params);
		row = getTableRow("% Revenue Goal");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getRevenueGoalPercentage()));
		}
		t.addView(row, params);
		row = getTableRow("Projected Profit");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getProjectedProfit()));
		}
		t.addView(row, params);
		row = getTableRow("Billed Miles");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getBilledMiles()));
		}
		t.addView(row, params);
		row = getTableRow("Loaded Miles");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getLoadedMiles()));
		}
		t.addView(row, params);
		row = getTableRow("Empty Miles");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getEmptyMiles()));
		}
		t.addView(row, params);
		row = getTableRow("Total Miles");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getTotalMiles()));
		}
		t.addView(row, params);
		row = getTableRow("Deadhead %");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getDeadheadPercentage()));
		}
		t.addView(row, params);
		row = getTableRow("Deadhead % Goal");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getDeadheadPercentageGoal()));
		}
		t.addView(row, params);
		row = getTableRow("Deadhead Difference");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getDeadheadPercentageDifference()));
		}
		t.addView(row, params);
		row = getTableRow("Revenue/Loaded Mile");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getRevenuePerLoadedMile()));
		}
		t.addView(row, params);
		row = getTableRow("Revenue/Ld Mile Goal");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getRevenuePerLoadedMileGoal()));
		}
		t.addView(row, params);
		row = getTableRow("Revenue/Ld Mile Difference");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getRevenuePerLoadedMileDifference()));
		}
		t.addView(row, params);
		row = getTableRow("Gross Revenue/Total Miles");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getGrossRevenueTotalMiles()));
		}
		t.addView(row, params);
		row = getTableRow("Gross Revenue/Mile Goal");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getGrossRevenuePerMileGoal()));
		}
		t.addView(row, params);
		row = getTableRow("Gross Revenue/Mile Difference");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getGrossRevenuePerMileDifference()));
		}
		t.addView(row, params);
		row = getTableRow("# Orders");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getNumberOfOrders()));
		}
		t.addView(row, params);
		row = getTableRow("Order Avg bill Mileage");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getOrderAverageBillMiles()));
		}
		t.addView(row, params);
		row = getTableRow("Revenue/Tractor");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getRevenuePerTractor()));
		}
		t.addView(row, params);
		row = getTableRow("Revenue/Tractor Goal");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getRevenuePerTractorGoal()));
		}
		t.addView(row, params);
		row = getTableRow("Revenue/Tractor Difference");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getRevenuePerTractorDifference()));
		}
		t.addView(row, params);
		row = getTableRow("Revenue/Working Tractor");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getRevenuePerWorkingTractor()));
		}
		t.addView(row, params);
		row = getTableRow("Orders Entered");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getOrdersEntered()));
		}
		t.addView(row, params);
		row = getTableRow("Dispatches Made");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getDispatchesMade()));
		}
		t.addView(row, params);
		row = getTableRow("Dispatches Completed");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getDispatchesCompleted()));
		}
		t.addView(row, params);
		row = getTableRow("Orders/Tractor/Week");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getOrdersPerTractorPerWeek()));
		}
		t.addView(row, params);
		row = getTableRow("Driver Exits");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getDriverExits()));
		}
		t.addView(row, params);
		row = getTableRow("Accidents");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getAccidents()));
		}
		t.addView(row, params);
		row = getTableRow("Accident Cost");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getAccidentCost()));
		}
		t.addView(row, params);
		row = getTableRow("OSD");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getOsd()));
		}
		t.addView(row, params);
		row = getTableRow("Service Failures");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getServiceFailures()));
		}
		t.addView(row, params);
		row = getTableRow("Total Tractors");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getTotalTractors()));
		}
		t.addView(row, params);
		row = getTableRow("Open Tractors");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getOpenTractors()));
		}
		t.addView(row, params);
		row = getTableRow("Working Tractors");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getWorkingTractors()));
		}
		t.addView(row, params);
		row = getTableRow("In Service %");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getInServicePercentage()));
		}
		t.addView(row, params);
		row = getTableRow("In Service % Goal");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getInServicePercentageGoal()));
		}
		t.addView(row, params);
		row = getTableRow("In Service Difference");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getInServicePercentageDifference()));
		}
		t.addView(row, params);
		row = getTableRow("Total Trailers");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getTotalTrailers()));
		}
		t.addView(row, params);
		row = getTableRow("Idle Trailers");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getIdleTrailers()));
		}
		t.addView(row, params);
		row = getTableRow("In Service Trailers");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getInServiceTrailers()));
		}
		t.addView(row, params);
		row = getTableRow("Trailer Utilization");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getTrailerUtilization()));
		}
		t.addView(row, params);
		row = getTableRow("Trailer Utilization Goal");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getTrailerUtilizationGoal()));
		}
		t.addView(row, params);
		row = getTableRow("Trailer Utilization Difference");
		for(i=0; i<dataset.size(); i++) {
			row.addView(createDataView(dataset.get(i).getTrailerUtilizationDifference()));
		}
		t.addView(row, params);

	}
	
	/**
	 * The label is created before cellShaded flips, and the row's data cells are created after it.
	 * createRowLabel therefore tests the flag inverted, so a label matches its row's cells.
	 */
	private TableRow getTableRow(String rowLabel) {	

		TableRow row = new TableRow(this.getActivity());
		row.setLayoutParams(params);
		row.addView(createRowLabel(rowLabel));
		// Trace: for row one the flag is true, so the label (testing !true) is white; the flip
		// sets false, so its cells are white. For row two the label tests !false and is gray; the
		// flip sets true, so its cells are gray.
		cellShaded = !cellShaded;
		
		return row;
	}
	/**
	 * Builds one right-aligned cell whose background follows the current row shading. Negative
	 * values are shown in red.
	 */
	private TextView createDataView(String data) {
		TextView col = new TextView(getActivity());
		col.setTextColor(Color.BLACK);
		if (cellShaded){
			col.setBackgroundColor(res.getColor(R.color.vital_signs_gray));
		}else{
			col.setBackgroundColor(Color.WHITE);
		}
		// The null test comes first so equals is never called on null. Missing values become a
		// single space, so the cell still takes up space and shows its background.
		if (data == null || data.equals("")) {
			col.setText(" ");
		}else{
			col.setText(data);
			// The test is on the text only, with no number parsing: "-1,250" turns red and "1,250"
			// stays black.
			if(data.startsWith("-"))
				col.setTextColor(Color.RED);
		}
		col.setGravity(Gravity.END);
		col.setPadding(2,0,8,1);
		return col;
	}
	/**
	 * Because this runs before getTableRow flips cellShaded, the test is inverted so the label
	 * gets the same background as the cells added after the flip.
	 */
	private TextView createRowLabel(String data) {
		TextView tv = new TextView(getActivity());
		if(!cellShaded){
			tv.setBackgroundColor(res.getColor(R.color.vital_signs_gray));
		}else{
			tv.setBackgroundColor(Color.WHITE);
		}
		tv.setTextColor(Color.BLACK);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setText(data);
		// A label that is blank by Util.isEmptyString or exactly one space (the header corner)
		// gets the same bottom padding of 1 as data cells. Every other label gets 0.
		if (Util.isEmptyString(data) || data.equalsIgnoreCase(" ")) {
			tv.setPadding(2,0,8,1);
		}else{
			tv.setPadding(2,0,8,0);
		}
		return tv;
	}
	/**
	 * Takes no input and reports no progress; the parsed column list is its result, handed to
	 * onPostExecute on the UI thread.
	 */
	class GetDataTask extends AsyncTask<Void, Void, ArrayList<VitalSignsDataColumn>> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work. The dialog is indeterminate and is
			// kept in pd so onPostExecute and onDestroyView can dismiss it.
			pd = ProgressDialog.show(getActivity(), "", "Loading data", true);
		}
		@Override
		protected ArrayList<VitalSignsDataColumn> doInBackground(Void... params) {
			try {
				HashMap<String, String> filters = new HashMap<String, String>();
				// The id is URL-encoded as UTF-8 before it goes into the filter map passed to
				// TmsHttpRequest.get.
				filters.put("id", URLEncoder.encode(profile.getString("id"), "UTF-8"));
				HttpRequest request = TmsHttpRequest.get(getActivity().getApplicationContext(), "/vitalSigns/data", filters);
				// An empty body leaves dataset as it was (null on a first load), so onPostExecute
				// then skips setData.
				if (!request.isBodyEmpty()) {
					VitalSignsParser parser = new VitalSignsParser();
					// The parsed list is stored in the field as well as returned. setData reads
					// the field, not the task result.
					dataset = (ArrayList<VitalSignsDataColumn>) parser.parseDataSet(request.body());
				}
			} catch(Exception e) {
				// Any failure here is only logged: network, parsing, or a missing profile. The
				// method still returns the current dataset field.
				Log.e(Util.getTag(getActivity().getApplicationContext()), "Unable to retrieve vital signs data");
			}       
		// Returns the field rather than a local, so the value is null whenever no parse has ever
		// succeeded.
		return dataset;
		}
		@Override
		protected void onPostExecute(ArrayList<VitalSignsDataColumn> result) { 
			// pd was set in onPreExecute, so it is non-null here even if onDestroyView already
			// dismissed it.
			pd.dismiss();
			// The getActivity check skips building the table when the fragment is no longer
			// attached. setData and its helpers all go through getActivity.
			if (result != null && !result.isEmpty() && getActivity() != null) {
			    setData();
			}
		}
	}
}
