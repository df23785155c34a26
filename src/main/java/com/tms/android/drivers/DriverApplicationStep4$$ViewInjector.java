/*
 * Binds the six widgets of the qualifications step to DriverApplicationStep4's fields by resource
 * id, and clears them again. inject finds each required view in source and casts it to the field's
 * type, naming the field if the view is absent or of the wrong type. reset nulls the same six
 * fields.
 */
package com.tms.android.drivers;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.tms.android.R;

public class DriverApplicationStep4$$ViewInjector<T extends DriverApplicationStep4> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.hazmat, "field 'checkHazmat'");
    target.checkHazmat = (CheckBox) finder.castView(view, R.id.hazmat, "field 'checkHazmat'");
    view = finder.findRequiredView(source, R.id.doubles_triples, "field 'checkDoublesTriples'");
    target.checkDoublesTriples = (CheckBox) finder.castView(view, R.id.doubles_triples, "field 'checkDoublesTriples'");
    view = finder.findRequiredView(source, R.id.tanks, "field 'checkTanks'");
    target.checkTanks = (CheckBox) finder.castView(view, R.id.tanks, "field 'checkTanks'");
    view = finder.findRequiredView(source, R.id.num_licenses, "field 'editNumLicenses'");
    target.editNumLicenses = (EditText) finder.castView(view, R.id.num_licenses, "field 'editNumLicenses'");
    // The assignment is a Spinner rather than a text field, so the step reads its selected item
    // instead of text.
    view = finder.findRequiredView(source, R.id.assignment, "field 'spinAssignment'");
    target.spinAssignment = (Spinner) finder.castView(view, R.id.assignment, "field 'spinAssignment'");
    view = finder.findRequiredView(source, R.id.months_experience, "field 'editMonthExperience'");
    target.editMonthExperience = (EditText) finder.castView(view, R.id.months_experience, "field 'editMonthExperience'");
  }

  /**
   * Called through ButterKnife.reset from the step's onDestroy; the fields are null from then on.
   */
  @Override public void reset(T target) {
    target.checkHazmat = null;
    target.checkDoublesTriples = null;
    target.checkTanks = null;
    target.editNumLicenses = null;
    target.spinAssignment = null;
    target.editMonthExperience = null;
  }
}
