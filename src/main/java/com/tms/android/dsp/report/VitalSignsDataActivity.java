/*
 * Shows one column of a vital-signs report as read-only text, one view per metric. onCreate
 * inflates the layout and has ButterKnife bind every annotated TextView by its id. It then takes a
 * VitalSignsDataColumn from the launching Intent and calls setData, which copies each value into
 * its view through setTextData. setTextData turns placeholder values into a blank and paints
 * negative values red. The binding must happen before setData, because the view fields stay null
 * until ButterKnife.inject assigns them.
 */
package com.tms.android.dsp.report;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.tms.android.R;
import com.tms.android.lib.Util;

public class VitalSignsDataActivity extends AppCompatActivity {

    /**
     * Each view field is protected rather than private because ButterKnife assigns the annotated
     * fields directly. Each id must exist in fragment_vital_signs_data, or injection fails for
     * that field.
     */
    @InjectView(R.id.date)
    protected TextView date;

    @InjectView(R.id.dayOfWeek)
    protected TextView dayOfWeek;

    @InjectView(R.id.schedShipRev)
    protected TextView schedShipRev;

    @InjectView(R.id.schedDelRev)
    protected TextView schedDelRev;

    @InjectView(R.id.billedRev)
    protected TextView billedRevenue;

    @InjectView(R.id.grossRev)
    protected TextView grossRevenue;

    @InjectView(R.id.fuelSurcharge)
    protected TextView fuelSurcharge;

    @InjectView(R.id.fuelSurchargePercentage)
    protected TextView fuelSurchargePercentage;

    @InjectView(R.id.totalAccessorials)
    protected TextView totalAccessorials;

    @InjectView(R.id.accessorialsPercentage)
    protected TextView accessorialPercentages;

    @InjectView(R.id.revenue)
    protected TextView revenue;

    @InjectView(R.id.revenueGoal)
    protected TextView revenueGoal;

    @InjectView(R.id.revenueDifference)
    protected TextView revenueDifference;

    @InjectView(R.id.revenueGoalPercentage)
    protected TextView revenueGoalPercentage;

    @InjectView(R.id.projectedProfit)
    protected TextView projectedProfit;

    @InjectView(R.id.billedMiles)
    protected TextView billedMiles;

    @InjectView(R.id.loadedMiles)
    protected TextView loadedMiles;

    @InjectView(R.id.emptyMiles)
    protected TextView emptyMiles;

    @InjectView(R.id.totalMiles)
    protected TextView totalMiles;

    @InjectView(R.id.deadheadPercentage)
    protected TextView deadheadPercentage;

    @InjectView(R.id.deadheadPercentageGoal)
    protected TextView deadheadPercentageGoal;

    @InjectView(R.id.deadheadPercentageDifference)
    protected TextView deadheadPercentageDifference;

    @InjectView(R.id.revenuePerLoadedMile)
    protected TextView revenuePerLoadedMile;

    @InjectView(R.id.revenuePerLoadedMileGoal)
    protected TextView revenuePerLoadedMileGoal;

    @InjectView(R.id.revenuePerLoadedMileDifference)
    protected TextView revenuePerLoadedMileDifference;

    @InjectView(R.id.grossRevenueTotalMiles)
    protected TextView grossRevenueTotalMiles;

    @InjectView(R.id.grossRevenuePerMileGoal)
    protected TextView grossRevenuePerMileGoal;

    @InjectView(R.id.grossRevenuePerMileDifference)
    protected TextView grossRevenuePerMileDifference;

    @InjectView(R.id.revenuePerWorkingTractor)
    protected TextView revenuePerWorkingTractor;

    @InjectView(R.id.numberOfOrders)
    protected TextView numberOfOrders;

    @InjectView(R.id.orderAverageBillMiles)
    protected TextView orderAverageBillMiles;

    @InjectView(R.id.revenuePerTractor)
    protected TextView revenuePerTractor;

    @InjectView(R.id.revenuePerTractorGoal)
    protected TextView revenuePerTractorGoal;

    @InjectView(R.id.revenuePerTractorDifference)
    protected TextView revenuePerTractorDifference;

    @InjectView(R.id.ordersEntered)
    protected TextView ordersEntered;

    @InjectView(R.id.dispatchesMade)
    protected TextView dispatchesMade;

    @InjectView(R.id.dispatchesCompleted)
    protected TextView dispatchesCompleted;

    @InjectView(R.id.ordersPerTractorPerWeek)
    protected TextView ordersPerTractorPerWeek;

    @InjectView(R.id.driverExits)
    protected TextView driverExits;

    @InjectView(R.id.accidents)
    protected TextView accidents;

    @InjectView(R.id.accidentCost)
    protected TextView accidentCost;

    @InjectView(R.id.osd)
    protected TextView osd;

    @InjectView(R.id.serviceFailures)
    protected TextView serviceFailures;

    @InjectView(R.id.totalTractors)
    protected TextView totalTractors;

    @InjectView(R.id.openTractors)
    protected TextView openTractors;

    @InjectView(R.id.workingTractors)
    protected TextView workingTractors;

    @InjectView(R.id.inServicePercentage)
    protected TextView inServicePercentage;

    @InjectView(R.id.inServicePercentageGoal)
    protected TextView inServicePercentageGoal;

    @InjectView(R.id.inServicePercentageDifference)
    protected TextView inServicePercentageDifference;

    @InjectView(R.id.totalTrailers)
    protected TextView totalTrailers;

    @InjectView(R.id.idleTrailers)
    protected TextView idleTrailers;

    @InjectView(R.id.inServiceTrailers)
    protected TextView inServiceTrailers;

    @InjectView(R.id.trailerUtilization)
    protected TextView trailerUtilization;

    @InjectView(R.id.trailerUtilizationGoal)
    protected TextView trailerUtilizationGoal;

    @InjectView(R.id.trailerUtilizationDifference)
    protected TextView trailerUtilizationDifference;

    /**
     * Holds the column to display, read once in onCreate from the Intent extra "data". If the
     * extra is absent it is null, and setData then writes nothing, so every view keeps its layout
     * default.
     */
    protected VitalSignsDataColumn data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first, as AppCompatActivity requires, before the content view
        // is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_vital_signs_data);
        // Must follow setContentView, because injection looks the ids up in the inflated content
        // view; calling it earlier would leave the fields unbound.
        ButterKnife.inject(this);

        // getSerializableExtra returns null when no "data" extra was put on the Intent, which the
        // null check in setData handles. The cast requires that the extra, if present, be a
        // VitalSignsDataColumn.
        data = (VitalSignsDataColumn) getIntent().getSerializableExtra("data");
        setData();
    }

    /**
     * Writes every field of data into its matching view, always through setTextData so that
     * blanking and colouring are applied the same way everywhere. Nothing is written when data is
     * null.
     */
    private void setData(){

        if(data != null) {

            // Picks the header label from the column's date-or-value text: if it contains "days"
            // the label is "Total", otherwise if it contains "Per" it is "Average", otherwise the
            // text itself is shown. The checks are case-sensitive and run in this order, so text
            // such as "Per 30 days" shows "Total". getDateOrValue must not return null here,
            // because these calls sit outside setTextData's try block.
            if(data.getDateOrValue().contains("days")) setTextData(date, "Total");
            else if(data.getDateOrValue().contains("Per")) setTextData(date, "Average");
            else setTextData(date, data.getDateOrValue());

            setTextData(dayOfWeek, data.getDayOfWeek());
            setTextData(schedShipRev, data.getSchedShipRev());
            setTextData(schedDelRev, data.getSchedDelRev());
            setTextData(billedRevenue, data.getBilledRevenue());
            setTextData(grossRevenue, data.getGrossRevenue());
            setTextData(fuelSurcharge, data.getFuelSurcharge());
            setTextData(fuelSurchargePercentage, data.getFuelSurchargePercentage());
            setTextData(totalAccessorials, data.getTotalAccessorials());
            setTextData(accessorialPercentages, data.getAccessorialsPercentage());
            setTextData(revenue, data.getRevenue());
            setTextData(revenueGoal, data.getRevenueGoal());
            setTextData(revenueDifference, data.getRevenueDifference());
            setTextData(revenueGoalPercentage, data.getRevenueGoalPercentage());
            setTextData(projectedProfit, data.getProjectedProfit());
            setTextData(billedMiles, data.getBilledMiles());
            setTextData(loadedMiles, data.getLoadedMiles());
            setTextData(emptyMiles, data.getEmptyMiles());
            setTextData(totalMiles, data.getTotalMiles());
            setTextData(deadheadPercentage, data.getDeadheadPercentage());
            setTextData(deadheadPercentageGoal, data.getDeadheadPercentageGoal());
            setTextData(deadheadPercentageDifference, data.getDeadheadPercentageDifference());
            setTextData(revenuePerLoadedMile, data.getRevenuePerLoadedMile());
            setTextData(revenuePerLoadedMileGoal, data.getRevenuePerLoadedMileGoal());
            setTextData(revenuePerLoadedMileDifference, data.getRevenuePerLoadedMileDifference());
            setTextData(grossRevenueTotalMiles, data.getGrossRevenueTotalMiles());
            setTextData(grossRevenuePerMileGoal, data.getGrossRevenuePerMileGoal());
            setTextData(grossRevenuePerMileDifference, data.getGrossRevenuePerMileDifference());
            setTextData(revenuePerWorkingTractor, data.getRevenuePerWorkingTractor());
            // Count-type getters are converted with String.valueOf so they go through the same
            // string handling as the others. A count of -1 therefore becomes "-1" and is shown as
            // a blank rather than in red.
            setTextData(numberOfOrders, String.valueOf(data.getNumberOfOrders()));
            setTextData(orderAverageBillMiles, data.getOrderAverageBillMiles());
            setTextData(revenuePerTractor, data.getRevenuePerTractor());
            setTextData(revenuePerTractorGoal, data.getRevenuePerTractorGoal());
            setTextData(revenuePerTractorDifference, data.getRevenuePerTractorDifference());
            setTextData(ordersEntered, String.valueOf(data.getOrdersEntered()));
            setTextData(dispatchesMade, String.valueOf(data.getDispatchesMade()));
            setTextData(dispatchesCompleted, String.valueOf(data.getDispatchesCompleted()));
            setTextData(ordersPerTractorPerWeek, String.valueOf(data.getOrdersPerTractorPerWeek()));
            setTextData(driverExits, String.valueOf(data.getDriverExits()));
            setTextData(accidents, String.valueOf(data.getAccidents()));
            setTextData(accidentCost, data.getAccidentCost());
            setTextData(osd, String.valueOf(data.getOsd()));
            setTextData(serviceFailures, String.valueOf(data.getServiceFailures()));
            setTextData(totalTractors, String.valueOf(data.getTotalTractors()));
            setTextData(openTractors, String.valueOf(data.getOpenTractors()));
            setTextData(workingTractors, String.valueOf(data.getWorkingTractors()));
            setTextData(inServicePercentage, data.getInServicePercentage());
            setTextData(inServicePercentageGoal, data.getInServicePercentageGoal());
            setTextData(inServicePercentageDifference, data.getInServicePercentageDifference());
            setTextData(totalTrailers, String.valueOf(data.getTotalTrailers()));
            setTextData(idleTrailers, String.valueOf(data.getIdleTrailers()));
            setTextData(inServiceTrailers, String.valueOf(data.getInServiceTrailers()));
            setTextData(trailerUtilization, data.getTrailerUtilization());
            setTextData(trailerUtilizationGoal, data.getTrailerUtilizationGoal());
            setTextData(trailerUtilizationDifference, data.getTrailerUtilizationDifference());
        }
    }

    /**
     * Sets one view's text after normalising the value and catches any exception, so a failure on
     * one view does not stop setData from filling the rest.
     */
    private void setTextData(TextView t, String v){

        try {

            // The value "-1" is treated as a "no value" marker and shown as a single space. This
            // check runs before the red-colour test, so the marker itself is never coloured.
            if (v != null && v.equals("-1")) v = " ";
            // Null and empty strings are also replaced by a single space, so setText always
            // receives a non-empty string and the startsWith test below cannot throw. For example,
            // null gives " " and "" gives " ".
            if (v == null || v.equalsIgnoreCase("")) v = " ";
            t.setText(v);
            // Text beginning with "-" is painted red. For example, "-12.5%" or "-$300" turns red,
            // while "12.5%" keeps the colour set in the layout. The colour is only ever set to red
            // and never reset, which holds because each view is written once per creation.
            if(v.startsWith("-")) t.setTextColor(Color.RED);
        } catch (Exception ex){
            Log.i(Util.getTag(getApplicationContext()), ex.getMessage());
        }
    }
}
