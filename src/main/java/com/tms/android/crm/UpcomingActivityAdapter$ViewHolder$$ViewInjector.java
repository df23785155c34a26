/*
 * Binds the five TextViews of UpcomingActivityAdapter.ViewHolder by id from a source view, and
 * clears them again on reset. ButterKnife.inject in the ViewHolder constructor finds this class
 * through a name derived from the holder's class name. Renaming the holder or its fields without
 * matching changes here breaks the binding.
 */
package com.tms.android.crm;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tms.android.R;

public class UpcomingActivityAdapter$ViewHolder$$ViewInjector<T extends UpcomingActivityAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent and names the field in its message; castView
    // then checks that the view can be used as a TextView.
    view = finder.findRequiredView(source, R.id.dueDate, "field 'dueDate'");
    target.dueDate = (TextView) finder.castView(view, R.id.dueDate, "field 'dueDate'");
    view = finder.findRequiredView(source, R.id.priority, "field 'priority'");
    target.priority = (TextView) finder.castView(view, R.id.priority, "field 'priority'");
    view = finder.findRequiredView(source, R.id.contactName, "field 'contactName'");
    target.contactName = (TextView) finder.castView(view, R.id.contactName, "field 'contactName'");
    view = finder.findRequiredView(source, R.id.activityId, "field 'activityId'");
    target.activityId = (TextView) finder.castView(view, R.id.activityId, "field 'activityId'");
    view = finder.findRequiredView(source, R.id.activityDescription, "field 'description'");
    target.description = (TextView) finder.castView(view, R.id.activityDescription, "field 'description'");
  }

  /**
   * Nulls every bound field, so the holder no longer refers to the row's views.
   */
  @Override public void reset(T target) {
    target.dueDate = null;
    target.priority = null;
    target.contactName = null;
    target.activityId = null;
    target.description = null;
  }
}
