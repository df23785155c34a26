/*
 * Binds the DetailsFragment's single description view to editDescription through the Finder,
 * failing if the id is missing or the view has the wrong type; reset sets that field back to null.
 */
package com.tms.android.safety;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.tms.android.R;

public class MotorAccidentsDetailActivity$DetailsFragment$$ViewInjector<T extends MotorAccidentsDetailActivity.DetailsFragment> implements Injector<T> {
  @Override public void inject(Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.description, "field 'editDescription'");
    target.editDescription = finder.castView(view, R.id.description, "field 'editDescription'");
  }

  @Override public void reset(T target) {
    target.editDescription = null;
  }
}
