/*
 * Binds WireSendActivity's layout views to its fields. inject looks up each required view by
 * resource id in the given source, casts it to the field's widget type and stores it on the
 * target. reset nulls the same twelve fields. inject must run after the target's layout exists,
 * and reset undoes exactly what inject set.
 */
package com.tms.android.drs;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.tms.android.R;

/**
 * Generic over T so subclasses of WireSendActivity reuse the same bindings; the fields it writes
 * must be visible to this class, which sits in the same package.
 */
public class WireSendActivity$$ViewInjector<T extends WireSendActivity> implements ButterKnife.Injector<T> {
  /**
   * Each pair finds the view, failing with the quoted field description if the id is absent, then
   * casts it. A mismatched widget type also fails, so layout and field types must agree. The
   * shared view variable only carries a value from one call to the next within a pair.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.driverId, "field 'spinDriver'");
    target.spinDriver = (Spinner) finder.castView(view, R.id.driverId, "field 'spinDriver'");
    view = finder.findRequiredView(source, R.id.wireCode, "field 'spinWireCode'");
    target.spinWireCode = (Spinner) finder.castView(view, R.id.wireCode, "field 'spinWireCode'");
    view = finder.findRequiredView(source, R.id.fuelCardId, "field 'spinFuelCard'");
    target.spinFuelCard = (Spinner) finder.castView(view, R.id.fuelCardId, "field 'spinFuelCard'");
    view = finder.findRequiredView(source, R.id.orderId, "field 'orderIdView'");
    target.orderIdView = (Spinner) finder.castView(view, R.id.orderId, "field 'orderIdView'");
    view = finder.findRequiredView(source, R.id.payeeId, "field 'editPayee'");
    target.editPayee = (EditText) finder.castView(view, R.id.payeeId, "field 'editPayee'");
    view = finder.findRequiredView(source, R.id.description, "field 'editDescription'");
    target.editDescription = (EditText) finder.castView(view, R.id.description, "field 'editDescription'");
    view = finder.findRequiredView(source, R.id.checkCode, "field 'editCheckCode'");
    target.editCheckCode = (EditText) finder.castView(view, R.id.checkCode, "field 'editCheckCode'");
    view = finder.findRequiredView(source, R.id.controlNumber, "field 'editControlNumber'");
    target.editControlNumber = (EditText) finder.castView(view, R.id.controlNumber, "field 'editControlNumber'");
    view = finder.findRequiredView(source, R.id.amount, "field 'editAmount'");
    target.editAmount = (EditText) finder.castView(view, R.id.amount, "field 'editAmount'");
    view = finder.findRequiredView(source, R.id.generateCheckCode, "field 'checkGenerateCheckCode'");
    target.checkGenerateCheckCode = (CheckBox) finder.castView(view, R.id.generateCheckCode, "field 'checkGenerateCheckCode'");
    view = finder.findRequiredView(source, R.id.createDeduction, "field 'checkCreateDeduction'");
    target.checkCreateDeduction = (CheckBox) finder.castView(view, R.id.createDeduction, "field 'checkCreateDeduction'");
    // The zmitWire id feeds checkSendWire, so renaming either the id or the field means editing
    // this pair.
    view = finder.findRequiredView(source, R.id.zmitWire, "field 'checkSendWire'");
    target.checkSendWire = (CheckBox) finder.castView(view, R.id.zmitWire, "field 'checkSendWire'");
  }

  /**
   * Clears every reference inject set so the target stops holding its views; the fields must be
   * injected again before they are used.
   */
  @Override public void reset(T target) {
    target.spinDriver = null;
    target.spinWireCode = null;
    target.spinFuelCard = null;
    target.orderIdView = null;
    target.editPayee = null;
    target.editDescription = null;
    target.editCheckCode = null;
    target.editControlNumber = null;
    target.editAmount = null;
    target.checkGenerateCheckCode = null;
    target.checkCreateDeduction = null;
    target.checkSendWire = null;
  }
}
