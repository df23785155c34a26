/*
 * Wires the views of MoveDetailsActivity's nested NextStopFragment: inject finds each id in
 * source, casts it and assigns it straight to the fragment's field, and reset nulls every one. The
 * fragment's fields therefore need at least package access, and its layout must hold all
 * twenty-six ids, twenty-two text views and four buttons. The type bound on T lets any subclass of
 * NextStopFragment be passed as the target.
 */
package com.tms.android.drivers;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tms.android.R;

public class MoveDetailsActivity$NextStopFragment$$ViewInjector<T extends MoveDetailsActivity.NextStopFragment> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView throws with the quoted field name when an id is missing, and castView throws
   * when the view isn't the declared type, so injection stops at the first bad id and leaves every
   * later field unset.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup; each value is consumed by the cast on the next line
    // before being overwritten.
    View view;
    // Stop name, address, city-state-zip and phone come first; order matters only for which
    // missing id is reported first.
    view = finder.findRequiredView(source, R.id.tvStopName, "field 'tvStopName'");
    target.tvStopName = (TextView) finder.castView(view, R.id.tvStopName, "field 'tvStopName'");
    view = finder.findRequiredView(source, R.id.tvStopAddress, "field 'tvStopAddress'");
    target.tvStopAddress = (TextView) finder.castView(view, R.id.tvStopAddress, "field 'tvStopAddress'");
    view = finder.findRequiredView(source, R.id.tvStopCSZ, "field 'tvStopCSZ'");
    target.tvStopCSZ = (TextView) finder.castView(view, R.id.tvStopCSZ, "field 'tvStopCSZ'");
    view = finder.findRequiredView(source, R.id.tvStopPhone, "field 'tvStopPhone'");
    target.tvStopPhone = (TextView) finder.castView(view, R.id.tvStopPhone, "field 'tvStopPhone'");
    view = finder.findRequiredView(source, R.id.tvStopStatus, "field 'tvStopStatus'");
    target.tvStopStatus = (TextView) finder.castView(view, R.id.tvStopStatus, "field 'tvStopStatus'");
    view = finder.findRequiredView(source, R.id.tvStopSchedArrivalEarly, "field 'tvStopSchedArrivalEarly'");
    target.tvStopSchedArrivalEarly = (TextView) finder.castView(view, R.id.tvStopSchedArrivalEarly, "field 'tvStopSchedArrivalEarly'");
    view = finder.findRequiredView(source, R.id.tvStopSchedArrivalLate, "field 'tvStopSchedArrivalLate'");
    target.tvStopSchedArrivalLate = (TextView) finder.castView(view, R.id.tvStopSchedArrivalLate, "field 'tvStopSchedArrivalLate'");
    view = finder.findRequiredView(source, R.id.tvStopActArrival, "field 'tvStopActArrival'");
    target.tvStopActArrival = (TextView) finder.castView(view, R.id.tvStopActArrival, "field 'tvStopActArrival'");
    view = finder.findRequiredView(source, R.id.tvStopActDepart, "field 'tvStopActDepart'");
    target.tvStopActDepart = (TextView) finder.castView(view, R.id.tvStopActDepart, "field 'tvStopActDepart'");
    view = finder.findRequiredView(source, R.id.tvStopDriverLoad, "field 'tvStopDriverLoad'");
    target.tvStopDriverLoad = (TextView) finder.castView(view, R.id.tvStopDriverLoad, "field 'tvStopDriverLoad'");
    view = finder.findRequiredView(source, R.id.tvStopWeightPiecesPallets, "field 'tvStopWeightPiecesPallets'");
    target.tvStopWeightPiecesPallets = (TextView) finder.castView(view, R.id.tvStopWeightPiecesPallets, "field 'tvStopWeightPiecesPallets'");
    // Directions and the loading and unloading instructions are separate views, so each id must be
    // present even if the fragment leaves one empty.
    view = finder.findRequiredView(source, R.id.tvDirections, "field 'tvDirections'");
    target.tvDirections = (TextView) finder.castView(view, R.id.tvDirections, "field 'tvDirections'");
    view = finder.findRequiredView(source, R.id.tvLoadingInstructions, "field 'tvLoadingInstructions'");
    target.tvLoadingInstructions = (TextView) finder.castView(view, R.id.tvLoadingInstructions, "field 'tvLoadingInstructions'");
    view = finder.findRequiredView(source, R.id.tvUnloadingInstructions, "field 'tvUnloadingInstructions'");
    target.tvUnloadingInstructions = (TextView) finder.castView(view, R.id.tvUnloadingInstructions, "field 'tvUnloadingInstructions'");
    view = finder.findRequiredView(source, R.id.tvCommodity, "field 'tvCommodity'");
    target.tvCommodity = (TextView) finder.castView(view, R.id.tvCommodity, "field 'tvCommodity'");
    view = finder.findRequiredView(source, R.id.tvCurStopBol, "field 'tvCurStopBol'");
    target.tvCurStopBol = (TextView) finder.castView(view, R.id.tvCurStopBol, "field 'tvCurStopBol'");
    view = finder.findRequiredView(source, R.id.tvCurStopConsRefNo, "field 'tvCurStopConsRefNo'");
    target.tvCurStopConsRefNo = (TextView) finder.castView(view, R.id.tvCurStopConsRefNo, "field 'tvCurStopConsRefNo'");
    view = finder.findRequiredView(source, R.id.tvStopNotesAll, "field 'tvStopNotesAll'");
    target.tvStopNotesAll = (TextView) finder.castView(view, R.id.tvStopNotesAll, "field 'tvStopNotesAll'");
    view = finder.findRequiredView(source, R.id.tvRefNumbersAll, "field 'tvRefNumbersAll'");
    target.tvRefNumbersAll = (TextView) finder.castView(view, R.id.tvRefNumbersAll, "field 'tvRefNumbersAll'");
    view = finder.findRequiredView(source, R.id.tvTrailerTemps, "field 'tvTrailerTemps'");
    target.tvTrailerTemps = (TextView) finder.castView(view, R.id.tvTrailerTemps, "field 'tvTrailerTemps'");
    // Both distance views are bound like the other text fields; nothing here fills or formats
    // them, so their content comes entirely from the fragment.
    view = finder.findRequiredView(source, R.id.tvDistanceToStop, "field 'tvDistanceToStop'");
    target.tvDistanceToStop = (TextView) finder.castView(view, R.id.tvDistanceToStop, "field 'tvDistanceToStop'");
    view = finder.findRequiredView(source, R.id.tvMoveDistance, "field 'tvMoveDistance'");
    target.tvMoveDistance = (TextView) finder.castView(view, R.id.tvMoveDistance, "field 'tvMoveDistance'");
    // The four buttons are cast to Button; since Button extends TextView, a button id bound to a
    // TextView field would pass castView, but a plain TextView bound here would fail.
    view = finder.findRequiredView(source, R.id.btnPositionUpdate, "field 'btnPositionUpdate'");
    target.btnPositionUpdate = (Button) finder.castView(view, R.id.btnPositionUpdate, "field 'btnPositionUpdate'");
    view = finder.findRequiredView(source, R.id.btnRequestRoute, "field 'btnRequestRoute'");
    target.btnRequestRoute = (Button) finder.castView(view, R.id.btnRequestRoute, "field 'btnRequestRoute'");
    view = finder.findRequiredView(source, R.id.btnCaptureImage, "field 'btnCaptureImage'");
    target.btnCaptureImage = (Button) finder.castView(view, R.id.btnCaptureImage, "field 'btnCaptureImage'");
    view = finder.findRequiredView(source, R.id.btnCaptureSignature, "field 'btnCaptureSignature'");
    target.btnCaptureSignature = (Button) finder.castView(view, R.id.btnCaptureSignature, "field 'btnCaptureSignature'");
  }

  /**
   * Clears all twenty-six references, buttons included, so the fragment holds no views afterwards;
   * reading these fields returns null until inject runs again.
   */
  @Override public void reset(T target) {
    target.tvStopName = null;
    target.tvStopAddress = null;
    target.tvStopCSZ = null;
    target.tvStopPhone = null;
    target.tvStopStatus = null;
    target.tvStopSchedArrivalEarly = null;
    target.tvStopSchedArrivalLate = null;
    target.tvStopActArrival = null;
    target.tvStopActDepart = null;
    target.tvStopDriverLoad = null;
    target.tvStopWeightPiecesPallets = null;
    target.tvDirections = null;
    target.tvLoadingInstructions = null;
    target.tvUnloadingInstructions = null;
    target.tvCommodity = null;
    target.tvCurStopBol = null;
    target.tvCurStopConsRefNo = null;
    target.tvStopNotesAll = null;
    target.tvRefNumbersAll = null;
    target.tvTrailerTemps = null;
    target.tvDistanceToStop = null;
    target.tvMoveDistance = null;
    // Buttons are cleared last to match their place in inject; the order has no effect, since each
    // assignment is independent.
    target.btnPositionUpdate = null;
    target.btnRequestRoute = null;
    target.btnCaptureImage = null;
    target.btnCaptureSignature = null;
  }
}
