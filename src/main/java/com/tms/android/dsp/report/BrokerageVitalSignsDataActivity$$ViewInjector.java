/*
 * Connects the activity's 41 EditText fields to the views of an inflated layout, and later
 * disconnects them. inject looks up each view by its resource id in the given source, casts it to
 * EditText and stores it straight into the matching field of the target, so those fields must stay
 * non-private and in this package. reset writes null into the same 41 fields so the target no
 * longer holds the views. inject must run after the layout has been set on the source, as the
 * activity's onCreate does before calling ButterKnife.inject.
 */
package com.tms.android.dsp.report;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.tms.android.R;

/**
 * The bound on T lets this injector serve the activity and any subclass of it, since every field
 * it touches is declared on BrokerageVitalSignsDataActivity.
 */
public class BrokerageVitalSignsDataActivity$$ViewInjector<T extends BrokerageVitalSignsDataActivity> implements ButterKnife.Injector<T> {

  /**
   * The finder hides whether source is an Activity or a View, so the same lookups work for either.
   * Each id is resolved against whatever hierarchy source currently holds, and a lookup that finds
   * nothing or the wrong widget type stops the whole injection with an exception whose message
   * carries the quoted field description.
   */
  public void inject(ButterKnife.Finder finder, T target, Object source) {
    // A single View variable is reused for every lookup; each value is kept only long enough to be
    // cast and assigned.
    View view;
    // Each field takes two steps: findRequiredView fetches the view by id, then castView narrows
    // it to EditText; the third argument only labels the field in an error message.
    view = finder.findRequiredView(source, R.id.date, "field 'date'");
    target.date = finder.<EditText>castView(view, R.id.date, "field 'date'");
    view = finder.findRequiredView(source, R.id.dayOfWeek, "field 'dayOfWeek'");
    target.dayOfWeek = finder.<EditText>castView(view, R.id.dayOfWeek, "field 'dayOfWeek'");
    view = finder.findRequiredView(source, R.id.shippedRevenue, "field 'shippedRevenue'");
    target.shippedRevenue = finder.<EditText>castView(view, R.id.shippedRevenue, "field 'shippedRevenue'");
    view = finder.findRequiredView(source, R.id.deliveredRevenue, "field 'deliveredRevenue'");
    target.deliveredRevenue = finder.<EditText>castView(view, R.id.deliveredRevenue, "field 'deliveredRevenue'");
    view = finder.findRequiredView(source, R.id.billedRev, "field 'billedRev'");
    target.billedRev = finder.<EditText>castView(view, R.id.billedRev, "field 'billedRev'");
    view = finder.findRequiredView(source, R.id.grossRevenue, "field 'grossRevenue'");
    target.grossRevenue = finder.<EditText>castView(view, R.id.grossRevenue, "field 'grossRevenue'");
    view = finder.findRequiredView(source, R.id.fuelSurcharge, "field 'fuelSurcharge'");
    target.fuelSurcharge = finder.<EditText>castView(view, R.id.fuelSurcharge, "field 'fuelSurcharge'");
    view = finder.findRequiredView(source, R.id.fuelSurchargePercentage, "field 'fuelSurchargePercentage'");
    target.fuelSurchargePercentage = finder.<EditText>castView(view, R.id.fuelSurchargePercentage, "field 'fuelSurchargePercentage'");
    view = finder.findRequiredView(source, R.id.totalAccessorials, "field 'totalAccessorials'");
    target.totalAccessorials = finder.<EditText>castView(view, R.id.totalAccessorials, "field 'totalAccessorials'");
    view = finder.findRequiredView(source, R.id.accessorialsPercentage, "field 'accessorialsPercentage'");
    target.accessorialsPercentage = finder.<EditText>castView(view, R.id.accessorialsPercentage, "field 'accessorialsPercentage'");
    // Each assignment is independent of the others, so their order does not change the result; it
    // follows the activity's field declaration order, which keeps the two lists easy to compare.
    view = finder.findRequiredView(source, R.id.revenue, "field 'revenue'");
    target.revenue = finder.<EditText>castView(view, R.id.revenue, "field 'revenue'");
    view = finder.findRequiredView(source, R.id.revenueGoal, "field 'revenueGoal'");
    target.revenueGoal = finder.<EditText>castView(view, R.id.revenueGoal, "field 'revenueGoal'");
    view = finder.findRequiredView(source, R.id.revenueDifference, "field 'revenueDifference'");
    target.revenueDifference = finder.<EditText>castView(view, R.id.revenueDifference, "field 'revenueDifference'");
    view = finder.findRequiredView(source, R.id.revenueGoalPercentage, "field 'revenueGoalPercentage'");
    target.revenueGoalPercentage = finder.<EditText>castView(view, R.id.revenueGoalPercentage, "field 'revenueGoalPercentage'");
    view = finder.findRequiredView(source, R.id.margin, "field 'margin'");
    target.margin = finder.<EditText>castView(view, R.id.margin, "field 'margin'");
    view = finder.findRequiredView(source, R.id.marginGoal, "field 'marginGoal'");
    target.marginGoal = finder.<EditText>castView(view, R.id.marginGoal, "field 'marginGoal'");
    view = finder.findRequiredView(source, R.id.marginDifference, "field 'marginDifference'");
    target.marginDifference = finder.<EditText>castView(view, R.id.marginDifference, "field 'marginDifference'");
    view = finder.findRequiredView(source, R.id.percentMargin, "field 'percentMargin'");
    target.percentMargin = finder.<EditText>castView(view, R.id.percentMargin, "field 'percentMargin'");
    view = finder.findRequiredView(source, R.id.percentMarginGoal, "field 'percentMarginGoal'");
    target.percentMarginGoal = finder.<EditText>castView(view, R.id.percentMarginGoal, "field 'percentMarginGoal'");
    view = finder.findRequiredView(source, R.id.percentMarginDifference, "field 'percentMarginDifference'");
    target.percentMarginDifference = finder.<EditText>castView(view, R.id.percentMarginDifference, "field 'percentMarginDifference'");
    // In every pair the id name and the field name match. Adding a field to the activity means
    // adding both a lookup here and a null assignment in reset; without the first it stays
    // unbound, and without the second it keeps its view after reset.
    view = finder.findRequiredView(source, R.id.targetPay, "field 'targetPay'");
    target.targetPay = finder.<EditText>castView(view, R.id.targetPay, "field 'targetPay'");
    view = finder.findRequiredView(source, R.id.targetPayDifference, "field 'targetPayDifference'");
    target.targetPayDifference = finder.<EditText>castView(view, R.id.targetPayDifference, "field 'targetPayDifference'");
    view = finder.findRequiredView(source, R.id.percentTargetMargin, "field 'percentTargetMargin'");
    target.percentTargetMargin = finder.<EditText>castView(view, R.id.percentTargetMargin, "field 'percentTargetMargin'");
    view = finder.findRequiredView(source, R.id.percentTargetMarginDifference, "field 'percentTargetMarginDifference'");
    target.percentTargetMarginDifference = finder.<EditText>castView(view, R.id.percentTargetMarginDifference, "field 'percentTargetMarginDifference'");
    view = finder.findRequiredView(source, R.id.movementCount, "field 'movementCount'");
    target.movementCount = finder.<EditText>castView(view, R.id.movementCount, "field 'movementCount'");
    view = finder.findRequiredView(source, R.id.movementCountGoal, "field 'movementCountGoal'");
    target.movementCountGoal = finder.<EditText>castView(view, R.id.movementCountGoal, "field 'movementCountGoal'");
    view = finder.findRequiredView(source, R.id.movementCountDifference, "field 'movementCountDifference'");
    target.movementCountDifference = finder.<EditText>castView(view, R.id.movementCountDifference, "field 'movementCountDifference'");
    view = finder.findRequiredView(source, R.id.loadedMiles, "field 'loadedMiles'");
    target.loadedMiles = finder.<EditText>castView(view, R.id.loadedMiles, "field 'loadedMiles'");
    view = finder.findRequiredView(source, R.id.movementAvgMiles, "field 'movementAvgMiles'");
    target.movementAvgMiles = finder.<EditText>castView(view, R.id.movementAvgMiles, "field 'movementAvgMiles'");
    view = finder.findRequiredView(source, R.id.movementsEntered, "field 'movementsEntered'");
    target.movementsEntered = finder.<EditText>castView(view, R.id.movementsEntered, "field 'movementsEntered'");
    view = finder.findRequiredView(source, R.id.dispatchesMade, "field 'dispatchesMade'");
    target.dispatchesMade = finder.<EditText>castView(view, R.id.dispatchesMade, "field 'dispatchesMade'");
    view = finder.findRequiredView(source, R.id.dispatchesCompleted, "field 'dispatchesCompleted'");
    target.dispatchesCompleted = finder.<EditText>castView(view, R.id.dispatchesCompleted, "field 'dispatchesCompleted'");
    view = finder.findRequiredView(source, R.id.serviceFailures, "field 'serviceFailures'");
    target.serviceFailures = finder.<EditText>castView(view, R.id.serviceFailures, "field 'serviceFailures'");
    view = finder.findRequiredView(source, R.id.carriersAdded, "field 'carriersAdded'");
    target.carriersAdded = finder.<EditText>castView(view, R.id.carriersAdded, "field 'carriersAdded'");
    view = finder.findRequiredView(source, R.id.telemarketingCallsMade, "field 'telemarketingCallsMade'");
    target.telemarketingCallsMade = finder.<EditText>castView(view, R.id.telemarketingCallsMade, "field 'telemarketingCallsMade'");
    view = finder.findRequiredView(source, R.id.customersServiced, "field 'customersServiced'");
    target.customersServiced = finder.<EditText>castView(view, R.id.customersServiced, "field 'customersServiced'");
    view = finder.findRequiredView(source, R.id.negativeMarginMoves, "field 'negativeMarginMoves'");
    target.negativeMarginMoves = finder.<EditText>castView(view, R.id.negativeMarginMoves, "field 'negativeMarginMoves'");
    view = finder.findRequiredView(source, R.id.customersAdded, "field 'customersAdded'");
    target.customersAdded = finder.<EditText>castView(view, R.id.customersAdded, "field 'customersAdded'");
    view = finder.findRequiredView(source, R.id.ordersBilled, "field 'ordersBilled'");
    target.ordersBilled = finder.<EditText>castView(view, R.id.ordersBilled, "field 'ordersBilled'");
    view = finder.findRequiredView(source, R.id.cashReceipts, "field 'cashReceipts'");
    target.cashReceipts = finder.<EditText>castView(view, R.id.cashReceipts, "field 'cashReceipts'");
    view = finder.findRequiredView(source, R.id.collectionCalls, "field 'collectionCalls'");
    // If any earlier lookup threw, the fields assigned before it stay set and the rest keep their
    // previous values.
    target.collectionCalls = finder.<EditText>castView(view, R.id.collectionCalls, "field 'collectionCalls'");
  }

  /**
   * Clears every view reference that inject set, so the target stops holding the view hierarchy;
   * the views themselves and the text shown in them are not touched.
   */
  public void reset(T target) {
    // From here on the activity's view fields stay null until inject runs again.
    target.date = null;
    target.dayOfWeek = null;
    target.shippedRevenue = null;
    target.deliveredRevenue = null;
    target.billedRev = null;
    target.grossRevenue = null;
    target.fuelSurcharge = null;
    target.fuelSurchargePercentage = null;
    target.totalAccessorials = null;
    target.accessorialsPercentage = null;
    target.revenue = null;
    target.revenueGoal = null;
    target.revenueDifference = null;
    target.revenueGoalPercentage = null;
    target.margin = null;
    target.marginGoal = null;
    target.marginDifference = null;
    target.percentMargin = null;
    target.percentMarginGoal = null;
    target.percentMarginDifference = null;
    target.targetPay = null;
    target.targetPayDifference = null;
    target.percentTargetMargin = null;
    target.percentTargetMarginDifference = null;
    target.movementCount = null;
    target.movementCountGoal = null;
    target.movementCountDifference = null;
    target.loadedMiles = null;
    target.movementAvgMiles = null;
    target.movementsEntered = null;
    target.dispatchesMade = null;
    target.dispatchesCompleted = null;
    target.serviceFailures = null;
    target.carriersAdded = null;
    target.telemarketingCallsMade = null;
    target.customersServiced = null;
    target.negativeMarginMoves = null;
    target.customersAdded = null;
    target.ordersBilled = null;
    target.cashReceipts = null;
    // The last of the 41 assignments, matching the final lookup in inject.
    target.collectionCalls = null;
  }
}
