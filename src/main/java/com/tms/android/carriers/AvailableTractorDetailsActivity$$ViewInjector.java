/*
 * Binds the views of AvailableTractorDetailsActivity to its annotated fields, and unbinds them.
 * inject looks up each view by its layout id, checks it, casts it to the field's type and assigns
 * it directly to the target. The target's fields must therefore be reachable from this package.
 * reset sets every one of those fields back to null. Each id and field here must stay matched with
 * the @InjectView annotations in the activity, and the same views are listed in both methods.
 */
package com.tms.android.carriers;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.CityEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.PhoneNumberEdit;
import com.tms.android.lib.views.ThumbEdit;

public class AvailableTractorDetailsActivity$$ViewInjector<T extends com.tms.android.carriers.AvailableTractorDetailsActivity> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails when the id is missing from the source, and castView fails when the
   * view is not of the field's type. The quoted field name goes into that failure message, so a
   * layout missing any of these fourteen ids stops the injection.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // One local reused for each lookup. Every found view is assigned before it is cast and stored.
    View view;
    view = finder.findRequiredView(source, R.id.tractor_id, "field 'editTractorId'");
    target.editTractorId = (EditText) finder.castView(view, R.id.tractor_id, "field 'editTractorId'");
    view = finder.findRequiredView(source, R.id.trailer_type, "field 'editTrailerType'");
    target.editTrailerType = (ThumbEdit) finder.castView(view, R.id.trailer_type, "field 'editTrailerType'");
    view = finder.findRequiredView(source, R.id.location, "field 'editLocation'");
    target.editLocation = (CityEdit) finder.castView(view, R.id.location, "field 'editLocation'");
    view = finder.findRequiredView(source, R.id.load_to_city, "field 'editLoadToCity'");
    target.editLoadToCity = (EditText) finder.castView(view, R.id.load_to_city, "field 'editLoadToCity'");
    view = finder.findRequiredView(source, R.id.load_to_state, "field 'editLoadToState'");
    target.editLoadToState = (EditText) finder.castView(view, R.id.load_to_state, "field 'editLoadToState'");
    view = finder.findRequiredView(source, R.id.contact_name, "field 'editContactName'");
    target.editContactName = (EditText) finder.castView(view, R.id.contact_name, "field 'editContactName'");
    view = finder.findRequiredView(source, R.id.phone, "field 'editPhone'");
    target.editPhone = (PhoneNumberEdit) finder.castView(view, R.id.phone, "field 'editPhone'");
    view = finder.findRequiredView(source, R.id.fax, "field 'editFax'");
    target.editFax = (EditText) finder.castView(view, R.id.fax, "field 'editFax'");
    view = finder.findRequiredView(source, R.id.status, "field 'editStatus'");
    target.editStatus = (EditText) finder.castView(view, R.id.status, "field 'editStatus'");
    view = finder.findRequiredView(source, R.id.available_date, "field 'editAvailable'");
    target.editAvailable = (DateEdit) finder.castView(view, R.id.available_date, "field 'editAvailable'");
    view = finder.findRequiredView(source, R.id.expiration_date, "field 'editExpires'");
    target.editExpires = (DateEdit) finder.castView(view, R.id.expiration_date, "field 'editExpires'");
    view = finder.findRequiredView(source, R.id.dispatcher, "field 'editDispatcher'");
    target.editDispatcher = (EditText) finder.castView(view, R.id.dispatcher, "field 'editDispatcher'");
    view = finder.findRequiredView(source, R.id.team_drivers, "field 'spinTeamDrivers'");
    target.spinTeamDrivers = (Spinner) finder.castView(view, R.id.team_drivers, "field 'spinTeamDrivers'");
    view = finder.findRequiredView(source, R.id.comments, "field 'editComments'");
    target.editComments = (EditText) finder.castView(view, R.id.comments, "field 'editComments'");
  }

  /**
   * Clears exactly the fields that inject set, in the same order, so the target no longer refers
   * to the views.
   */
  @Override public void reset(T target) {
    target.editTractorId = null;
    target.editTrailerType = null;
    target.editLocation = null;
    target.editLoadToCity = null;
    target.editLoadToState = null;
    target.editContactName = null;
    target.editPhone = null;
    target.editFax = null;
    target.editStatus = null;
    target.editAvailable = null;
    target.editExpires = null;
    target.editDispatcher = null;
    target.spinTeamDrivers = null;
    target.editComments = null;
  }
}
