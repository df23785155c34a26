/*
 * Binds the six widgets of the history step to DriverApplicationStep3's fields by resource id, and
 * clears them again. inject finds each required view in source and casts it to the field's type,
 * naming the field if the view is absent or of the wrong type. reset nulls the same fields. The
 * layout pairs a felony checkbox and two count fields, each with its own explanation field.
 */
package com.tms.android.drivers;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.tms.android.R;

public class DriverApplicationStep3$$ViewInjector<T extends DriverApplicationStep3> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Only the felony answer is a CheckBox; the ticket and accident counts below are plain
    // EditTexts, not number widgets.
    view = finder.findRequiredView(source, R.id.felony_conviction, "field 'checkFelonyConviction'");
    target.checkFelonyConviction = (CheckBox) finder.castView(view, R.id.felony_conviction, "field 'checkFelonyConviction'");
    view = finder.findRequiredView(source, R.id.felony_conviction_explain, "field 'editFelonyConvictionExplain'");
    target.editFelonyConvictionExplain = (EditText) finder.castView(view, R.id.felony_conviction_explain, "field 'editFelonyConvictionExplain'");
    view = finder.findRequiredView(source, R.id.number_of_tickets, "field 'editNumTickets'");
    target.editNumTickets = (EditText) finder.castView(view, R.id.number_of_tickets, "field 'editNumTickets'");
    view = finder.findRequiredView(source, R.id.number_of_tickets_explain, "field 'editNumTicketsExplain'");
    target.editNumTicketsExplain = (EditText) finder.castView(view, R.id.number_of_tickets_explain, "field 'editNumTicketsExplain'");
    view = finder.findRequiredView(source, R.id.number_of_accidents, "field 'editNumAccidents'");
    target.editNumAccidents = (EditText) finder.castView(view, R.id.number_of_accidents, "field 'editNumAccidents'");
    view = finder.findRequiredView(source, R.id.number_of_accidents_explain, "field 'editNumAccidentsExplain'");
    target.editNumAccidentsExplain = (EditText) finder.castView(view, R.id.number_of_accidents_explain, "field 'editNumAccidentsExplain'");
  }

  /**
   * Called through ButterKnife.reset from the step's onDestroy; after it runs, the step must not
   * touch these fields.
   */
  @Override public void reset(T target) {
    target.checkFelonyConviction = null;
    target.editFelonyConvictionExplain = null;
    target.editNumTickets = null;
    target.editNumTicketsExplain = null;
    target.editNumAccidents = null;
    target.editNumAccidentsExplain = null;
  }
}
