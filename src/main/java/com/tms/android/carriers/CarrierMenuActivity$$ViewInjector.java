/*
 * Looks up the carrier menu's three buttons by id and assigns them to the activity's fields; reset
 * sets them back to null. Every lookup is required, so the activity_carrier_menu layout must
 * contain all three ids, or inject fails before any listener is attached.
 */
package com.tms.android.carriers;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.tms.android.R;

public class CarrierMenuActivity$$ViewInjector<T extends CarrierMenuActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnMovements, "field 'btnMovements'");
    target.btnMovements = finder.castView(view, R.id.btnMovements, "field 'btnMovements'");
    view = finder.findRequiredView(source, R.id.btnSettlementSummary, "field 'btnSettlementSummary'");
    target.btnSettlementSummary = finder.castView(view, R.id.btnSettlementSummary, "field 'btnSettlementSummary'");
    view = finder.findRequiredView(source, R.id.btnAvailableTractors, "field 'btnAvailableTractors'");
    target.btnAvailableTractors = finder.castView(view, R.id.btnAvailableTractors, "field 'btnAvailableTractors'");
  }

  @Override public void reset(T target) {
    target.btnMovements = null;
    target.btnSettlementSummary = null;
    target.btnAvailableTractors = null;
  }
}
