/*
 * Converts a DailySnapshot XML string into one BrokerageVitalSignsDataColumn for each direct day
 * child. Each day's attributes go through typed setters grouped as revenue, operations, marketing
 * and accounting figures. parseDataSet registers a start listener that fills a single working
 * object and an end listener that stores a clone of it, then runs a single SAX pass. On a parse
 * error, the days already closed are still returned. Each instance serves only one parse, because
 * android.sax refuses a second listener on the same element.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.dsp.report.BrokerageVitalSignsDataColumn;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class BrokerageVitalSignsParser 
{
	RootElement root;
	Element dayNode;
	
	public BrokerageVitalSignsParser()
	{
		// The root name must match the document's root element; with any other root no listener
		// fires and the result is empty.
		this.root = new RootElement("DailySnapshot");	
		this.dayNode = root.getChild("day");
	}
	
	public List<BrokerageVitalSignsDataColumn> parseDataSet(String xml)
	{
		ArrayList<BrokerageVitalSignsDataColumn> dataset = new ArrayList<BrokerageVitalSignsDataColumn>();
		final BrokerageVitalSignsDataColumn data 	 	 = new BrokerageVitalSignsDataColumn();
		
		// Brokerage Vital Signs Grid Data Columns
		dayNode.setStartElementListener(new StartElementListener(){
			public void start(Attributes at)
			{
				// Attribute names are case-sensitive and mixed: dayOfWeek starts lowercase while
				// Date and the rest start uppercase. Any absent attribute reads as null, so every
				// field is rewritten for each day.
				data.setDayOfWeek(at.getValue("dayOfWeek"));
				data.setDate(at.getValue("Date"));
				data.setShippedRevenue(at.getValue("ShippedRevenue"));
				data.setDeliveredRevenue(at.getValue("DeliveredRevenue"));
				data.setBilledRevenue(at.getValue("BilledRevenue"));
				data.setGrossRevenue(at.getValue("GrossRevenue"));
				data.setFuelSurcharge(at.getValue("FuelSurcharge"));
				data.setPercentFuelSurcharge(at.getValue("PercentFuelSurcharge"));
				data.setTotalAccessorials(at.getValue("TotalAccessorials"));
				data.setPercentAccessorial(at.getValue("PercentAccessorial"));
				data.setRevenue(at.getValue("Revenue"));
				data.setRevenueGoal(at.getValue("RevenueGoal"));
				// The revenue difference comes from the attribute named plain Difference, unlike
				// MarginDifference and MovementCountDifference.
				data.setRevenueDifference(at.getValue("Difference"));
				data.setPercentRevenueGoal(at.getValue("PercentRevenueGoal"));
				data.setMargin(at.getValue("Margin"));
				data.setMarginGoal(at.getValue("MarginGoal"));
				data.setMarginDifference(at.getValue("MarginDifference"));
				data.setPercentMargin(at.getValue("PercentMargin"));
				data.setPercentMarginGoal(at.getValue("PercentMarginGoal"));
				data.setPercentMarginDifference(at.getValue("PercentMarginDifference"));
				data.setTargetPay(at.getValue("TargetPay"));
				data.setPercentTargetMargin(at.getValue("PercentTargetMargin"));
				data.setPercentTargetMarginDifference(at.getValue("PercentTargetMarginDifference"));
				data.setMovementCount(at.getValue("MovementCount"));
				data.setMovementCountGoal(at.getValue("MovementCountGoal"));
				data.setMovementCountDifference(at.getValue("MovementCountDifference"));
				
				// Operations Grid
				data.setLoadedMiles(at.getValue("LoadedMiles"));
				data.setMovementAvgMileage(at.getValue("MovementAvgMileage"));
				data.setMovementsEntered(at.getValue("MovementsEntered"));
				data.setDispatchesMade(at.getValue("DispatchesMade"));
				data.setDispatchesCompleted(at.getValue("DispatchesCompleted"));
				data.setServiceFailures(at.getValue("ServiceFailures"));
				data.setCarriersAdded(at.getValue("CarriersAdded"));
				
				// Marketing Grid
				data.setTelemarketingCallsMade(at.getValue("TelemarketingCallsMade"));
				data.setCustomersServiced(at.getValue("CustomersServiced"));
				data.setNegativeMarginMoves(at.getValue("NegativeMarginMoves"));
				data.setCustomersAdded(at.getValue("CustomersAdded"));
				
				// Accounting Grid
				data.setOrdersBilled(at.getValue("OrdersBilled"));
				data.setCashReceipts(at.getValue("CashReceipts"));
				data.setCollectionCalls(at.getValue("CollectionCalls"));
			}
		});
		
		// Runs when close element encountered
		dayNode.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				// The clone protects this entry from later days, which overwrite the same object.
				dataset.add((BrokerageVitalSignsDataColumn)data.clone());
			}
		});

		// Start the parse process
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
