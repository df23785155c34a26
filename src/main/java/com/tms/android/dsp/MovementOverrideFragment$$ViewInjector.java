/*
 * Looks up each view of the movement override (brokerage) layout by id and assigns it to its field
 * on MovementOverrideFragment; reset sets the fields back to null. Every lookup is required, so the
 * fragment_movement_override layout must hold all of these ids.
 */
package com.tms.android.dsp;

import android.view.View;

import butterknife.ButterKnife;

import com.tms.android.R;

/**
 * Implements ButterKnife's Injector for MovementOverrideFragment and any subclass of it, since T
 * is bounded by the fragment class, so a subclass gets these same fields set. ButterKnife finds
 * this class by the fragment's class name plus the $$ViewInjector suffix, so renaming or moving
 * the fragment without renaming this class means no fields get bound.
 */
public class MovementOverrideFragment$$ViewInjector<T extends MovementOverrideFragment> implements ButterKnife.Injector<T> {
  /**
   * Source is what the finder searches, such as the fragment's root view. Each pair of lines finds
   * a view by id, then casts it to the field's declared type. findRequiredView throws when the id
   * is not in the layout, and the third argument names the field in that error. castView throws
   * when the view is of another type. Fields are set in order, so a failure part way leaves the
   * earlier fields set and the later ones untouched.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The field named in the message is the one assigned on the next line, so an error for a
    // missing id can be traced straight to its field.
    view = finder.findRequiredView(source, R.id.tableLayoutOverride, "field 'layout'");
    target.layout = finder.castView(view, R.id.tableLayoutOverride, "field 'layout'");
    view = finder.findRequiredView(source, R.id.lblPayee, "field 'overridePayeeIdLabel'");
    target.overridePayeeIdLabel = finder.castView(view, R.id.lblPayee, "field 'overridePayeeIdLabel'");
    view = finder.findRequiredView(source, R.id.lblPayAmount, "field 'payAmountLabel'");
    target.payAmountLabel = finder.castView(view, R.id.lblPayAmount, "field 'payAmountLabel'");
    view = finder.findRequiredView(source, R.id.overridePayeeId, "field 'overridePayeeId'");
    target.overridePayeeId = finder.castView(view, R.id.overridePayeeId, "field 'overridePayeeId'");
    view = finder.findRequiredView(source, R.id.overrideType, "field 'overrideType'");
    target.overrideType = finder.castView(view, R.id.overrideType, "field 'overrideType'");
    view = finder.findRequiredView(source, R.id.overrideUnits, "field 'overrideUnits'");
    target.overrideUnits = finder.castView(view, R.id.overrideUnits, "field 'overrideUnits'");
    // The ids ending in Amt here and below bind fields ending in Amount, so search by the id as
    // written when changing the layout.
    view = finder.findRequiredView(source, R.id.overridePayAmt, "field 'overridePayAmount'");
    target.overridePayAmount = finder.castView(view, R.id.overridePayAmt, "field 'overridePayAmount'");
    view = finder.findRequiredView(source, R.id.overridePayRate, "field 'overridePayRate'");
    target.overridePayRate = finder.castView(view, R.id.overridePayRate, "field 'overridePayRate'");
    view = finder.findRequiredView(source, R.id.overrideOtherPayAmt, "field 'overrideOtherPayAmount'");
    target.overrideOtherPayAmount = finder.castView(view, R.id.overrideOtherPayAmt, "field 'overrideOtherPayAmount'");
    view = finder.findRequiredView(source, R.id.overrideTotalPayAmt, "field 'overrideTotalPayAmount'");
    target.overrideTotalPayAmount = finder.castView(view, R.id.overrideTotalPayAmt, "field 'overrideTotalPayAmount'");
    // Each of maxPay and targetPay has its own override view, bound just after it, and every view
    // needs its own id in the layout.
    view = finder.findRequiredView(source, R.id.maxPay, "field 'maxPay'");
    target.maxPay = finder.castView(view, R.id.maxPay, "field 'maxPay'");
    view = finder.findRequiredView(source, R.id.overrideMaxPay, "field 'overrideMaxPay'");
    target.overrideMaxPay = finder.castView(view, R.id.overrideMaxPay, "field 'overrideMaxPay'");
    view = finder.findRequiredView(source, R.id.targetPay, "field 'targetPay'");
    target.targetPay = finder.castView(view, R.id.targetPay, "field 'targetPay'");
    view = finder.findRequiredView(source, R.id.overrideTargetPay, "field 'overrideTargetPay'");
    target.overrideTargetPay = finder.castView(view, R.id.overrideTargetPay, "field 'overrideTargetPay'");
    // The id is spelled xfer2settleDate with a lowercase s while the field has a capital S, since
    // the field name need not match the id.
    view = finder.findRequiredView(source, R.id.xfer2settleDate, "field 'xfer2SettleDate'");
    target.xfer2SettleDate = finder.castView(view, R.id.xfer2settleDate, "field 'xfer2SettleDate'");
    view = finder.findRequiredView(source, R.id.freightCharges, "field 'freightCharges'");
    target.freightCharges = finder.castView(view, R.id.freightCharges, "field 'freightCharges'");
    view = finder.findRequiredView(source, R.id.otherCharges, "field 'otherCharges'");
    target.otherCharges = finder.castView(view, R.id.otherCharges, "field 'otherCharges'");
    view = finder.findRequiredView(source, R.id.totalCharges, "field 'totalCharges'");
    target.totalCharges = finder.castView(view, R.id.totalCharges, "field 'totalCharges'");
    view = finder.findRequiredView(source, R.id.profit, "field 'profit'");
    target.profit = finder.castView(view, R.id.profit, "field 'profit'");
    view = finder.findRequiredView(source, R.id.profitPercentage, "field 'profitPercentage'");
    target.profitPercentage = finder.castView(view, R.id.profitPercentage, "field 'profitPercentage'");
    view = finder.findRequiredView(source, R.id.profitLabel, "field 'profitLabel'");
    target.profitLabel = finder.castView(view, R.id.profitLabel, "field 'profitLabel'");
    view = finder.findRequiredView(source, R.id.profitPercentageLabel, "field 'profitPercentageLabel'");
    target.profitPercentageLabel = finder.castView(view, R.id.profitPercentageLabel, "field 'profitPercentageLabel'");
    // The carrier tractor, driver, trailer and cell number views are required here like every
    // other view, so a layout that leaves any of them out fails when inject runs.
    view = finder.findRequiredView(source, R.id.carrierTractor, "field 'carrierTractor'");
    target.carrierTractor = finder.castView(view, R.id.carrierTractor, "field 'carrierTractor'");
    view = finder.findRequiredView(source, R.id.carrierDriver, "field 'carrierDriver'");
    target.carrierDriver = finder.castView(view, R.id.carrierDriver, "field 'carrierDriver'");
    view = finder.findRequiredView(source, R.id.carrierTrailer, "field 'carrierTrailer'");
    target.carrierTrailer = finder.castView(view, R.id.carrierTrailer, "field 'carrierTrailer'");
    // The id driverCellNumber binds the field carrierDriverCellNumber.
    view = finder.findRequiredView(source, R.id.driverCellNumber, "field 'carrierDriverCellNumber'");
    target.carrierDriverCellNumber = finder.castView(view, R.id.driverCellNumber, "field 'carrierDriverCellNumber'");
    view = finder.findRequiredView(source, R.id.lockedUserId, "field 'lockedUserId'");
    target.lockedUserId = finder.castView(view, R.id.lockedUserId, "field 'lockedUserId'");
    view = finder.findRequiredView(source, R.id.unlockTime, "field 'unlockTime'");
    target.unlockTime = finder.castView(view, R.id.unlockTime, "field 'unlockTime'");
  }

  /**
   * ButterKnife.reset(target) calls this. It sets to null all 28 fields that inject sets, one for
   * each lookup above, so the fragment keeps no views once its view is gone. Any use of these
   * fields after reset and before the next inject throws a NullPointerException. A field added to
   * inject must also be cleared here.
   */
  @Override public void reset(T target) {
    target.layout = null;
    target.overridePayeeIdLabel = null;
    target.payAmountLabel = null;
    target.overridePayeeId = null;
    target.overrideType = null;
    target.overrideUnits = null;
    target.overridePayAmount = null;
    target.overridePayRate = null;
    target.overrideOtherPayAmount = null;
    target.overrideTotalPayAmount = null;
    target.maxPay = null;
    target.overrideMaxPay = null;
    target.targetPay = null;
    target.overrideTargetPay = null;
    target.xfer2SettleDate = null;
    target.freightCharges = null;
    target.otherCharges = null;
    target.totalCharges = null;
    target.profit = null;
    target.profitPercentage = null;
    target.profitLabel = null;
    target.profitPercentageLabel = null;
    target.carrierTractor = null;
    target.carrierDriver = null;
    target.carrierTrailer = null;
    target.carrierDriverCellNumber = null;
    target.lockedUserId = null;
    target.unlockTime = null;
  }
}
