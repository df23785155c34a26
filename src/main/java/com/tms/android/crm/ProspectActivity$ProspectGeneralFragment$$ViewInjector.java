/*
 * Attaches the widgets of the general prospect form to a ProspectGeneralFragment and later clears
 * them. inject resolves each layout id under source, casts the view to the field's type and
 * assigns it. reset nulls the same fields so the view tree can be released. Every id is required,
 * so the layout and this list of fields must change together.
 */
package com.tms.android.crm;

import android.view.View;

import butterknife.ButterKnife;

import com.tms.android.R;

/**
 * Generic over T so that subclasses of ProspectGeneralFragment reuse the same bindings. All
 * assignments go straight to the fragment's non-private fields.
 */
public class ProspectActivity$ProspectGeneralFragment$$ViewInjector<T extends ProspectActivity.ProspectGeneralFragment> implements ButterKnife.Injector<T> {

	@Override
	public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.tableLayout, "field 'tableLayout'");
		target.tableLayout = finder.castView(view, R.id.tableLayout, "field 'tableLayout'");
		// The id is literally R.id.id, and it feeds editId. Its quoted name appears only in the
		// failure message.
		view = finder.findRequiredView(source, R.id.id, "field 'editId'");
		target.editId = finder.castView(view, R.id.id, "field 'editId'");
		view = finder.findRequiredView(source, R.id.name, "field 'editName'");
		target.editName = finder.castView(view, R.id.name, "field 'editName'");
		view = finder.findRequiredView(source, R.id.addr1, "field 'editAddr1'");
		target.editAddr1 = finder.castView(view, R.id.addr1, "field 'editAddr1'");
		view = finder.findRequiredView(source, R.id.addr2, "field 'editAddr2'");
		target.editAddr2 = finder.castView(view, R.id.addr2, "field 'editAddr2'");
		// R.id.csz is bound to editCSZ. Both names are used as they stand, and renaming one side
		// means updating this pair and the matching reset line.
		view = finder.findRequiredView(source, R.id.csz, "field 'editCSZ'");
		target.editCSZ = finder.castView(view, R.id.csz, "field 'editCSZ'");
		view = finder.findRequiredView(source, R.id.zone, "field 'editZone'");
		target.editZone = finder.castView(view, R.id.zone, "field 'editZone'");
		view = finder.findRequiredView(source, R.id.primary_contact, "field 'editPrimaryContact'");
		target.editPrimaryContact = finder.castView(view, R.id.primary_contact, "field 'editPrimaryContact'");
		view = finder.findRequiredView(source, R.id.main_phone, "field 'editMainPhone'");
		target.editMainPhone = finder.castView(view, R.id.main_phone, "field 'editMainPhone'");
		view = finder.findRequiredView(source, R.id.website, "field 'editWebsite'");
		target.editWebsite = finder.castView(view, R.id.website, "field 'editWebsite'");
		view = finder.findRequiredView(source, R.id.market_plan_date, "field 'editMarketPlanDate'");
		target.editMarketPlanDate = finder.castView(view, R.id.market_plan_date, "field 'editMarketPlanDate'");
		// spinTypeOf is the only spin field in this form. castView checks the found view against
		// that field's declared type, in the same way as the edit fields.
		view = finder.findRequiredView(source, R.id.type_of, "field 'spinTypeOf'");
		target.spinTypeOf = finder.castView(view, R.id.type_of, "field 'spinTypeOf'");
		view = finder.findRequiredView(source, R.id.conversion_date, "field 'editConversionDate'");
		target.editConversionDate = finder.castView(view, R.id.conversion_date, "field 'editConversionDate'");
		view = finder.findRequiredView(source, R.id.prospect_type, "field 'editProspectType'");
		target.editProspectType = finder.castView(view, R.id.prospect_type, "field 'editProspectType'");
		view = finder.findRequiredView(source, R.id.sales_status, "field 'editSalesStatus'");
		target.editSalesStatus = finder.castView(view, R.id.sales_status, "field 'editSalesStatus'");
		view = finder.findRequiredView(source, R.id.category, "field 'editCategory'");
		target.editCategory = finder.castView(view, R.id.category, "field 'editCategory'");
		view = finder.findRequiredView(source, R.id.salesperson, "field 'editSalesperson'");
		target.editSalesperson = finder.castView(view, R.id.salesperson, "field 'editSalesperson'");
		view = finder.findRequiredView(source, R.id.sales_manager, "field 'editSalesManager'");
		target.editSalesManager = finder.castView(view, R.id.sales_manager, "field 'editSalesManager'");
		view = finder.findRequiredView(source, R.id.operations_user, "field 'editOperationsUser'");
		target.editOperationsUser = finder.castView(view, R.id.operations_user, "field 'editOperationsUser'");
		// The field name editBridgeId does not match its id bridge_acct. This line is the only
		// link between them, so a rename must keep this pairing.
		view = finder.findRequiredView(source, R.id.bridge_acct, "field 'editBridgeId'");
		target.editBridgeId = finder.castView(view, R.id.bridge_acct, "field 'editBridgeId'");
		view = finder.findRequiredView(source, R.id.marketing_plan, "field 'editMarketingPlan'");
		target.editMarketingPlan = finder.castView(view, R.id.marketing_plan, "field 'editMarketingPlan'");
	}

	@Override
	public void reset(T target) {
		target.tableLayout = null;
		target.editId = null;
		target.editName = null;
		target.editAddr1 = null;
		target.editAddr2 = null;
		target.editCSZ = null;
		target.editZone = null;
		target.editPrimaryContact = null;
		target.editMainPhone = null;
		target.editWebsite = null;
		target.editMarketPlanDate = null;
		target.spinTypeOf = null;
		target.editConversionDate = null;
		target.editProspectType = null;
		target.editSalesStatus = null;
		target.editCategory = null;
		target.editSalesperson = null;
		target.editSalesManager = null;
		target.editOperationsUser = null;
		target.editBridgeId = null;
		target.editMarketingPlan = null;
	}
}
