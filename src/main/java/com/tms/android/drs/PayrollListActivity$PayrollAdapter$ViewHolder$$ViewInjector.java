/*
 * Binds the six text views of one payroll list row to the fields of a PayrollAdapter.ViewHolder,
 * and releases them again. inject looks up each id under the source view, which the holder's
 * constructor passes as the inflated row, casts it to the field's type and assigns it. reset sets
 * the same fields back to null so the holder no longer references the row's views.
 */
package com.tms.android.drs;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tms.android.R;

public class PayrollListActivity$PayrollAdapter$ViewHolder$$ViewInjector<T extends PayrollListActivity.PayrollAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field when the id is absent, so every
    // id here must exist in the row layout.
    view = finder.findRequiredView(source, R.id.tvViewUnpaidSettlements, "field 'tvViewUnpaidSettlements'");
    target.tvViewUnpaidSettlements = finder.castView(view, R.id.tvViewUnpaidSettlements, "field 'tvViewUnpaidSettlements'");
    view = finder.findRequiredView(source, R.id.tvCheckInfo, "field 'tvCheckInfo'");
    target.tvCheckInfo = finder.castView(view, R.id.tvCheckInfo, "field 'tvCheckInfo'");
    view = finder.findRequiredView(source, R.id.tvGrossLabel, "field 'tvGrossLabel'");
    target.tvGrossLabel = finder.castView(view, R.id.tvGrossLabel, "field 'tvGrossLabel'");
    view = finder.findRequiredView(source, R.id.tvNetLabel, "field 'tvNetLabel'");
    target.tvNetLabel = finder.castView(view, R.id.tvNetLabel, "field 'tvNetLabel'");
    view = finder.findRequiredView(source, R.id.tvGrossAmount, "field 'tvGrossAmount'");
    target.tvGrossAmount = finder.castView(view, R.id.tvGrossAmount, "field 'tvGrossAmount'");
    view = finder.findRequiredView(source, R.id.tvNetAmount, "field 'tvNetAmount'");
    target.tvNetAmount = finder.castView(view, R.id.tvNetAmount, "field 'tvNetAmount'");
  }

  @Override public void reset(T target) {
    target.tvViewUnpaidSettlements = null;
    target.tvCheckInfo = null;
    target.tvGrossLabel = null;
    target.tvNetLabel = null;
    target.tvGrossAmount = null;
    target.tvNetAmount = null;
  }
}
