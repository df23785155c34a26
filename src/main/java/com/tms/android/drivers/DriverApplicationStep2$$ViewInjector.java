/*
 * Binds the six widgets of the license step to DriverApplicationStep2's fields by resource id, and
 * clears them again. inject finds each required view in source and casts it to its field's type,
 * naming the field if the view is absent or of the wrong type. reset nulls all six fields.
 */
package com.tms.android.drivers;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.DateEdit;

public class DriverApplicationStep2$$ViewInjector<T extends DriverApplicationStep2> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.license, "field 'editLicense'");
    target.editLicense = (EditText) finder.castView(view, R.id.license, "field 'editLicense'");
    view = finder.findRequiredView(source, R.id.state_issued, "field 'editStateIssued'");
    target.editStateIssued = (EditText) finder.castView(view, R.id.state_issued, "field 'editStateIssued'");
    // The issue and expiration dates are custom DateEdit widgets, so these two casts check for
    // DateEdit.
    view = finder.findRequiredView(source, R.id.issue_date, "field 'editIssuedDate'");
    target.editIssuedDate = (DateEdit) finder.castView(view, R.id.issue_date, "field 'editIssuedDate'");
    view = finder.findRequiredView(source, R.id.expiration_date, "field 'editExpirationDate'");
    target.editExpirationDate = (DateEdit) finder.castView(view, R.id.expiration_date, "field 'editExpirationDate'");
    // The revoked checkbox and its explanation are bound as separate views, and nothing here links
    // one to the other.
    view = finder.findRequiredView(source, R.id.revoked, "field 'checkRevoked'");
    target.checkRevoked = (CheckBox) finder.castView(view, R.id.revoked, "field 'checkRevoked'");
    view = finder.findRequiredView(source, R.id.revoked_explain, "field 'editExplainRevoked'");
    target.editExplainRevoked = (EditText) finder.castView(view, R.id.revoked_explain, "field 'editExplainRevoked'");
  }

  /**
   * Reached through ButterKnife.reset in the step's onDestroy, so the fields are null after the
   * fragment is destroyed.
   */
  @Override public void reset(T target) {
    target.editLicense = null;
    target.editStateIssued = null;
    target.editIssuedDate = null;
    target.editExpirationDate = null;
    target.checkRevoked = null;
    target.editExplainRevoked = null;
  }
}
