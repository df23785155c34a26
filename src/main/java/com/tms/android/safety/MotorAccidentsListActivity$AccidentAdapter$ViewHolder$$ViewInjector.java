/*
 * Fills the five TextView fields of an accident list row's ViewHolder from a row view, and clears
 * them again. The ViewHolder constructor passes itself and the inflated row to ButterKnife.inject,
 * which reaches inject here with that row as source. Each id must exist in the row layout or the
 * binding fails.
 */
package com.tms.android.safety;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.tms.android.R;

public class MotorAccidentsListActivity$AccidentAdapter$ViewHolder$$ViewInjector<T extends MotorAccidentsListActivity.AccidentAdapter.ViewHolder> implements Injector<T> {
  @Override public void inject(Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.addAccident, "field 'addAccident'");
    target.addAccident = finder.castView(view, R.id.addAccident, "field 'addAccident'");
    view = finder.findRequiredView(source, R.id.reportNumber, "field 'reportNumber'");
    target.reportNumber = finder.castView(view, R.id.reportNumber, "field 'reportNumber'");
    view = finder.findRequiredView(source, R.id.reportDate, "field 'reportDate'");
    target.reportDate = finder.castView(view, R.id.reportDate, "field 'reportDate'");
    view = finder.findRequiredView(source, R.id.cityState, "field 'cityState'");
    target.cityState = finder.castView(view, R.id.cityState, "field 'cityState'");
    view = finder.findRequiredView(source, R.id.accidentType, "field 'accidentType'");
    target.accidentType = finder.castView(view, R.id.accidentType, "field 'accidentType'");
  }

  /**
   * reset nulls all five fields, leaving the holder without references to its row views.
   */
  @Override public void reset(T target) {
    target.addAccident = null;
    target.reportNumber = null;
    target.reportDate = null;
    target.cityState = null;
    target.accidentType = null;
  }
}
