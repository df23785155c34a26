/*
 * Binds the views of a customer detail fragment's layout to that fragment's fields, and clears
 * those fields again. The inject method looks up each view by its resource ID in the given source,
 * casts it to the declared type of the matching field and assigns it. The reset method nulls every
 * field that inject sets. Both methods go through the same set of fields, so a field added to one
 * must also be added to the other.
 */
package com.tms.android.ar;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.ThumbEdit;
import com.tms.android.lib.views.UrlEdit;

/**
 * The type parameter lets this injector serve the fragment and any subclass of it, because every
 * assignment writes to fields declared on the fragment.
 */
public class CustomerActivity$CustomerGeneralFragment$$ViewInjector<T extends CustomerActivity.CustomerGeneralFragment> implements ButterKnife.Injector<T> {
  /**
   * The finder decides how source is searched, so the same code serves whatever root object is
   * passed in. Each lookup is a required lookup, which ButterKnife treats as a failure when the ID
   * is absent. This means a layout missing any one of these IDs fails during injection instead of
   * leaving a null field behind.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names the target field and appears only in failure messages. It must match
    // the field that is actually assigned, not the resource ID.
    view = finder.findRequiredView(source, R.id.id, "field 'id'");
      target.id = finder.castView(view, R.id.id, "field 'id'");
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
      target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.addr1, "field 'addr1'");
      target.addr1 = finder.castView(view, R.id.addr1, "field 'addr1'");
    view = finder.findRequiredView(source, R.id.addr2, "field 'addr2'");
      target.addr2 = finder.castView(view, R.id.addr2, "field 'addr2'");
    view = finder.findRequiredView(source, R.id.csz, "field 'csz'");
      target.csz = finder.castView(view, R.id.csz, "field 'csz'");
    view = finder.findRequiredView(source, R.id.website, "field 'website'");
      target.website = finder.castView(view, R.id.website, "field 'website'");
    // The resource ID and the field name differ here: the view with ID hours goes into
    // businessHours. The message string follows the field name.
    view = finder.findRequiredView(source, R.id.hours, "field 'businessHours'");
      target.businessHours = finder.castView(view, R.id.hours, "field 'businessHours'");
    view = finder.findRequiredView(source, R.id.salesperson, "field 'salesperson'");
      target.salesperson = finder.castView(view, R.id.salesperson, "field 'salesperson'");
    view = finder.findRequiredView(source, R.id.balance, "field 'balance'");
      target.balance = finder.castView(view, R.id.balance, "field 'balance'");
    // Same mismatch as above: the hi_balance view is stored in highBalance, and the past_due view
    // below is stored in pastDue.
    view = finder.findRequiredView(source, R.id.hi_balance, "field 'highBalance'");
      target.highBalance = finder.castView(view, R.id.hi_balance, "field 'highBalance'");
    view = finder.findRequiredView(source, R.id.past_due, "field 'pastDue'");
      target.pastDue = finder.castView(view, R.id.past_due, "field 'pastDue'");
    view = finder.findRequiredView(source, R.id.last_ship, "field 'lastShip'");
      target.lastShip = finder.castView(view, R.id.last_ship, "field 'lastShip'");
    view = finder.findRequiredView(source, R.id.last_bill, "field 'lastBill'");
      target.lastBill = finder.castView(view, R.id.last_bill, "field 'lastBill'");
    view = finder.findRequiredView(source, R.id.last_payment, "field 'lastPayment'");
      target.lastPayment = finder.castView(view, R.id.last_payment, "field 'lastPayment'");
    view = finder.findRequiredView(source, R.id.orders_billed, "field 'ordersBilled'");
      target.ordersBilled = finder.castView(view, R.id.orders_billed, "field 'ordersBilled'");
    view = finder.findRequiredView(source, R.id.orders_paid, "field 'ordersPaid'");
      target.ordersPaid = finder.castView(view, R.id.orders_paid, "field 'ordersPaid'");
    view = finder.findRequiredView(source, R.id.avg_bill, "field 'avgBill'");
      target.avgBill = finder.castView(view, R.id.avg_bill, "field 'avgBill'");
    view = finder.findRequiredView(source, R.id.avg_pay_days, "field 'avgPayDays'");
      target.avgPayDays = finder.castView(view, R.id.avg_pay_days, "field 'avgPayDays'");
    view = finder.findRequiredView(source, R.id.credit_limit, "field 'creditLimit'");
      target.creditLimit = finder.castView(view, R.id.credit_limit, "field 'creditLimit'");
    view = finder.findRequiredView(source, R.id.credit_app_rec, "field 'creditAppsReceived'");
      target.creditAppsReceived = finder.castView(view, R.id.credit_app_rec, "field 'creditAppsReceived'");
    view = finder.findRequiredView(source, R.id.credit_check_date, "field 'creditCheckDate'");
      target.creditCheckDate = finder.castView(view, R.id.credit_check_date, "field 'creditCheckDate'");
    view = finder.findRequiredView(source, R.id.credit_status, "field 'creditStatus'");
      target.creditStatus = finder.castView(view, R.id.credit_status, "field 'creditStatus'");
    // The table layout is bound last, after all the input fields. Its position makes no difference
    // to the result, because each lookup is independent of the others.
    view = finder.findRequiredView(source, R.id.tableLayout, "field 'tableLayout'");
      target.tableLayout = finder.castView(view, R.id.tableLayout, "field 'tableLayout'");
  }

  /**
   * Drops every view reference that inject assigned, so that the target no longer points at views
   * from a discarded layout. Any field missed here would keep its old view alive.
   */
  @Override public void reset(T target) {
    target.id = null;
    target.name = null;
    target.addr1 = null;
    target.addr2 = null;
    target.csz = null;
    target.website = null;
    target.businessHours = null;
    target.salesperson = null;
    target.balance = null;
    target.highBalance = null;
    target.pastDue = null;
    target.lastShip = null;
    target.lastBill = null;
    target.lastPayment = null;
    target.ordersBilled = null;
    target.ordersPaid = null;
    target.avgBill = null;
    target.avgPayDays = null;
    target.creditLimit = null;
    target.creditAppsReceived = null;
    target.creditCheckDate = null;
    target.creditStatus = null;
    target.tableLayout = null;
  }
}
