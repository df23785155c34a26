/*
 * Binds the thirteen widgets of the first application step to that step's package-visible fields,
 * and clears them again. For each field, inject looks the view up by its resource id in the given
 * source and then casts it to the field's declared type, passing the quoted field name so a
 * failure can name the field. reset sets the same thirteen fields back to null. The step calls
 * ButterKnife.inject right after inflating its layout and ButterKnife.reset in onDestroy, and
 * ButterKnife routes both calls to this injector, so the fields hold views only between those two
 * calls.
 */
package com.tms.android.drivers;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.DateEdit;

public class DriverApplicationStep1$$ViewInjector<T extends DriverApplicationStep1> implements ButterKnife.Injector<T> {
  /**
   * Here source is the step's inflated root view, and findRequiredView throws instead of returning
   * null when an id is absent. A layout that lacks any of these ids therefore fails during inject
   * rather than later with a null field.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.first_name, "field 'editFirstName'");
    target.editFirstName = (EditText) finder.castView(view, R.id.first_name, "field 'editFirstName'");
    view = finder.findRequiredView(source, R.id.middle_initial, "field 'editMiddleInitial'");
    target.editMiddleInitial = (EditText) finder.castView(view, R.id.middle_initial, "field 'editMiddleInitial'");
    view = finder.findRequiredView(source, R.id.last_name, "field 'editLastName'");
    target.editLastName = (EditText) finder.castView(view, R.id.last_name, "field 'editLastName'");
    view = finder.findRequiredView(source, R.id.address, "field 'editAddress'");
    target.editAddress = (EditText) finder.castView(view, R.id.address, "field 'editAddress'");
    view = finder.findRequiredView(source, R.id.csz, "field 'editCsz'");
    // editCsz is the custom CityEdit widget, so this cast checks for CityEdit rather than
    // EditText; a plain EditText under this id would fail the cast.
    target.editCsz = (CityEdit) finder.castView(view, R.id.csz, "field 'editCsz'");
    view = finder.findRequiredView(source, R.id.email, "field 'editEmail'");
    target.editEmail = (EditText) finder.castView(view, R.id.email, "field 'editEmail'");
    view = finder.findRequiredView(source, R.id.home_phone, "field 'editHomePhone'");
    target.editHomePhone = (EditText) finder.castView(view, R.id.home_phone, "field 'editHomePhone'");
    view = finder.findRequiredView(source, R.id.mobile_phone, "field 'editMobilePhone'");
    target.editMobilePhone = (EditText) finder.castView(view, R.id.mobile_phone, "field 'editMobilePhone'");
    view = finder.findRequiredView(source, R.id.work_phone, "field 'editWorkPhone'");
    target.editWorkPhone = (EditText) finder.castView(view, R.id.work_phone, "field 'editWorkPhone'");
    view = finder.findRequiredView(source, R.id.date_of_birth, "field 'editDateOfBirth'");
    // The date of birth is a DateEdit, and the step later reads it with getDate rather than
    // getText.
    target.editDateOfBirth = (DateEdit) finder.castView(view, R.id.date_of_birth, "field 'editDateOfBirth'");
    view = finder.findRequiredView(source, R.id.us_citizen, "field 'checkUsCitizen'");
    // Both citizenship answers are CheckBoxes, and the step reads them with isChecked.
    target.checkUsCitizen = (CheckBox) finder.castView(view, R.id.us_citizen, "field 'checkUsCitizen'");
    view = finder.findRequiredView(source, R.id.right_to_work, "field 'checkRightToWork'");
    target.checkRightToWork = (CheckBox) finder.castView(view, R.id.right_to_work, "field 'checkRightToWork'");
    view = finder.findRequiredView(source, R.id.tax_id, "field 'editTaxId'");
    target.editTaxId = (EditText) finder.castView(view, R.id.tax_id, "field 'editTaxId'");
  }

  /**
   * Drops every reference that inject set, so the destroyed step no longer holds its views; the
   * views themselves are left untouched.
   */
  @Override public void reset(T target) {
    target.editFirstName = null;
    target.editMiddleInitial = null;
    target.editLastName = null;
    target.editAddress = null;
    target.editCsz = null;
    target.editEmail = null;
    target.editHomePhone = null;
    target.editMobilePhone = null;
    target.editWorkPhone = null;
    target.editDateOfBirth = null;
    target.checkUsCitizen = null;
    target.checkRightToWork = null;
    target.editTaxId = null;
  }
}
