/*
 * Fills each view field of DailyBrokProfileActivity by looking up its id in source and casting the
 * view to the field's type, then clears those fields again in reset. inject runs once per layout
 * and assigns the profile spinner plus nineteen EditText fields in a fixed order. Every lookup is
 * required, so a layout missing any one id stops the whole binding. reset undoes inject by nulling
 * each field, after which the target no longer holds its views.
 */
package com.tms.android.dsp.report;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.tms.android.R;

public class DailyBrokProfileActivity$$ViewInjector<T extends com.tms.android.dsp.report.DailyBrokProfileActivity> implements ButterKnife.Injector<T> {
  /**
   * source is whatever the finder searches, such as the activity itself. The quoted text names the
   * field in the error raised when its id is absent, so a failure points at the right field.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // Reused for every lookup; it holds only the view most recently found.
    View view;
    view = finder.findRequiredView(source, R.id.profile, "field 'profileSpinner'");
    // The cast target comes from the field's declared type, so a view of another class with this
    // id fails here and not later.
    target.profileSpinner = finder.castView(view, R.id.profile, "field 'profileSpinner'");
    view = finder.findRequiredView(source, R.id.startDate, "field 'startDate'");
    target.startDate = finder.castView(view, R.id.startDate, "field 'startDate'");
    view = finder.findRequiredView(source, R.id.endDate, "field 'endDate'");
    target.endDate = finder.castView(view, R.id.endDate, "field 'endDate'");
    view = finder.findRequiredView(source, R.id.revDateBasis, "field 'revDateBasis'");
    target.revDateBasis = finder.castView(view, R.id.revDateBasis, "field 'revDateBasis'");
    view = finder.findRequiredView(source, R.id.revGoalBasis, "field 'revGoalBasis'");
    target.revGoalBasis = finder.castView(view, R.id.revGoalBasis, "field 'revGoalBasis'");
    view = finder.findRequiredView(source, R.id.revCodes, "field 'revCodes'");
    target.revCodes = finder.castView(view, R.id.revCodes, "field 'revCodes'");
    view = finder.findRequiredView(source, R.id.ordertypes, "field 'ordertypes'");
    target.ordertypes = finder.castView(view, R.id.ordertypes, "field 'ordertypes'");
    view = finder.findRequiredView(source, R.id.operationsUsers, "field 'operationsUsers'");
    target.operationsUsers = finder.castView(view, R.id.operationsUsers, "field 'operationsUsers'");
    view = finder.findRequiredView(source, R.id.dispatchers, "field 'dispatchers'");
    target.dispatchers = finder.castView(view, R.id.dispatchers, "field 'dispatchers'");
    view = finder.findRequiredView(source, R.id.customers, "field 'customers'");
    target.customers = finder.castView(view, R.id.customers, "field 'customers'");
    view = finder.findRequiredView(source, R.id.customerSalespersons, "field 'customerSalespersons'");
    target.customerSalespersons = finder.castView(view, R.id.customerSalespersons, "field 'customerSalespersons'");
    view = finder.findRequiredView(source, R.id.carrierSalespersons, "field 'carrierSalespersons'");
    target.carrierSalespersons = finder.castView(view, R.id.carrierSalespersons, "field 'carrierSalespersons'");
    // The four order flags are bound as EditText fields, matching their declarations, even though
    // they display Yes or No values.
    view = finder.findRequiredView(source, R.id.availableOrders, "field 'availableOrders'");
    target.availableOrders = finder.castView(view, R.id.availableOrders, "field 'availableOrders'");
    view = finder.findRequiredView(source, R.id.coveredOrders, "field 'coveredOrders'");
    target.coveredOrders = finder.castView(view, R.id.coveredOrders, "field 'coveredOrders'");
    view = finder.findRequiredView(source, R.id.inprogressOrders, "field 'inprogressOrders'");
    target.inprogressOrders = finder.castView(view, R.id.inprogressOrders, "field 'inprogressOrders'");
    view = finder.findRequiredView(source, R.id.deliveredOrders, "field 'deliveredOrders'");
    target.deliveredOrders = finder.castView(view, R.id.deliveredOrders, "field 'deliveredOrders'");
    view = finder.findRequiredView(source, R.id.gauge1, "field 'gauge1'");
    target.gauge1 = finder.castView(view, R.id.gauge1, "field 'gauge1'");
    view = finder.findRequiredView(source, R.id.gauge2, "field 'gauge2'");
    target.gauge2 = finder.castView(view, R.id.gauge2, "field 'gauge2'");
    view = finder.findRequiredView(source, R.id.gauge3, "field 'gauge3'");
    target.gauge3 = finder.castView(view, R.id.gauge3, "field 'gauge3'");
    view = finder.findRequiredView(source, R.id.gauge4, "field 'gauge4'");
    target.gauge4 = finder.castView(view, R.id.gauge4, "field 'gauge4'");
  }

  /**
   * Nulls exactly the fields inject set, in the same order, so the target stops referencing its
   * views; nothing here touches the views themselves.
   */
  @Override public void reset(T target) {
    target.profileSpinner = null;
    target.startDate = null;
    target.endDate = null;
    target.revDateBasis = null;
    target.revGoalBasis = null;
    target.revCodes = null;
    target.ordertypes = null;
    target.operationsUsers = null;
    target.dispatchers = null;
    target.customers = null;
    target.customerSalespersons = null;
    target.carrierSalespersons = null;
    target.availableOrders = null;
    target.coveredOrders = null;
    target.inprogressOrders = null;
    target.deliveredOrders = null;
    target.gauge1 = null;
    target.gauge2 = null;
    target.gauge3 = null;
    target.gauge4 = null;
  }
}
