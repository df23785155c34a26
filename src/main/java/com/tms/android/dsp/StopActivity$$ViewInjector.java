/*
 * Binds twenty views of a stop detail layout to the matching fields of a StopActivity, and clears
 * those fields again. inject looks up each id through the ButterKnife finder, then casts the view
 * to the field's declared type. reset nulls the same fields so the activity stops holding the
 * views. The two methods must always cover the same set of fields.
 */
package com.tms.android.dsp;

import android.view.View;

import butterknife.ButterKnife;

import com.tms.android.R;

public class StopActivity$$ViewInjector<T extends com.tms.android.dsp.StopActivity> implements ButterKnife.Injector<T> {
  /**
   * Fields are filled in a fixed order, with one view variable reused for each lookup; source is
   * the object the finder searches.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup is required: a layout without R.id.locationId makes inject throw, and the
    // quoted field name appears in the message, rather than leaving the field null.
    view = finder.findRequiredView(source, R.id.locationId, "field 'locationId'");
    // castView converts the view to whatever type target.locationId declares, so a view of another
    // type fails here and the message names the same field.
    target.locationId = finder.castView(view, R.id.locationId, "field 'locationId'");
    view = finder.findRequiredView(source, R.id.stopName, "field 'stopName'");
    target.stopName = finder.castView(view, R.id.stopName, "field 'stopName'");
    view = finder.findRequiredView(source, R.id.address, "field 'address'");
    target.address = finder.castView(view, R.id.address, "field 'address'");
    view = finder.findRequiredView(source, R.id.csz, "field 'csz'");
    target.csz = finder.castView(view, R.id.csz, "field 'csz'");
    view = finder.findRequiredView(source, R.id.status, "field 'status'");
    target.status = finder.castView(view, R.id.status, "field 'status'");
    view = finder.findRequiredView(source, R.id.type, "field 'type'");
    target.type = finder.castView(view, R.id.type, "field 'type'");
    view = finder.findRequiredView(source, R.id.contactName, "field 'contactName'");
    target.contactName = finder.castView(view, R.id.contactName, "field 'contactName'");
    view = finder.findRequiredView(source, R.id.scheduledArrivalEarly, "field 'scheduledArrivalEarly'");
    target.scheduledArrivalEarly = finder.castView(view, R.id.scheduledArrivalEarly, "field 'scheduledArrivalEarly'");
    view = finder.findRequiredView(source, R.id.actualArrival, "field 'actualArrival'");
    target.actualArrival = finder.castView(view, R.id.actualArrival, "field 'actualArrival'");
    view = finder.findRequiredView(source, R.id.actualDeparture, "field 'actualDeparture'");
    target.actualDeparture = finder.castView(view, R.id.actualDeparture, "field 'actualDeparture'");
    // Here the layout id and the field name differ: R.id.scheduledArrivalLate fills
    // scheduledArriveLate, and the quoted description uses the field name.
    view = finder.findRequiredView(source, R.id.scheduledArrivalLate, "field 'scheduledArriveLate'");
    target.scheduledArriveLate = finder.castView(view, R.id.scheduledArrivalLate, "field 'scheduledArriveLate'");
    view = finder.findRequiredView(source, R.id.zone, "field 'zone'");
    target.zone = finder.castView(view, R.id.zone, "field 'zone'");
    // Likewise R.id.isApptRequired fills apptRequired. Below, the stopVolume, stopWeight,
    // stopCases and stopHub ids fill volume, weight, cases and hub.
    view = finder.findRequiredView(source, R.id.isApptRequired, "field 'apptRequired'");
    target.apptRequired = finder.castView(view, R.id.isApptRequired, "field 'apptRequired'");
    view = finder.findRequiredView(source, R.id.apptConfirmed, "field 'apptConfirmed'");
    target.apptConfirmed = finder.castView(view, R.id.apptConfirmed, "field 'apptConfirmed'");
    view = finder.findRequiredView(source, R.id.stopVolume, "field 'volume'");
    target.volume = finder.castView(view, R.id.stopVolume, "field 'volume'");
    view = finder.findRequiredView(source, R.id.stopWeight, "field 'weight'");
    target.weight = finder.castView(view, R.id.stopWeight, "field 'weight'");
    view = finder.findRequiredView(source, R.id.stopCases, "field 'cases'");
    target.cases = finder.castView(view, R.id.stopCases, "field 'cases'");
    view = finder.findRequiredView(source, R.id.ediLoc, "field 'ediLoc'");
    target.ediLoc = finder.castView(view, R.id.ediLoc, "field 'ediLoc'");
    view = finder.findRequiredView(source, R.id.stopHub, "field 'hub'");
    target.hub = finder.castView(view, R.id.stopHub, "field 'hub'");
    view = finder.findRequiredView(source, R.id.phone, "field 'phone'");
    target.phone = finder.castView(view, R.id.phone, "field 'phone'");
  }

  /**
   * Sets every field that inject bound back to null; any field added to inject needs a matching
   * line here.
   */
  @Override public void reset(T target) {
    target.locationId = null;
    target.stopName = null;
    target.address = null;
    target.csz = null;
    target.status = null;
    target.type = null;
    target.contactName = null;
    target.scheduledArrivalEarly = null;
    target.actualArrival = null;
    target.actualDeparture = null;
    target.scheduledArriveLate = null;
    target.zone = null;
    target.apptRequired = null;
    target.apptConfirmed = null;
    target.volume = null;
    target.weight = null;
    target.cases = null;
    target.ediLoc = null;
    target.hub = null;
    target.phone = null;
  }
}
