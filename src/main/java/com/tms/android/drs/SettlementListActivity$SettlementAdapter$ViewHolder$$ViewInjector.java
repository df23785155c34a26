/*
 * Binds the six TextViews of one settlement list row, the SettlementAdapter's ViewHolder, from the
 * inflated row view, and clears them again in reset. Each field is found by its layout id and then
 * cast to the field's type.
 */
package com.tms.android.drs;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tms.android.R;

public class SettlementListActivity$SettlementAdapter$ViewHolder$$ViewInjector<T extends SettlementListActivity.SettlementAdapter.ViewHolder> implements ButterKnife.Injector<T> {
		/**
		 * Called through ButterKnife.inject in the ViewHolder constructor with the row view as
		 * source. A missing id fails here, with the quoted field name in the error, rather than
		 * later as a null TextView in getView.
		 */
		@Override
		public void inject(ButterKnife.Finder finder, T target, Object source) {
			View view;
			view = finder.findRequiredView(source, R.id.tvOrderId, "field 'tvOrderId'");
			target.tvOrderId = finder.castView(view, R.id.tvOrderId, "field 'tvOrderId'");		
			view = finder.findRequiredView(source, R.id.tvAmount, "field 'tvAmount'");
			target.tvAmount = finder.castView(view, R.id.tvAmount, "field 'tvAmount'");		
			view = finder.findRequiredView(source, R.id.tvShipDate, "field 'tvShipDate'");
			target.tvShipDate = finder.castView(view, R.id.tvShipDate, "field 'tvShipDate'");		
			view = finder.findRequiredView(source, R.id.tvShipCSZ, "field 'tvShipCSZ'");
			target.tvShipCSZ = finder.castView(view, R.id.tvShipCSZ, "field 'tvShipCSZ'");		
			view = finder.findRequiredView(source, R.id.tvDelDate, "field 'tvDelDate'");
			target.tvDelDate = finder.castView(view, R.id.tvDelDate, "field 'tvDelDate'");		
			view = finder.findRequiredView(source, R.id.tvDelCSZ, "field 'tvDelCSZ'");
			target.tvDelCSZ = finder.castView(view, R.id.tvDelCSZ, "field 'tvDelCSZ'");		
		}
		
		/**
		 * Drops all six view references; inject must run again before the holder is used.
		 */
		@Override 
		public void reset(T target) {
			target.tvOrderId = null;
			target.tvAmount = null;
			target.tvShipDate = null;
			target.tvShipCSZ = null;
			target.tvDelDate = null;
			target.tvDelCSZ = null;
		}
}
