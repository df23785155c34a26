/*
 * Holds one preassignment record: move, order and company ids, scheduled arrival and delivery,
 * origin and destination text, driver, tractor and trailer ids, empty and loaded distances, and
 * two flags. Most setters take strings and convert them: dates through a DataFormatter, distances
 * through BigDecimal, flags through Boolean.parseBoolean. The date getters convert back to text
 * through the same formatter, and the flags also have "Yes"/"No" getters. clone gives a shallow
 * copy.
 */
package com.tms.android.lib.models;

import android.util.Log;

import com.tms.android.lib.DataFormatter;
import com.tms.android.lib.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class Preassignment implements Cloneable, Serializable {
	private static final long serialVersionUID = -1925816551465881831L;

	/**
	 * Starts at 0 until set.
	 */
	private int sequence;
	private String moveId;
	private String orderId;
	private String companyId;

	private Date scheduledArrival;
	private Date scheduledDelivery;

	private String originCityStateZip;
	private String destCityStateZip;
	private String driverId;
	private String trailerId;
	private String tractorId;

	private BigDecimal emptyDistance;
	private BigDecimal loadedDistance;

	private boolean isAccepted;
	private boolean isZmitted;

	/**
	 * Created in the constructor and used by every date getter and setter, so a Preassignment
	 * built another way has no formatter.
	 */
	private DataFormatter formatter;

	public Preassignment() {
		formatter = new DataFormatter();
	}
	
	//*****************************************************************
	// Getters and Setters.
	//*****************************************************************

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	
	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getMoveId() {
		return moveId;
	}

	public void setMoveId(String moveId) {
		this.moveId = moveId;
	}

	/**
	 * The date is stored as a Date and returned as text, so a set followed by a get round-trips
	 * only as far as DataFormatter's input and output formats agree.
	 */
	public String getScheduledArrival() {
		return formatter.dateOutConvert(scheduledArrival, false);
	}

	public void setScheduledArrival(String scheduledArrival) {
		this.scheduledArrival = formatter.dateConvert(scheduledArrival);
	}

	public String getScheduledDelivery() {
		return formatter.dateOutConvert(scheduledDelivery, false);
	}

	public void setScheduledDelivery(String scheduledDelivery) {
		this.scheduledDelivery = formatter.dateConvert(scheduledDelivery);
	}

	public String getOriginCityStateZip() {
		return originCityStateZip;
	}

	public void setOriginCityStateZip(String originCityStateZip) {
		this.originCityStateZip = originCityStateZip;
	}

	public String getDestCityStateZip() {
		return destCityStateZip;
	}

	public void setDestCityStateZip(String destCityStateZip) {
		this.destCityStateZip = destCityStateZip;
	}

	public String getDriverId() {
		return driverId;
	}

	public void setDriverId(String driverId) {
		this.driverId = driverId;
	}

	public String getTrailerId() {
		return trailerId;
	}

	public void setTrailerId(String trailerId) {
		this.trailerId = trailerId;
	}

	public String getTractorId() {
		return tractorId;
	}

	public void setTractorId(String tractorId) {
		this.tractorId = tractorId;
	}

	public BigDecimal getEmptyDistance() {
		return emptyDistance;
	}

	/**
	 * new BigDecimal throws NumberFormatException on text like "12 mi" and NullPointerException on
	 * null. For example "12.5" stores 12.5.
	 */
	public void setEmptyDistance(String emptyDistance) {
		this.emptyDistance = new BigDecimal(emptyDistance);
	}

	public BigDecimal getLoadedDistance() {
		return loadedDistance;
	}

	public void setLoadedDistance(String loadedDistance) {
		this.loadedDistance = new BigDecimal(loadedDistance);
	}

	public boolean isAccepted() {
		return isAccepted;
	}

	/**
	 * Only "true" in any case gives true. Inputs such as "Yes", "1" or null give false.
	 */
	public void setAccepted(String isAccepted) {
		this.isAccepted = Boolean.parseBoolean(isAccepted);
	}
	public String getIsAcceptedAsString() {
		return isAccepted ? "Yes" : "No";
	}

	public boolean isZmitted() {
		return isZmitted;
	}

	/**
	 * Parsed the same way as setAccepted, so only "true" in any case sets the flag.
	 */
	public void setZmitted(String isZmitted) {
		this.isZmitted = Boolean.parseBoolean(isZmitted);
	}

	public String getIsZmittedAsString() {
		return isZmitted ? "Yes" : "No";
	}

	//************************************************
	// Cloneable interface
	//************************************************
	
	@Override
	public Object clone() {
		Object obj = null;

		try {
			obj = super.clone();
		} catch (CloneNotSupportedException e) {
			Log.e(Util.getTag(), "Unable to clone preassignment record.");
		}

		return obj;
	}
}
