/*
 * Binds seven view fields of a UserActivity.UserGeneralFragment target to views found in a source
 * object by resource id, and clears them again. inject looks up each required view and casts it to
 * the type of the field it fills. reset nulls the same fields so the target stops holding those
 * views. inject must run before the fields are used, and reset when the views are discarded.
 */
package com.tms.android.general;

import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.EmailEdit;
import com.tms.android.lib.views.PhoneNumberEdit;

public class UserActivity$UserGeneralFragment$$ViewInjector<T extends UserActivity.UserGeneralFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field name is only a label used when the lookup or cast fails, so a layout
    // missing any of these ids stops injection at that field.
    view = finder.findRequiredView(source, R.id.userName, "field 'userName'");
    target.userName = finder.castView(view, R.id.userName, "field 'userName'");
    view = finder.findRequiredView(source, R.id.phone, "field 'phone'");
    target.phone = finder.castView(view, R.id.phone, "field 'phone'");
    view = finder.findRequiredView(source, R.id.extension, "field 'extension'");
    target.extension = finder.castView(view, R.id.extension, "field 'extension'");
    view = finder.findRequiredView(source, R.id.fax, "field 'fax'");
    target.fax = finder.castView(view, R.id.fax, "field 'fax'");
    view = finder.findRequiredView(source, R.id.email, "field 'email'");
    target.email = finder.castView(view, R.id.email, "field 'email'");
    view = finder.findRequiredView(source, R.id.id, "field 'id'");
    target.id = finder.castView(view, R.id.id, "field 'id'");
    // The layout field is the only one whose id differs from its field name: it takes the view
    // with id userTabGeneral.
    view = finder.findRequiredView(source, R.id.userTabGeneral, "field 'layout'");
    target.layout = finder.castView(view, R.id.userTabGeneral, "field 'layout'");
  }

  /**
   * Clears exactly the fields inject set, keeping the two methods in step when a field is added or
   * removed.
   */
  @Override public void reset(T target) {
    target.userName = null;
    target.phone = null;
    target.extension = null;
    target.fax = null;
    target.email = null;
    target.id = null;
    target.layout = null;
  }
}
