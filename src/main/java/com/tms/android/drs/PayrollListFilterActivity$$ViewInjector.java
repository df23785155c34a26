/*
 * Binds the filter screen's check number field, two date fields and progress bar to the fields of
 * a PayrollListFilterActivity, and reset clears them to null. The activity triggers this through
 * ButterKnife.inject(this) right after setting its content view.
 */
package com.tms.android.drs;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.DateEdit;

public class PayrollListFilterActivity$$ViewInjector<T extends PayrollListFilterActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.checkNumber, "field 'checkNumber'");
    target.checkNumber = finder.castView(view, R.id.checkNumber, "field 'checkNumber'");
    // The startDate field is bound to the view with id checkStartDate, and endDate below to
    // checkEndDate; field names and ids differ.
    view = finder.findRequiredView(source, R.id.checkStartDate, "field 'startDate'");
    target.startDate = finder.castView(view, R.id.checkStartDate, "field 'startDate'");
    view = finder.findRequiredView(source, R.id.checkEndDate, "field 'endDate'");
    target.endDate = finder.castView(view, R.id.checkEndDate, "field 'endDate'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'pb'");
    target.pb = finder.castView(view, R.id.progressBar, "field 'pb'");
  }

  @Override public void reset(T target) {
    target.checkNumber = null;
    target.startDate = null;
    target.endDate = null;
    target.pb = null;
  }
}
