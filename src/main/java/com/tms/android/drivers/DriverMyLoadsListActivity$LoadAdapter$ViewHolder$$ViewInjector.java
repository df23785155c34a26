/*
 * Connects a load row's ViewHolder fields to the views in the inflated row layout. inject looks up
 * each view by id and casts it to its field's type. findRequiredView stops with an error naming
 * the field, such as "field 'tvOrderId'", when an id is missing from the row layout. Every id in
 * the row holder's annotations must therefore exist in the layout it is used with. reset sets
 * every bound field back to null, releasing the row's views. Adding, renaming or removing a
 * ViewHolder field means the matching pair of lines here and the line in reset must change with
 * it.
 */
package com.tms.android.drivers;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tms.android.R;

public class DriverMyLoadsListActivity$LoadAdapter$ViewHolder$$ViewInjector<T extends DriverMyLoadsListActivity.LoadAdapter.ViewHolder>
    implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string only labels the error raised when the lookup finds nothing, so it
    // must name the matching field.
    view = finder.findRequiredView(source, R.id.listRow, "field 'mLinearLayout'");
    // castView converts the found view to the field's declared type, here LinearLayout, and
    // reports the field by the same description if the view is of a different type.
    target.mLinearLayout = finder.castView(view, R.id.listRow, "field 'mLinearLayout'");
    view = finder.findRequiredView(source, R.id.orderId, "field 'tvOrderId'");
    target.tvOrderId = finder.castView(view, R.id.orderId, "field 'tvOrderId'");
    view = finder.findRequiredView(source, R.id.orderStatus, "field 'tvOrderStatus'");
    target.tvOrderStatus = finder.castView(view, R.id.orderStatus, "field 'tvOrderStatus'");
    view = finder.findRequiredView(source, R.id.scheduledArrival, "field 'tvSchedArrival'");
    target.tvSchedArrival = finder.castView(view, R.id.scheduledArrival, "field 'tvSchedArrival'");
    view = finder.findRequiredView(source, R.id.origin, "field 'tvOrigin'");
    target.tvOrigin = finder.castView(view, R.id.origin, "field 'tvOrigin'");
    view = finder.findRequiredView(source, R.id.originStopType, "field 'tvOriginStopType'");
    target.tvOriginStopType = finder.castView(view, R.id.originStopType, "field 'tvOriginStopType'");
    view = finder.findRequiredView(source, R.id.scheduledDelivery, "field 'tvScheduledDelivery'");
    target.tvScheduledDelivery = finder.castView(view, R.id.scheduledDelivery, "field 'tvScheduledDelivery'");
    view = finder.findRequiredView(source, R.id.destination, "field 'tvDestination'");
    target.tvDestination = finder.castView(view, R.id.destination, "field 'tvDestination'");
    view = finder.findRequiredView(source, R.id.destStopType, "field 'tvDestStopType'");
    target.tvDestStopType = finder.castView(view, R.id.destStopType, "field 'tvDestStopType'");
    view = finder.findRequiredView(source, R.id.tractorId, "field 'tvTractorId'");
    target.tvTractorId = finder.castView(view, R.id.tractorId, "field 'tvTractorId'");
    view = finder.findRequiredView(source, R.id.loadedLabel, "field 'tvLoadedLabel'");
    target.tvLoadedLabel = finder.castView(view, R.id.loadedLabel, "field 'tvLoadedLabel'");
    view = finder.findRequiredView(source, R.id.loadedDistance, "field 'tvLoadedDistance'");
    target.tvLoadedDistance = finder.castView(view, R.id.loadedDistance, "field 'tvLoadedDistance'");
    view = finder.findRequiredView(source, R.id.trailerId, "field 'tvTrailerId'");
    target.tvTrailerId = finder.castView(view, R.id.trailerId, "field 'tvTrailerId'");
  }

  @Override public void reset(T target) {
    // Clears the same thirteen fields that inject sets, in the same order.
    target.mLinearLayout = null;
    target.tvOrderId = null;
    target.tvOrderStatus = null;
    target.tvSchedArrival = null;
    target.tvOrigin = null;
    target.tvOriginStopType = null;
    target.tvScheduledDelivery = null;
    target.tvDestination = null;
    target.tvDestStopType = null;
    target.tvTractorId = null;
    target.tvLoadedLabel = null;
    target.tvLoadedDistance = null;
    target.tvTrailerId = null;
  }
}
