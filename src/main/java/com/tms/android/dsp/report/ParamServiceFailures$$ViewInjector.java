/*
 * Assigns each view field of a ParamServiceFailures from its layout: inject finds the view for
 * every id and casts it to the field's type, and reset sets the same fields back to null.
 */
package com.tms.android.dsp.report;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.tms.android.R;

public class ParamServiceFailures$$ViewInjector<T extends com.tms.android.dsp.report.ParamServiceFailures> implements ButterKnife.Injector<T> {
  /**
   * source is where the views are looked up. findRequiredView fails when an id is absent, and the
   * "field 'x'" text names the field in that error.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every field is found and cast in turn, and each binding repeats this same two-step pattern.
    view = finder.findRequiredView(source, R.id.startDate, "field 'startDate'");
    target.startDate = (Button) finder.castView(view, R.id.startDate, "field 'startDate'");
    view = finder.findRequiredView(source, R.id.endDate, "field 'endDate'");
    target.endDate = (Button) finder.castView(view, R.id.endDate, "field 'endDate'");
    view = finder.findRequiredView(source, R.id.secondarySort, "field 'secondarySort'");
    target.secondarySort = (Spinner) finder.castView(view, R.id.secondarySort, "field 'secondarySort'");
    view = finder.findRequiredView(source, R.id.summaryOnly, "field 'summaryOnly'");
    target.summaryOnly = (CheckBox) finder.castView(view, R.id.summaryOnly, "field 'summaryOnly'");
    view = finder.findRequiredView(source, R.id.includeShippers, "field 'includeShippers'");
    target.includeShippers = (CheckBox) finder.castView(view, R.id.includeShippers, "field 'includeShippers'");
    view = finder.findRequiredView(source, R.id.includePickups, "field 'includePickups'");
    target.includePickups = (CheckBox) finder.castView(view, R.id.includePickups, "field 'includePickups'");
    view = finder.findRequiredView(source, R.id.includeDeliveries, "field 'includeDeliveries'");
    target.includeDeliveries = (CheckBox) finder.castView(view, R.id.includeDeliveries, "field 'includeDeliveries'");
    view = finder.findRequiredView(source, R.id.includeConsignees, "field 'includeConsignees'");
    target.includeConsignees = (CheckBox) finder.castView(view, R.id.includeConsignees, "field 'includeConsignees'");
    view = finder.findRequiredView(source, R.id.includeComments, "field 'includeComments'");
    target.includeComments = (CheckBox) finder.castView(view, R.id.includeComments, "field 'includeComments'");
    view = finder.findRequiredView(source, R.id.showTrends, "field 'showTrends'");
    target.showTrends = (CheckBox) finder.castView(view, R.id.showTrends, "field 'showTrends'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'pb'");
    target.pb = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'pb'");
  }

  /**
   * Clears every field that inject assigned, so the activity no longer holds its views.
   */
  @Override public void reset(T target) {
    target.startDate = null;
    target.endDate = null;
    target.secondarySort = null;
    target.summaryOnly = null;
    target.includeShippers = null;
    target.includePickups = null;
    target.includeDeliveries = null;
    target.includeConsignees = null;
    target.includeComments = null;
    target.showTrends = null;
    target.pb = null;
  }
}
