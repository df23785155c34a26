/*
 * Binds the views of an order's general-details screen to the fields of an OrderGeneralFragment,
 * and clears those bindings again. inject looks up each view by its resource id in the given
 * source, casts it to the field's declared widget type and stores it on the target. reset sets the
 * same fields back to null, so the fragment no longer holds references to views once its layout is
 * gone. The two methods work as a pair: inject must run before the fields are read, and reset
 * undoes exactly what inject assigned.
 */
package com.tms.android.dsp;

import android.view.View;

import butterknife.ButterKnife;

import com.tms.android.R;

/**
 * The type parameter allows any subclass of OrderGeneralFragment to be injected, because the code
 * uses only the fields it inherits, which must be reachable from this package.
 */
public class OrderGeneralFragment$$ViewInjector<T extends com.tms.android.dsp.OrderGeneralFragment> implements ButterKnife.Injector<T> {
  /**
   * Fields are bound one at a time in a fixed order. If any required id is missing from source,
   * findRequiredView throws and the method stops there: fields earlier in the list are already
   * set, and later ones keep their previous values. source is whatever the caller's Finder
   * searches, so the same code can serve a view, an activity or a dialog.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // A single local is reused for every lookup; each value is only held long enough to be cast
    // and stored.
    View view;
    // The quoted text names the field that wants this view, so a failure message shows which
    // binding broke rather than just a numeric id.
    view = finder.findRequiredView(source, R.id.tableLayoutGeneral, "field 'layout'");
    finder.castView(view, R.id.tableLayoutGeneral, "field 'layout'");
    // The explicit cast is what enforces the widget type. If the layout puts a different widget
    // under this id, a ClassCastException is thrown here.
    target.layout = (android.widget.TableLayout) view;
    // The resource id is simply named id, while the field is orderId; the description string uses
    // the field name so errors point at the Java side.
    view = finder.findRequiredView(source, R.id.id, "field 'orderId'");
    finder.castView(view, R.id.id, "field 'orderId'");
    target.orderId = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.recurringOrderId, "field 'recurringOrderId'");
    finder.castView(view, R.id.recurringOrderId, "field 'recurringOrderId'");
    // Several fields use custom view classes from the lib.views package. The layout must declare
    // those exact classes, or a subclass of them, under these ids, or the cast fails.
    target.recurringOrderId = (com.tms.android.lib.views.ThumbEdit) view;
    view = finder.findRequiredView(source, R.id.status, "field 'status'");
    finder.castView(view, R.id.status, "field 'status'");
    // Status is a Spinner rather than a text field, so the fragment reads and writes it through
    // spinner selection, not text.
    target.status = (android.widget.Spinner) view;
    view = finder.findRequiredView(source, R.id.revenueCodeId, "field 'revenueCode'");
    finder.castView(view, R.id.revenueCodeId, "field 'revenueCode'");
    target.revenueCode = (com.tms.android.lib.views.ThumbEdit) view;
    view = finder.findRequiredView(source, R.id.orderTypeId, "field 'orderType'");
    finder.castView(view, R.id.orderTypeId, "field 'orderType'");
    target.orderType = (com.tms.android.lib.views.ThumbEdit) view;
    view = finder.findRequiredView(source, R.id.shipperId, "field 'shipperId'");
    finder.castView(view, R.id.shipperId, "field 'shipperId'");
    target.shipperId = (com.tms.android.lib.views.ThumbEdit) view;
    view = finder.findRequiredView(source, R.id.shipperName, "field 'shipperName'");
    finder.castView(view, R.id.shipperName, "field 'shipperName'");
    target.shipperName = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.shipperAddress, "field 'shipperAddress'");
    finder.castView(view, R.id.shipperAddress, "field 'shipperAddress'");
    // Shipper and consignee each get the same group of widgets: id, name, address, city-state-zip,
    // zone, contact name and phone. Any change to one group usually needs the matching change in
    // the other block below.
    target.shipperAddress = (com.tms.android.lib.views.GeocodedEdit) view;
    view = finder.findRequiredView(source, R.id.shipperCsz, "field 'shipperCsz'");
    finder.castView(view, R.id.shipperCsz, "field 'shipperCsz'");
    target.shipperCsz = (com.tms.android.lib.views.GeocodedCityEdit) view;
    view = finder.findRequiredView(source, R.id.shipperZone, "field 'shipperZone'");
    finder.castView(view, R.id.shipperZone, "field 'shipperZone'");
    target.shipperZone = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.shipperContactName, "field 'shipperContactName'");
    finder.castView(view, R.id.shipperContactName, "field 'shipperContactName'");
    target.shipperContactName = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.shipperContactPhone, "field 'shipperContactPhone'");
    finder.castView(view, R.id.shipperContactPhone, "field 'shipperContactPhone'");
    // The contact phone uses PhoneNumberEdit and not a plain EditText, so the layout must declare
    // that class for this id.
    target.shipperContactPhone = (com.tms.android.lib.views.PhoneNumberEdit) view;
    view = finder.findRequiredView(source, R.id.scheduledShipEarly, "field 'scheduledShipEarly'");
    finder.castView(view, R.id.scheduledShipEarly, "field 'scheduledShipEarly'");
    // The early and late scheduled ship times are separate DateTimeEdit widgets. The actual ship
    // date further down is a plain EditText.
    target.scheduledShipEarly = (com.tms.android.lib.views.DateTimeEdit) view;
    view = finder.findRequiredView(source, R.id.scheduledShipLate, "field 'scheduledShipLate'");
    finder.castView(view, R.id.scheduledShipLate, "field 'scheduledShipLate'");
    target.scheduledShipLate = (com.tms.android.lib.views.DateTimeEdit) view;
    view = finder.findRequiredView(source, R.id.actualShipDate, "field 'actualShipDate'");
    finder.castView(view, R.id.actualShipDate, "field 'actualShipDate'");
    target.actualShipDate = (android.widget.EditText) view;
    // The consignee block mirrors the shipper block above, in the same field order.
    view = finder.findRequiredView(source, R.id.consigneeId, "field 'consigneeId'");
    finder.castView(view, R.id.consigneeId, "field 'consigneeId'");
    target.consigneeId = (com.tms.android.lib.views.ThumbEdit) view;
    view = finder.findRequiredView(source, R.id.consigneeName, "field 'consigneeName'");
    finder.castView(view, R.id.consigneeName, "field 'consigneeName'");
    target.consigneeName = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.consigneeAddress, "field 'consigneeAddress'");
    finder.castView(view, R.id.consigneeAddress, "field 'consigneeAddress'");
    target.consigneeAddress = (com.tms.android.lib.views.GeocodedEdit) view;
    view = finder.findRequiredView(source, R.id.consigneeCsz, "field 'consigneeCsz'");
    finder.castView(view, R.id.consigneeCsz, "field 'consigneeCsz'");
    target.consigneeCsz = (com.tms.android.lib.views.GeocodedCityEdit) view;
    view = finder.findRequiredView(source, R.id.consigneeZone, "field 'consigneeZone'");
    finder.castView(view, R.id.consigneeZone, "field 'consigneeZone'");
    target.consigneeZone = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.consigneeContactName, "field 'consigneeContactName'");
    finder.castView(view, R.id.consigneeContactName, "field 'consigneeContactName'");
    target.consigneeContactName = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.consigneeContactPhone, "field 'consigneeContactPhone'");
    finder.castView(view, R.id.consigneeContactPhone, "field 'consigneeContactPhone'");
    target.consigneeContactPhone = (com.tms.android.lib.views.PhoneNumberEdit) view;
    // The delivery time window mirrors the ship window: two DateTimeEdit bounds followed by a
    // plain EditText for the actual date.
    view = finder.findRequiredView(source, R.id.scheduledDelEarly, "field 'scheduledDelEarly'");
    finder.castView(view, R.id.scheduledDelEarly, "field 'scheduledDelEarly'");
    target.scheduledDelEarly = (com.tms.android.lib.views.DateTimeEdit) view;
    view = finder.findRequiredView(source, R.id.scheduledDelLate, "field 'scheduledDelLate'");
    finder.castView(view, R.id.scheduledDelLate, "field 'scheduledDelLate'");
    target.scheduledDelLate = (com.tms.android.lib.views.DateTimeEdit) view;
    view = finder.findRequiredView(source, R.id.actualDelDate, "field 'actualDelDate'");
    finder.castView(view, R.id.actualDelDate, "field 'actualDelDate'");
    target.actualDelDate = (android.widget.EditText) view;
    // Here the resource id (enteredUser) and the field name (enteredByUserId) differ. Renaming
    // either one means updating this line and the matching description string.
    view = finder.findRequiredView(source, R.id.enteredUser, "field 'enteredByUserId'");
    finder.castView(view, R.id.enteredUser, "field 'enteredByUserId'");
    target.enteredByUserId = (android.widget.EditText) view;
    // The operations user is bound as a ThumbEdit, unlike the entered-by user above, which is a
    // plain EditText.
    view = finder.findRequiredView(source, R.id.operationsUser, "field 'operationsUserId'");
    finder.castView(view, R.id.operationsUser, "field 'operationsUserId'");
    target.operationsUserId = (com.tms.android.lib.views.ThumbEdit) view;
    view = finder.findRequiredView(source, R.id.equipmentTypeId, "field 'equipmentType'");
    finder.castView(view, R.id.equipmentTypeId, "field 'equipmentType'");
    target.equipmentType = (com.tms.android.lib.views.ThumbEdit) view;
    view = finder.findRequiredView(source, R.id.commodityId, "field 'commodity'");
    finder.castView(view, R.id.commodityId, "field 'commodity'");
    target.commodity = (com.tms.android.lib.views.ThumbEdit) view;
    view = finder.findRequiredView(source, R.id.commodityDescr, "field 'commodityDescr'");
    finder.castView(view, R.id.commodityDescr, "field 'commodityDescr'");
    target.commodityDescr = (android.widget.EditText) view;
    // isHazmat is a Spinner, not a checkbox, even though its name reads like a flag.
    view = finder.findRequiredView(source, R.id.isHazmat, "field 'isHazmat'");
    finder.castView(view, R.id.isHazmat, "field 'isHazmat'");
    target.isHazmat = (android.widget.Spinner) view;
    view = finder.findRequiredView(source, R.id.hazmatCode, "field 'hazmatCode'");
    finder.castView(view, R.id.hazmatCode, "field 'hazmatCode'");
    target.hazmatCode = (com.tms.android.lib.views.ThumbEdit) view;
    view = finder.findRequiredView(source, R.id.blnum, "field 'blnum'");
    finder.castView(view, R.id.blnum, "field 'blnum'");
    target.blnum = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.consigneeRefno, "field 'consigneeRefno'");
    finder.castView(view, R.id.consigneeRefno, "field 'consigneeRefno'");
    target.consigneeRefno = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.orderedDate, "field 'orderedDate'");
    finder.castView(view, R.id.orderedDate, "field 'orderedDate'");
    target.orderedDate = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.tractorType, "field 'tractorType'");
    finder.castView(view, R.id.tractorType, "field 'tractorType'");
    target.tractorType = (com.tms.android.lib.views.ThumbEdit) view;
    // isOnHold is likewise a Spinner, and holdReason below is the free-text field bound next to
    // it.
    view = finder.findRequiredView(source, R.id.isOnHold, "field 'isOnHold'");
    finder.castView(view, R.id.isOnHold, "field 'isOnHold'");
    target.isOnHold = (android.widget.Spinner) view;
    view = finder.findRequiredView(source, R.id.holdReason, "field 'holdReason'");
    finder.castView(view, R.id.holdReason, "field 'holdReason'");
    target.holdReason = (android.widget.EditText) view;
  }

  /**
   * Clears every field that inject assigns, in the same order, so the fragment keeps no references
   * to views that are no longer shown. It does no lookups and cannot fail on a missing view. A
   * field added to inject must also be added here, or it will outlive its layout.
   */
  @Override public void reset(T target) {
    target.layout = null;
    target.orderId = null;
    target.recurringOrderId = null;
    target.status = null;
    target.revenueCode = null;
    target.orderType = null;
    target.shipperId = null;
    target.shipperName = null;
    target.shipperAddress = null;
    target.shipperCsz = null;
    target.shipperZone = null;
    target.shipperContactName = null;
    target.shipperContactPhone = null;
    target.scheduledShipEarly = null;
    target.scheduledShipLate = null;
    target.actualShipDate = null;
    target.consigneeId = null;
    target.consigneeName = null;
    target.consigneeAddress = null;
    target.consigneeCsz = null;
    target.consigneeZone = null;
    target.consigneeContactName = null;
    target.consigneeContactPhone = null;
    target.scheduledDelEarly = null;
    target.scheduledDelLate = null;
    target.actualDelDate = null;
    target.enteredByUserId = null;
    target.operationsUserId = null;
    target.equipmentType = null;
    target.commodity = null;
    target.commodityDescr = null;
    target.isHazmat = null;
    target.hazmatCode = null;
    target.blnum = null;
    target.consigneeRefno = null;
    target.orderedDate = null;
    target.tractorType = null;
    target.isOnHold = null;
    // This is the last of the 39 fields, matching the last assignment in inject.
    target.holdReason = null;
  }
}
