/*
 * Binds the eight annotated view fields of RateConfirmationSendActivity. inject finds each view by
 * id in the source with findRequiredView, which fails with a message naming the field when the id
 * is absent, then casts it to the field's type. reset sets all eight fields back to null. The
 * activity calls ButterKnife.inject after setContentView so that the views exist.
 */
package com.tms.android.dsp.report;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.EmailEdit;

public class RateConfirmationSendActivity$$ViewInjector<T extends com.tms.android.dsp.report.RateConfirmationSendActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.templateNumber, "field 'templateNumber'");
    target.templateNumber = finder.castView(view, R.id.templateNumber, "field 'templateNumber'");
    view = finder.findRequiredView(source, R.id.contactName, "field 'contactName'");
    target.contactName = finder.castView(view, R.id.contactName, "field 'contactName'");
    view = finder.findRequiredView(source, R.id.contactEmail, "field 'contactEmail'");
    target.contactEmail = finder.castView(view, R.id.contactEmail, "field 'contactEmail'");
    view = finder.findRequiredView(source, R.id.contactFax, "field 'contactFax'");
    target.contactFax = finder.castView(view, R.id.contactFax, "field 'contactFax'");
    view = finder.findRequiredView(source, R.id.checkPrint, "field 'checkPrint'");
    target.checkPrint = finder.castView(view, R.id.checkPrint, "field 'checkPrint'");
    view = finder.findRequiredView(source, R.id.checkEmail, "field 'checkEmail'");
    target.checkEmail = finder.castView(view, R.id.checkEmail, "field 'checkEmail'");
    view = finder.findRequiredView(source, R.id.checkFax, "field 'checkFax'");
    target.checkFax = finder.castView(view, R.id.checkFax, "field 'checkFax'");
    view = finder.findRequiredView(source, R.id.memo, "field 'memo'");
    target.memo = finder.castView(view, R.id.memo, "field 'memo'");
  }

  /**
   * After this call every bound field is null, so the views must not be touched until inject runs
   * again.
   */
  @Override public void reset(T target) {
    target.templateNumber = null;
    target.contactName = null;
    target.contactEmail = null;
    target.contactFax = null;
    target.checkPrint = null;
    target.checkEmail = null;
    target.checkFax = null;
    target.memo = null;
  }
}
