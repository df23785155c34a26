/*
 * Binds an OrderRatingFragment's billing and rating views to its fields through ButterKnife, then
 * clears them on reset. inject looks up each view by resource id in the given source, casts it to
 * the field's type and assigns it. reset sets the same fields back to null. The two methods must
 * name the same fields, so adding a bound view means editing both.
 */
package com.tms.android.dsp;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.ThumbEdit;

/**
 * The generic bound lets inject assign directly to the target's fields, which must therefore be
 * visible from this package.
 */
public class OrderRatingFragment$$ViewInjector<T extends com.tms.android.dsp.OrderRatingFragment> implements ButterKnife.Injector<T> {
  /**
   * source is what the finder searches in; view is reused as a scratch variable for each lookup in
   * turn.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView raises an error when the id is absent from source, so every id below must
    // exist in the bound layout; the quoted text names the field in that error.
    view = finder.findRequiredView(source, R.id.tableLayoutBilling, "field 'layout'");
    // castView casts the found view to the type of target.layout and fails with the field name if
    // the view is of another class.
    target.layout = finder.castView(view, R.id.tableLayoutBilling, "field 'layout'");
    view = finder.findRequiredView(source, R.id.customerId, "field 'customerId'");
    target.customerId = finder.castView(view, R.id.customerId, "field 'customerId'");
    view = finder.findRequiredView(source, R.id.customerName, "field 'customerName'");
    target.customerName = finder.castView(view, R.id.customerName, "field 'customerName'");
    view = finder.findRequiredView(source, R.id.customerAddr1, "field 'customerAddr1'");
    target.customerAddr1 = finder.castView(view, R.id.customerAddr1, "field 'customerAddr1'");
    view = finder.findRequiredView(source, R.id.customerAddr2, "field 'customerAddr2'");
    target.customerAddr2 = finder.castView(view, R.id.customerAddr2, "field 'customerAddr2'");
    view = finder.findRequiredView(source, R.id.customerCsz, "field 'customerCsz'");
    target.customerCsz = finder.castView(view, R.id.customerCsz, "field 'customerCsz'");
    view = finder.findRequiredView(source, R.id.billMethod, "field 'billMethod'");
    target.billMethod = finder.castView(view, R.id.billMethod, "field 'billMethod'");
    view = finder.findRequiredView(source, R.id.bolReceived, "field 'bolReceived'");
    target.bolReceived = finder.castView(view, R.id.bolReceived, "field 'bolReceived'");
    // The resource id and field name differ here: rdyToBill fills readyToBill.
    view = finder.findRequiredView(source, R.id.rdyToBill, "field 'readyToBill'");
    target.readyToBill = finder.castView(view, R.id.rdyToBill, "field 'readyToBill'");
    view = finder.findRequiredView(source, R.id.xferredToBilling, "field 'xferredToBilling'");
    target.xferredToBilling = finder.castView(view, R.id.xferredToBilling, "field 'xferredToBilling'");
    // The billed id fills billDate, and the next pair fills invoiceReceivedDate from invReceived,
    // so searching by id alone will not find these fields.
    view = finder.findRequiredView(source, R.id.billed, "field 'billDate'");
    target.billDate = finder.castView(view, R.id.billed, "field 'billDate'");
    view = finder.findRequiredView(source, R.id.invReceived, "field 'invoiceReceivedDate'");
    target.invoiceReceivedDate = finder.castView(view, R.id.invReceived, "field 'invoiceReceivedDate'");
    view = finder.findRequiredView(source, R.id.billDistance, "field 'billDistance'");
    target.billDistance = finder.castView(view, R.id.billDistance, "field 'billDistance'");
    view = finder.findRequiredView(source, R.id.pieces, "field 'pieces'");
    target.pieces = finder.castView(view, R.id.pieces, "field 'pieces'");
    view = finder.findRequiredView(source, R.id.weight, "field 'weight'");
    target.weight = finder.castView(view, R.id.weight, "field 'weight'");
    view = finder.findRequiredView(source, R.id.minWeight, "field 'minWeight'");
    target.minWeight = finder.castView(view, R.id.minWeight, "field 'minWeight'");
    view = finder.findRequiredView(source, R.id.rateMethod, "field 'rateMethod'");
    target.rateMethod = finder.castView(view, R.id.rateMethod, "field 'rateMethod'");
    // rateUnits fills ratingUnits.
    view = finder.findRequiredView(source, R.id.rateUnits, "field 'ratingUnits'");
    target.ratingUnits = finder.castView(view, R.id.rateUnits, "field 'ratingUnits'");
    view = finder.findRequiredView(source, R.id.rate, "field 'rate'");
    target.rate = finder.castView(view, R.id.rate, "field 'rate'");
    view = finder.findRequiredView(source, R.id.freightCharge, "field 'freightCharge'");
    target.freightCharge = finder.castView(view, R.id.freightCharge, "field 'freightCharge'");
    view = finder.findRequiredView(source, R.id.otherChargeTotal, "field 'otherChargeTotal'");
    target.otherChargeTotal = finder.castView(view, R.id.otherChargeTotal, "field 'otherChargeTotal'");
    // totalCharge fills the plural field totalCharges.
    view = finder.findRequiredView(source, R.id.totalCharge, "field 'totalCharges'");
    target.totalCharges = finder.castView(view, R.id.totalCharge, "field 'totalCharges'");
    // payGross is the last bound field; any field added after it also needs a matching null
    // assignment in reset.
    view = finder.findRequiredView(source, R.id.payGross, "field 'payGross'");
    target.payGross = finder.castView(view, R.id.payGross, "field 'payGross'");
  }

  /**
   * Drops every bound view reference so the target keeps no views once they are released; fields
   * are cleared in the same order that inject sets them.
   */
  @Override public void reset(T target) {
    target.layout = null;
    target.customerId = null;
    target.customerName = null;
    target.customerAddr1 = null;
    target.customerAddr2 = null;
    target.customerCsz = null;
    target.billMethod = null;
    target.bolReceived = null;
    target.readyToBill = null;
    target.xferredToBilling = null;
    target.billDate = null;
    target.invoiceReceivedDate = null;
    target.billDistance = null;
    target.pieces = null;
    target.weight = null;
    target.minWeight = null;
    target.rateMethod = null;
    target.ratingUnits = null;
    target.rate = null;
    target.freightCharge = null;
    target.otherChargeTotal = null;
    target.totalCharges = null;
    target.payGross = null;
  }
}
