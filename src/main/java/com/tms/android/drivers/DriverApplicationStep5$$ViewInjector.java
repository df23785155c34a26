/*
 * Binds the nine widgets of DriverApplicationStep5 to its fields. For each layout id, inject looks
 * up the view under source through the ButterKnife finder, casts it to the field's type and
 * assigns it. reset sets the same fields back to null. The description string passed with each
 * lookup names the target field, so a missing or mistyped view reports which field failed.
 */
package com.tms.android.drivers;

import android.view.View;

import butterknife.ButterKnife;

import com.tms.android.R;

public class DriverApplicationStep5$$ViewInjector<T extends DriverApplicationStep5> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails instead of returning null when an id is absent from source, so every
   * field is non-null once inject returns. castView then converts the found View to the field's
   * declared type, CheckBox or EditText.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.owner_operator, "field 'checkOwnerOperator'");
    target.checkOwnerOperator = finder.castView(view, R.id.owner_operator, "field 'checkOwnerOperator'");
    view = finder.findRequiredView(source, R.id.manufacturer, "field 'editManufacturer'");
    target.editManufacturer = finder.castView(view, R.id.manufacturer, "field 'editManufacturer'");
    view = finder.findRequiredView(source, R.id.manufacturer_type, "field 'editType'");
    target.editType = finder.castView(view, R.id.manufacturer_type, "field 'editType'");
    view = finder.findRequiredView(source, R.id.model_year, "field 'editModelYear'");
    target.editModelYear = finder.castView(view, R.id.model_year, "field 'editModelYear'");
    view = finder.findRequiredView(source, R.id.wheelbase, "field 'editWheelBase'");
    target.editWheelBase = finder.castView(view, R.id.wheelbase, "field 'editWheelBase'");
    view = finder.findRequiredView(source, R.id.fifth_wheel, "field 'editFifthWheel'");
    target.editFifthWheel = finder.castView(view, R.id.fifth_wheel, "field 'editFifthWheel'");
    view = finder.findRequiredView(source, R.id.rear_end_ratio, "field 'editRearEndRatio'");
    target.editRearEndRatio = finder.castView(view, R.id.rear_end_ratio, "field 'editRearEndRatio'");
    view = finder.findRequiredView(source, R.id.max_rpm, "field 'editMaxRPM'");
    target.editMaxRPM = finder.castView(view, R.id.max_rpm, "field 'editMaxRPM'");
    view = finder.findRequiredView(source, R.id.weight, "field 'editWeight'");
    target.editWeight = finder.castView(view, R.id.weight, "field 'editWeight'");
  }

  /**
   * Clears every field that inject set, so the target no longer holds views after its view
   * hierarchy is gone. DriverApplicationStep5.onDestroy reaches this through ButterKnife.reset.
   */
  @Override public void reset(T target) {
    target.checkOwnerOperator = null;
    target.editManufacturer = null;
    target.editType = null;
    target.editModelYear = null;
    target.editWheelBase = null;
    target.editFifthWheel = null;
    target.editRearEndRatio = null;
    target.editMaxRPM = null;
    target.editWeight = null;
  }
}
