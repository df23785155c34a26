/*
 * Turns a daily snapshot XML string into one VitalSignsDataColumn per day element, copying each
 * named attribute of that element into the matching setter. The constructor builds the element
 * tree once. parseDataSet then attaches a start listener that fills one shared column object and
 * an end listener that appends a clone of it, and Xml.parse drives both through the whole
 * document. Days come back in document order.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.dsp.report.VitalSignsDataColumn;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class VitalSignsParser
{

	/**
	 * Root of the android.sax tree. Only a document whose root element is DailySnapshot is
	 * matched, and only its direct day children reach the listeners, not day elements nested
	 * deeper.
	 */
	RootElement root;
	Element dayNode;
	
	public VitalSignsParser()
	{
		root = new RootElement("DailySnapshot");
		dayNode = root.getChild("day");
		
	}

	public List<VitalSignsDataColumn> parseDataSet(String xml)
	{
		final List<VitalSignsDataColumn> dataset = new ArrayList<VitalSignsDataColumn>();
		// One mutable column serves every day: the start listener overwrites it and the end
		// listener stores a clone, so adding data itself would leave the list holding the same
		// instance once per day.
		final VitalSignsDataColumn data = new VitalSignsDataColumn();
		
		dayNode.setStartElementListener(new StartElementListener(){
		      
	        @Override
            public void start(Attributes at)
	        {
				// Each setter below is called on every day start tag. SAX getValue returns null
				// for an absent attribute, and that null is what the setter receives; for example,
				// a day element without AccidentCost leads to setAccidentCost(null).
				data.setDayOfWeek(at.getValue("dayOfWeek"));
				data.setDateOrValue(at.getValue("Date"));
				data.setSchedShipRev(at.getValue("ScheduledShippedRevenue"));
				data.setSchedDelRev(at.getValue("ScheduledDeliveredRevenue"));
				data.setBilledRevenue(at.getValue("BilledRevenue"));
				data.setGrossRevenue(at.getValue("GrossRevenue"));
				data.setFuelSurcharge(at.getValue("FuelSurcharge"));
				// The percentage has its own attribute, as in the brokerage figures.
				data.setFuelSurchargePercentage(at.getValue("PercentFuelSurcharge"));
				
				data.setTotalAccessorials(at.getValue("TotalAccessorials"));
				data.setAccessorialsPercentage(at.getValue("PercentAccessorial"));
				data.setRevenue(at.getValue("Revenue"));
				data.setRevenueGoal(at.getValue("RevenueGoal"));
				data.setRevenueDifference(at.getValue("RevenueDifference"));
				data.setRevenueGoalPercentage(at.getValue("PercentRevenueGoal"));
				data.setProjectedProfit(at.getValue("ProjectedProfit"));								
				data.setBilledMiles(at.getValue("BilledMiles"));
				data.setLoadedMiles(at.getValue("LoadedMiles"));
				data.setEmptyMiles(at.getValue("EmptyMiles"));
				data.setTotalMiles(at.getValue("TotalMiles"));
				data.setDeadheadPercentage(at.getValue("DeadheadPercent"));
				data.setDeadheadPercentageGoal(at.getValue("DeadheadPercentGoal"));
				data.setDeadheadPercentageDifference(at.getValue("DeadheadDifference"));
				data.setRevenuePerLoadedMile(at.getValue("RevenuePerLoadedMile"));
				data.setRevenuePerLoadedMileGoal(at.getValue("RevenuePerLdMileGoal"));
				data.setRevenuePerLoadedMileDifference(at.getValue("RevenuePerLdMileDifference"));
				data.setGrossRevenueTotalMiles(at.getValue("GrossRevenuePerTotalMiles"));
				data.setGrossRevenuePerMileGoal(at.getValue("GrossRevenuePerMileGoal"));
				data.setGrossRevenuePerMileDifference(at.getValue("GrossRevenuePerMileDifference"));
				data.setNumberOfOrders(at.getValue("NumberOrders"));
				data.setOrderAverageBillMiles(at.getValue("OrderAvgBillMileage"));
				data.setRevenuePerTractor(at.getValue("RevenuePerTractor"));
				data.setRevenuePerTractorGoal(at.getValue("RevenuePerTractorGoal"));
				data.setRevenuePerTractorDifference(at.getValue("RevenuePerTractorDifference"));
				data.setRevenuePerWorkingTractor(at.getValue("RevenuePerWorkingTractor"));
				data.setOrdersEntered(at.getValue("OrdersEntered"));
				data.setDispatchesMade(at.getValue("DispatchesMade"));
				data.setDispatchesCompleted(at.getValue("DispatchesCompleted"));
				data.setOrdersPerTractorPerWeek(at.getValue("OrdersPerTractorPerWeek"));
				data.setDriverExits(at.getValue("DriverExits"));
				data.setAccidents(at.getValue("Accidents"));
				data.setAccidentCost(at.getValue("AccidentCost"));
				data.setOsd(at.getValue("OSD"));
				data.setServiceFailures(at.getValue("ServiceFailures"));
				data.setTotalTractors(at.getValue("TotalTractors"));
				data.setOpenTractors(at.getValue("OpenTractors"));
				data.setWorkingTractors(at.getValue("WorkingTractors"));
				data.setInServicePercentage(at.getValue("InServicePercent"));
				data.setInServicePercentageGoal(at.getValue("InServicePercentGoal"));
				data.setInServicePercentageDifference(at.getValue("InServiceDifference"));				
				data.setTotalTrailers(at.getValue("TotalTrailers"));
				data.setIdleTrailers(at.getValue("IdleTrailers"));
				data.setInServiceTrailers(at.getValue("InServiceTrailers"));
				data.setTrailerUtilization(at.getValue("TrailerUtilization"));
				data.setTrailerUtilizationGoal(at.getValue("TrailerUtilizationGoal"));
				data.setTrailerUtilizationDifference(at.getValue("TrailerUtilizationDifference"));

	        }
		});
		
		// The end listener fires once per closing day tag, so the list grows by exactly one entry
		// per matched day element, in the order the days appear.
		dayNode.setEndElementListener(new EndElementListener(){
		      public void end(){
		        dataset.add((VitalSignsDataColumn) data.clone());
		      }
		});
		
		// A parse error is caught below and only printed, so the caller gets whatever days
		// completed before the failure, possibly an empty list, and cannot tell it apart from a
		// shorter document.
		try
		{
		    Xml.parse(xml, root.getContentHandler());
		}
		 
		catch (Exception ex)
		{
		    ex.printStackTrace();
		}

		return dataset;
	}
}
