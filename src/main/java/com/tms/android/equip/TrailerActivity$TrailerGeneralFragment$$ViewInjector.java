/*
 * Binds the views of a TrailerActivity.TrailerGeneralFragment to its fields through ButterKnife's
 * Injector interface. inject looks up each view by id in source, casts it to the field's type and
 * assigns it. reset sets the same fields back to null, so both methods must cover the same set of
 * fields. For serialNumber/serialNo, group/fleet, outOfServiceDate/outServiceDate and
 * tableLayout/layout the id and the field name differ, so each field is bound by the id passed
 * here, not by its own name.
 */
package com.tms.android.equip;

import android.view.View;

import butterknife.ButterKnife;

import com.tms.android.R;

/**
 * Class: TrailerActivity$TrailerGeneralFragment$$ViewInjector
 *
 * Generated! Edit at own risk
 * 
 */
public class TrailerActivity$TrailerGeneralFragment$$ViewInjector<T extends TrailerActivity.TrailerGeneralFragment> implements ButterKnife.Injector<T>
{
	/**
	 * Every lookup is required: findRequiredView fails when the id is absent from source, and the
	 * quoted field text is what its error names. The first missing id stops the binding, so fields
	 * later in the order stay unset.
	 */
	@Override public void inject(final ButterKnife.Finder finder, final T target, Object source)
	{
		View view;		
		view = (View)finder.findRequiredView(source, R.id.id, "field 'id'");
		// castView casts the found view to the declared type of target.id; if the layout's widget
		// does not match that type, binding fails here.
		target.id = finder.castView(view, R.id.id, "field 'id'");
		
		view = (View)finder.findRequiredView(source, R.id.make, "field 'make'");
		target.make = finder.castView(view, R.id.make, "field 'make'");
		
		view = (View)finder.findRequiredView(source, R.id.year, "field 'year'");
		target.year = finder.castView(view, R.id.year, "field 'year'");
		
		view = (View)finder.findRequiredView(source, R.id.type, "field 'type'");
		target.type = finder.castView(view, R.id.type, "field 'type'");
		
		view = (View)finder.findRequiredView(source, R.id.height, "field 'height'");
		target.height = finder.castView(view, R.id.height, "field 'height'");
		
		view = (View)finder.findRequiredView(source, R.id.width, "field 'width'");
		target.width = finder.castView(view, R.id.width, "field 'width'");
		
		view = (View)finder.findRequiredView(source, R.id.volume, "field 'volume'");
		target.volume = finder.castView(view, R.id.volume, "field 'volume'");
		
		view = (View)finder.findRequiredView(source, R.id.minTemp, "field 'minTemp'");
		target.minTemp = finder.castView(view, R.id.minTemp, "field 'minTemp'");
		
		view = (View)finder.findRequiredView(source, R.id.maxTemp, "field 'maxTemp'");
		target.maxTemp = finder.castView(view, R.id.maxTemp, "field 'maxTemp'");
		
		view = (View)finder.findRequiredView(source, R.id.serialNumber, "field 'serialNo'");
		// The view with id serialNumber goes into the serialNo field.
		target.serialNo = finder.castView(view, R.id.serialNumber, "field 'serialNo'");
		
		view = (View)finder.findRequiredView(source, R.id.owner, "field 'owner'");
		target.owner = finder.castView(view, R.id.owner, "field 'owner'");
		
		view = (View)finder.findRequiredView(source, R.id.group, "field 'fleet'");
		// The view with id group goes into the fleet field.
		target.fleet = finder.castView(view, R.id.group, "field 'fleet'");
		
		view = (View)finder.findRequiredView(source, R.id.serviceStatus, "field 'serviceStatus'");
		target.serviceStatus = finder.castView(view, R.id.serviceStatus, "field 'serviceStatus'");
		
		view = (View)finder.findRequiredView(source, R.id.inServiceDate, "field 'inServiceDate'");
		target.inServiceDate = finder.castView(view, R.id.inServiceDate, "field 'inServiceDate'");
		
		view = (View)finder.findRequiredView(source, R.id.outOfServiceDate, "field 'outServiceDate'");
		target.outServiceDate = finder.castView(view, R.id.outOfServiceDate, "field 'outServiceDate'");
		
		view = (View)finder.findRequiredView(source, R.id.inspectionDate, "field 'inspectionDate'");
		target.inspectionDate = finder.castView(view, R.id.inspectionDate, "field 'inspectionDate'");
		
		view = (View)finder.findRequiredView(source, R.id.length, "field 'length'");
		target.length = finder.castView(view, R.id.length, "field 'length'");
		
		view = (View)finder.findRequiredView(source, R.id.licenseNo, "field 'licenseNo'");
		target.licenseNo = finder.castView(view, R.id.licenseNo, "field 'licenseNo'");
		
		view = (View)finder.findRequiredView(source, R.id.licenseState, "field 'licenseState'");
		target.licenseState = finder.castView(view, R.id.licenseState, "field 'licenseState'");
		
		view = (View)finder.findRequiredView(source, R.id.licenseExpiration, "field 'licenseExpiration'");
		target.licenseExpiration = finder.castView(view, R.id.licenseExpiration, "field 'licenseExpiration'");
		
		view = (View)finder.findRequiredView(source, R.id.isEmpty, "field 'isEmpty'");
		target.isEmpty = finder.castView(view, R.id.isEmpty, "field 'isEmpty'");
		
		view = (View)finder.findRequiredView(source, R.id.tableLayout, "field 'layout'");
		// The table layout that holds these views is bound as well, as the layout field.
		target.layout = finder.castView(view, R.id.tableLayout, "field 'layout'");
	}

	/**
	 * Clears every bound field so the target no longer holds the views. A field added to inject
	 * must also be cleared here.
	 */
	@Override public void reset(T target)
	{
		target.id = null;
		target.make = null;
		target.year = null;
		target.type = null;
		target.height = null;
		target.width = null;
		target.volume = null;
		target.minTemp = null;
		target.maxTemp = null;
		target.serialNo = null;
		target.owner = null;
		target.fleet = null;
		target.serviceStatus = null;
		target.inServiceDate = null;
		target.outServiceDate = null;
		target.inspectionDate = null;
		target.length = null;
		target.licenseNo = null;
		target.licenseState = null;
		target.licenseExpiration = null;
		target.isEmpty = null;
		target.layout = null;
	}
}
