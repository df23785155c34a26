/*
 * Binds the five text views of a stop list row to a StopAdapter.ViewHolder by id, and nulls them
 * again on reset. Every lookup is required, so a row layout that lacks any of these ids makes
 * inject throw, and the message names the field. The ViewHolder constructor's ButterKnife.inject
 * call is what fills these fields.
 */
package com.tms.android.dsp;

import android.view.View;

import butterknife.ButterKnife;

import com.tms.android.R;

public class StopAdapter$ViewHolder$$ViewInjector<T extends com.tms.android.dsp.StopAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.stopType, "field 'stopType'");
    target.stopType = finder.castView(view, R.id.stopType, "field 'stopType'");
    view = finder.findRequiredView(source, R.id.stopStatus, "field 'stopStatus'");
    target.stopStatus = finder.castView(view, R.id.stopStatus, "field 'stopStatus'");
    view = finder.findRequiredView(source, R.id.stopDate, "field 'stopDate'");
    target.stopDate = finder.castView(view, R.id.stopDate, "field 'stopDate'");
    view = finder.findRequiredView(source, R.id.stopName, "field 'stopName'");
    target.stopName = finder.castView(view, R.id.stopName, "field 'stopName'");
    view = finder.findRequiredView(source, R.id.stopCSZ, "field 'stopCSZ'");
    target.stopCSZ = finder.castView(view, R.id.stopCSZ, "field 'stopCSZ'");
  }

  @Override public void reset(T target) {
    target.stopType = null;
    target.stopStatus = null;
    target.stopDate = null;
    target.stopName = null;
    target.stopCSZ = null;
  }
}
