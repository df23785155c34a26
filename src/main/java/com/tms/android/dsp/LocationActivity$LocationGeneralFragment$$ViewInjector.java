/*
 * Binds the location fragment's view fields to the views of its inflated layout through
 * ButterKnife, and clears them again. inject looks up each layout id in the source, casts the view
 * to the declared type of the matching field on the target fragment, and assigns it. reset sets
 * the same fields back to null. The two methods must list the same fields, so a field added to one
 * must be added to the other.
 */
package com.tms.android.dsp;

import android.view.View;

import butterknife.ButterKnife;

import com.tms.android.R;

/**
 * The type bound ties the injector to LocationActivity.LocationGeneralFragment, so every field it
 * assigns must exist, and be reachable from this package, on that fragment class.
 */
public class LocationActivity$LocationGeneralFragment$$ViewInjector<T extends LocationActivity.LocationGeneralFragment> implements ButterKnife.Injector<T> {
  /**
   * The finder decides how source is searched, for example as a View or an Activity, so the same
   * lookups work for either kind of source; target receives every assignment.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each pair follows the same pattern: findRequiredView fails with an error naming the quoted
    // field if the id is missing from the layout, and castView then converts the view to the
    // field's declared type, naming the field again if the cast does not fit.
    view = finder.findRequiredView(source, R.id.locationGeneralTable, "field 'layoutGeneral'");
    target.layoutGeneral = finder.castView(view, R.id.locationGeneralTable, "field 'layoutGeneral'");
    view = finder.findRequiredView(source, R.id.locationHoursTable, "field 'layoutHours'");
    target.layoutHours = finder.castView(view, R.id.locationHoursTable, "field 'layoutHours'");
    // The layout id is literally "id" and it fills the fragment field also named id; the quoted
    // text is only used in error messages.
    view = finder.findRequiredView(source, R.id.id, "field 'id'");
    target.id = finder.castView(view, R.id.id, "field 'id'");
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.category, "field 'category'");
    target.category = finder.castView(view, R.id.category, "field 'category'");
    view = finder.findRequiredView(source, R.id.commodity, "field 'commodity'");
    target.commodity = finder.castView(view, R.id.commodity, "field 'commodity'");
    // From here the checkbox-style ids drop their "is" prefix on the field side, so isShipper
    // fills shipper, isTerminal fills terminal and so on, which matters when searching the
    // fragment for a field.
    view = finder.findRequiredView(source, R.id.isShipper, "field 'shipper'");
    target.shipper = finder.castView(view, R.id.isShipper, "field 'shipper'");
    view = finder.findRequiredView(source, R.id.isConsignee, "field 'consignee'");
    target.consignee = finder.castView(view, R.id.isConsignee, "field 'consignee'");
    view = finder.findRequiredView(source, R.id.isTerminal, "field 'terminal'");
    target.terminal = finder.castView(view, R.id.isTerminal, "field 'terminal'");
    view = finder.findRequiredView(source, R.id.isDistributionCenter, "field 'distributionCenter'");
    target.distributionCenter = finder.castView(view, R.id.isDistributionCenter, "field 'distributionCenter'");
    view = finder.findRequiredView(source, R.id.isDropYard, "field 'dropYard'");
    target.dropYard = finder.castView(view, R.id.isDropYard, "field 'dropYard'");
    // Unlike its neighbours, this field keeps the "is" prefix, so the id isCustomer maps to the
    // field isCustomer and not to customer.
    view = finder.findRequiredView(source, R.id.isCustomer, "field 'isCustomer'");
    target.isCustomer = finder.castView(view, R.id.isCustomer, "field 'isCustomer'");
    view = finder.findRequiredView(source, R.id.isApptRequired, "field 'apptRequired'");
    target.apptRequired = finder.castView(view, R.id.isApptRequired, "field 'apptRequired'");
    view = finder.findRequiredView(source, R.id.isTripStarter, "field 'tripStarter'");
    target.tripStarter = finder.castView(view, R.id.isTripStarter, "field 'tripStarter'");
    view = finder.findRequiredView(source, R.id.isSteamshipLine, "field 'steamshipLine'");
    target.steamshipLine = finder.castView(view, R.id.isSteamshipLine, "field 'steamshipLine'");
    view = finder.findRequiredView(source, R.id.insurance, "field 'insurance'");
    target.insurance = finder.castView(view, R.id.insurance, "field 'insurance'");
    view = finder.findRequiredView(source, R.id.fuelRegion, "field 'fuelRegion'");
    target.fuelRegion = finder.castView(view, R.id.fuelRegion, "field 'fuelRegion'");
    view = finder.findRequiredView(source, R.id.isPalletsRequired, "field 'palletsRequired'");
    target.palletsRequired = finder.castView(view, R.id.isPalletsRequired, "field 'palletsRequired'");
    // maxBalance and currentBalance are bound as views like any other field; whatever formatting
    // or parsing they need lives in the fragment, not here.
    view = finder.findRequiredView(source, R.id.maxBalance, "field 'maxBalance'");
    target.maxBalance = finder.castView(view, R.id.maxBalance, "field 'maxBalance'");
    view = finder.findRequiredView(source, R.id.currentBalance, "field 'currentBalance'");
    target.currentBalance = finder.castView(view, R.id.currentBalance, "field 'currentBalance'");
    view = finder.findRequiredView(source, R.id.loadingTime, "field 'loadingTime'");
    target.loadingTime = finder.castView(view, R.id.loadingTime, "field 'loadingTime'");
    view = finder.findRequiredView(source, R.id.unloadingTime, "field 'unloadingTime'");
    target.unloadingTime = finder.castView(view, R.id.unloadingTime, "field 'unloadingTime'");
    view = finder.findRequiredView(source, R.id.loadUnloadParameter, "field 'loadUnloadParameter'");
    target.loadUnloadParameter = finder.castView(view, R.id.loadUnloadParameter, "field 'loadUnloadParameter'");
    view = finder.findRequiredView(source, R.id.loadUnloadCount, "field 'loadUnloadCount'");
    target.loadUnloadCount = finder.castView(view, R.id.loadUnloadCount, "field 'loadUnloadCount'");
    view = finder.findRequiredView(source, R.id.isExclude, "field 'exclude'");
    target.exclude = finder.castView(view, R.id.isExclude, "field 'exclude'");
    // Opening and closing hours are bound in pairs per day, Sunday through Saturday, fourteen
    // fields in all; all of them must exist in the layout because every lookup is required.
    view = finder.findRequiredView(source, R.id.sundayOpen, "field 'sundayOpen'");
    target.sundayOpen = finder.castView(view, R.id.sundayOpen, "field 'sundayOpen'");
    view = finder.findRequiredView(source, R.id.sundayClose, "field 'sundayClose'");
    target.sundayClose = finder.castView(view, R.id.sundayClose, "field 'sundayClose'");
    view = finder.findRequiredView(source, R.id.mondayOpen, "field 'mondayOpen'");
    target.mondayOpen = finder.castView(view, R.id.mondayOpen, "field 'mondayOpen'");
    view = finder.findRequiredView(source, R.id.mondayClose, "field 'mondayClose'");
    target.mondayClose = finder.castView(view, R.id.mondayClose, "field 'mondayClose'");
    view = finder.findRequiredView(source, R.id.tuesdayOpen, "field 'tuesdayOpen'");
    target.tuesdayOpen = finder.castView(view, R.id.tuesdayOpen, "field 'tuesdayOpen'");
    view = finder.findRequiredView(source, R.id.tuesdayClose, "field 'tuesdayClose'");
    target.tuesdayClose = finder.castView(view, R.id.tuesdayClose, "field 'tuesdayClose'");
    view = finder.findRequiredView(source, R.id.wednesdayOpen, "field 'wednesdayOpen'");
    target.wednesdayOpen = finder.castView(view, R.id.wednesdayOpen, "field 'wednesdayOpen'");
    view = finder.findRequiredView(source, R.id.wednesdayClose, "field 'wednesdayClose'");
    target.wednesdayClose = finder.castView(view, R.id.wednesdayClose, "field 'wednesdayClose'");
    view = finder.findRequiredView(source, R.id.thursdayOpen, "field 'thursdayOpen'");
    target.thursdayOpen = finder.castView(view, R.id.thursdayOpen, "field 'thursdayOpen'");
    view = finder.findRequiredView(source, R.id.thursdayClose, "field 'thursdayClose'");
    target.thursdayClose = finder.castView(view, R.id.thursdayClose, "field 'thursdayClose'");
    view = finder.findRequiredView(source, R.id.fridayOpen, "field 'fridayOpen'");
    target.fridayOpen = finder.castView(view, R.id.fridayOpen, "field 'fridayOpen'");
    view = finder.findRequiredView(source, R.id.fridayClose, "field 'fridayClose'");
    target.fridayClose = finder.castView(view, R.id.fridayClose, "field 'fridayClose'");
    view = finder.findRequiredView(source, R.id.saturdayOpen, "field 'saturdayOpen'");
    target.saturdayOpen = finder.castView(view, R.id.saturdayOpen, "field 'saturdayOpen'");
    view = finder.findRequiredView(source, R.id.saturdayClose, "field 'saturdayClose'");
    target.saturdayClose = finder.castView(view, R.id.saturdayClose, "field 'saturdayClose'");
    // Address lines and the csz field fill the address part of the same layout.
    view = finder.findRequiredView(source, R.id.addr1, "field 'addr1'");
    target.addr1 = finder.castView(view, R.id.addr1, "field 'addr1'");
    view = finder.findRequiredView(source, R.id.addr2, "field 'addr2'");
    target.addr2 = finder.castView(view, R.id.addr2, "field 'addr2'");
    view = finder.findRequiredView(source, R.id.csz, "field 'csz'");
    target.csz = finder.castView(view, R.id.csz, "field 'csz'");
    view = finder.findRequiredView(source, R.id.customerId, "field 'customerId'");
    target.customerId = finder.castView(view, R.id.customerId, "field 'customerId'");
    // The layout id salesperson fills the field salespersonId, one of the few places where the id
    // and the field name differ by more than a prefix.
    view = finder.findRequiredView(source, R.id.salesperson, "field 'salespersonId'");
    target.salespersonId = finder.castView(view, R.id.salesperson, "field 'salespersonId'");
    view = finder.findRequiredView(source, R.id.isProspect, "field 'isProspect'");
    target.isProspect = finder.castView(view, R.id.isProspect, "field 'isProspect'");
    view = finder.findRequiredView(source, R.id.isCustomsBroker, "field 'isCustomsBroker'");
    target.isCustomsBroker = finder.castView(view, R.id.isCustomsBroker, "field 'isCustomsBroker'");
    view = finder.findRequiredView(source, R.id.isManualExchangePosting, "field 'isManualExchangePosting'");
    target.isManualExchangePosting = finder.castView(view, R.id.isManualExchangePosting, "field 'isManualExchangePosting'");
  }

  /**
   * Clears every reference that inject set, in the same order, so the fragment keeps no views
   * after reset; any field read after this call is null until inject runs again.
   */
  @Override public void reset(T target) {
    target.layoutGeneral = null;
    target.layoutHours = null;
    target.id = null;
    target.name = null;
    target.category = null;
    target.commodity = null;
    target.shipper = null;
    target.consignee = null;
    target.terminal = null;
    target.distributionCenter = null;
    target.dropYard = null;
    target.isCustomer = null;
    target.apptRequired = null;
    target.tripStarter = null;
    target.steamshipLine = null;
    target.insurance = null;
    target.fuelRegion = null;
    target.palletsRequired = null;
    target.maxBalance = null;
    target.currentBalance = null;
    target.loadingTime = null;
    target.unloadingTime = null;
    target.loadUnloadParameter = null;
    target.loadUnloadCount = null;
    target.exclude = null;
    target.sundayOpen = null;
    target.sundayClose = null;
    target.mondayOpen = null;
    target.mondayClose = null;
    target.tuesdayOpen = null;
    target.tuesdayClose = null;
    target.wednesdayOpen = null;
    target.wednesdayClose = null;
    target.thursdayOpen = null;
    target.thursdayClose = null;
    target.fridayOpen = null;
    target.fridayClose = null;
    target.saturdayOpen = null;
    target.saturdayClose = null;
    target.addr1 = null;
    target.addr2 = null;
    target.csz = null;
    target.customerId = null;
    target.salespersonId = null;
    target.isProspect = null;
    target.isCustomsBroker = null;
    target.isManualExchangePosting = null;
  }
}
