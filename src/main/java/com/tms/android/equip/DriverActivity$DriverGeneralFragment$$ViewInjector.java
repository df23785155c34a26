/*
 * Binds the widgets of the driver general-information form to the fields of a
 * DriverActivity.DriverGeneralFragment, and later clears those fields. inject looks up each widget
 * by resource id inside source through the ButterKnife Finder. It then casts the widget to the
 * declared type of the field before assigning it. reset sets the same fields back to null. inject
 * has to run after the fragment's layout exists and before the fragment reads any of these fields.
 * reset lets the fragment drop its references to a view hierarchy that is being torn down.
 */
package com.tms.android.equip;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.DateTimeEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.ThumbEdit;

/**
 * The type parameter is bounded by DriverGeneralFragment, so every field can be written directly
 * on target. For that reason the bound fields cannot be private.
 */
public class DriverActivity$DriverGeneralFragment$$ViewInjector<T extends DriverActivity.DriverGeneralFragment> implements ButterKnife.Injector<T> {
  /**
   * Every binding works the same way: findRequiredView locates the view and fails with the quoted
   * description if the id is absent, then castView converts it to the field type and fails with
   * the same description on a type mismatch. The local view variable is reused for each binding,
   * so each find must stay directly before its cast.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The resource id and the field name differ here (tableLayout goes to layout). Renaming either
    // one means changing this line and the matching line in reset.
    view = finder.findRequiredView(source, R.id.tableLayout, "field 'layout'");
    target.layout = finder.castView(view, R.id.tableLayout, "field 'layout'");
    view = finder.findRequiredView(source, R.id.id, "field 'id'");
    target.id = finder.castView(view, R.id.id, "field 'id'");
    view = finder.findRequiredView(source, R.id.firstName, "field 'firstName'");
    target.firstName = finder.castView(view, R.id.firstName, "field 'firstName'");
    view = finder.findRequiredView(source, R.id.lastName, "field 'lastName'");
    target.lastName = finder.castView(view, R.id.lastName, "field 'lastName'");
    view = finder.findRequiredView(source, R.id.middleInitial, "field 'middleInitial'");
    target.middleInitial = finder.castView(view, R.id.middleInitial, "field 'middleInitial'");
    view = finder.findRequiredView(source, R.id.spouse, "field 'spouse'");
    target.spouse = finder.castView(view, R.id.spouse, "field 'spouse'");
    view = finder.findRequiredView(source, R.id.cbHandle, "field 'cbHandle'");
    target.cbHandle = finder.castView(view, R.id.cbHandle, "field 'cbHandle'");
    view = finder.findRequiredView(source, R.id.birthDate, "field 'birthDate'");
    target.birthDate = finder.castView(view, R.id.birthDate, "field 'birthDate'");
    view = finder.findRequiredView(source, R.id.sex, "field 'sex'");
    target.sex = finder.castView(view, R.id.sex, "field 'sex'");
    view = finder.findRequiredView(source, R.id.hazmatDate, "field 'hazmatDate'");
    target.hazmatDate = finder.castView(view, R.id.hazmatDate, "field 'hazmatDate'");
    view = finder.findRequiredView(source, R.id.hm126Date, "field 'hm126Date'");
    target.hm126Date = finder.castView(view, R.id.hm126Date, "field 'hm126Date'");
    view = finder.findRequiredView(source, R.id.pta, "field 'pta'");
    target.pta = finder.castView(view, R.id.pta, "field 'pta'");
    view = finder.findRequiredView(source, R.id.lastHomeDate, "field 'lastHomeDate'");
    target.lastHomeDate = finder.castView(view, R.id.lastHomeDate, "field 'lastHomeDate'");
    view = finder.findRequiredView(source, R.id.nextHomeDate, "field 'nextHomeDate'");
    target.nextHomeDate = finder.castView(view, R.id.nextHomeDate, "field 'nextHomeDate'");
    view = finder.findRequiredView(source, R.id.availableHours, "field 'availableHours'");
    target.availableHours = finder.castView(view, R.id.availableHours, "field 'availableHours'");
    view = finder.findRequiredView(source, R.id.availableDrivingHours, "field 'availableDrivingHours'");
    target.availableDrivingHours = finder.castView(view, R.id.availableDrivingHours, "field 'availableDrivingHours'");
    view = finder.findRequiredView(source, R.id.availableOnDutyHours, "field 'availableOnDutyHours'");
    target.availableOnDutyHours = finder.castView(view, R.id.availableOnDutyHours, "field 'availableOnDutyHours'");
    // homeLocationId is a view field like the others. It is bound to a widget, not to a stored
    // identifier value.
    view = finder.findRequiredView(source, R.id.homeLocationId, "field 'homeLocationId'");
    target.homeLocationId = finder.castView(view, R.id.homeLocationId, "field 'homeLocationId'");
    view = finder.findRequiredView(source, R.id.hireDate, "field 'hireDate'");
    target.hireDate = finder.castView(view, R.id.hireDate, "field 'hireDate'");
    view = finder.findRequiredView(source, R.id.doublesCertified, "field 'doublesCertified'");
    target.doublesCertified = finder.castView(view, R.id.doublesCertified, "field 'doublesCertified'");
    view = finder.findRequiredView(source, R.id.hazmatCertified, "field 'hazmatCertified'");
    target.hazmatCertified = finder.castView(view, R.id.hazmatCertified, "field 'hazmatCertified'");
    view = finder.findRequiredView(source, R.id.active, "field 'active'");
    target.active = finder.castView(view, R.id.active, "field 'active'");
    view = finder.findRequiredView(source, R.id.licenseNumber, "field 'licenseNumber'");
    target.licenseNumber = finder.castView(view, R.id.licenseNumber, "field 'licenseNumber'");
    view = finder.findRequiredView(source, R.id.licenseState, "field 'licenseState'");
    target.licenseState = finder.castView(view, R.id.licenseState, "field 'licenseState'");
    view = finder.findRequiredView(source, R.id.licenseDate, "field 'licenseDate'");
    target.licenseDate = finder.castView(view, R.id.licenseDate, "field 'licenseDate'");
    view = finder.findRequiredView(source, R.id.address, "field 'address'");
    target.address = finder.castView(view, R.id.address, "field 'address'");
    view = finder.findRequiredView(source, R.id.csz, "field 'csz'");
    target.csz = finder.castView(view, R.id.csz, "field 'csz'");
    // The layout id fleetManager is bound to the field fleetManagerId. The description string
    // names the field, not the id, so error messages show the field name.
    view = finder.findRequiredView(source, R.id.fleetManager, "field 'fleetManagerId'");
    target.fleetManagerId = finder.castView(view, R.id.fleetManager, "field 'fleetManagerId'");
    view = finder.findRequiredView(source, R.id.type, "field 'type'");
    target.type = finder.castView(view, R.id.type, "field 'type'");
  }

  /**
   * reset must null exactly the set of fields that inject assigns. A new binding added to inject
   * without a matching line here leaves that widget referenced after the view is gone.
   */
  @Override public void reset(T target) {
    target.layout = null;
    target.id = null;
    target.firstName = null;
    target.lastName = null;
    target.middleInitial = null;
    target.spouse = null;
    target.cbHandle = null;
    target.birthDate = null;
    target.sex = null;
    target.hazmatDate = null;
    target.hm126Date = null;
    target.pta = null;
    target.lastHomeDate = null;
    target.nextHomeDate = null;
    target.availableHours = null;
    target.availableDrivingHours = null;
    target.availableOnDutyHours = null;
    target.homeLocationId = null;
    target.hireDate = null;
    target.doublesCertified = null;
    target.hazmatCertified = null;
    target.active = null;
    target.licenseNumber = null;
    target.licenseState = null;
    target.licenseDate = null;
    target.address = null;
    target.csz = null;
    target.fleetManagerId = null;
    target.type = null;
  }
}
