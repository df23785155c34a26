/*
 * Binds the carrier general fragment's form widgets into a CarrierGeneralFragment and nulls them
 * again on reset. The widgets include plain text edits, geocoded address and city edits, a phone
 * edit, currency and date edits, spinners, a checkbox, and the enclosing TableLayout. inject finds
 * each widget by resource id through the Finder, casts it explicitly to the field's declared type,
 * and stores it on the target. This injector attaches no listeners, so it only does binding. reset
 * clears the same 25 fields that inject sets.
 */
package com.tms.android.drs;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import butterknife.ButterKnife;

import com.tms.android.R;
import com.tms.android.lib.views.CurrencyEdit;
import com.tms.android.lib.views.DateEdit;
import com.tms.android.lib.views.GeocodedCityEdit;
import com.tms.android.lib.views.GeocodedEdit;
import com.tms.android.lib.views.PhoneNumberEdit;

/**
 * T is bounded by the nested fragment class, so the fragment's fields must stay non-private for
 * these direct assignments to compile.
 */
public class CarrierActivity$CarrierGeneralFragment$$ViewInjector<T extends CarrierActivity.CarrierGeneralFragment> implements ButterKnife.Injector<T> {
  /**
   * source is passed unchanged to every Finder call; each lookup throws with its description
   * string if the id is missing from it.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Resource ids and field names do not always match, for example name feeds carrierName; the
    // description uses the field name, so errors point at the field.
    view = finder.findRequiredView(source, R.id.id, "field 'carrierId'");
    target.carrierId = (EditText) finder.castView(view, R.id.id, "field 'carrierId'");
    view = finder.findRequiredView(source, R.id.name, "field 'carrierName'");
    target.carrierName = (EditText) finder.castView(view, R.id.name, "field 'carrierName'");
    view = finder.findRequiredView(source, R.id.legalName, "field 'legalName'");
    target.legalName = (EditText) finder.castView(view, R.id.legalName, "field 'legalName'");
    view = finder.findRequiredView(source, R.id.addr1, "field 'addr1'");
    // castView checks the view against the field type; if a layout declares a plain EditText here
    // instead of a GeocodedEdit, injection fails with this description.
    target.addr1 = (GeocodedEdit) finder.castView(view, R.id.addr1, "field 'addr1'");
    view = finder.findRequiredView(source, R.id.addr2, "field 'addr2'");
    target.addr2 = (GeocodedEdit) finder.castView(view, R.id.addr2, "field 'addr2'");
    view = finder.findRequiredView(source, R.id.csz, "field 'csz'");
    // The combined city/state/zip entry binds to a GeocodedCityEdit, kept separate from the three
    // search fields below.
    target.csz = (GeocodedCityEdit) finder.castView(view, R.id.csz, "field 'csz'");
    view = finder.findRequiredView(source, R.id.phone, "field 'phone'");
    target.phone = (PhoneNumberEdit) finder.castView(view, R.id.phone, "field 'phone'");
    // status is a Spinner, so its value comes from a selection rather than typed text.
    view = finder.findRequiredView(source, R.id.status, "field 'status'");
    target.status = (Spinner) finder.castView(view, R.id.status, "field 'status'");
    view = finder.findRequiredView(source, R.id.advance, "field 'advance'");
    target.advance = (CheckBox) finder.castView(view, R.id.advance, "field 'advance'");
    view = finder.findRequiredView(source, R.id.dotNumber, "field 'dotNumber'");
    target.dotNumber = (EditText) finder.castView(view, R.id.dotNumber, "field 'dotNumber'");
    view = finder.findRequiredView(source, R.id.mcNumber, "field 'mcNumber'");
    target.mcNumber = (EditText) finder.castView(view, R.id.mcNumber, "field 'mcNumber'");
    // searchCity, searchState and searchZip are three separate EditTexts, distinct from the csz
    // widget above.
    view = finder.findRequiredView(source, R.id.searchCity, "field 'searchCity'");
    target.searchCity = (EditText) finder.castView(view, R.id.searchCity, "field 'searchCity'");
    view = finder.findRequiredView(source, R.id.searchState, "field 'searchState'");
    target.searchState = (EditText) finder.castView(view, R.id.searchState, "field 'searchState'");
    view = finder.findRequiredView(source, R.id.searchZip, "field 'searchZip'");
    target.searchZip = (EditText) finder.castView(view, R.id.searchZip, "field 'searchZip'");
    view = finder.findRequiredView(source, R.id.liabilityAmount, "field 'liabilityAmount'");
    // Insurance amounts bind to CurrencyEdit and their dates to DateEdit; the liability, cargo and
    // hazmat groups each pair an amount or number with a date.
    target.liabilityAmount = (CurrencyEdit) finder.castView(view, R.id.liabilityAmount, "field 'liabilityAmount'");
    // The id is used as spelled in the resources; the field and description use
    // liabilityExpireDate.
    view = finder.findRequiredView(source, R.id.liabiltyExpireDate, "field 'liabilityExpireDate'");
    target.liabilityExpireDate = (DateEdit) finder.castView(view, R.id.liabiltyExpireDate, "field 'liabilityExpireDate'");
    view = finder.findRequiredView(source, R.id.cargoAmount, "field 'cargoInsAmount'");
    target.cargoInsAmount = (CurrencyEdit) finder.castView(view, R.id.cargoAmount, "field 'cargoInsAmount'");
    view = finder.findRequiredView(source, R.id.cargoRenewDate, "field 'cargoRenewDate'");
    target.cargoRenewDate = (DateEdit) finder.castView(view, R.id.cargoRenewDate, "field 'cargoRenewDate'");
    view = finder.findRequiredView(source, R.id.hazmatCertNumber, "field 'hazmatCertNumber'");
    target.hazmatCertNumber = (EditText) finder.castView(view, R.id.hazmatCertNumber, "field 'hazmatCertNumber'");
    view = finder.findRequiredView(source, R.id.hazmatExpireDate, "field 'hazmatExpireDate'");
    target.hazmatExpireDate = (DateEdit) finder.castView(view, R.id.hazmatExpireDate, "field 'hazmatExpireDate'");
    // The four rating and authority Spinners follow; each is cast like the others and must be a
    // Spinner in the layout.
    view = finder.findRequiredView(source, R.id.safetyRating, "field 'safetyRating'");
    target.safetyRating = (Spinner) finder.castView(view, R.id.safetyRating, "field 'safetyRating'");
    view = finder.findRequiredView(source, R.id.brokerageAuthStatus, "field 'brokerAuthStatus'");
    target.brokerAuthStatus = (Spinner) finder.castView(view, R.id.brokerageAuthStatus, "field 'brokerAuthStatus'");
    view = finder.findRequiredView(source, R.id.commonAuthStatus, "field 'commonAuthStatus'");
    target.commonAuthStatus = (Spinner) finder.castView(view, R.id.commonAuthStatus, "field 'commonAuthStatus'");
    view = finder.findRequiredView(source, R.id.contractAuthStatus, "field 'contractAuthStatus'");
    target.contractAuthStatus = (Spinner) finder.castView(view, R.id.contractAuthStatus, "field 'contractAuthStatus'");
    // The table containing the form is bound last, under the field name layout.
    view = finder.findRequiredView(source, R.id.tableLayout, "field 'layout'");
    target.layout = (TableLayout) finder.castView(view, R.id.tableLayout, "field 'layout'");
  }

  /**
   * Nulls all 25 fields set in inject, so the fragment must not use these widgets again until
   * inject runs.
   */
  @Override public void reset(T target) {
    target.carrierId = null;
    target.carrierName = null;
    target.legalName = null;
    target.addr1 = null;
    target.addr2 = null;
    target.csz = null;
    target.phone = null;
    target.status = null;
    target.advance = null;
    target.dotNumber = null;
    target.mcNumber = null;
    target.searchCity = null;
    target.searchState = null;
    target.searchZip = null;
    target.liabilityAmount = null;
    target.liabilityExpireDate = null;
    target.cargoInsAmount = null;
    target.cargoRenewDate = null;
    target.hazmatCertNumber = null;
    target.hazmatExpireDate = null;
    target.safetyRating = null;
    target.brokerAuthStatus = null;
    target.commonAuthStatus = null;
    target.contractAuthStatus = null;
    target.layout = null;
  }
}
