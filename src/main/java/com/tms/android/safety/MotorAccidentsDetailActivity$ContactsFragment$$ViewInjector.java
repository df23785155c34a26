/*
 * Binds the ten contact and police-report views of a ContactsFragment to its fields, and clears
 * them again. inject looks up each id in source through the Finder, casts the view to the field's
 * type and stores it. reset sets the same ten fields back to null. inject has to run before the
 * fragment reads any of these fields, and after reset they stay null until inject runs again.
 */
package com.tms.android.safety;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.tms.android.R;

public class MotorAccidentsDetailActivity$ContactsFragment$$ViewInjector<T extends MotorAccidentsDetailActivity.ContactsFragment> implements Injector<T> {
  /**
   * Each pair of calls first fetches the view, which fails with the quoted field name in its
   * message when the id is absent from source. It then casts the view to the declared field type,
   * failing the same way on a type mismatch. One missing or mistyped view therefore stops the
   * binding of every field after it.
   */
  @Override public void inject(Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.contact_name, "field 'editContactName'");
    target.editContactName = finder.castView(view, R.id.contact_name, "field 'editContactName'");
    view = finder.findRequiredView(source, R.id.contact_phone, "field 'editContactPhone'");
    target.editContactPhone = finder.castView(view, R.id.contact_phone, "field 'editContactPhone'");
    view = finder.findRequiredView(source, R.id.police_report, "field 'checkPoliceReport'");
    target.checkPoliceReport = finder.castView(view, R.id.police_report, "field 'checkPoliceReport'");
    view = finder.findRequiredView(source, R.id.citation_issued, "field 'checkCitationIssued'");
    target.checkCitationIssued = finder.castView(view, R.id.citation_issued, "field 'checkCitationIssued'");
    view = finder.findRequiredView(source, R.id.officers_name, "field 'editOfficersName'");
    target.editOfficersName = finder.castView(view, R.id.officers_name, "field 'editOfficersName'");
    view = finder.findRequiredView(source, R.id.badge_number, "field 'editBadgeNumber'");
    target.editBadgeNumber = finder.castView(view, R.id.badge_number, "field 'editBadgeNumber'");
    view = finder.findRequiredView(source, R.id.report_number, "field 'editReportNumber'");
    target.editReportNumber = finder.castView(view, R.id.report_number, "field 'editReportNumber'");
    view = finder.findRequiredView(source, R.id.police_dept, "field 'editPoliceDept'");
    target.editPoliceDept = finder.castView(view, R.id.police_dept, "field 'editPoliceDept'");
    // The police contact field is bound to the internal_contact id.
    view = finder.findRequiredView(source, R.id.internal_contact, "field 'editPoliceContact'");
    target.editPoliceContact = finder.castView(view, R.id.internal_contact, "field 'editPoliceContact'");
    view = finder.findRequiredView(source, R.id.police_phone, "field 'editPolicePhone'");
    target.editPolicePhone = finder.castView(view, R.id.police_phone, "field 'editPolicePhone'");
  }

  @Override public void reset(T target) {
    target.editContactName = null;
    target.editContactPhone = null;
    target.checkPoliceReport = null;
    target.checkCitationIssued = null;
    target.editOfficersName = null;
    target.editBadgeNumber = null;
    target.editReportNumber = null;
    target.editPoliceDept = null;
    target.editPoliceContact = null;
    target.editPolicePhone = null;
  }
}
