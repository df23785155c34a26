/*
 * Fills the four TextView fields of the tractor row ViewHolder by looking each id up in the source
 * view, and clears them again on reset. Each lookup is required, so a row layout without one of
 * these ids fails during inject. The quoted field name identifies which field was missing.
 * castView then converts the found view to the TextView field type.
 */
package com.tms.android.carriers;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tms.android.R;

public class AvailableTractorsListAdapter$ViewHolder$$ViewInjector<T extends AvailableTractorsListAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.availableDate, "field 'availableDate'");
    target.availableDate = finder.castView(view, R.id.availableDate, "field 'availableDate'");
    view = finder.findRequiredView(source, R.id.expiresDate, "field 'expiresDate'");
    target.expiresDate = finder.castView(view, R.id.expiresDate, "field 'expiresDate'");
    view = finder.findRequiredView(source, R.id.locationCityState, "field 'locationCityState'");
    target.locationCityState = finder.castView(view, R.id.locationCityState, "field 'locationCityState'");
    view = finder.findRequiredView(source, R.id.loadToCityState, "field 'loadToCityState'");
    target.loadToCityState = finder.castView(view, R.id.loadToCityState, "field 'loadToCityState'");
  }

  /**
   * Drops every view reference, so the holder no longer keeps the row's views reachable.
   */
  @Override public void reset(T target) {
    target.availableDate = null;
    target.expiresDate = null;
    target.locationCityState = null;
    target.loadToCityState = null;
  }
}
