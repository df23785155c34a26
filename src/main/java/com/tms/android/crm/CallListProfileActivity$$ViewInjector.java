/*
 * Connects each annotated field of CallListProfileActivity to its layout view, and later clears
 * those fields. inject looks up every view by its id, casts it to the field's type and stores it
 * on the target. reset sets every one of those fields back to null. The set of fields handled here
 * must match the @InjectView fields in the activity.
 */
package com.tms.android.crm;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.ThumbEdit;

public class CallListProfileActivity$$ViewInjector<T extends CallListProfileActivity> implements ButterKnife.Injector<T> {
  /**
   * source is where views are looked up, typically the activity itself; each view is found and
   * then cast before it is assigned.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout; the string names the field so
    // the error can say which one is missing.
    view = (View) finder.findRequiredView(source, R.id.profile, "field 'profile'");
    // castView converts the view to the field's declared type, reporting the same field name if
    // the view is of a different kind.
    target.profile = (Spinner) finder.castView(view, R.id.profile, "field 'profile'");
    view = (View) finder.findRequiredView(source, R.id.customerId, "field 'customerId'");
    target.customerId = (ThumbEdit) finder.castView(view, R.id.customerId, "field 'customerId'");
    view = (View) finder.findRequiredView(source, R.id.salesManagerId, "field 'salesManagerId'");
    target.salesManagerId = (ThumbEdit) finder.castView(view, R.id.salesManagerId, "field 'salesManagerId'");
    view = (View) finder.findRequiredView(source, R.id.salespersonId, "field 'salespersonId'");
    target.salespersonId = (ThumbEdit) finder.castView(view, R.id.salespersonId, "field 'salespersonId'");
    view = (View) finder.findRequiredView(source, R.id.operationsUserId, "field 'operationsUserId'");
    target.operationsUserId = (ThumbEdit) finder.castView(view, R.id.operationsUserId, "field 'operationsUserId'");
    view = (View) finder.findRequiredView(source, R.id.opportunityId, "field 'opportunityId'");
    target.opportunityId = (ThumbEdit) finder.castView(view, R.id.opportunityId, "field 'opportunityId'");
    view = (View) finder.findRequiredView(source, R.id.typeOf, "field 'typeOf'");
    target.typeOf = (Spinner) finder.castView(view, R.id.typeOf, "field 'typeOf'");
    view = (View) finder.findRequiredView(source, R.id.actDays, "field 'actDays'");
    target.actDays = (EditText) finder.castView(view, R.id.actDays, "field 'actDays'");
    view = (View) finder.findRequiredView(source, R.id.actType, "field 'actType'");
    target.actType = (ThumbEdit) finder.castView(view, R.id.actType, "field 'actType'");
    view = (View) finder.findRequiredView(source, R.id.prospectTypeId, "field 'prospectTypeId'");
    target.prospectTypeId = (ThumbEdit) finder.castView(view, R.id.prospectTypeId, "field 'prospectTypeId'");
    view = (View) finder.findRequiredView(source, R.id.lastOrderDays, "field 'lastOrderDays'");
    target.lastOrderDays = (EditText) finder.castView(view, R.id.lastOrderDays, "field 'lastOrderDays'");
    view = (View) finder.findRequiredView(source, R.id.minValue, "field 'minValue'");
    target.minValue = (EditText) finder.castView(view, R.id.minValue, "field 'minValue'");
    view = (View) finder.findRequiredView(source, R.id.status, "field 'status'");
    target.status = (ThumbEdit) finder.castView(view, R.id.status, "field 'status'");
    view = (View) finder.findRequiredView(source, R.id.zoneId, "field 'zoneId'");
    target.zoneId = (ThumbEdit) finder.castView(view, R.id.zoneId, "field 'zoneId'");
    view = (View) finder.findRequiredView(source, R.id.respLevel, "field 'respLevel'");
    target.respLevel = (ThumbEdit) finder.castView(view, R.id.respLevel, "field 'respLevel'");
    view = (View) finder.findRequiredView(source, R.id.respCode, "field 'respCode'");
    target.respCode = (ThumbEdit) finder.castView(view, R.id.respCode, "field 'respCode'");
  }

  /**
   * After reset, every view field on the target is null, so the activity must not touch its views
   * until inject runs again.
   */
  @Override public void reset(T target) {
    target.profile = null;
    target.customerId = null;
    target.salesManagerId = null;
    target.salespersonId = null;
    target.operationsUserId = null;
    target.opportunityId = null;
    target.typeOf = null;
    target.actDays = null;
    target.actType = null;
    target.prospectTypeId = null;
    target.lastOrderDays = null;
    target.minValue = null;
    target.status = null;
    target.zoneId = null;
    target.respLevel = null;
    target.respCode = null;
  }
}
