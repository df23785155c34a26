/*
 * Binds each widget of the movement "general" layout to its field on a MovementGeneralFragment,
 * and later clears those fields, as a ButterKnife.Injector. inject looks up each view by resource
 * id through the supplied Finder, casts it to the field's widget type and stores it directly into
 * the target. reset sets the same 40 fields back to null. The two methods keep no state of their
 * own and share only the target's fields, so inject must run once the layout holding these ids
 * exists, and reset once those views are no longer wanted.
 */
package com.tms.android.dsp;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.PhoneNumberEdit;

/**
 * The type bound lets the same injector serve MovementGeneralFragment or any subclass; because the
 * fields are written directly, each one must be visible from this package rather than private.
 */
public class MovementGeneralFragment$$ViewInjector<T extends MovementGeneralFragment>
  implements ButterKnife.Injector<T>
{  
  /**
   * Handles the fields in one fixed order, each as a find-then-cast pair. The third argument of
   * both calls is only a label naming the field for the error Butter Knife raises when an id is
   * absent or the view has another type. A failure stops the method partway: fields before the
   * failing one are set and those after it stay as they were.
   */
  public void inject(ButterKnife.Finder finder, final T target, Object source)
  {
    // source is whatever the finder searches, such as the fragment's inflated root view; the plain
    // View result is only a holder until castView narrows it to the field's type.
    View view = (View)finder.findRequiredView(source, R.id.tableLayoutGeneral, "field 'layout'");
    // The table layout is stored first; reordering these pairs changes only which fields end up
    // set when a later lookup fails.
    target.layout = ((TableLayout)finder.castView(view, R.id.tableLayoutGeneral, "field 'layout'"));
    
    view = (View)finder.findRequiredView(source, R.id.movementId, "field 'movementId'");
    target.movementId = ((EditText)finder.castView(view, R.id.movementId, "field 'movementId'"));
    
    view = (View)finder.findRequiredView(source, R.id.status, "field 'status'");
    // status is bound as a Spinner, so a layout that declares this id as an EditText fails here at
    // castView with the "field 'status'" label.
    target.status = ((Spinner)finder.castView(view, R.id.status, "field 'status'"));
    
    view = (View)finder.findRequiredView(source, R.id.moveDistance, "field 'moveDistance'");
    target.moveDistance = ((EditText)finder.castView(view, R.id.moveDistance, "field 'moveDistance'"));
    
    view = (View)finder.findRequiredView(source, R.id.loaded, "field 'loaded'");
    target.loaded = ((Spinner)finder.castView(view, R.id.loaded, "field 'loaded'"));
    
    view = (View)finder.findRequiredView(source, R.id.isLTL, "field 'isLTL'");
    target.isLTL = ((Spinner)finder.castView(view, R.id.isLTL, "field 'isLTL'"));
    
    view = (View)finder.findRequiredView(source, R.id.manifestId, "field 'manifestId'");
    target.manifestId = ((EditText)finder.castView(view, R.id.manifestId, "field 'manifestId'"));
    
    view = (View)finder.findRequiredView(source, R.id.isBrokered, "field 'isBrokered'");
    target.isBrokered = ((Spinner)finder.castView(view, R.id.isBrokered, "field 'isBrokered'"));
    
    view = (View)finder.findRequiredView(source, R.id.brokerageStatus, "field 'brokerageStatus'");
    target.brokerageStatus = ((Spinner)finder.castView(view, R.id.brokerageStatus, "field 'brokerageStatus'"));
    
    view = (View)finder.findRequiredView(source, R.id.fleetManager, "field 'fleetManager'");
    target.fleetManager = ((EditText)finder.castView(view, R.id.fleetManager, "field 'fleetManager'"));
    
    view = (View)finder.findRequiredView(source, R.id.dispatcher, "field 'dispatcher'");
    target.dispatcher = ((EditText)finder.castView(view, R.id.dispatcher, "field 'dispatcher'"));
    
    view = (View)finder.findRequiredView(source, R.id.operationsUser, "field 'operationsUser'");
    target.operationsUser = ((EditText)finder.castView(view, R.id.operationsUser, "field 'operationsUser'"));
    
    view = (View)finder.findRequiredView(source, R.id.originId, "field 'originId'");
    target.originId = ((EditText)finder.castView(view, R.id.originId, "field 'originId'"));
    
    view = (View)finder.findRequiredView(source, R.id.originName, "field 'originName'");
    target.originName = ((EditText)finder.castView(view, R.id.originName, "field 'originName'"));
    
    // GeocodedEdit and PhoneNumberEdit are custom widgets; the layout must declare these ids with
    // those classes or subclasses, or castView rejects them.
    view = (View)finder.findRequiredView(source, R.id.originAddress, "field 'originAddress'");
    target.originAddress = ((GeocodedEdit)finder.castView(view, R.id.originAddress, "field 'originAddress'"));
    
    view = (View)finder.findRequiredView(source, R.id.originCsz, "field 'originCsz'");
    target.originCsz = ((GeocodedEdit)finder.castView(view, R.id.originCsz, "field 'originCsz'"));
    
    view = (View)finder.findRequiredView(source, R.id.originZone, "field 'originZone'");
    target.originZone = ((EditText)finder.castView(view, R.id.originZone, "field 'originZone'"));
    
    view = (View)finder.findRequiredView(source, R.id.originContactName, "field 'originContactName'");
    target.originContactName = ((EditText)finder.castView(view, R.id.originContactName, "field 'originContactName'"));
    
    view = (View)finder.findRequiredView(source, R.id.originContactPhone, "field 'originContactPhone'");
    target.originContactPhone = ((PhoneNumberEdit)finder.castView(view, R.id.originContactPhone, "field 'originContactPhone'"));
    
    // The scheduled ship window and other date fields are bound as plain EditText; nothing here
    // parses or formats their text.
    view = (View)finder.findRequiredView(source, R.id.scheduledShipEarly, "field 'scheduledShipEarly'");
    target.scheduledShipEarly = ((EditText)finder.castView(view, R.id.scheduledShipEarly, "field 'scheduledShipEarly'"));
    
    view = (View)finder.findRequiredView(source, R.id.scheduledShipLate, "field 'scheduledShipLate'");
    target.scheduledShipLate = ((EditText)finder.castView(view, R.id.scheduledShipLate, "field 'scheduledShipLate'"));
    
    view = (View)finder.findRequiredView(source, R.id.actualShipDate, "field 'actualShipDate'");
    target.actualShipDate = ((EditText)finder.castView(view, R.id.actualShipDate, "field 'actualShipDate'"));
    
    view = (View)finder.findRequiredView(source, R.id.destinationId, "field 'destinationId'");
    target.destinationId = ((EditText)finder.castView(view, R.id.destinationId, "field 'destinationId'"));
    
    view = (View)finder.findRequiredView(source, R.id.destinationName, "field 'destinationName'");
    target.destinationName = ((EditText)finder.castView(view, R.id.destinationName, "field 'destinationName'"));
    
    view = (View)finder.findRequiredView(source, R.id.destinationAddress, "field 'destinationAddress'");
    target.destinationAddress = ((GeocodedEdit)finder.castView(view, R.id.destinationAddress, "field 'destinationAddress'"));
    
    view = (View)finder.findRequiredView(source, R.id.destinationCsz, "field 'destinationCsz'");
    target.destinationCsz = ((GeocodedEdit)finder.castView(view, R.id.destinationCsz, "field 'destinationCsz'"));
    
    view = (View)finder.findRequiredView(source, R.id.destinationZone, "field 'destinationZone'");
    target.destinationZone = ((EditText)finder.castView(view, R.id.destinationZone, "field 'destinationZone'"));
    
    view = (View)finder.findRequiredView(source, R.id.destinationContactName, "field 'destinationContactName'");
    target.destinationContactName = ((EditText)finder.castView(view, R.id.destinationContactName, "field 'destinationContactName'"));
    
    view = (View)finder.findRequiredView(source, R.id.destinationContactPhone, "field 'destinationContactPhone'");
    target.destinationContactPhone = ((PhoneNumberEdit)finder.castView(view, R.id.destinationContactPhone, "field 'destinationContactPhone'"));
    
    view = (View)finder.findRequiredView(source, R.id.scheduledDelEarly, "field 'scheduledDelEarly'");
    target.scheduledDelEarly = ((EditText)finder.castView(view, R.id.scheduledDelEarly, "field 'scheduledDelEarly'"));
    
    view = (View)finder.findRequiredView(source, R.id.scheduledDelLate, "field 'scheduledDelLate'");
    target.scheduledDelLate = ((EditText)finder.castView(view, R.id.scheduledDelLate, "field 'scheduledDelLate'"));
    
    view = (View)finder.findRequiredView(source, R.id.actualDelDate, "field 'actualDelDate'");
    target.actualDelDate = ((EditText)finder.castView(view, R.id.actualDelDate, "field 'actualDelDate'"));
    
    // From here the field name and the resource id differ: id driver1 fills driver1Id. The label
    // passed along names the field, so an error message shows driver1Id rather than the id name.
    view = (View)finder.findRequiredView(source, R.id.driver1, "field 'driver1Id'");
    target.driver1Id = ((EditText)finder.castView(view, R.id.driver1, "field 'driver1Id'"));
    
    view = (View)finder.findRequiredView(source, R.id.driver2, "field 'driver2Id'");
    target.driver2Id = ((EditText)finder.castView(view, R.id.driver2, "field 'driver2Id'"));
    
    view = (View)finder.findRequiredView(source, R.id.tractor, "field 'tractorId'");
    target.tractorId = ((EditText)finder.castView(view, R.id.tractor, "field 'tractorId'"));
    
    view = (View)finder.findRequiredView(source, R.id.trailer1, "field 'trailer1Id'");
    target.trailer1Id = ((EditText)finder.castView(view, R.id.trailer1, "field 'trailer1Id'"));
    
    view = (View)finder.findRequiredView(source, R.id.trailer2, "field 'trailer2Id'");
    target.trailer2Id = ((EditText)finder.castView(view, R.id.trailer2, "field 'trailer2Id'"));
    
    view = (View)finder.findRequiredView(source, R.id.trailer3, "field 'trailer3Id'");
    target.trailer3Id = ((EditText)finder.castView(view, R.id.trailer3, "field 'trailer3Id'"));
    
    // The id xmit2driverDate fills the field zmitDate; renaming either side means changing the id
    // in both calls, and the label too if messages should stay accurate.
    view = (View)finder.findRequiredView(source, R.id.xmit2driverDate, "field 'zmitDate'");
    target.zmitDate = ((EditText)finder.castView(view, R.id.xmit2driverDate, "field 'zmitDate'"));
    
    // The only plain TextView bound here, a label rather than an input, which lets the fragment
    // change its text or visibility.
    view = (View)finder.findRequiredView(source, R.id.lblTrailer1, "field 'lblTrailer1'");
    target.lblTrailer1 = ((TextView)finder.castView(view, R.id.lblTrailer1, "field 'lblTrailer1'"));
  }
  
  /**
   * Drops every reference inject set, in the same order, so the fragment stops holding views after
   * they are torn down; only the fields are touched, not the views themselves.
   */
  public void reset(T target)
  {
    // Any field added to inject needs a matching null here, or the fragment keeps a reference to
    // that view after reset.
    target.layout = null;
    target.movementId = null;
    target.status = null;
    target.moveDistance = null;
    target.loaded = null;
    target.isLTL = null;
    target.manifestId = null;
    target.isBrokered = null;
    target.brokerageStatus = null;
    target.fleetManager = null;
    target.dispatcher = null;
    target.operationsUser = null;
    target.originId = null;
    target.originName = null;
    target.originAddress = null;
    target.originCsz = null;
    target.originZone = null;
    target.originContactName = null;
    target.originContactPhone = null;
    target.scheduledShipEarly = null;
    target.scheduledShipLate = null;
    target.actualShipDate = null;
    target.destinationId = null;
    target.destinationName = null;
    target.destinationAddress = null;
    target.destinationCsz = null;
    target.destinationZone = null;
    target.destinationContactName = null;
    target.destinationContactPhone = null;
    target.scheduledDelEarly = null;
    target.scheduledDelLate = null;
    target.actualDelDate = null;
    target.driver1Id = null;
    target.driver2Id = null;
    target.tractorId = null;
    target.trailer1Id = null;
    target.trailer2Id = null;
    target.trailer3Id = null;
    target.zmitDate = null;
    target.lblTrailer1 = null;
  }
}
