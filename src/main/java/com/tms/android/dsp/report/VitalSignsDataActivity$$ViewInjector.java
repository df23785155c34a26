/*
 * Looks up fifty-five TextViews by resource id and stores each one in a same-named field of a
 * VitalSignsDataActivity, so the report screen can write its figures into them. A caller runs
 * inject once the views exist in the source, then reads or sets the fields, and may later call
 * reset to drop every reference. Both methods touch the same fields, so they share the target's
 * field set as their only state. A lookup or a type check that fails throws inside inject and
 * stops the bindings that follow.
 */
package com.tms.android.dsp.report;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tms.android.R;

/**
 * Implements ButterKnife's Injector contract for the report activity and any subclass of it. The
 * bound members must be non-private fields of VitalSignsDataActivity, because they are assigned
 * directly here; renaming or hiding one breaks this class at build time.
 */
public class VitalSignsDataActivity$$ViewInjector<T extends VitalSignsDataActivity>
		implements ButterKnife.Injector<T> {

	/**
	 * Binds each field in a fixed order: find the view by id in source, then cast it to TextView
	 * and assign it. The finder decides how source is searched, so the views must already be
	 * inflated there, for example after the activity's content view is set, or the first lookup
	 * fails.
	 */
	@Override
	public void inject(ButterKnife.Finder finder, T target, Object source) {
		// A single local is reused for every lookup; only the cast result reaches the target, so
		// nothing else holds the intermediate view.
		View v;
		// findRequiredView throws when the id is not found, using the quoted text to name the
		// field in its message; fields assigned before that point keep their new values and the
		// rest keep whatever they held.
		v = (View) finder.findRequiredView(source, R.id.date, "field 'date'");
		// castView turns a wrong widget type into an error that names the field, rather than a
		// bare ClassCastException, so a layout that swaps a TextView for another widget fails here
		// with a readable message.
		target.date = (TextView) finder.castView(v, R.id.date, "field 'date'");

		v = (View) finder.findRequiredView(source, R.id.dayOfWeek,
				"field 'dayOfWeek'");
		target.dayOfWeek = (TextView) finder.castView(v, R.id.dayOfWeek,
				"field 'dayOfWeek'");

		v = (View) finder.findRequiredView(source, R.id.schedShipRev,
				"field 'schedShipRev'");
		target.schedShipRev = (TextView) finder.castView(v, R.id.schedShipRev,
				"field 'schedShipRev'");

		v = (View) finder.findRequiredView(source, R.id.schedDelRev,
				"field 'schedDelRev'");
		target.schedDelRev = (TextView) finder.castView(v, R.id.schedDelRev,
				"field 'schedDelRev'");

		// The id and the field name differ here (billedRev against billedRevenue); the quoted text
		// always follows the field name, which is what error messages report.
		v = (View) finder.findRequiredView(source, R.id.billedRev,
				"field 'billedRevenue'");
		target.billedRevenue = (TextView) finder.castView(v, R.id.billedRev,
				"field 'billedRevenue'");

		v = (View) finder.findRequiredView(source, R.id.grossRev,
				"field 'grossRevenue'");
		target.grossRevenue = (TextView) finder.castView(v, R.id.grossRev,
				"field 'grossRevenue'");

		v = (View) finder.findRequiredView(source, R.id.fuelSurcharge,
				"field 'fuelSurcharge'");
		target.fuelSurcharge = (TextView) finder.castView(v,
				R.id.fuelSurcharge, "field 'fuelSurcharge'");

		v = (View) finder.findRequiredView(source, R.id.fuelSurchargePercentage,
				"field 'fuelSurchargePercentage'");
		target.fuelSurchargePercentage = (TextView) finder.castView(v,
				R.id.fuelSurchargePercentage, "field 'fuelSurchargePercentage'");

		v = (View) finder.findRequiredView(source, R.id.totalAccessorials,
				"field 'totalAccessorials'");
		target.totalAccessorials = (TextView) finder.castView(v,
				R.id.totalAccessorials, "field 'totalAccessorials'");

		// Id accessorialsPercentage feeds field accessorialPercentages; keep both names in step
		// with the layout and the activity separately, since neither is derived from the other.
		v = (View) finder.findRequiredView(source, R.id.accessorialsPercentage,
				"field 'accessorialPercentages'");
		target.accessorialPercentages = (TextView) finder.castView(v,
				R.id.accessorialsPercentage, "field 'accessorialPercentages'");

		// The revenue block groups an actual value, its goal, the difference, the goal percentage
		// and a projected profit, each bound as a separate TextView.
		v = (View) finder.findRequiredView(source, R.id.revenue, "field 'revenue'");
		target.revenue = (TextView) finder
				.castView(v, R.id.revenue, "field 'revenue'");

		v = (View) finder.findRequiredView(source, R.id.revenueGoal,
				"field 'revenueGoal'");
		target.revenueGoal = (TextView) finder.castView(v,
				R.id.revenueGoal, "field 'revenueGoal'");

		v =finder.findRequiredView(source, R.id.revenueDifference,
				"field 'revenueDifference'");
		target.revenueDifference = (TextView) finder.castView(v,
				R.id.revenueDifference, "field 'revenueDifference'");

		v = finder.findRequiredView(source, R.id.revenueGoalPercentage,
				"field 'revenueGoalPercentage'");
		target.revenueGoalPercentage = (TextView) finder.castView(v,
				R.id.revenueGoalPercentage, "field 'revenueGoalPercentage'");

		v = finder.findRequiredView(source, R.id.projectedProfit,
				"field 'projectedProfit'");
		target.projectedProfit = (TextView) finder.castView(v,
				R.id.projectedProfit, "field 'projectedProfit'");

		// Mileage views come next; each is an independent lookup, so their order only matters for
		// which binding is reached before a failure.
		v = (View) finder.findRequiredView(source, R.id.billedMiles,
				"field 'billedMiles'");
		target.billedMiles = (TextView) finder.castView(v, R.id.billedMiles,
				"field 'billedMiles'");

		v = (View) finder.findRequiredView(source, R.id.loadedMiles,
				"field 'loadedMiles'");
		target.loadedMiles = (TextView) finder.castView(v,
				R.id.loadedMiles, "field 'loadedMiles'");

		v = (View) finder.findRequiredView(source, R.id.emptyMiles,
				"field 'emptyMiles'");
		target.emptyMiles = (TextView) finder.castView(v,
				R.id.emptyMiles, "field 'emptyMiles'");

		v = (View) finder.findRequiredView(source, R.id.totalMiles,
				"field 'totalMiles'");
		target.totalMiles = (TextView) finder.castView(v,
				R.id.totalMiles, "field 'totalMiles'");

		// Deadhead, loaded-mile revenue, gross per-mile revenue, tractor revenue, in-service and
		// trailer utilization each follow a three-field pattern of value, goal and difference,
		// each bound to its own id.
		v = (View) finder.findRequiredView(source, R.id.deadheadPercentage,
				"field 'deadheadPercentage'");
		target.deadheadPercentage = (TextView) finder.castView(v,
				R.id.deadheadPercentage, "field 'deadheadPercentage'");

		v = (View) finder.findRequiredView(source, R.id.deadheadPercentageGoal,
				"field 'deadheadPercentageGoal'");
		target.deadheadPercentageGoal = (TextView) finder.castView(v,
				R.id.deadheadPercentageGoal, "field 'deadheadPercentageGoal'");


		v = (View) finder.findRequiredView(source, R.id.deadheadPercentageDifference,
				"field 'deadheadPercentageDifference'");
		target.deadheadPercentageDifference = (TextView) finder.castView(v,
				R.id.deadheadPercentageDifference, "field 'deadheadPercentageDifference'");

		v = (View) finder.findRequiredView(source, R.id.revenuePerLoadedMile,
				"field 'revenuePerLoadedMile'");
		target.revenuePerLoadedMile = (TextView) finder.castView(v,
				R.id.revenuePerLoadedMile, "field 'revenuePerLoadedMile'");

		v = (View) finder.findRequiredView(source, R.id.revenuePerLoadedMileGoal,
				"field 'revenuePerLoadedMileGoal'");
		target.revenuePerLoadedMileGoal = (TextView) finder.castView(v,
				R.id.revenuePerLoadedMileGoal, "field 'revenuePerLoadedMileGoal'");

		v = (View) finder.findRequiredView(source, R.id.revenuePerLoadedMileDifference,
				"field 'revenuePerLoadedMileDifference'");
		target.revenuePerLoadedMileDifference = (TextView) finder.castView(v,
				R.id.revenuePerLoadedMileDifference, "field 'revenuePerLoadedMileDifference'");

		// The id grossRevenueTotalMiles pairs with the per-mile goal and difference that follow,
		// though its name does not contain PerMile; the field keeps the id's name.
		v = (View) finder.findRequiredView(source, R.id.grossRevenueTotalMiles,
				"field 'grossRevenueTotalMiles'");
		target.grossRevenueTotalMiles = (TextView) finder.castView(v,
				R.id.grossRevenueTotalMiles, "field 'grossRevenueTotalMiles'");

		v = (View) finder.findRequiredView(source, R.id.grossRevenuePerMileGoal,
				"field 'grossRevenuePerMileGoal'");
		target.grossRevenuePerMileGoal = (TextView) finder.castView(v,
				R.id.grossRevenuePerMileGoal, "field 'grossRevenuePerMileGoal'");

		v = (View) finder.findRequiredView(source, R.id.grossRevenuePerMileDifference,
				"field 'grossRevenuePerMileDifference'");
		target.grossRevenuePerMileDifference = (TextView) finder.castView(v,
				R.id.grossRevenuePerMileDifference, "field 'grossRevenuePerMileDifference'");

		// Order counts and the average billed miles per order are plain counters bound the same
		// way as the money fields.
		v = (View) finder.findRequiredView(source, R.id.numberOfOrders,
				"field 'numberOfOrders'");
		target.numberOfOrders = (TextView) finder.castView(v,
				R.id.numberOfOrders, "field 'numberOfOrders'");

		v = (View) finder.findRequiredView(source, R.id.orderAverageBillMiles,
				"field 'orderAverageBillMiles'");
		target.orderAverageBillMiles = (TextView) finder.castView(v,
				R.id.orderAverageBillMiles, "field 'orderAverageBillMiles'");

		// Per-tractor revenue has a goal and difference, while the working-tractor figure two
		// bindings later has neither.
		v = (View) finder.findRequiredView(source, R.id.revenuePerTractor,
				"field 'revenuePerTractor'");
		target.revenuePerTractor = (TextView) finder.castView(v,
				R.id.revenuePerTractor, "field 'revenuePerTractor'");

		v = (View) finder.findRequiredView(source, R.id.revenuePerTractorGoal,
				"field 'revenuePerTractorGoal'");
		target.revenuePerTractorGoal = (TextView) finder.castView(v,
				R.id.revenuePerTractorGoal, "field 'revenuePerTractorGoal'");

		v = (View) finder.findRequiredView(source, R.id.revenuePerTractorDifference,
				"field 'revenuePerTractorDifference'");
		target.revenuePerTractorDifference = (TextView) finder.castView(v,
				R.id.revenuePerTractorDifference, "field 'revenuePerTractorDifference'");

		v = (View) finder.findRequiredView(source, R.id.revenuePerWorkingTractor,
				"field 'revenuePerWorkingTractor'");
		target.revenuePerWorkingTractor = (TextView) finder.castView(v,
				R.id.revenuePerWorkingTractor, "field 'revenuePerWorkingTractor'");

		// Activity counts for entered orders, made and completed dispatches and weekly orders per
		// tractor follow, with no goal fields.
		v = (View) finder.findRequiredView(source, R.id.ordersEntered,
				"field 'ordersEntered'");
		target.ordersEntered = (TextView) finder.castView(v,
				R.id.ordersEntered, "field 'ordersEntered'");

		v = (View) finder.findRequiredView(source, R.id.dispatchesMade,
				"field 'dispatchesMade'");
		target.dispatchesMade = (TextView) finder.castView(v,
				R.id.dispatchesMade, "field 'dispatchesMade'");

		v = (View) finder.findRequiredView(source, R.id.dispatchesCompleted,
				"field 'dispatchesCompleted'");
		target.dispatchesCompleted = (TextView) finder.castView(v,
				R.id.dispatchesCompleted, "field 'dispatchesCompleted'");

		v = (View) finder.findRequiredView(source, R.id.ordersPerTractorPerWeek,
				"field 'ordersPerTractorPerWeek'");
		target.ordersPerTractorPerWeek = (TextView) finder.castView(v,
				R.id.ordersPerTractorPerWeek, "field 'ordersPerTractorPerWeek'");

		// Safety and service counters start here; they too are single fields without goal or
		// difference partners.
		v = (View) finder.findRequiredView(source, R.id.driverExits,
				"field 'driverExits'");
		target.driverExits = (TextView) finder.castView(v,
				R.id.driverExits, "field 'driverExits'");

		v = (View) finder.findRequiredView(source, R.id.accidents,
				"field 'accidents'");
		target.accidents = (TextView) finder.castView(v,
				R.id.accidents, "field 'accidents'");

		v = (View) finder.findRequiredView(source, R.id.accidentCost,
				"field 'accidentCost'");
		target.accidentCost = (TextView) finder.castView(v,
				R.id.accidentCost, "field 'accidentCost'");

		// The field osd keeps its short name in the id, the field and the message text alike.
		v = (View) finder.findRequiredView(source, R.id.osd,
				"field 'osd'");
		target.osd = (TextView) finder.castView(v,
				R.id.osd, "field 'osd'");

		v = (View) finder.findRequiredView(source, R.id.serviceFailures,
				"field 'serviceFailures'");
		target.serviceFailures = (TextView) finder.castView(v,
				R.id.serviceFailures, "field 'serviceFailures'");

		// Fleet counts for tractors come before the in-service percentage trio that reports on
		// them.
		v = (View) finder.findRequiredView(source, R.id.totalTractors,
				"field 'totalTractors'");
		target.totalTractors = (TextView) finder.castView(v,
				R.id.totalTractors, "field 'totalTractors'");

		v = (View) finder.findRequiredView(source, R.id.openTractors,
				"field 'openTractors'");
		target.openTractors = (TextView) finder.castView(v,
				R.id.openTractors, "field 'openTractors'");

		v = (View) finder.findRequiredView(source, R.id.workingTractors,
				"field 'workingTractors'");
		target.workingTractors = (TextView) finder.castView(v,
				R.id.workingTractors, "field 'workingTractors'");

		v = (View) finder.findRequiredView(source, R.id.inServicePercentage,
				"field 'inServicePercentage'");
		target.inServicePercentage = (TextView) finder.castView(v,
				R.id.inServicePercentage, "field 'inServicePercentage'");

		v = (View) finder.findRequiredView(source, R.id.inServicePercentageGoal,
				"field 'inServicePercentageGoal'");
		target.inServicePercentageGoal = (TextView) finder.castView(v,
				R.id.inServicePercentageGoal, "field 'inServicePercentageGoal'");

		v = (View) finder.findRequiredView(source, R.id.inServicePercentageDifference,
				"field 'inServicePercentageDifference'");
		target.inServicePercentageDifference = (TextView) finder.castView(v,
				R.id.inServicePercentageDifference, "field 'inServicePercentageDifference'");

		// Trailer counts come before the trailer utilization trio, the last group bound.
		v = (View) finder.findRequiredView(source, R.id.totalTrailers,
				"field 'totalTrailers'");
		target.totalTrailers = (TextView) finder.castView(v,
				R.id.totalTrailers, "field 'totalTrailers'");

		v = (View) finder.findRequiredView(source, R.id.idleTrailers,
				"field 'idleTrailers'");
		target.idleTrailers = (TextView) finder.castView(v,
				R.id.idleTrailers, "field 'idleTrailers'");

		v = (View) finder.findRequiredView(source, R.id.inServiceTrailers,
				"field 'inServiceTrailers'");
		target.inServiceTrailers = (TextView) finder.castView(v,
				R.id.inServiceTrailers, "field 'inServiceTrailers'");

		v = (View) finder.findRequiredView(source, R.id.trailerUtilization,
				"field 'trailerUtilization'");
		target.trailerUtilization = (TextView) finder.castView(v,
				R.id.trailerUtilization, "field 'trailerUtilization'");

		v = (View) finder.findRequiredView(source, R.id.trailerUtilizationGoal,
				"field 'trailerUtilizationGoal'");
		target.trailerUtilizationGoal = (TextView) finder.castView(v,
				R.id.trailerUtilizationGoal, "field 'trailerUtilizationGoal'");

		// Last binding; reaching the end of inject means every one of the fifty-five fields holds
		// a TextView from source.
		v = (View) finder.findRequiredView(source, R.id.trailerUtilizationDifference,
				"field 'trailerUtilizationDifference'");
		target.trailerUtilizationDifference = (TextView) finder.castView(v,
				R.id.trailerUtilizationDifference, "field 'trailerUtilizationDifference'");
	}

	/**
	 * Clears exactly the fields inject assigns, in the same order, so the target stops referencing
	 * the views; any field added to inject needs a matching line here or it will outlive the
	 * reset.
	 */
	@Override
	public void reset(T target) {
		// Nulling takes no lookup and cannot fail, so reset can run even if inject stopped partway
		// and some fields were never set.
		target.date = null;
		target.dayOfWeek = null;
		target.schedShipRev = null;
		target.schedDelRev = null;
		target.billedRevenue = null;
		target.grossRevenue = null;
		target.fuelSurcharge = null;
		target.fuelSurchargePercentage = null;
		target.totalAccessorials = null;
		target.accessorialPercentages = null;
		target.revenue = null;
		target.revenueGoal = null;
		target.revenueDifference = null;
		target.revenueGoalPercentage = null;
		target.projectedProfit = null;
		target.billedMiles = null;
		target.loadedMiles = null;
		target.emptyMiles = null;
		target.totalMiles = null;
		target.deadheadPercentage = null;
		target.deadheadPercentageGoal = null;
		target.deadheadPercentageDifference = null;
		target.revenuePerLoadedMile = null;
		target.revenuePerLoadedMileGoal = null;
		target.revenuePerLoadedMileDifference = null;
		target.grossRevenueTotalMiles = null;
		target.grossRevenuePerMileGoal = null;
		target.grossRevenuePerMileDifference = null;
		target.numberOfOrders = null;
		target.orderAverageBillMiles = null;
		target.revenuePerTractor = null;
		target.revenuePerTractorGoal = null;
		target.revenuePerTractorDifference = null;
		target.revenuePerWorkingTractor = null;
		target.ordersEntered = null;
		target.dispatchesMade = null;
		target.dispatchesCompleted = null;
		target.ordersPerTractorPerWeek = null;
		target.driverExits = null;
		target.accidents = null;
		target.accidentCost = null;
		target.osd = null;
		target.serviceFailures = null;
		target.totalTractors = null;
		target.openTractors = null;
		target.workingTractors = null;
		target.inServicePercentage = null;
		target.inServicePercentageGoal = null;
		target.inServicePercentageDifference = null;
		target.totalTrailers = null;
		target.idleTrailers = null;
		target.inServiceTrailers = null;
		target.trailerUtilization = null;
		target.trailerUtilizationGoal = null;
		// After reset every bound field is null, so code that reads these fields must run only
		// between inject and reset.
		target.trailerUtilizationDifference = null;
	}
}
