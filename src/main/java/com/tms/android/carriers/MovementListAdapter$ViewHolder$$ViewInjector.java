/*
 * Assigns the seven TextView fields of the movement row ViewHolder by looking each id up in the
 * given source view, and clears all seven on reset. Every lookup is required, so move_listrow must
 * contain each of these ids, including orderBOL. If one is missing, inject fails and names the
 * field in its message. castView converts each found view to the declared TextView type.
 */
package com.tms.android.carriers;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tms.android.R;

public class MovementListAdapter$ViewHolder$$ViewInjector<T extends MovementListAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.moveId, "field 'moveId'");
    target.moveId = finder.castView(view, R.id.moveId, "field 'moveId'");
    view = finder.findRequiredView(source, R.id.originName, "field 'originName'");
    target.originName = finder.castView(view, R.id.originName, "field 'originName'");
    view = finder.findRequiredView(source, R.id.originAddress, "field 'originAddress'");
    target.originAddress = finder.castView(view, R.id.originAddress, "field 'originAddress'");
    view = finder.findRequiredView(source, R.id.moveStatus, "field 'moveStatus'");
    target.moveStatus = finder.castView(view, R.id.moveStatus, "field 'moveStatus'");
    view = finder.findRequiredView(source, R.id.orderBOL, "field 'orderBOL'");
    target.orderBOL = finder.castView(view, R.id.orderBOL, "field 'orderBOL'");
    view = finder.findRequiredView(source, R.id.destinationName, "field 'destinationName'");
    target.destinationName = finder.castView(view, R.id.destinationName, "field 'destinationName'");
    view = finder.findRequiredView(source, R.id.destinationAddress, "field 'destinationAddress'");
    target.destinationAddress = finder.castView(view, R.id.destinationAddress, "field 'destinationAddress'");
  }

  /**
   * Nulls every field so a reset holder no longer refers to the row's views.
   */
  @Override public void reset(T target) {
    target.moveId = null;
    target.originName = null;
    target.originAddress = null;
    target.moveStatus = null;
    target.orderBOL = null;
    target.destinationName = null;
    target.destinationAddress = null;
  }
}
