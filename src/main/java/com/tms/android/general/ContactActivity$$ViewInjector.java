/*
 * Binds ContactActivity's view fields to the views in its layout by resource id and clears them
 * again. Each id is looked up as a required view, so a layout missing one fails at injection time
 * with the quoted field name in the message. The view is then cast to the field's type.
 */
package com.tms.android.general;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.EmailEdit;
import com.tms.android.lib.views.PhoneNumberEdit;

public class ContactActivity$$ViewInjector<T extends ContactActivity> implements ButterKnife.Injector<T> {

  /**
   * Assigns the fields directly, so they must stay visible to this class in the same package.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.contact_name, "field 'contactName'");
    target.contactName = (EditText) finder.castView(view, R.id.contact_name, "field 'contactName'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = (EditText) finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.phone, "field 'phone'");
    target.phone = (PhoneNumberEdit) finder.castView(view, R.id.phone, "field 'phone'");
    view = finder.findRequiredView(source, R.id.mobile, "field 'mobile'");
    target.mobile = (PhoneNumberEdit) finder.castView(view, R.id.mobile, "field 'mobile'");
    view = finder.findRequiredView(source, R.id.fax, "field 'fax'");
    target.fax = (EditText) finder.castView(view, R.id.fax, "field 'fax'");
    view = finder.findRequiredView(source, R.id.email, "field 'email'");
    target.email = (EmailEdit) finder.castView(view, R.id.email, "field 'email'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'pb'");
    target.pb = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'pb'");
  }

  /**
   * Nulls the same fields that inject set, so the views are no longer referenced from the target.
   */
  @Override public void reset(T target) {
    target.contactName = null;
    target.title = null;
    target.phone = null;
    target.mobile = null;
    target.fax = null;
    target.email = null;
    target.pb = null;
  }
}
