package com.tms.android.dsp.report;

import android.util.Log;

import com.tms.android.lib.Util;

import java.io.Serializable;

//======================================================================
/**
 * A POJO for a single Vital Signs Brokerage data column.
 * 
 */
//======================================================================

public class BrokerageVitalSignsDataColumn implements Serializable, Cloneable
{
	//------------------------------------------------------------------
	// static class constants
	//------------------------------------------------------------------

	/**
	 * Serial UID for object serialization.
	 */
	private static final long		serialVersionUID	= 6435738781624120089L;

	//------------------------------------------------------------------
	// instance variables
	//------------------------------------------------------------------

	/**
	 * Report date
	 */
	private String					date;
	
	/**
	 * Day of the week
	 */
	private String					dayOfWeek;

	/**
	 * Shipped Revenue
	 */
	private String					shippedRevenue;

	/**
	 * Billed Revenue
	 */
	private String					billedRevenue;

	/**
	 * Delivered Revenue
	 */
	private String					deliveredRevenue;
	
	/**
	 * Gross Revenue
	 */
	private String					grossRevenue;
	
	/**
	 * Fuel Surcharge
	 */
	private String					fuelSurcharge;
	
	/**
	 * Percent Fuel Surcharge
	 */
	private String					percentFuelSurcharge;
	
	/**
	 * Total Accessorials
	 */
	private String					totalAccessorials;
	
	/**
	 * Percent Accessorial
	 */
	private String					percentAccessorial;
	
	/**
	 * Revenue
	 */
	private String					revenue;
	
	/**
	 * Revenue Goal
	 */
	private String					revenueGoal;
	
	/**
	 * Revenue Difference
	 */
	private String					revenueDifference;
	
	/**
	 * Percent Revenue Goal
	 */
	private String					percentRevenueGoal;
	
	/**
	 * Margin
	 */
	private String					margin;
	
	/**
	 * Margin Goal
	 */
	private String					marginGoal;
	
	/**
	 * Margin Difference
	 */
	private String					marginDifference;

	/**
	 * Percent Margin
	 */
	private String					percentMargin;
	
	/**
	 * Percent Margin Goal
	 */
	private String					percentMarginGoal;
	
	/**
	 * Percent Margin Difference
	 */
	private String					percentMarginDifference;
	
	/**
	 * Target Pay
	 */
	private String					targetPay;
	
	/**
	 * Target Pay Difference
	 */
	private String					targetPayDifference;
	
	/**
	 * Percent Target Margin
	 */
	private String					percentTargetMargin;
	
	/**
	 * Percent Target Margin Difference
	 */
	private String					percentTargetMarginDifference;
	
	/**
	 * Movement Count
	 */
	private String					MovementCount;

	/**
	 * Movement Count Goal
	 */
	private String					MovementCountGoal;

	/**
	 * Movement Count Difference
	 */
	private String					MovementCountDifference;

	/**
	 * Loaded Miles
	 */
	private String					LoadedMiles;
	
	/**
	 * Movement Average Mileage
	 */
	private String					MovementAvgMileage;
	
	/**
	 * Movements Entered
	 */
	private String					MovementsEntered;
	
	/**
	 * Dispatches Made
	 */
	private String					DispatchesMade;

	/**
	 * Dispatches Completed
	 */
	private String					DispatchesCompleted;

	/**
	 * Service Failures
	 */
	private String					ServiceFailures;

	/**
	 * Carriers Added
	 */
	private String					CarriersAdded;

	/**
	 * Telemarketing Calls Made
	 */
	private String					TelemarketingCallsMade;

	/**
	 * Customers Serviced
	 */
	private String					CustomersServiced;

	/**
	 * Negative Margin Moves
	 */
	private String					NegativeMarginMoves;

	/**
	 * Customers Added
	 */
	private String					CustomersAdded;

	/**
	 * Orders Billed
	 */
	private String					OrdersBilled;

	/**
	 * Cash Receipts
	 */
	private String					CashReceipts;

	/**
	 * Collection Calls
	 */
	private String					CollectionCalls;

	//------------------------------------------------------------------
	// instance setters/getters
	//------------------------------------------------------------------

	/**
	 * Get the report date
	 * 
	 * @return report date
	 */
	public String getDate()
	{
		// All values are kept as the text received, with no parsing or formatting, so the caller
		// decides how to render or convert them; any getter may return null if its setter was
		// never called.
		return date;
	}

	/**
	 * Set the report date
	 * 
	 * @param date  report date
	 */
	public void setDate(String date)
	{
		// Setters take the value as given, with no validation, trimming or null check; null and
		// empty strings are stored unchanged.
		this.date = date;
	}
	
	/**
	 * Get the day of the week
	 * 
	 * @return day of the week
	 */
	public String getDayOfWeek()
	{
		return dayOfWeek;
	}
	
	/**
	 * Set the day of the week
	 * 
	 * @param dayOfWeek day of the week
	 */
	public void setDayOfWeek(String dayOfWeek)
	{
		this.dayOfWeek = dayOfWeek;
	}

	/**
	 * Get the shipped revenue
	 * 
	 * @return revenue
	 */
	public String getShippedRevenue()
	{
		return shippedRevenue;
	}

	/**
	 * Set the shipped revenue
	 * 
	 * @param shippedRevenue shipped revenue
	 */
	public void setShippedRevenue(String shippedRevenue)
	{
		this.shippedRevenue = shippedRevenue;
	}
	
	/**
	 * Get the billed revenue
	 * 
	 * @return revenue
	 */
	public String getBilledRevenue()
	{
		return billedRevenue;
	}

	/**
	 * Set the billed revenue
	 * 
	 * @param billedRevenue billed revenue
	 */
	public void setBilledRevenue(String billedRevenue)
	{
		this.billedRevenue = billedRevenue;
	}
	
	/**
	 * Get the delivered revenue
	 * 
	 * @return revenue
	 */
	public String getDeliveredRevenue()
	{
		return deliveredRevenue;
	}

	/**
	 * Set the delivered revenue
	 * 
	 * @param deliveredRevenue delivered revenue
	 */
	public void setDeliveredRevenue(String deliveredRevenue)
	{
		this.deliveredRevenue = deliveredRevenue;
	}
	
	/**
	 * Get the gross revenue
	 * 
	 * @return gross
	 */
	public String getGrossRevenue()
	{
		return grossRevenue;
	}

	/**
	 * Set the gross revenue
	 * 
	 * @param grossRevenue gross revenue
	 */
	public void setGrossRevenue(String grossRevenue)
	{
		this.grossRevenue = grossRevenue;
	}
	
	/**
	 * Get the fuel surcharge
	 * 
	 * @return fuel surcharge
	 */
	public String getFuelSurcharge()
	{
		return fuelSurcharge;
	}

	/**
	 * Set the fuel surcharge
	 * 
	 * @param fuelSurcharge fuel surcharge
	 */
	public void setFuelSurcharge(String fuelSurcharge)
	{
		this.fuelSurcharge = fuelSurcharge;
	}
	
	/**
	 * Get the percent fuel surcharge
	 * 
	 * @return percent fuel surcharge
	 */
	public String getPercentFuelSurcharge()
	{
		return percentFuelSurcharge;
	}

	/**
	 * Set the percent fuel surcharge
	 * 
	 * @param percentFuelSurcharge percent fuel surcharge
	 */
	public void setPercentFuelSurcharge(String percentFuelSurcharge)
	{
		this.percentFuelSurcharge = percentFuelSurcharge;
	}
	
	/**
	 * Get total accessorials
	 * 
	 * @return total accessorials
	 */
	public String getTotalAccessorials()
	{
		return totalAccessorials;
	}

	/**
	 * Set the total accessorials
	 * 
	 * @param totalAccessorials total accessorials
	 */
	public void setTotalAccessorials(String totalAccessorials)
	{
		this.totalAccessorials = totalAccessorials;
	}
	
	/**
	 * Get the percent accessorial
	 * 
	 * @return percent accessorial
	 */
	public String getPercentAccessorial()
	{
		return percentAccessorial;
	}

	/**
	 * Set the percent accessorial
	 * 
	 * @param percentAccessorial percent accessorial
	 */
	public void setPercentAccessorial(String percentAccessorial)
	{
		this.percentAccessorial = percentAccessorial;
	}
	
	/**
	 * Get revenue
	 * 
	 * @return revenue
	 */
	public String getRevenue()
	{
		return revenue;
	}

	/**
	 * Set revenue
	 * 
	 * @param revenue revenue
	 */
	public void setRevenue(String revenue)
	{
		this.revenue = revenue;
	}
	
	/**
	 * Get revenue goal
	 * 
	 * @return revenue goal
	 */
	public String getRevenueGoal()
	{
		return revenueGoal;
	}

	/**
	 * Set revenue goal
	 * 
	 * @param revenueGoal revenue goal
	 */
	public void setRevenueGoal(String revenueGoal)
	{
		this.revenueGoal = revenueGoal;
	}
	
	/**
	 * Get revenue difference
	 * 
	 * @return revenue difference
	 */
	public String getRevenueDifference()
	{
		return revenueDifference;
	}

	/**
	 * Set revenue difference
	 * 
	 * @param revenueDifference revenue difference
	 */
	public void setRevenueDifference(String revenueDifference)
	{
		this.revenueDifference = revenueDifference;
	}
	
	/**
	 * Get a percent revenue goal
	 * 
	 * @return percent revenue goal
	 */
	public String getPercentRevenueGoal()
	{
		return percentRevenueGoal;
	}

	/**
	 * Set percent revenue goal
	 * 
	 * @param percentRevenueGoal percent revenue goal
	 */
	public void setPercentRevenueGoal(String percentRevenueGoal)
	{
		this.percentRevenueGoal = percentRevenueGoal;
	}
	
	/**
	 * Get margin
	 * 
	 * @return margin
	 */
	public String getMargin()
	{
		return margin;
	}

	/**
	 * Set margin
	 * 
	 * @param margin margin
	 */
	public void setMargin(String margin)
	{
		this.margin = margin;
	}
	
	/**
	 * Get margin goal
	 * 
	 * @return margin goal
	 */
	public String getMarginGoal()
	{
		return marginGoal;
	}

	/**
	 * Set margin goal
	 * 
	 * @param marginGoal margin goal
	 */
	public void setMarginGoal(String marginGoal)
	{
		this.marginGoal = marginGoal;
	}
	
	/**
	 * Get margin difference
	 * 
	 * @return margin difference
	 */
	public String getMarginDifference()
	{
		return marginDifference;
	}

	/**
	 * Set margin difference
	 * 
	 * @param marginDifference margin difference
	 */
	public void setMarginDifference(String marginDifference)
	{
		this.marginDifference = marginDifference;
	}
	
	/**
	 * Get percent margin 
	 * 
	 * @return percent margin
	 */
	public String getPercentMargin()
	{
		return percentMargin;
	}

	/**
	 * Set percent margin
	 * 
	 * @param percentMargin percent margin
	 */
	public void setPercentMargin(String percentMargin)
	{
		this.percentMargin = percentMargin;
	}
	
	/**
	 * Get a percent margin goal
	 * 
	 * @return percent margin goal
	 */
	public String getPercentMarginGoal()
	{
		return percentMarginGoal;
	}

	/**
	 * Set percent margin goal
	 * 
	 * @param percentMarginGoal percent margin goal
	 */
	public void setPercentMarginGoal(String percentMarginGoal)
	{
		this.percentMarginGoal = percentMarginGoal;
	}
	
	/**
	 * Get percent margin difference
	 * 
	 * @return percent margin difference
	 */
	public String getPercentMarginDifference()
	{
		return percentMarginDifference;
	}

	/**
	 * Set percent margin difference
	 * 
	 * @param percentMarginDifference percent margin difference
	 */
	public void setPercentMarginDifference(String percentMarginDifference)
	{
		this.percentMarginDifference = percentMarginDifference;
	}
	
	/**
	 * Get target pay
	 * 
	 * @return target pay
	 */
	public String getTargetPay()
	{
		return targetPay;
	}

	/**
	 * Set target pay
	 * 
	 * @param targetPay target pay
	 */
	public void setTargetPay(String targetPay)
	{
		this.targetPay = targetPay;
	}
	
	/**
	 * Get target pay difference
	 * 
	 * @return target pay difference
	 */
	public String getTargetPayDifference()
	{
		return targetPayDifference;
	}

	/**
	 * Set target pay difference
	 * 
	 * @param targetPayDifference target pay difference
	 */
	public void setTargetPayDifference(String targetPayDifference)
	{
		this.targetPayDifference = targetPayDifference;
	}

	/**
	 * Get percent target margin
	 * 
	 * @return percent target margin
	 */
	public String getPercentTargetMargin()
	{
		return percentTargetMargin;
	}

	/**
	 * Set percent target margin
	 * 
	 * @param percentTargetMargin percent target margin
	 */
	public void setPercentTargetMargin(String percentTargetMargin)
	{
		this.percentTargetMargin = percentTargetMargin;
	}
	
	/**
	* Get a percent target margin difference
	* 
	* @return percent target margin difference
	*/
	public String getPercentTargetMarginDifference()
	{
		return percentTargetMarginDifference;
	}

	/**
	* Set percent target margin difference
	* 
	* @param percentTargetMarginDifference percent target margin difference
	*/
	public void setPercentTargetMarginDifference(String percentTargetMarginDifference)
	{
		this.percentTargetMarginDifference = percentTargetMarginDifference;
	}
	
	/**
	 * Get movement count
	 * 
	 * @return movement count
	 */
	public String getMovementCount()
	{
		// Fields from the movement count onward start with a capital letter, unlike the earlier
		// ones, while the getter and setter names keep the usual bean form.
		return MovementCount;
	}

	/**
	 * Set movement count
	 * 
	 * @param MovementCount movement count
	 */
	public void setMovementCount(String MovementCount)
	{
		this.MovementCount = MovementCount;
	}
	
	/**
	 * Get movement count goal
	 * 
	 * @return movement count goal
	 */
	public String getMovementCountGoal()
	{
		return MovementCountGoal;
	}

	/**
	 * Set movement count goal
	 * 
	 * @param MovementCountGoal movement count goal
	 */
	public void setMovementCountGoal(String MovementCountGoal)
	{
		this.MovementCountGoal = MovementCountGoal;
	}
	
	/**
	 * Get movement count difference
	 * 
	 * @return movement count difference
	 */
	public String getMovementCountDifference()
	{
		return MovementCountDifference;
	}

	/**
	 * Set movement count difference
	 * 
	 * @param MovementCountDifference movement count difference
	 */
	public void setMovementCountDifference(String MovementCountDifference)
	{
		this.MovementCountDifference = MovementCountDifference;
	}
	
	/**
	 * Get loaded miles
	 * 
	 * @return loaded miles
	 */
	public String getLoadedMiles()
	{
		return LoadedMiles;
	}

	/**
	 * Set the loaded miles
	 * 
	 * @param LoadedMiles loaded miles
	 */
	public void setLoadedMiles(String LoadedMiles)
	{
		this.LoadedMiles = LoadedMiles;
	}

	/**
	 * Get movement avg mileage
	 * 
	 * @return movement avg mileage
	 */
	public String getMovementAvgMileage()
	{
		return MovementAvgMileage;
	}

	/**
	 * Set movement avg mileage
	 * 
	 * @param MovementAvgMileage movement average mileage
	 */
	public void setMovementAvgMileage(String MovementAvgMileage)
	{
		this.MovementAvgMileage = MovementAvgMileage;
	}
	
	/**
	 * Get movements entered
	 * 
	 * @return movements entered
	 */
	public String getMovementsEntered()
	{
		return MovementsEntered;
	}

	/**
	 * Set movements entered
	 * 
	 * @param MovementsEntered movements entered
	 */
	public void setMovementsEntered(String MovementsEntered)
	{
		this.MovementsEntered = MovementsEntered;
	}
	
	/**
	 * Get dispatches made
	 * 
	 * @return dispatches made
	 */
	public String getDispatchesMade()
	{
		return DispatchesMade;
	}

	/**
	 * Set dispatches made
	 * 
	 * @param DispatchesMade dispatches made
	 */
	public void setDispatchesMade(String DispatchesMade)
	{
		this.DispatchesMade = DispatchesMade;
	}

	/**
	 * Get dispatches completed
	 * 
	 * @return dispatches completed
	 */
	public String getDispatchesCompleted()
	{
		return DispatchesCompleted;
	}

	/**
	 * Set dispatches completed
	 * 
	 * @param DispatchesCompleted dispatches completed
	 */
	public void setDispatchesCompleted(String DispatchesCompleted)
	{
		this.DispatchesCompleted = DispatchesCompleted;
	}
	
	/**
	 * Get service failures
	 * 
	 * @return service failures
	 */
	public String getServiceFailures()
	{
		return ServiceFailures;
	}

	/**
	 * Set service failures
	 * 
	 * @param ServiceFailures service failures
	 */
	public void setServiceFailures(String ServiceFailures)
	{
		this.ServiceFailures = ServiceFailures;
	}

	/**
	 * Get carriers added
	 * 
	 * @return carriers added
	 */
	public String getCarriersAdded()
	{
		return CarriersAdded;
	}

	/**
	 * Set carriers added
	 * 
	 * @param CarriersAdded carriers added
	 */
	public void setCarriersAdded(String CarriersAdded)
	{
		this.CarriersAdded = CarriersAdded;
	}
	
	/**
	 * Get telemarketing calls made
	 * 
	 * @return telemarketing calls made
	 */
	public String getTelemarketingCallsMade()
	{
		return TelemarketingCallsMade;
	}

	/**
	 * Set telemarketing calls made
	 * 
	 * @param TelemarketingCallsMade telemarketing calls made
	 */
	public void setTelemarketingCallsMade(String TelemarketingCallsMade)
	{
		this.TelemarketingCallsMade = TelemarketingCallsMade;
	}
	
	/**
	 * Get customers serviced
	 * 
	 * @return customers serviced
	 */
	public String getCustomersServiced()
	{
		return CustomersServiced;
	}

	/**
	 * Set customers serviced
	 * 
	 * @param CustomersServiced customers serviced
	 */
	public void setCustomersServiced(String CustomersServiced)
	{
		this.CustomersServiced = CustomersServiced;
	}
	
	/**
	 * Get negative margin moves
	 * 
	 * @return negative margin moves
	 */
	public String getNegativeMarginMoves()
	{
		return NegativeMarginMoves;
	}

	/**
	 * Set negative margin moves
	 * 
	 * @param NegativeMarginMoves negative margin moves
	 */
	public void setNegativeMarginMoves(String NegativeMarginMoves)
	{
		this.NegativeMarginMoves = NegativeMarginMoves;
	}
	
	/**
	 * Get customers added
	 * 
	 * @return customers added
	 */
	public String getCustomersAdded()
	{
		return CustomersAdded;
	}

	/**
	 * Set customers added
	 * 
	 * @param CustomersAdded customers added
	 */
	public void setCustomersAdded(String CustomersAdded)
	{
		this.CustomersAdded = CustomersAdded;
	}

	/**
	 * Get orders billed
	 * 
	 * @return orders billed
	 */
	public String getOrdersBilled()
	{
		return OrdersBilled;
	}

	/**
	 * Set orders billed
	 * 
	 * @param OrdersBilled orders billed
	 */
	public void setOrdersBilled(String OrdersBilled)
	{
		this.OrdersBilled = OrdersBilled;
	}

	/**
	 * Get cash receipts
	 * 
	 * @return cash receipts
	 */
	public String getCashReceipts()
	{
		return CashReceipts;
	}

	/**
	 * Set cash receipts
	 * 
	 * @param CashReceipts cash receipts
	 */
	public void setCashReceipts(String CashReceipts)
	{
		this.CashReceipts = CashReceipts;
	}
	
	/**
	 * Get collection calls
	 * 
	 * @return collection calls
	 */
	public String getCollectionCalls()
	{
		return CollectionCalls;
	}

	/**
	 * Set collection calls
	 * 
	 * @param CollectionCalls collection calls
	 */
	public void setCollectionCalls(String CollectionCalls)
	{
		// The value is stored as given; no numeric check is made, in the same way as every other
		// setter.
		this.CollectionCalls = CollectionCalls;
	}

	//------------------------------------------------------------------
	// clone API method
	//------------------------------------------------------------------
	
	/**
	 * Clone this data column.
	 * 
	 * @return  clone of this data column, <code>null</code> if the
	 *          clone fails
	 */
	@Override
	public Object clone()
	{
		try
		{
			// Object.clone makes a shallow copy, which is enough here because every field is an
			// immutable String, so the copy and the original share no mutable state.
			return super.clone();
		}
		catch( CloneNotSupportedException e )
		{
			// The class implements Cloneable, so this branch is not expected to run; callers still
			// have to handle the null returned below.
			Log.e( Util.getTag(), "Unable to clone vital signs data record." );
		}
		
		// Reached only when cloning failed; the caller gets null rather than an exception.
		return null;
	}	
}
// END BrokerageVitalSignsDataColumn
