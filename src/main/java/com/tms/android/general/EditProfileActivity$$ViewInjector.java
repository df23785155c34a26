/*
 * Binds the profile screen's views to the fields of an EditProfileActivity target. inject looks up
 * six views by id in the source, casts each one and stores it in its own field. It then fills the
 * editViews list from the same six ids in the same order. reset sets every bound field back to
 * null.
 */
package com.tms.android.general;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.tms.android.R;

public class EditProfileActivity$$ViewInjector<T extends EditProfileActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The text argument describes the field and is passed along with the id to the finder for its
    // error report when no view has that id.
    view = finder.findRequiredView(source, R.id.company_name, "field 'editCompany'");
    target.editCompany = finder.castView(view, R.id.company_name, "field 'editCompany'");
    view = finder.findRequiredView(source, R.id.name, "field 'editName'");
    target.editName = finder.castView(view, R.id.name, "field 'editName'");
    view = finder.findRequiredView(source, R.id.email_address, "field 'editEmail'");
    target.editEmail = finder.castView(view, R.id.email_address, "field 'editEmail'");
    view = finder.findRequiredView(source, R.id.phone, "field 'editPhone'");
    target.editPhone = finder.castView(view, R.id.phone, "field 'editPhone'");
    view = finder.findRequiredView(source, R.id.default_search, "field 'editSearchDays'");
    target.editSearchDays = finder.castView(view, R.id.default_search, "field 'editSearchDays'");
    view = finder.findRequiredView(source, R.id.delivered_load_day, "field 'editDeliveredDays'");
    target.editDeliveredDays = finder.castView(view, R.id.delivered_load_day, "field 'editDeliveredDays'");
    // The same ids are looked up again, so each list entry refers to a view already stored in a
    // single field above. The list order matches the field order.
    target.editViews = ButterKnife.Finder.listOf(
      (EditText) finder.findRequiredView(source, R.id.company_name, "field 'editViews'"),
      (EditText) finder.findRequiredView(source, R.id.name, "field 'editViews'"),
      (EditText) finder.findRequiredView(source, R.id.email_address, "field 'editViews'"),
      (EditText) finder.findRequiredView(source, R.id.phone, "field 'editViews'"),
      (EditText) finder.findRequiredView(source, R.id.default_search, "field 'editViews'"),
      (EditText) finder.findRequiredView(source, R.id.delivered_load_day, "field 'editViews'")
    );
  }

  /**
   * Clears exactly the seven references that inject set.
   */
  @Override public void reset(T target) {
    target.editCompany = null;
    target.editName = null;
    target.editEmail = null;
    target.editPhone = null;
    target.editSearchDays = null;
    target.editDeliveredDays = null;
    target.editViews = null;
  }
}
