/*
 * Binds the filter screen's two date fields and its checkbox by id. Each lookup must find its
 * view, or it stops with an error naming the field. reset sets all three fields back to null.
 */
package com.tms.android.drivers;

import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.DateEdit;

public class DriverMyLoadsListFilterActivity$$ViewInjector<T extends DriverMyLoadsListFilterActivity>
    implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.startDate, "field 'editStartDate'");
    target.editStartDate = finder.castView(view, R.id.startDate, "field 'editStartDate'");
    view = finder.findRequiredView(source, R.id.endDate, "field 'editEndDate'");
    target.editEndDate = finder.castView(view, R.id.endDate, "field 'editEndDate'");
    view = finder.findRequiredView(source, R.id.isLoaded, "field 'isLoaded'");
    target.isLoaded = finder.castView(view, R.id.isLoaded, "field 'isLoaded'");
  }

  @Override public void reset(T target) {
    target.editStartDate = null;
    target.editEndDate = null;
    target.isLoaded = null;
  }
}
