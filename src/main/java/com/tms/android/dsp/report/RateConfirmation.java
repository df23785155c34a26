/*
 * Holds the rate confirmation defaults the server returns for one movement (company, template,
 * movement, carrier, contact, memo and the fax/email/print choices). RateConfirmationParser fills
 * one object and clones it per record; RateConfirmationSendActivity reads the contact fields and
 * the memo to pre-fill its form.
 */
package com.tms.android.dsp.report;

import android.util.Log;

import com.tms.android.lib.Util;

public class RateConfirmation implements Cloneable {

	private String companyId;
	private int templateNumber;
	private String movementId;
	private String carrierId;
	private String contactName;
	private String contactEmail;
	private String contactFax;
	private String contactId;
	private String memo;
	private boolean sendFax;
	private boolean sendEmail;
	private boolean print;

	// Get/Set methods
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public void setTemplateNumber(int templateNumber) {
		this.templateNumber = templateNumber;
	}

	public void setMovementId(String movementId) {
		this.movementId = movementId;
	}

	public void setCarrierId(String carrierId) {
		this.carrierId = carrierId;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public String getContactFax() {
		return contactFax;
	}

	public void setContactFax(String contactFax) {
		this.contactFax = contactFax;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setSendFax(boolean sendFax) {
		this.sendFax = sendFax;
	}

	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}

	public void setPrint(boolean print) {
		this.print = print;
	}

	/**
	 * Shallow copy; every field is a String, int or boolean, so the copy is independent of the
	 * object the parser keeps refilling. If cloning fails, it logs and returns null.
	 */
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch(CloneNotSupportedException e) {
			Log.e(Util.getTag(), "Unable to clone rate confirmation.");
		}
		return o;
	}
}
