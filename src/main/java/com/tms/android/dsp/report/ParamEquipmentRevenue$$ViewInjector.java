/*
 * Binds ParamEquipmentRevenue's form widgets. inject finds each view by layout id, casts it to the
 * field's type and assigns it, and reset nulls those fields. payeeOption is not bound here; the
 * activity looks it up itself, and only for tractors. The field description string is what the
 * finder reports when a view is missing or of the wrong type.
 */
package com.tms.android.dsp.report;

import android.view.View;

import butterknife.ButterKnife;

import com.tms.android.R;

public class ParamEquipmentRevenue$$ViewInjector<T extends com.tms.android.dsp.report.ParamEquipmentRevenue> implements ButterKnife.Injector<T> {
  /**
   * Every listed id is required, so a missing one makes ButterKnife.inject fail in onCreate.
   */
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.dateType, "field 'reportBy'");
    target.reportBy = finder.castView(view, R.id.dateType, "field 'reportBy'");
    view = finder.findRequiredView(source, R.id.startDate, "field 'startDate'");
    target.startDate = finder.castView(view, R.id.startDate, "field 'startDate'");
    view = finder.findRequiredView(source, R.id.endDate, "field 'endDate'");
    target.endDate = finder.castView(view, R.id.endDate, "field 'endDate'");
    view = finder.findRequiredView(source, R.id.includeFuel, "field 'checkIncludeFuelInRev'");
    target.checkIncludeFuelInRev = finder.castView(view, R.id.includeFuel, "field 'checkIncludeFuelInRev'");
    view = finder.findRequiredView(source, R.id.includeOther, "field 'checkIncludeOtherInRev'");
    target.checkIncludeOtherInRev = finder.castView(view, R.id.includeOther, "field 'checkIncludeOtherInRev'");
    view = finder.findRequiredView(source, R.id.summaryOnly, "field 'checkSummaryOnly'");
    target.checkSummaryOnly = finder.castView(view, R.id.summaryOnly, "field 'checkSummaryOnly'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'pb'");
    target.pb = finder.castView(view, R.id.progressBar, "field 'pb'");
  }

  /**
   * Clears only the injected fields; id, rowType, payeeOption and uiHandler keep their values.
   */
  @Override public void reset(T target) {
    target.reportBy = null;
    target.startDate = null;
    target.endDate = null;
    target.checkIncludeFuelInRev = null;
    target.checkIncludeOtherInRev = null;
    target.checkSummaryOnly = null;
    target.pb = null;
  }
}
