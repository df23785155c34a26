/*
 * Binds the stop-details screen's text views into a StopDetailsActivity and wires their taps, then
 * clears those bindings on request. inject looks up each view by resource id in source through the
 * Finder, casts it, and stores it in the matching field of the target. The three address views and
 * the contact-phone view also get click listeners that call back into the activity's launchAddress
 * or launchPhone. reset nulls the same 21 fields that inject fills, so the activity stops holding
 * view references, but it leaves the listeners attached to the views.
 */
package com.tms.android.drivers;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tms.android.R;

/**
 * The bound on T lets this injector write the activity's fields directly, so those fields must
 * stay non-private and in this package.
 */
public class StopDetailsActivity$$ViewInjector<T extends StopDetailsActivity> implements ButterKnife.Injector<T> {
  /**
   * target is final so the anonymous listeners below can capture it and call its methods when a
   * view is tapped later.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the layout has no view with this id, and the message quotes the
    // description string, so a missing view fails at injection rather than later as a null field.
    view = finder.findRequiredView(source, R.id.tvStopName, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tvStopName, "field 'tvName'");
    // The description names both the field and the method, so a missing view reports both bindings
    // that depend on it.
    view = finder.findRequiredView(source, R.id.tvStopAddress1, "field 'tvAddress1' and method 'launchAddress'");
    target.tvAddress1 = finder.castView(view, R.id.tvStopAddress1, "field 'tvAddress1'");
    // The listener must be attached before view is reassigned to the next lookup, otherwise it
    // would land on the wrong view.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        // DebouncingOnClickListener drops rapid repeat taps, so a double tap on an address line
        // starts one map request instead of two.
        @Override public void doClick(
          View view) {
          target.launchAddress();
        }
      });
    view = finder.findRequiredView(source, R.id.tvStopAddress2, "field 'tvAddress2' and method 'launchAddress'");
    target.tvAddress2 = finder.castView(view, R.id.tvStopAddress2, "field 'tvAddress2'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view) {
          target.launchAddress();
        }
      });
    // The city/state/zip line is the third view routed to launchAddress.
    view = finder.findRequiredView(source, R.id.tvStopCSZ, "field 'tvCSZ' and method 'launchAddress'");
    target.tvCSZ = finder.castView(view, R.id.tvStopCSZ, "field 'tvCSZ'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view) {
          target.launchAddress();
        }
      });
    view = finder.findRequiredView(source, R.id.tvStopContact, "field 'tvContact'");
    target.tvContact = finder.castView(view, R.id.tvStopContact, "field 'tvContact'");
    // Tapping the phone view calls launchPhone, which reads the number from this same view.
    view = finder.findRequiredView(source, R.id.tvContactPhone, "field 'tvContactPhone' and method 'launchPhone'");
    target.tvContactPhone = finder.castView(view, R.id.tvContactPhone, "field 'tvContactPhone'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view) {
          target.launchPhone();
        }
      });
    // From here on the views are display-only and get no listeners.
    view = finder.findRequiredView(source, R.id.tvStopStatus, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.tvStopStatus, "field 'tvStatus'");
    view = finder.findRequiredView(source, R.id.tvStopType, "field 'tvType'");
    target.tvType = finder.castView(view, R.id.tvStopType, "field 'tvType'");
    view = finder.findRequiredView(source, R.id.tvStopSchedArrivalEarly, "field 'tvSchedArriveEarly'");
    target.tvSchedArriveEarly = finder.castView(view, R.id.tvStopSchedArrivalEarly, "field 'tvSchedArriveEarly'");
    view = finder.findRequiredView(source, R.id.tvStopSchedArrivalLate, "field 'tvSchedArriveLate'");
    target.tvSchedArriveLate = finder.castView(view, R.id.tvStopSchedArrivalLate, "field 'tvSchedArriveLate'");
    view = finder.findRequiredView(source, R.id.tvStopActArrival, "field 'tvActArrival'");
    target.tvActArrival = finder.castView(view, R.id.tvStopActArrival, "field 'tvActArrival'");
    view = finder.findRequiredView(source, R.id.tvStopActDepart, "field 'tvActDeparture'");
    target.tvActDeparture = finder.castView(view, R.id.tvStopActDepart, "field 'tvActDeparture'");
    view = finder.findRequiredView(source, R.id.tvCasesPieces, "field 'tvCasesPieces'");
    target.tvCasesPieces = finder.castView(view, R.id.tvCasesPieces, "field 'tvCasesPieces'");
    view = finder.findRequiredView(source, R.id.tvWeight, "field 'tvWeight'");
    target.tvWeight = finder.castView(view, R.id.tvWeight, "field 'tvWeight'");
    view = finder.findRequiredView(source, R.id.tvVolume, "field 'tvVolume'");
    target.tvVolume = finder.castView(view, R.id.tvVolume, "field 'tvVolume'");
    view = finder.findRequiredView(source, R.id.tvHub, "field 'tvHub'");
    target.tvHub = finder.castView(view, R.id.tvHub, "field 'tvHub'");
    view = finder.findRequiredView(source, R.id.tvDirections, "field 'tvDirections'");
    target.tvDirections = finder.castView(view, R.id.tvDirections, "field 'tvDirections'");
    view = finder.findRequiredView(source, R.id.tvLoadingInstructions, "field 'tvLoadingInstructions'");
    target.tvLoadingInstructions = finder.castView(view, R.id.tvLoadingInstructions, "field 'tvLoadingInstructions'");
    view = finder.findRequiredView(source, R.id.tvUnloadingInstructions, "field 'tvUnloadingInstructions'");
    target.tvUnloadingInstructions = finder.castView(view, R.id.tvUnloadingInstructions, "field 'tvUnloadingInstructions'");
    view = finder.findRequiredView(source, R.id.tvPalletsIn, "field 'tvPalletsIn'");
    target.tvPalletsIn = finder.castView(view, R.id.tvPalletsIn, "field 'tvPalletsIn'");
    view = finder.findRequiredView(source, R.id.tvPalletsOut, "field 'tvPalletsOut'");
    target.tvPalletsOut = finder.castView(view, R.id.tvPalletsOut, "field 'tvPalletsOut'");
  }

  /**
   * Clears every field set in inject; after this the activity must not touch its views until
   * inject runs again.
   */
  @Override public void reset(T target) {
    target.tvName = null;
    target.tvAddress1 = null;
    target.tvAddress2 = null;
    target.tvCSZ = null;
    target.tvContact = null;
    target.tvContactPhone = null;
    target.tvStatus = null;
    target.tvType = null;
    target.tvSchedArriveEarly = null;
    target.tvSchedArriveLate = null;
    target.tvActArrival = null;
    target.tvActDeparture = null;
    target.tvCasesPieces = null;
    target.tvWeight = null;
    target.tvVolume = null;
    target.tvHub = null;
    target.tvDirections = null;
    target.tvLoadingInstructions = null;
    target.tvUnloadingInstructions = null;
    target.tvPalletsIn = null;
    target.tvPalletsOut = null;
  }
}
