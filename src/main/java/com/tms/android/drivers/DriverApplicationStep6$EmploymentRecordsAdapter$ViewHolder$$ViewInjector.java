/*
 * Binds the five text views of one employment list row to a ViewHolder. inject looks up each id
 * under the row view, casts it to TextView and stores it, failing if any id is absent. reset sets
 * the fields back to null.
 */
package com.tms.android.drivers;

import android.view.View;

import butterknife.ButterKnife;

import com.tms.android.R;

public class DriverApplicationStep6$EmploymentRecordsAdapter$ViewHolder$$ViewInjector<T extends DriverApplicationStep6.EmploymentRecordsAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.add_employment_record, "field 'tvAddEmploymentRecord'");
    target.tvAddEmploymentRecord = finder.castView(view, R.id.add_employment_record, "field 'tvAddEmploymentRecord'");
    view = finder.findRequiredView(source, R.id.end_date, "field 'tvEndDate'");
    target.tvEndDate = finder.castView(view, R.id.end_date, "field 'tvEndDate'");
    view = finder.findRequiredView(source, R.id.start_date, "field 'tvStartDate'");
    target.tvStartDate = finder.castView(view, R.id.start_date, "field 'tvStartDate'");
    view = finder.findRequiredView(source, R.id.title_company, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.title_company, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.csz, "field 'tvCSZ'");
    target.tvCSZ = finder.castView(view, R.id.csz, "field 'tvCSZ'");
  }

  /**
   * Clears the same five fields that inject assigned, leaving the holder with no view references.
   */
  @Override public void reset(T target) {
    target.tvAddEmploymentRecord = null;
    target.tvEndDate = null;
    target.tvStartDate = null;
    target.tvTitle = null;
    target.tvCSZ = null;
  }
}
