/*
 * Holds one column of a vital-signs report as a plain serializable bean. Every metric is kept as a
 * String exactly as it was set, and nothing in the class parses, formats or derives one value from
 * another. Instances come back from VitalSignsParser.parseDataSet in the list screen. That screen
 * shows each column's date and day of week and passes the whole object to VitalSignsDataActivity
 * as an Intent extra, which is why the class is Serializable. clone gives a field-by-field copy
 * for callers that need an independent instance.
 */
package com.tms.android.dsp.report;

import android.util.Log;

import com.tms.android.lib.Util;

import java.io.Serializable;

/**
 * Implementing Cloneable is what lets Object.clone succeed inside clone; without the interface
 * every clone call would log an error and return null.
 */
public class VitalSignsDataColumn implements Serializable, Cloneable
{
	/**
	 * Fixed stream version for Java serialization. Keep it when adding or removing fields if
	 * instances serialized under the current value must still deserialize, and change it only to
	 * reject them on purpose.
	 */
	private static final long serialVersionUID = 5505900841889576842L;

	/**
	 * The list row shows this as its date text; nothing here checks whether it actually holds a
	 * date.
	 */
	private String dateOrValue;
	/**
	 * Every field starts null and stays null until its setter is called. A value the data source
	 * left out therefore comes back as null from its getter, and callers must handle that.
	 */
	private String schedShipRev;
	private String schedDelRev;
	private String billedRevenue;
	private String grossRevenue;
	private String fuelSurcharge;
	/**
	 * Percentages are kept as text, so any percent sign or decimal format is whatever the setter
	 * received. Comparing or summing them needs parsing by the caller.
	 */
	private String fuelSurchargePercentage;
	private String totalAccessorials;
	private String accessorialsPercentage;
	private String revenue;
	/**
	 * Each Goal and Difference field here and below is stored on its own. Setting a goal does not
	 * recompute the matching difference, so whoever fills the object must set all of them to keep
	 * them consistent.
	 */
	private String revenueGoal;
	private String revenueDifference;
	private String revenueGoalPercentage;
	private String projectedProfit;
	/**
	 * Mile counts are strings too, and no relation between loaded, empty, billed and total miles
	 * is enforced here.
	 */
	private String billedMiles;
	private String loadedMiles;
	private String emptyMiles;
	private String totalMiles;
	private String deadheadPercentage;
	private String deadheadPercentageGoal;
	private String deadheadPercentageDifference;
	private String revenuePerLoadedMile;
	private String revenuePerLoadedMileGoal;
	private String revenuePerLoadedMileDifference;
	private String grossRevenueTotalMiles;
	private String grossRevenuePerMileGoal;
	private String grossRevenuePerMileDifference;
	private String orderAverageBillMiles;
	private String revenuePerTractor;
	private String revenuePerTractorGoal;
	private String revenuePerTractorDifference;
	private String revenuePerWorkingTractor;
	private String ordersPerTractorPerWeek;
	private String accidentCost;
	private String inServicePercentage;
	private String inServicePercentageGoal;
	private String inServicePercentageDifference;
	private String trailerUtilization;
	private String trailerUtilizationGoal;
	private String trailerUtilizationDifference;
	/**
	 * Counts such as orders, dispatches and accidents are held as strings, so an empty or
	 * non-numeric value is accepted without error.
	 */
	private String numberOfOrders;
	private String ordersEntered;
	private String dispatchesMade;
	private String dispatchesCompleted;
	private String driverExits;
	private String accidents;
	private String osd;
	private String serviceFailures;
	/**
	 * Tractor and trailer counts are independent fields, and no relation between them is checked
	 * here.
	 */
	private String totalTractors;
	private String openTractors;
	private String workingTractors;
	private String totalTrailers;	
	private String idleTrailers;
	private String inServiceTrailers;
	/**
	 * Shown beside the date text in each list row. It is set separately from dateOrValue, so the
	 * two can disagree if only one is updated.
	 */
	private String dayOfWeek;

	/**
	 * The list adapter reads this for the row's date text; a null here leaves that TextView empty.
	 */
	public String getDateOrValue()
	{
		return dateOrValue;
	}

	/**
	 * Stores the reference as given, with no trimming, validation or null check; every setter in
	 * the class works the same way.
	 */
	public void setDateOrValue(String dateOrValue)
	{
		this.dateOrValue = dateOrValue;
	}

	public String getSchedShipRev()
	{
		return schedShipRev;
	}

	public void setSchedShipRev(String schedShipRev)
	{
		this.schedShipRev = schedShipRev;
	}

	public String getSchedDelRev()
	{
		return schedDelRev;
	}

	public void setSchedDelRev(String schedDelRev)
	{
		this.schedDelRev = schedDelRev;
	}

	public String getBilledRevenue()
	{
		return billedRevenue;
	}

	public void setBilledRevenue(String billedRevenue)
	{
		this.billedRevenue = billedRevenue;
	}

	public String getGrossRevenue()
	{
		return grossRevenue;
	}

	public void setGrossRevenue(String grossRevenue)
	{
		this.grossRevenue = grossRevenue;
	}

	public String getFuelSurcharge()
	{
		return fuelSurcharge;
	}

	public void setFuelSurcharge(String fuelSurcharge)
	{
		this.fuelSurcharge = fuelSurcharge;
	}

	public String getFuelSurchargePercentage()
	{
		return fuelSurchargePercentage;
	}

	public void setFuelSurchargePercentage(String fuelSurchargePercentage)
	{
		this.fuelSurchargePercentage = fuelSurchargePercentage;
	}

	public String getTotalAccessorials()
	{
		return totalAccessorials;
	}

	public void setTotalAccessorials(String totalAccessorials)
	{
		this.totalAccessorials = totalAccessorials;
	}

	public String getAccessorialsPercentage()
	{
		return accessorialsPercentage;
	}

	public void setAccessorialsPercentage(String accessorialsPercentage)
	{
		this.accessorialsPercentage = accessorialsPercentage;
	}

	public String getRevenue()
	{
		return revenue;
	}

	public void setRevenue(String revenue)
	{
		this.revenue = revenue;
	}

	public String getRevenueGoal()
	{
		return revenueGoal;
	}

	public void setRevenueGoal(String revenueGoal)
	{
		this.revenueGoal = revenueGoal;
	}

	public String getRevenueDifference()
	{
		return revenueDifference;
	}

	public void setRevenueDifference(String revenueDifference)
	{
		this.revenueDifference = revenueDifference;
	}

	public String getRevenueGoalPercentage()
	{
		return revenueGoalPercentage;
	}

	public void setRevenueGoalPercentage(String revenueGoalPercentage)
	{
		this.revenueGoalPercentage = revenueGoalPercentage;
	}

	public String getProjectedProfit()
	{
		return projectedProfit;
	}

	public void setProjectedProfit(String projectedProfit)
	{
		this.projectedProfit = projectedProfit;
	}

	public String getBilledMiles()
	{
		return billedMiles;
	}

	public void setBilledMiles(String billedMiles)
	{
		this.billedMiles = billedMiles;
	}

	public String getLoadedMiles()
	{
		return loadedMiles;
	}

	public void setLoadedMiles(String loadedMiles)
	{
		this.loadedMiles = loadedMiles;
	}

	public String getEmptyMiles()
	{
		return emptyMiles;
	}

	public void setEmptyMiles(String emptyMiles)
	{
		this.emptyMiles = emptyMiles;
	}

	public String getTotalMiles()
	{
		return totalMiles;
	}

	public void setTotalMiles(String totalMiles)
	{
		this.totalMiles = totalMiles;
	}

	public String getDeadheadPercentage()
	{
		return deadheadPercentage;
	}

	public void setDeadheadPercentage(String deadheadPercentage)
	{
		this.deadheadPercentage = deadheadPercentage;
	}

	public String getDeadheadPercentageGoal()
	{
		return deadheadPercentageGoal;
	}

	public void setDeadheadPercentageGoal(String deadheadPercentageGoal)
	{
		this.deadheadPercentageGoal = deadheadPercentageGoal;
	}

	public String getDeadheadPercentageDifference()
	{
		return deadheadPercentageDifference;
	}

	public void setDeadheadPercentageDifference(String deadheadPercentageDifference)
	{
		this.deadheadPercentageDifference = deadheadPercentageDifference;
	}

	public String getRevenuePerLoadedMile()
	{
		return revenuePerLoadedMile;
	}

	public void setRevenuePerLoadedMile(String revenuePerLoadedMile)
	{
		this.revenuePerLoadedMile = revenuePerLoadedMile;
	}

	public String getRevenuePerLoadedMileGoal()
	{
		return revenuePerLoadedMileGoal;
	}

	public void setRevenuePerLoadedMileGoal(String revenuePerLoadedMileGoal)
	{
		this.revenuePerLoadedMileGoal = revenuePerLoadedMileGoal;
	}

	public String getRevenuePerLoadedMileDifference()
	{
		return revenuePerLoadedMileDifference;
	}

	public void setRevenuePerLoadedMileDifference(String revenuePerLoadedMileDifference)
	{
		this.revenuePerLoadedMileDifference = revenuePerLoadedMileDifference;
	}

	public String getGrossRevenueTotalMiles()
	{
		return grossRevenueTotalMiles;
	}

	public void setGrossRevenueTotalMiles(String grossRevenueTotalMiles)
	{
		this.grossRevenueTotalMiles = grossRevenueTotalMiles;
	}

	public String getGrossRevenuePerMileGoal()
	{
		return grossRevenuePerMileGoal;
	}

	public void setGrossRevenuePerMileGoal(String grossRevenuePerMileGoal)
	{
		this.grossRevenuePerMileGoal = grossRevenuePerMileGoal;
	}

	public String getGrossRevenuePerMileDifference()
	{
		return grossRevenuePerMileDifference;
	}

	public void setGrossRevenuePerMileDifference(String grossRevenuePerMileDifference)
	{
		this.grossRevenuePerMileDifference = grossRevenuePerMileDifference;
	}

	public String getOrderAverageBillMiles()
	{
		return orderAverageBillMiles;
	}

	public void setOrderAverageBillMiles(String orderAverageBillMiles)
	{
		this.orderAverageBillMiles = orderAverageBillMiles;
	}

	public String getRevenuePerTractor()
	{
		return revenuePerTractor;
	}

	public void setRevenuePerTractor(String revenuePerTractor)
	{
		this.revenuePerTractor = revenuePerTractor;
	}

	public String getRevenuePerTractorGoal()
	{
		return revenuePerTractorGoal;
	}

	public void setRevenuePerTractorGoal(String revenuePerTractorGoal)
	{
		this.revenuePerTractorGoal = revenuePerTractorGoal;
	}

	public String getRevenuePerTractorDifference()
	{
		return revenuePerTractorDifference;
	}

	public void setRevenuePerTractorDifference(String revenuePerTractorDifference)
	{
		this.revenuePerTractorDifference = revenuePerTractorDifference;
	}

	public String getRevenuePerWorkingTractor()
	{
		return revenuePerWorkingTractor;
	}

	public void setRevenuePerWorkingTractor(String revenuePerWorkingTractor)
	{
		this.revenuePerWorkingTractor = revenuePerWorkingTractor;
	}

	public String getOrdersPerTractorPerWeek()
	{
		return ordersPerTractorPerWeek;
	}

	public void setOrdersPerTractorPerWeek(String ordersPerTractorPerWeek)
	{
		this.ordersPerTractorPerWeek = ordersPerTractorPerWeek;
	}

	public String getAccidentCost()
	{
		return accidentCost;
	}

	public void setAccidentCost(String accidentCost)
	{
		this.accidentCost = accidentCost;
	}

	public String getInServicePercentage()
	{
		return inServicePercentage;
	}

	public void setInServicePercentage(String inServicePercentage)
	{
		this.inServicePercentage = inServicePercentage;
	}

	public String getInServicePercentageGoal()
	{
		return inServicePercentageGoal;
	}

	public void setInServicePercentageGoal(String inServicePercentageGoal)
	{
		this.inServicePercentageGoal = inServicePercentageGoal;
	}

	public String getInServicePercentageDifference()
	{
		return inServicePercentageDifference;
	}

	public void setInServicePercentageDifference(String inServicePercentageDifference)
	{
		this.inServicePercentageDifference = inServicePercentageDifference;
	}

	public String getTrailerUtilization()
	{
		return trailerUtilization;
	}

	public void setTrailerUtilization(String trailerUtilization)
	{
		this.trailerUtilization = trailerUtilization;
	}

	public String getTrailerUtilizationGoal()
	{
		return trailerUtilizationGoal;
	}

	public void setTrailerUtilizationGoal(String trailerUtilizationGoal)
	{
		this.trailerUtilizationGoal = trailerUtilizationGoal;
	}

	public String getTrailerUtilizationDifference()
	{
		return trailerUtilizationDifference;
	}

	public void setTrailerUtilizationDifference(String trailerUtilizationDifference)
	{
		this.trailerUtilizationDifference = trailerUtilizationDifference;
	}

	public String getNumberOfOrders()
	{
		return numberOfOrders;
	}

	public void setNumberOfOrders(String numberOfOrders)
	{
		this.numberOfOrders = numberOfOrders;
	}

	public String getOrdersEntered()
	{
		return ordersEntered;
	}

	public void setOrdersEntered(String ordersEntered)
	{
		this.ordersEntered = ordersEntered;
	}

	public String getDispatchesMade()
	{
		return dispatchesMade;
	}

	public void setDispatchesMade(String dispatchesMade)
	{
		this.dispatchesMade = dispatchesMade;
	}

	public String getDispatchesCompleted() {
		return dispatchesCompleted;
	}

	public void setDispatchesCompleted(String dispatchesCompleted) {
		this.dispatchesCompleted = dispatchesCompleted;
	}

	public String getDriverExits()
	{
		return driverExits;
	}

	public void setDriverExits(String driverExits)
	{
		this.driverExits = driverExits;
	}

	public String getAccidents()
	{
		return accidents;
	}

	public void setAccidents(String accidents)
	{
		this.accidents = accidents;
	}

	public String getOsd()
	{
		return osd;
	}

	public void setOsd(String osd)
	{
		this.osd = osd;
	}

	public String getServiceFailures()
	{
		return serviceFailures;
	}

	public void setServiceFailures(String serviceFailures)
	{
		this.serviceFailures = serviceFailures;
	}

	public String getTotalTractors()
	{
		return totalTractors;
	}

	public void setTotalTractors(String totalTractors)
	{
		this.totalTractors = totalTractors;
	}

	public String getOpenTractors()
	{
		return openTractors;
	}

	public void setOpenTractors(String openTractors)
	{
		this.openTractors = openTractors;
	}

	public String getWorkingTractors()
	{
		return workingTractors;
	}

	public void setWorkingTractors(String workingTractors)
	{
		this.workingTractors = workingTractors;
	}

	public String getTotalTrailers()
	{
		return totalTrailers;
	}

	public void setTotalTrailers(String totalTrailers)
	{
		this.totalTrailers = totalTrailers;
	}

	public String getIdleTrailers()
	{
		return idleTrailers;
	}

	public void setIdleTrailers(String idleTrailers)
	{
		this.idleTrailers = idleTrailers;
	}

	public String getInServiceTrailers()
	{
		return inServiceTrailers;
	}

	public void setInServiceTrailers(String inServiceTrailers)
	{
		this.inServiceTrailers = inServiceTrailers;
	}

	/**
	 * Read by the list adapter together with getDateOrValue for each row.
	 */
	public String getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(String dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	/**
	 * Returns a shallow copy made by Object.clone. Every field is an immutable String, so the copy
	 * shares no mutable state with the original, and setters on one never affect the other. The
	 * result is typed Object and must be cast by the caller.
	 */
	@Override
	public Object clone()
	{
		// Stays null if super.clone throws, and null is then what the method returns.
		Object data = null;
		
		try
		{
			// Copies all fields in one step, so fields added later are included without changing
			// this method.
			data = super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			// The exception is logged and swallowed, not rethrown, so callers only ever see a null
			// result. Because the class implements Cloneable, this branch is not reached.
			Log.e(Util.getTag(), "Unable to clone vital signs data record.");
		}
		
		// Holds either the copy or null; callers that cast and use it without a null check depend
		// on the class staying Cloneable.
		return data;
	}
}
