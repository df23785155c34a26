/*
 * A serializable holder for the next logistics load tender's settings: auto-send flag,
 * must-respond-by date, carrier pay flag, purpose description and error text. getNextTenderInfo
 * builds an instance from the server's response for a movement and an optional carrier.
 * getAutoSendQueryString turns an instance plus a movement into the path-and-query suffix for an
 * auto-send call. Dates are converted in and out through a per-instance DataFormatter.
 */
package com.tms.android.edi;

import android.content.Context;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowMovement;
import com.tms.android.parsers.EdiLogisticsTenderInfoParser;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Date;

public class EdiLogisticsTenderInfo implements Serializable, Cloneable {

  private static final long serialVersionUID = -5423990608434886422L;
  /**
   * Purpose codes compared with equals against the purpose passed to getAutoSendQueryString; only
   * CANCEL changes the query built.
   */
  public static String PURPOSE_CANCEL = "CANCEL";
  public static String PURPOSE_CHANGE = "CHANGE";
  public static String PURPOSE_ORIGINAL = "ORIGINAL";

  private DataFormatter formatter = new DataFormatter(); 
  private boolean autoSendTender;
  private Date mustRespondByDate;
  private boolean sendsCarrierPay;
  private String purposeDescr;
  private String error;

  public boolean isAutoSendTender() {
    return autoSendTender;
  }

  public void setAutoSendTender(boolean autoSendTender) {
    this.autoSendTender = autoSendTender;
  }

  public Date getMustRespondByDate() {
    return mustRespondByDate;
  }
  
  /**
   * Formats the stored date through the instance formatter; the false argument is passed through
   * to dateOutConvert unchanged.
   */
  public String getMustRespondByDateAsString() {
    return formatter.dateOutConvert(mustRespondByDate, false);
  }

  /**
   * Parses a date string with the formatter, so the string and Date setters both end up storing a
   * Date.
   */
  public void setMustRespondByDate(String mustRespondByDate) {
    this.mustRespondByDate = formatter.dateConvert(mustRespondByDate);
  }
  

  public void setMustRespondByDate(Date mustRespondByDate) {
    this.mustRespondByDate = mustRespondByDate;
  }

  public boolean isSendsCarrierPay() {
    return sendsCarrierPay;
  }

  public void setSendsCarrierPay(boolean sendsCarrierPay) {
    this.sendsCarrierPay = sendsCarrierPay;
  }

  public String getPurposeDescr() {
    return purposeDescr;
  }

  public void setPurposeDescr(String purposeDescr) {
    this.purposeDescr = purposeDescr;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  @Override
  public Object clone() {
    Object clone;
    try{
      clone = super.clone();
    }
    catch(CloneNotSupportedException e){
      clone = null;
      Log.e(Util.getTag(), "Unable to clone load tender info record.");
    }
    return clone;
  }

  /**
   * Starts with the movement id and appends the XML-formatted, URL-encoded respond-by date. Then
   * sendOnlyIfAuto=true is added when isAutomatic is set, and the movement's override_payee_id is
   * added as carrierId for a CANCEL purpose. For example, id 123, automatic, purpose CHANGE gives
   * "123?&mustRespondByDate=<encoded date>&sendOnlyIfAuto=true".
   */
  public String getAutoSendQueryString(RowMovement move, String purpose, boolean isAutomatic) {
    StringBuilder sb = new StringBuilder(move.getString("id"));

    sb.append("?&mustRespondByDate=").append(URLEncoder.encode(String.valueOf(DataFormatter.dateXmlConvert(getMustRespondByDate()))));
    if (isAutomatic) {
      sb.append("&sendOnlyIfAuto=true");
    }
    if (EdiLogisticsTenderInfo.PURPOSE_CANCEL.equals(purpose)) {
      sb.append("&carrierId=").append(move.getString("override_payee_id"));
    }
    return sb.toString();
  }

  /**
   * Calls getNextTenderInfo for the movement id and returns the first parsed record, or null when
   * the body is empty or parsing throws.
   */
  public static EdiLogisticsTenderInfo getNextTenderInfo(Context context, RowMovement move, String carrierId) {
    StringBuilder sb = new StringBuilder(move.getString("id"));
    // The carrierId query parameter is added only for a non-empty carrier; otherwise the path ends
    // at the movement id.
    if (!Util.isEmptyString(carrierId)) {
      sb.append("?carrierId=").append(carrierId);
    }
    HttpRequest request = TmsHttpRequest.get(context,
        "/carrierDispatch/logisticsTender/getNextTenderInfo/" + sb.toString(), null);
    EdiLogisticsTenderInfo loadTenderInfo;
    if (request.isBodyEmpty()) {
      loadTenderInfo = null;
    }
    else {
      EdiLogisticsTenderInfoParser ltiParser = new EdiLogisticsTenderInfoParser();
      try {
        loadTenderInfo = ltiParser.parseDataSet(request.body()).get(0);
      }
      catch (Exception e) {
        loadTenderInfo = null;
        Log.d(Util.getTag(context), "Unable to get load tender info.");
      }
    }
    return loadTenderInfo;
  }
}
