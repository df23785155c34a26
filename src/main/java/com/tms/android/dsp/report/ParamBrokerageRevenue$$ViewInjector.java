/*
 * Binds the report form's widgets for ParamBrokerageRevenue. inject finds each view by its layout
 * id, casts it to the target field's type and assigns it, and reset clears the same fields. The
 * fields are assigned directly, so in the activity they must stay non-private and in this package.
 * The quoted field description is what the finder reports when a view is missing or of the wrong
 * type.
 */
package com.tms.android.dsp.report;

import android.view.View;

import butterknife.ButterKnife;

import com.tms.android.R;

public class ParamBrokerageRevenue$$ViewInjector<T extends com.tms.android.dsp.report.ParamBrokerageRevenue> implements ButterKnife.Injector<T> {
  /**
   * Every widget here is required, so a layout lacking any of these ids fails during
   * ButterKnife.inject in onCreate, before any form setup runs.
   */
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.dateType, "field 'reportBy'");
    target.reportBy = finder.castView(view, R.id.dateType, "field 'reportBy'");
    view = finder.findRequiredView(source, R.id.groupBy, "field 'groupBy'");
    target.groupBy = finder.castView(view, R.id.groupBy, "field 'groupBy'");
    view = finder.findRequiredView(source, R.id.secondarySort, "field 'secondarySort'");
    target.secondarySort = finder.castView(view, R.id.secondarySort, "field 'secondarySort'");
    view = finder.findRequiredView(source, R.id.startDate, "field 'startDate'");
    target.startDate = finder.castView(view, R.id.startDate, "field 'startDate'");
    view = finder.findRequiredView(source, R.id.endDate, "field 'endDate'");
    target.endDate = finder.castView(view, R.id.endDate, "field 'endDate'");
    view = finder.findRequiredView(source, R.id.summaryOnly, "field 'summaryOnly'");
    target.summaryOnly = finder.castView(view, R.id.summaryOnly, "field 'summaryOnly'");
    view = finder.findRequiredView(source, R.id.statusDelivered, "field 'includeDelivered'");
    target.includeDelivered = finder.castView(view, R.id.statusDelivered, "field 'includeDelivered'");
    view = finder.findRequiredView(source, R.id.statusAvailable, "field 'includeAvailable'");
    target.includeAvailable = finder.castView(view, R.id.statusAvailable, "field 'includeAvailable'");
    view = finder.findRequiredView(source, R.id.statusInProgress, "field 'includeInProgress'");
    target.includeInProgress = finder.castView(view, R.id.statusInProgress, "field 'includeInProgress'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'pb'");
    target.pb = finder.castView(view, R.id.progressBar, "field 'pb'");
  }

  /**
   * Only the injected widgets are cleared; id and uiHandler are left untouched.
   */
  @Override public void reset(T target) {
    target.reportBy = null;
    target.groupBy = null;
    target.secondarySort = null;
    target.startDate = null;
    target.endDate = null;
    target.summaryOnly = null;
    target.includeDelivered = null;
    target.includeAvailable = null;
    target.includeInProgress = null;
    target.pb = null;
  }
}
