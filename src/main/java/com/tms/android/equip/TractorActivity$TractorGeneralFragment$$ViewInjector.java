/*
 * Binds the tractor general fragment's fields to views in its layout, and clears them again.
 * inject looks up each view by resource id with findRequiredView, which fails with the given field
 * description if the view is absent. castView then checks the view against the field's type before
 * it is assigned. reset puts every bound field back to null so the fragment keeps no view
 * references once its view is gone. inject must run before any field is read, and reset only after
 * the views are discarded.
 */
package com.tms.android.equip;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.ThumbEdit;

/**
 * The type bound lets one binder serve TractorGeneralFragment and any subclass of it.
 */
public class TractorActivity$TractorGeneralFragment$$ViewInjector<T extends TractorActivity.TractorGeneralFragment>
    implements ButterKnife.Injector<T> {

    /**
     * source is passed straight to finder, which decides how each id is looked up; the one view
     * local is reused for every lookup.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The layout id is "id" while the field is tractorId, so the description names the field
        // for error messages, not the id.
        view = (View) finder.findRequiredView(source, R.id.id, "field 'tractorId'");
        target.tractorId = (EditText) finder.castView(view, R.id.id, "field 'tractorId'");
        view = (View) finder.findRequiredView(source, R.id.type, "field 'type'");
        // type, owner and the four fields from assignedDriver to fleet are ThumbEdit views;
        // castView fails if the layout holds a different view class under the id.
        target.type = (ThumbEdit) finder.castView(view, R.id.type, "field 'type'");
        view = (View) finder.findRequiredView(source, R.id.model, "field 'model'");
        target.model = (EditText) finder.castView(view, R.id.model, "field 'model'");
        view = (View) finder.findRequiredView(source, R.id.year, "field 'year'");
        target.year = (EditText) finder.castView(view, R.id.year, "field 'year'");
        view = (View) finder.findRequiredView(source, R.id.make, "field 'make'");
        target.make = (EditText) finder.castView(view, R.id.make, "field 'make'");
        view = (View) finder.findRequiredView(source, R.id.owner, "field 'owner'");
        target.owner = (ThumbEdit) finder.castView(view, R.id.owner, "field 'owner'");
        view = (View) finder.findRequiredView(source, R.id.serialNumber, "field 'serialNumber'");
        target.serialNumber = (EditText) finder.castView(view, R.id.serialNumber, "field 'serialNumber'");
        view = (View) finder.findRequiredView(source, R.id.weight, "field 'weight'");
        target.weight = (EditText) finder.castView(view, R.id.weight, "field 'weight'");
        view = (View) finder.findRequiredView(source, R.id.tag, "field 'tag'");
        target.tag = (EditText) finder.castView(view, R.id.tag, "field 'tag'");
        view = (View) finder.findRequiredView(source, R.id.tagState, "field 'tagState'");
        target.tagState = (EditText) finder.castView(view, R.id.tagState, "field 'tagState'");
        view = (View) finder.findRequiredView(source, R.id.tagExpiration, "field 'tagExpiration'");
        // The tagExpiration, insurance, inspection and service dates are all DateEdit views.
        target.tagExpiration = (DateEdit) finder.castView(view, R.id.tagExpiration, "field 'tagExpiration'");
        // Layout id isLiabilityInsured feeds the field liabilityInsured, a Spinner, like
        // serviceStatus and whoToPay.
        view = (View) finder.findRequiredView(source, R.id.isLiabilityInsured, "field 'liabilityInsured'");
        target.liabilityInsured = (Spinner) finder.castView(view, R.id.isLiabilityInsured, "field 'liabilityInsured'");
        view = (View) finder.findRequiredView(source, R.id.liabilityAmount, "field 'liabilityAmount'");
        // liabilityAmount is the only CurrencyEdit field.
        target.liabilityAmount = (CurrencyEdit) finder.castView(view, R.id.liabilityAmount, "field 'liabilityAmount'");
        view = (View) finder.findRequiredView(source, R.id.liabilityStartDate, "field 'liabilityStartDate'");
        target.liabilityStartDate = (DateEdit) finder.castView(view, R.id.liabilityStartDate, "field 'liabilityStartDate'");
        view = (View) finder.findRequiredView(source, R.id.liabilityEndDate, "field 'liabilityEndDate'");
        target.liabilityEndDate = (DateEdit) finder.castView(view, R.id.liabilityEndDate, "field 'liabilityEndDate'");
        view = (View) finder.findRequiredView(source, R.id.inspectionDate, "field 'inspectionDate'");
        target.inspectionDate = (DateEdit) finder.castView(view, R.id.inspectionDate, "field 'inspectionDate'");
        view = (View) finder.findRequiredView(source, R.id.serviceStatus, "field 'serviceStatus'");
        target.serviceStatus = (Spinner) finder.castView(view, R.id.serviceStatus, "field 'serviceStatus'");
        view = (View) finder.findRequiredView(source, R.id.inServiceDate, "field 'inServiceDate'");
        target.inServiceDate = (DateEdit) finder.castView(view, R.id.inServiceDate, "field 'inServiceDate'");
        view = (View) finder.findRequiredView(source, R.id.outOfServiceDate, "field 'outOfServiceDate'");
        target.outOfServiceDate = (DateEdit) finder.castView(view, R.id.outOfServiceDate, "field 'outOfServiceDate'");
        view = (View) finder.findRequiredView(source, R.id.assignedDriver, "field 'assignedDriver'");
        target.assignedDriver = (ThumbEdit) finder.castView(view, R.id.assignedDriver, "field 'assignedDriver'");
        view = (View) finder.findRequiredView(source, R.id.teamDriver, "field 'teamDriver'");
        target.teamDriver = (ThumbEdit) finder.castView(view, R.id.teamDriver, "field 'teamDriver'");
        view = (View) finder.findRequiredView(source, R.id.dispatcher, "field 'dispatcher'");
        target.dispatcher = (ThumbEdit) finder.castView(view, R.id.dispatcher, "field 'dispatcher'");
        view = (View) finder.findRequiredView(source, R.id.fleet, "field 'fleet'");
        target.fleet = (ThumbEdit) finder.castView(view, R.id.fleet, "field 'fleet'");
        view = (View) finder.findRequiredView(source, R.id.whoToPay, "field 'whoToPay'");
        target.whoToPay = (Spinner) finder.castView(view, R.id.whoToPay, "field 'whoToPay'");
        view = (View) finder.findRequiredView(source, R.id.lastPosition, "field 'lastPosition'");
        target.lastPosition = (EditText) finder.castView(view, R.id.lastPosition, "field 'lastPosition'");
        // Each lookup is independent, so the order of these pairs does not change the result, but
        // the first missing view stops binding and later fields stay unset.
        view = (View) finder.findRequiredView(source, R.id.tableLayout, "field 'tableLayout'");
        target.tableLayout = (TableLayout) finder.castView(view, R.id.tableLayout, "field 'tableLayout'");
    }

    /**
     * Must clear every field that inject sets; a field added to inject without a null here keeps
     * its view referenced.
     */
    @Override public void reset(T target) {
        target.tractorId = null;
        target.type = null;
        target.model = null;
        target.year = null;
        target.make = null;
        target.owner = null;
        target.serialNumber = null;
        target.weight = null;
        target.tag = null;
        target.tagState = null;
        target.tagExpiration = null;
        target.liabilityInsured = null;
        target.liabilityAmount = null;
        target.liabilityStartDate = null;
        target.liabilityEndDate = null;
        target.inspectionDate = null;
        target.serviceStatus = null;
        target.inServiceDate = null;
        target.outOfServiceDate = null;
        target.assignedDriver = null;
        target.teamDriver = null;
        target.dispatcher = null;
        target.fleet = null;
        target.whoToPay = null;
        target.lastPosition = null;
        // tableLayout is cleared last, mirroring the end of inject.
        target.tableLayout = null;
    }
}
