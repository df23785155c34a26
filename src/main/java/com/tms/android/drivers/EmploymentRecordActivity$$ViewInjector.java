/*
 * Binds the nine form fields of EmploymentRecordActivity to their views by id and clears them
 * again. inject looks up each id in source, casts the view to the field's declared type and
 * assigns it; reset sets the same fields to null. Because the fields are assigned directly, they
 * can't be private, and every id must exist in the layout set before inject runs.
 */
package com.tms.android.drivers;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.DateEdit;

public class EmploymentRecordActivity$$ViewInjector<T extends com.tms.android.drivers.EmploymentRecordActivity> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails with the quoted field name when an id is absent from source, and
   * castView fails when the view isn't the expected type, so a layout mismatch surfaces here
   * rather than as a later null.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.company_name, "field 'editCompanyName'");
    target.editCompanyName = (EditText) finder.castView(view, R.id.company_name, "field 'editCompanyName'");
    view = finder.findRequiredView(source, R.id.address, "field 'editAddress'");
    target.editAddress = (EditText) finder.castView(view, R.id.address, "field 'editAddress'");
    view = finder.findRequiredView(source, R.id.csz, "field 'editCSZ'");
    target.editCSZ = (CityEdit) finder.castView(view, R.id.csz, "field 'editCSZ'");
    view = finder.findRequiredView(source, R.id.phone, "field 'editPhone'");
    target.editPhone = (EditText) finder.castView(view, R.id.phone, "field 'editPhone'");
    view = finder.findRequiredView(source, R.id.start_date, "field 'editStartDate'");
    target.editStartDate = (DateEdit) finder.castView(view, R.id.start_date, "field 'editStartDate'");
    view = finder.findRequiredView(source, R.id.end_date, "field 'editEndDate'");
    target.editEndDate = (DateEdit) finder.castView(view, R.id.end_date, "field 'editEndDate'");
    view = finder.findRequiredView(source, R.id.reason_for_leaving, "field 'editReasonForLeaving'");
    target.editReasonForLeaving = (EditText) finder.castView(view, R.id.reason_for_leaving, "field 'editReasonForLeaving'");
    view = finder.findRequiredView(source, R.id.number_of_states, "field 'editNumberOfStates'");
    target.editNumberOfStates = (EditText) finder.castView(view, R.id.number_of_states, "field 'editNumberOfStates'");
    view = finder.findRequiredView(source, R.id.position_held, "field 'editPositionHeld'");
    target.editPositionHeld = (EditText) finder.castView(view, R.id.position_held, "field 'editPositionHeld'");
  }

  /**
   * After this the activity must not touch these fields until inject runs again.
   */
  @Override public void reset(T target) {
    target.editCompanyName = null;
    target.editAddress = null;
    target.editCSZ = null;
    target.editPhone = null;
    target.editStartDate = null;
    target.editEndDate = null;
    target.editReasonForLeaving = null;
    target.editNumberOfStates = null;
    target.editPositionHeld = null;
  }
}
