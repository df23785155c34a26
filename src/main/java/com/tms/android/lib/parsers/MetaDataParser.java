/*
 * Builds one RowMetaData from a metadata XML document using android.sax listeners. The metadata
 * element's attributes become the row's own values. Each deny and each imagingTable element
 * becomes an attribute row in one of two lists, and these lists are attached under "perms" and
 * "imagingTables" when metadata ends. The current user, driver, payee and customer are filled by
 * running other parsers over the whole xml string when their elements are reached, keeping the
 * first result of each; the companies are filled the same way but keep the whole list. Parse
 * errors are printed, and the partly filled row is still returned.
 */
package com.tms.android.lib.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.tms.android.lib.models.RowCompany;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowMetaData;
import com.tms.android.lib.models.RowPayee;
import com.tms.android.lib.models.RowUsers;
import com.tms.android.lib.models.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class MetaDataParser {
	
	/**
	 * The listeners are attached to these elements inside parseDataSet, and android.sax refuses a
	 * second listener on the same element, so each instance serves a single parse.
	 */
	RootElement root = new RootElement("metadata");
	Element metaNode = root;
	
	
	public MetaDataParser() {
	}

	public RowMetaData parseDataSet(final String xml) {

		final RowMetaData meta = new RowMetaData();
		
		// Metadata > user
		final Element userNode = root.getChild("users");
		
		final Element denyNode = root.getChild("deny");
		
		// getChild returns the element already registered under a name, so these three are the
		// driver, payee and customer elements nested inside users.
		final Element driverNode = root.getChild("users").getChild("driver");
		
		final Element carrierNode = root.getChild("users").getChild("payee");
		
		final Element customerNode = root.getChild("users").getChild("customer");

		final TableRow denyRow = new TableRow();
		
		// All deny elements share denyRow, which is cleared at the start of each deny element.
		final List<TableRow> perms = new ArrayList<TableRow>();
		
		final Element imagingTableNode = root.getChild("imagingTable");
		
		final TableRow imagingTableRow = new TableRow();
		final List<TableRow> imagingTables = new ArrayList<TableRow>();
		
		final Element companyNode = root.getChild("company");
		
		//Copy the metadata attributes into the result
		metaNode.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				for(int i = 0; i < attributes.getLength();i++) {
					meta.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		});
		
		userNode.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// The sub-parser reads the whole xml string again, not just this element. Only its
				// first user is kept as currentUser, and nothing is stored when it finds none.
				UserParser uParser = new UserParser(UserParser.METADATA);
				List<RowUsers> users = uParser.parseDataSet(xml);
				if (users.size() > 0) {
					meta.getChildRows().put("currentUser", users.get(0));
				}
			}
		});
		
		//Save a reference to the metadata companies with end listeners
		companyNode.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				CompanyParser parser = new CompanyParser();
				List<RowCompany> companies = parser.parseDataSet(xml);
				if (companies.size() > 0) {
					meta.getChildRows().put("companies", companies);
				}
			}
		});

		//<deny ui_id="472" ui_level="2" ui_name="order_list" ui_type="2"/>
		denyNode.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes at) {
				denyRow.clear();
				for(int i = 0; i< at.getLength(); i++){
					denyRow.put(at.getQName(i), at.getValue(i));
				}
			}
		});
		
		denyNode.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				// Cloning matters here: storing denyRow itself would leave every entry in perms
				// pointing at one row that holds only the last deny element's attributes. Two deny
				// elements with ui_id 472 and 473 give two separate rows.
				perms.add((TableRow) denyRow.clone());
			}
		});
		
		//Each imagingTable element becomes one row of the imaging table list
		imagingTableNode.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes at) {
				imagingTableRow.clear();
				for(int i = 0; i< at.getLength(); i++){
					imagingTableRow.put(at.getQName(i), at.getValue(i));
				}
			}
		});
		
		// Like denyRow, imagingTableRow is reused and cleared at the start of each element.
		imagingTableNode.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				imagingTables.add((TableRow) imagingTableRow.clone());
			}
		});
		
		//The current driver is parsed from the whole document
		driverNode.setStartElementListener(new StartElementListener(){
			// This runs at the start of users/driver, before that element's content is read. It
			// does not need that content, because DriverParser works from the full xml string.
			public void start(Attributes at){
				DriverParser parser = new DriverParser(DriverParser.METADATA);
				List<RowDriver> drivers = parser.parseDataSet(xml);
				if(drivers.size() > 0){
					meta.getChildRows().put("driver", drivers.get(0));
				}
			}
		});
		
		carrierNode.setStartElementListener(new StartElementListener(){
			public void start(Attributes at){
				PayeeParser parser = new PayeeParser(PayeeParser.METADATA);
				List<RowPayee> payees = parser.parseDataSet(xml);
				if (payees.size() > 0) {
					meta.getChildRows().put("payee", payees.get(0));
				}
			}
		});
		
		customerNode.setStartElementListener(new StartElementListener(){
			public void start(Attributes at){
				CustomerParser parser = new CustomerParser(CustomerParser.METADATA);
				List<RowCustomer> customers = parser.parseDataSet(xml);
				if (customers.size() > 0) {
					meta.getChildRows().put("customer", customers.get(0));
				}
			}
		});
		
		metaNode.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				//Save the permissions into the metadata
				meta.getChildRows().put("perms", perms);
				
				//Save the imagingTables into the metadata
				meta.getChildRows().put("imagingTables", imagingTables);
			}
		});
		
		// Any exception is printed and swallowed, so callers get whatever was filled in before the
		// failure. They cannot tell a failed parse from an empty one.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception  e) {
			e.printStackTrace();
		}
		
		return meta;
		
	}
	


}
