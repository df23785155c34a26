/*
 * Parses driver extra pay XML into TableRows of each record's attributes. DRIVER_EXTRA_PAY_LIST
 * reads the driver_extra_pay children of a list root. Any other query type reads a single
 * driver_extra_pay root. DRIVER_EXTRA_PAY_DETAIL also attaches driver, carrier, entering user and
 * deduct code rows. Each child comes from handing the full xml string to that child's own parser
 * at the child's end tag. Because children close before their parent, they are already on the
 * working row when the parent's end tag clones it.
 */
package com.tms.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.Util;
import com.tms.android.lib.models.RowDeductCode;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowPayee;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.DeductCodeParser;
import com.tms.android.lib.parsers.DriverParser;
import com.tms.android.lib.parsers.PayeeParser;
import com.tms.android.lib.parsers.UserParser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class DriverExtraPayParser 
{
	RootElement root;
	Element payNode;
	
	/**
	 * Kept so parseDataSet can tell whether to attach the child listeners.
	 */
	int queryType;
	
	public static final int DRIVER_EXTRA_PAY_LIST = 0;
	public static final int DRIVER_EXTRA_PAY_DETAIL = 1;

	public DriverExtraPayParser(int queryType)
	{
		this.queryType = queryType;
		// Only the value 0 selects the list layout; 1 and any other value take the single-root
		// layout.
		if(queryType == DRIVER_EXTRA_PAY_LIST)
		{
			this.root = new RootElement("list");
			this.payNode = root.getChild("driver_extra_pay");
		}
		else
		{
			this.root = new RootElement("driver_extra_pay");
			this.payNode = this.root;
		}
	}
		
	public List<TableRow> parseDataSet(final String xml)
	{
		final List<TableRow> extraPay = new ArrayList<TableRow>();
		// The same row is filled for every record, cleared at each start tag and cloned at each
		// end tag.
		final TableRow pay 		   	  = new TableRow();
		
		// These handles are taken for every query type but get listeners only in the detail query,
		// so in the list query these child elements are ignored.
		Element driver 				  = payNode.getChild("driver");
		Element carrier 			  = payNode.getChild("payee");
		Element deductCode 			  = payNode.getChild("deduct_code");
		Element user 				  = payNode.getChild("users");
	
		// Driver Extra Pay
		payNode.setStartElementListener(new StartElementListener(){
			public void start(Attributes at) {
				// clear() starts each record from an empty row before its attributes are copied.
				pay.clear();
				for (int i = 0; i < at.getLength(); i++)
					pay.put(at.getQName(i), at.getValue(i));
			}
		});
		
		// Driver Extra Pay
		payNode.setEndElementListener(new EndElementListener(){
			public void end() {
				extraPay.add((TableRow)pay.clone());
			}
		});	
		
		// Child objects, only in the detail query
		if(queryType == DRIVER_EXTRA_PAY_DETAIL)
		{
	
			// Driver
			driver.setEndElementListener(new EndElementListener() {
				public void end() {
					DriverParser parser = new DriverParser(DriverParser.DRIVER_EXTRA_PAY_DETAIL, "driver");
					List<RowDriver> drivers = parser.parseDataSet(xml);
					// The driver is attached only when the first parsed driver has a non-empty id;
					// the other children need only a non-empty result list.
					if(drivers.size() > 0 && !Util.isEmptyString(drivers.get(0).getId()))
						pay.getChildRows().put("driver", drivers.get(0));
				}
			});
			carrier.setEndElementListener(new EndElementListener()
			{
				public void end() 
				{
					PayeeParser parser = new PayeeParser(PayeeParser.DRIVER_EXTRA_PAY_DETAIL);
					List<RowPayee> carrier = parser.parseDataSet(xml);
					if(carrier.size() > 0)
						pay.getChildRows().put("carrier", carrier.get(0));
				}
			});
			// User 
			user.setEndElementListener(new EndElementListener() {
				public void end() {
					UserParser parser = new UserParser(UserParser.DRIVER_EXTRA_PAY_DETAIL);
					List<RowUsers> users = parser.parseDataSet(xml);
					if(users.size() > 0)
						pay.getChildRows().put("enteredByUser", users.get(0));
				}
			});
			// Deduct Code
			deductCode.setEndElementListener(new EndElementListener(){
				public void end() {
					DeductCodeParser parser = new DeductCodeParser(DeductCodeParser.DRIVER_EXTRA_PAY_DETAIL);
					List<RowDeductCode> codes = parser.parseDataSet(xml);
					if(codes.size() > 0)
						pay.getChildRows().put("deductCode", codes.get(0));
				}
			});
		}
		
		// Start the parse process
		try 
		{
			Xml.parse(xml, root.getContentHandler());
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return extraPay;
	}
}
