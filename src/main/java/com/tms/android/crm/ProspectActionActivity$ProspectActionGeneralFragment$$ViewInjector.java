/*
 * Attaches the widgets of a prospect action form to the fields of a ProspectActionGeneralFragment,
 * and detaches them again. inject goes through each layout id in turn: it finds the view under the
 * given source through the ButterKnife Finder, casts it to the type of the field, and stores it on
 * the target. reset sets the same fields to null, so the fragment stops holding views once they
 * are released. inject needs the layout with all these ids to exist already. The two methods must
 * keep the same list of fields.
 */
package com.tms.android.crm;

import android.view.View;

import butterknife.ButterKnife;

import com.tms.android.R;

/**
 * The bound on T lets this injector serve ProspectActionGeneralFragment or any subclass, because
 * every assignment touches only fields declared on that fragment. Those fields must be reachable
 * from this package for the direct writes to compile.
 */
public class ProspectActionActivity$ProspectActionGeneralFragment$$ViewInjector<T extends ProspectActionActivity.ProspectActionGeneralFragment> implements ButterKnife.Injector<T> {

	@Override
	public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.tableLayout, "field 'tableLayout'");
		// castView returns whatever type the assignment expects. So if a layout puts a widget of a
		// different class under an id, this fails here, naming the field, instead of at the view's
		// first use.
		target.tableLayout = finder.castView(view, R.id.tableLayout, "field 'tableLayout'");
		view = finder.findRequiredView(source, R.id.prospectId, "field 'editProspectId'");
		target.editProspectId = finder.castView(view, R.id.prospectId, "field 'editProspectId'");
		view = finder.findRequiredView(source, R.id.prospectName, "field 'editProspectName'");
		target.editProspectName = finder.castView(view, R.id.prospectName, "field 'editProspectName'");
		view = finder.findRequiredView(source, R.id.contact, "field 'editContact'");
		target.editContact = finder.castView(view, R.id.contact, "field 'editContact'");
		view = finder.findRequiredView(source, R.id.phone, "field 'editPhone'");
		target.editPhone = finder.castView(view, R.id.phone, "field 'editPhone'");
		view = finder.findRequiredView(source, R.id.email, "field 'editEmail'");
		target.editEmail = finder.castView(view, R.id.email, "field 'editEmail'");
		view = finder.findRequiredView(source, R.id.opportunityId, "field 'editOpportunity'");
		target.editOpportunity = finder.castView(view, R.id.opportunityId, "field 'editOpportunity'");
		view = finder.findRequiredView(source, R.id.value, "field 'editValue'");
		target.editValue = finder.castView(view, R.id.value, "field 'editValue'");
		view = finder.findRequiredView(source, R.id.confidenceLevel, "field 'editConfidenceLevel'");
		target.editConfidenceLevel = finder.castView(view, R.id.confidenceLevel, "field 'editConfidenceLevel'");
		// spinStatus, spinPriority and spinNextAction go through the same find-and-cast steps as
		// the edit fields. Their declared types on the fragment decide what castView checks them
		// against.
		view = finder.findRequiredView(source, R.id.status, "field 'spinStatus'");
		target.spinStatus = finder.castView(view, R.id.status, "field 'spinStatus'");
		view = finder.findRequiredView(source, R.id.activityId, "field 'editActivity'");
		target.editActivity = finder.castView(view, R.id.activityId, "field 'editActivity'");
		view = finder.findRequiredView(source, R.id.descr, "field 'editDescription'");
		target.editDescription = finder.castView(view, R.id.descr, "field 'editDescription'");
		view = finder.findRequiredView(source, R.id.dateDue, "field 'editDueDate'");
		target.editDueDate = finder.castView(view, R.id.dateDue, "field 'editDueDate'");
		view = finder.findRequiredView(source, R.id.callLength, "field 'editCallLength'");
		target.editCallLength = finder.castView(view, R.id.callLength, "field 'editCallLength'");
		view = finder.findRequiredView(source, R.id.priority, "field 'spinPriority'");
		target.spinPriority = finder.castView(view, R.id.priority, "field 'spinPriority'");
		// R.id.salesperson is also used by the prospect form's injector. Lookups are scoped to the
		// view tree under source, so both forms can reuse the id as long as each layout holds
		// exactly one view with it.
		view = finder.findRequiredView(source, R.id.salesperson, "field 'editSalesperson'");
		target.editSalesperson = finder.castView(view, R.id.salesperson, "field 'editSalesperson'");
		view = finder.findRequiredView(source, R.id.operationsUserId, "field 'editOperationsUser'");
		target.editOperationsUser = finder.castView(view, R.id.operationsUserId, "field 'editOperationsUser'");
		view = finder.findRequiredView(source, R.id.activityCompleted, "field 'editActivityCompleted'");
		target.editActivityCompleted = finder.castView(view, R.id.activityCompleted, "field 'editActivityCompleted'");
		view = finder.findRequiredView(source, R.id.nextAction, "field 'spinNextAction'");
		target.spinNextAction = finder.castView(view, R.id.nextAction, "field 'spinNextAction'");
		view = finder.findRequiredView(source, R.id.nextActivity, "field 'editNextActivity'");
		target.editNextActivity = finder.castView(view, R.id.nextActivity, "field 'editNextActivity'");
		view = finder.findRequiredView(source, R.id.nextActivityDate, "field 'editNextActivityDate'");
		target.editNextActivityDate = finder.castView(view, R.id.nextActivityDate, "field 'editNextActivityDate'");
		// objection1 and objection2 are separate ids, and each must exist in the layout. Dropping
		// either one makes inject throw at that step.
		view = finder.findRequiredView(source, R.id.objection1, "field 'editObjection1'");
		target.editObjection1 = finder.castView(view, R.id.objection1, "field 'editObjection1'");
		view = finder.findRequiredView(source, R.id.objection2, "field 'editObjection2'");
		target.editObjection2 = finder.castView(view, R.id.objection2, "field 'editObjection2'");
	}

	@Override
	public void reset(T target) {
		target.tableLayout = null;
		target.editProspectId = null;
		target.editProspectName = null;
		target.editContact = null;
		target.editPhone = null;
		target.editEmail = null;
		target.editOpportunity = null;
		target.editValue = null;
		target.editConfidenceLevel = null;
		target.spinStatus = null;
		target.editActivity = null;
		target.editDescription = null;
		target.editDueDate = null;
		target.editCallLength = null;
		target.spinPriority = null;
		target.editSalesperson = null;
		target.editOperationsUser = null;
		target.editActivityCompleted = null;
		target.spinNextAction = null;
		target.editNextActivity = null;
		target.editNextActivityDate = null;
		target.editObjection1 = null;
		target.editObjection2 = null;
	}
}
