/*
 * Shows one BrokerageVitalSignsDataColumn, passed in the launching Intent's extras under the key
 * "data", as text in 41 EditText fields. onCreate sets the layout, binds the fields through
 * ButterKnife, reads the Serializable extra and calls setData. setData copies each getter's string
 * into its field through setTextData. setTextData replaces null, empty or "-1" with a single space
 * and colors text starting with "-" red.
 */
package com.tms.android.dsp.report;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;

public class BrokerageVitalSignsDataActivity extends LmeActivity {

	/**
	 * These fields are package-private because the view injector assigns them directly, and each
	 * one needs a matching id in fragment_brok_vital_signs_data or injection fails.
	 */
	@InjectView(R.id.date) EditText date;
	@InjectView(R.id.dayOfWeek) EditText dayOfWeek;
	@InjectView(R.id.shippedRevenue) EditText shippedRevenue;
	@InjectView(R.id.deliveredRevenue) EditText deliveredRevenue;
	@InjectView(R.id.billedRev) EditText billedRev;
	@InjectView(R.id.grossRevenue) EditText grossRevenue;
	@InjectView(R.id.fuelSurcharge) EditText fuelSurcharge;
	@InjectView(R.id.fuelSurchargePercentage) EditText fuelSurchargePercentage;
	@InjectView(R.id.totalAccessorials) EditText totalAccessorials;
	@InjectView(R.id.accessorialsPercentage) EditText accessorialsPercentage;
	@InjectView(R.id.revenue) EditText revenue;
	@InjectView(R.id.revenueGoal) EditText revenueGoal;
	@InjectView(R.id.revenueDifference) EditText revenueDifference;
	@InjectView(R.id.revenueGoalPercentage) EditText revenueGoalPercentage;
	@InjectView(R.id.margin) EditText margin;
	@InjectView(R.id.marginGoal) EditText marginGoal;
	@InjectView(R.id.marginDifference) EditText marginDifference;
	@InjectView(R.id.percentMargin) EditText percentMargin;
	@InjectView(R.id.percentMarginGoal) EditText percentMarginGoal;
	@InjectView(R.id.percentMarginDifference) EditText percentMarginDifference;
	@InjectView(R.id.targetPay) EditText targetPay;
	@InjectView(R.id.targetPayDifference) EditText targetPayDifference;
	@InjectView(R.id.percentTargetMargin) EditText percentTargetMargin;
	@InjectView(R.id.percentTargetMarginDifference) EditText percentTargetMarginDifference;
	@InjectView(R.id.movementCount) EditText movementCount;
	@InjectView(R.id.movementCountGoal) EditText movementCountGoal;
	@InjectView(R.id.movementCountDifference) EditText movementCountDifference;
	@InjectView(R.id.loadedMiles) EditText loadedMiles;
	@InjectView(R.id.movementAvgMiles) EditText movementAvgMiles;
	@InjectView(R.id.movementsEntered) EditText movementsEntered;
	@InjectView(R.id.dispatchesMade) EditText dispatchesMade;
	@InjectView(R.id.dispatchesCompleted) EditText dispatchesCompleted;
	@InjectView(R.id.serviceFailures) EditText serviceFailures;
	@InjectView(R.id.carriersAdded) EditText carriersAdded;
	@InjectView(R.id.telemarketingCallsMade) EditText telemarketingCallsMade;
	@InjectView(R.id.customersServiced) EditText customersServiced;
	@InjectView(R.id.negativeMarginMoves) EditText negativeMarginMoves;
	@InjectView(R.id.customersAdded) EditText customersAdded;
	@InjectView(R.id.ordersBilled) EditText ordersBilled;
	@InjectView(R.id.cashReceipts) EditText cashReceipts;
	@InjectView(R.id.collectionCalls) EditText collectionCalls;
	
	/**
	 * Set once in onCreate from the intent and read by setData.
	 */
	protected BrokerageVitalSignsDataColumn data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be in place before ButterKnife.inject, since inject looks up each
		// field's view in it; with these two lines swapped the first lookup would fail.
		setContentView(R.layout.fragment_brok_vital_signs_data);
		ButterKnife.inject(this);
		
		// Precondition: the intent must carry extras holding a BrokerageVitalSignsDataColumn under
		// "data". Without extras getExtras() returns null and this line fails, and a missing key
		// leaves data null, so setData fails on data.getDate().
		data = (BrokerageVitalSignsDataColumn) getIntent().getExtras().getSerializable("data");
		setData();
	}

	/**
	 * For summary columns the date field gets a label instead of the raw value. A date text
	 * containing "days" shows "Total", one containing "Per" shows "Average", and any other text is
	 * shown as is. The checks are case-sensitive and run in this order, so "Per 5 days" contains
	 * "days" and shows "Total".
	 */
	private void setData() {
		if(data.getDate().contains("days")) {
			setTextData(date, "Total");
		}else if(data.getDate().contains("Per")) {
			setTextData(date, "Average");
		}else{
			setTextData(date, data.getDate());
		}
		
		// Every remaining getter's string is passed to setTextData unchanged, so any number
		// formatting comes from the column object.
		setTextData(dayOfWeek, data.getDayOfWeek());
		setTextData(shippedRevenue, data.getShippedRevenue());
		setTextData(deliveredRevenue, data.getDeliveredRevenue());
		setTextData(billedRev, data.getBilledRevenue());
		setTextData(grossRevenue, data.getGrossRevenue());
		setTextData(fuelSurcharge, data.getFuelSurcharge());
		
		setTextData(fuelSurchargePercentage, data.getPercentFuelSurcharge());
		setTextData(totalAccessorials, data.getTotalAccessorials());
		setTextData(accessorialsPercentage, data.getPercentAccessorial());
		setTextData(revenue, data.getRevenue());
		setTextData(revenueGoal, data.getRevenueGoal());
		setTextData(revenueDifference, data.getRevenueDifference());
		setTextData(revenueGoalPercentage, data.getPercentRevenueGoal());
		setTextData(margin, data.getMargin());
		setTextData(marginGoal, data.getMarginGoal());
		setTextData(marginDifference, data.getMarginDifference());
		setTextData(percentMargin, data.getPercentMargin());
		setTextData(percentMarginGoal, data.getPercentMarginGoal());
		setTextData(percentMarginDifference, data.getPercentMarginDifference());
		setTextData(targetPay, data.getTargetPay());
		setTextData(targetPayDifference, data.getTargetPayDifference());
		setTextData(percentTargetMargin, data.getPercentTargetMargin());
		setTextData(percentTargetMarginDifference, data.getPercentTargetMarginDifference());
		setTextData(movementCount, data.getMovementCount());
		setTextData(movementCountGoal, data.getMovementCountGoal());
		setTextData(movementCountDifference, data.getMovementCountDifference());
		setTextData(loadedMiles, data.getLoadedMiles());
		setTextData(movementAvgMiles, data.getMovementAvgMileage());
		setTextData(movementsEntered, data.getMovementsEntered());
		setTextData(dispatchesMade, data.getDispatchesMade());
		setTextData(dispatchesCompleted, data.getDispatchesCompleted());
		setTextData(serviceFailures, data.getServiceFailures());
		setTextData(carriersAdded, data.getCarriersAdded());
		setTextData(telemarketingCallsMade, data.getTelemarketingCallsMade());
		setTextData(customersServiced, data.getCustomersServiced());
		setTextData(negativeMarginMoves, data.getNegativeMarginMoves());
		setTextData(customersAdded, data.getCustomersAdded());
		setTextData(ordersBilled, data.getOrdersBilled());
		setTextData(cashReceipts, data.getCashReceipts());
		setTextData(collectionCalls, data.getCollectionCalls());
				
	}
	
	/**
	 * Shows one value. "-1", null and empty strings each become a single space, so the field looks
	 * blank; any other text is set as given. A value starting with "-" is then colored red:
	 * "-250.00" shows in red, while "-1" does not because it was already replaced. Any exception,
	 * such as one from a null EditText, is caught and only logged under the app's tag, so one bad
	 * field does not stop setData from filling the others.
	 */
	private void setTextData(EditText et, String data){
		try {
			if(data!=(null) && data.equals("-1"))
				data = " ";
			if(data==(null) || data.equalsIgnoreCase(""))
				data = " ";
			et.setText(data);
			if(data.startsWith("-"))
				et.setTextColor(Color.RED);
		} catch (Exception ex) {
			// Failures are logged at info level and otherwise ignored, so the field keeps whatever
			// text and color it had before.
			Log.i(Util.getTag(this.getApplicationContext()),ex.getMessage());
		}
	}
	
}
