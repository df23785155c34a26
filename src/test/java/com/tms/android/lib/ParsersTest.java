/*
 * Feeds small XML strings straight to the app's parsers and checks the rows they return. The
 * inputs cover a generic list of attribute maps, records with nested child rows, metadata with its
 * companies, user and deny rules, and address strings. Several tests use sibling elements where
 * the first has an attribute or child the later ones lack, so a value carried over from an earlier
 * element would show up on a later row. No server or context is set up; each parser gets its whole
 * input in one parseDataSet call.
 */
package com.tms.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.tms.android.lib.models.RowCallin;
import com.tms.android.lib.models.RowCity;
import com.tms.android.lib.models.RowComment;
import com.tms.android.lib.models.RowCompany;
import com.tms.android.lib.models.RowDeductCode;
import com.tms.android.lib.models.RowDriver;
import com.tms.android.lib.models.RowMetaData;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowOtherCharge;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.AddressStringParser;
import com.tms.android.lib.parsers.AddressStringParser.AddressComponent;
import com.tms.android.lib.parsers.CallinParser;
import com.tms.android.lib.parsers.CityParser;
import com.tms.android.lib.parsers.DeductCodeParser;
import com.tms.android.lib.parsers.DriverParser;
import com.tms.android.lib.parsers.GenericListParser;
import com.tms.android.lib.parsers.MetaDataParser;
import com.tms.android.lib.parsers.OrderParser;
import com.tms.android.lib.parsers.OtherChargeParser;
import com.tms.android.models.RowEdiOrder;
import com.tms.android.models.RowMotorAccident;
import com.tms.android.parsers.AvailableTractorParser;
import com.tms.android.parsers.EdiOrderParser;
import com.tms.android.parsers.FuelCardParser;
import com.tms.android.parsers.MotorAccidentParser;

/** The server's XML read through the app's own parsers, and the permission rules on the metadata. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	@Test
	public void listOfRowsKeepsEachElementsAttributes() {
		// GenericListParser is given the element name to collect, and each such element becomes
		// one TableRow keyed by attribute name.
		List<TableRow> rows = new GenericListParser("mobile_link").parseDataSet(
				"<?xml version=\"1.0\"?><list><mobile_link id=\"1\" caption=\"Weather\" url=\"http://a\"/>"
				+ "<mobile_link id=\"2\" caption=\"Fuel\"/></list>");
		assertEquals(2, rows.size());
		assertEquals("Weather", rows.get(0).getString("caption"));
		assertEquals("Fuel", rows.get(1).getString("caption"));
		// An attribute absent from the element is absent from the row, not stored as empty.
		assertFalse(rows.get(1).containsKey("url"));
	}

	@Test
	public void recordsCarryTheirOwnChildRows() {
		// The stop children carry __name="stops". The asserts show that they land in getStops of
		// the order that encloses them, in document order.
		List<RowOrders> orders = new OrderParser(OrderParser.ORDER_LIST).parseDataSet(
				"<?xml version=\"1.0\"?><list>"
				+ "<orders id=\"0100\" status=\"A\"><stop __name=\"stops\" id=\"s1\" stop_type=\"PU\"/><stop __name=\"stops\" id=\"s2\" stop_type=\"SO\"/></orders>"
				+ "<orders id=\"0101\" status=\"P\"><stop __name=\"stops\" id=\"s3\" stop_type=\"PU\"/></orders></list>");
		assertEquals(2, orders.size());
		assertEquals("0100", orders.get(0).getString("id"));
		assertEquals(2, orders.get(0).getStops().size());
		assertEquals("s2", orders.get(0).getStops().get(1).getString("id"));
		// The second order's count of one shows that its stops were not appended to the first
		// order's list.
		assertEquals(1, orders.get(1).getStops().size());
		assertEquals("s3", orders.get(1).getStops().get(0).getString("id"));
	}

	@Test
	public void metadataGivesFeaturesCompaniesUserAndDenyLists() {
		RowMetaData meta = new MetaDataParser().parseDataSet("<?xml version=\"1.0\"?>"
				+ "<metadata companyId=\"TMS\" hasCRM=\"Y\" hasEDI=\"N\">"
				+ "<users id=\"office\" name=\"Olive\" web_user_type=\"U\"/>"
				+ "<company id=\"TMS\" name=\"Transport One\"/><company id=\"TMS2\" name=\"Transport Two\"/>"
				+ "<deny class=\"lib.PanelLockManager\" item=\"Entire screen\"/>"
				+ "<deny class=\"orders\" item=\"weight\" type=\"V\"/>"
				+ "<deny class=\"orders\" item=\"rate\" type=\"E\"/>"
				+ "<imagingTable name=\"orders\"/></metadata>");
		// The Y and N attribute values read back as true and false through getBoolean.
		assertTrue(meta.getBoolean("hasCRM"));
		assertFalse(meta.getBoolean("hasEDI"));
		@SuppressWarnings("unchecked")
		List<RowCompany> companies = (List<RowCompany>) meta.getChildRows().get("companies");
		assertEquals(2, companies.size());
		assertEquals("Transport Two", companies.get(1).getString("name"));
		// The users element is stored under currentUser as a single row, while the company
		// elements go into a companies list.
		assertEquals("office", ((TableRow) meta.getChildRows().get("currentUser")).getString("id"));

		// A deny whose item is Entire screen blocks that class as a screen; a class with no deny
		// is allowed.
		assertFalse(meta.isScreenAllowed("lib.PanelLockManager"));
		assertTrue(meta.isScreenAllowed("dsp.OrderSearch"));
		// Deny rows are split by type: the V row comes back from getTableViewDenies and the E row
		// from getTableEditDenies, so each list here has one entry.
		assertFalse(meta.isAllowed("orders", "weight"));
		assertEquals(1, meta.getTableViewDenies("orders").size());
		assertEquals("weight", meta.getTableViewDenies("orders").get(0).getString("item"));
		assertEquals("rate", meta.getTableEditDenies("orders").get(0).getString("item"));
		// An imagingTable element grants imaging only for the table it names.
		assertTrue(meta.hasImagingPerms("orders"));
		assertFalse(meta.hasImagingPerms("drivers"));
	}

	// Lists: a later element holds only its own attributes, and a deny row no earlier one's type.
	@Test
	public void laterListElementsDoNotKeepEarlierAttributes() {
		// Each pair below puts an extra attribute on the first element only, and the second row
		// must not contain that key.
		List<RowCallin> callins = new CallinParser(true).parseDataSet("<?xml version=\"1.0\"?><list>"
				+ "<callin id=\"6001\" new_eta=\"20261218150000\"/><callin id=\"6002\" city_name=\"Memphis\"/></list>");
		assertFalse(callins.get(1).containsKey("new_eta"));
		List<RowDriver> drivers = new DriverParser(DriverParser.DRIVER_LIST).parseDataSet("<?xml version=\"1.0\"?><list>"
				+ "<driver id=\"DRV1\" middle_initial=\"J\"/><driver id=\"DRV2\"/></list>");
		assertFalse(drivers.get(1).containsKey("middle_initial"));
		List<RowCity> cities = new CityParser(CityParser.CITY_LIST).parseDataSet("<?xml version=\"1.0\"?><list>"
				+ "<city id=\"101\" name=\"Tulsa\" zip_code=\"74103\"/><city id=\"102\" name=\"Oklahoma City\"/></list>");
		assertFalse(cities.get(1).containsKey("zip_code"));
		List<RowDeductCode> codes = new DeductCodeParser(DeductCodeParser.DRIVER_EXTRA_PAY_LIST).parseDataSet(
				"<?xml version=\"1.0\"?><list><deduct_code id=\"ADV\" type=\"D\"/><deduct_code id=\"DET\"/></list>");
		assertFalse(codes.get(1).containsKey("type"));
		List<TableRow> cards = new FuelCardParser().parseDataSet("<?xml version=\"1.0\"?><list>"
				+ "<fuel_card id=\"C1\" card_number=\"7083 1111\"/><fuel_card id=\"C2\"/></list>");
		assertFalse(cards.get(1).containsKey("card_number"));
		RowMetaData meta = new MetaDataParser().parseDataSet("<?xml version=\"1.0\"?><metadata>"
				+ "<deny class=\"orders\" item=\"rate\" type=\"E\"/><deny class=\"orders\" item=\"weight\"/></metadata>");
		// The second deny has no type, so only the first counts as an edit deny; a count of 2
		// would mean the earlier E carried over.
		assertEquals(1, meta.getTableEditDenies("orders").size());
	}

	// Orders, EDI orders and charges: each keeps its own customer, and one without keeps none.
	@Test
	public void eachRecordKeepsItsOwnCustomer() {
		// Each order encloses its own customer, and getCustomer must return the one inside that
		// order's element.
		List<RowOrders> orders = new OrderParser(OrderParser.ORDER_LIST).parseDataSet(
				"<?xml version=\"1.0\"?><list><orders id=\"0100\"><customer id=\"ACME\" name=\"Acme Foods\"/></orders>"
				+ "<orders id=\"0101\"><customer id=\"DELTA\" name=\"Delta Paper\"/></orders></list>");
		assertEquals("Acme Foods", orders.get(0).getCustomer().getString("name"));
		assertEquals("Delta Paper", orders.get(1).getCustomer().getString("name"));
		List<RowEdiOrder> ediOrders = new EdiOrderParser(EdiOrderParser.EDI_ORDER_LIST).parseDataSet(
				"<?xml version=\"1.0\"?><list><edi_order id=\"E1\"><customer id=\"ACME\" name=\"Acme Foods\"/></edi_order>"
				+ "<edi_order id=\"E2\"><customer id=\"DELTA\" name=\"Delta Paper\"/></edi_order></list>");
		assertEquals("Acme Foods", ediOrders.get(0).getCustomer().getString("name"));
		// Here the charges come from inside a single orders element, parsed in ORDER_DETAIL mode.
		List<RowOtherCharge> charges = new OtherChargeParser(OtherChargeParser.ORDER_DETAIL).parseDataSet(
				"<?xml version=\"1.0\"?><orders id=\"0100\">"
				+ "<other_charge id=\"1\" charge_id=\"LUMP\"><customer id=\"ACME\"/></other_charge>"
				+ "<other_charge id=\"2\"><customer id=\"DELTA\"/></other_charge><other_charge id=\"3\"/></orders>");
		assertEquals("DELTA", charges.get(1).getCustomer().getId());
		// getString returns an empty string for an absent key, so this shows that the first
		// charge's charge_id did not carry over.
		assertEquals("", charges.get(1).getString("charge_id"));
		// A charge with no customer element gets null, not the previous charge's customer.
		assertNull(charges.get(2).getCustomer());
	}

	@Test
	public void ediOrderChargesKeepTheirOwnCustomer() {
		// The same check in EDI_ORDER_DETAIL mode, where the charges sit inside an edi_order
		// element.
		List<RowOtherCharge> charges = new OtherChargeParser(OtherChargeParser.EDI_ORDER_DETAIL).parseDataSet(
				"<?xml version=\"1.0\"?><edi_order id=\"E1\">"
				+ "<other_charge id=\"1\"><customer id=\"ACME\"/></other_charge>"
				+ "<other_charge id=\"2\"><customer id=\"DELTA\"/></other_charge></edi_order>");
		assertEquals("ACME", charges.get(0).getCustomer().getId());
		assertEquals("DELTA", charges.get(1).getCustomer().getId());
	}

	@Test
	public void trackedOrdersKeepTheirOwnTractorTrailerAndDriver() {
		List<RowOrders> orders = new OrderParser(OrderParser.TRACKING_LIST).parseDataSet(
				"<?xml version=\"1.0\"?><list>"
				+ "<orders id=\"0100\"><tractor id=\"T101\"/><trailer id=\"TR501\"/><driver id=\"DRV1\"/></orders>"
				+ "<orders id=\"0101\"><tractor id=\"T102\"/><trailer id=\"TR502\"/><driver id=\"DRV2\"/></orders></list>");
		// In TRACKING_LIST mode, tractor, trailer and driver each land in getChildRows as one row
		// under their element name. The second order is checked so that values left over from the
		// first would be caught.
		assertEquals("T102", ((TableRow) orders.get(1).getChildRows().get("tractor")).getString("id"));
		assertEquals("TR502", ((TableRow) orders.get(1).getChildRows().get("trailer")).getString("id"));
		assertEquals("DRV2", ((TableRow) orders.get(1).getChildRows().get("driver")).getString("id"));
	}

	@Test
	public void listedAccidentsKeepTheirOwnComments() {
		List<RowMotorAccident> accidents = new MotorAccidentParser(MotorAccidentParser.ACCIDENT_LIST).parseDataSet(
				"<?xml version=\"1.0\"?><list>"
				+ "<motoraccident id=\"6101\"><comments id=\"1\" comments=\"Photos sent.\"/></motoraccident>"
				+ "<motoraccident id=\"6102\"><comments id=\"2\" comments=\"Mirror fixed.\"/>"
				+ "<comments id=\"3\" comments=\"Closed.\"/></motoraccident></list>");
		// Comments are kept per accident: the first accident has one comment, and the second has
		// two in document order.
		List<RowComment> first = accidents.get(0).getComments();
		assertEquals(1, first.size());
		assertEquals("Photos sent.", first.get(0).getString("comments"));
		assertEquals(2, accidents.get(1).getComments().size());
		assertEquals("Closed.", accidents.get(1).getComments().get(1).getString("comments"));
	}

	@Test
	public void orderWithoutShipperOrCustomerStillReads() {
		List<RowOrders> orders = new OrderParser(OrderParser.ORDER_LIST).parseDataSet(
				"<?xml version=\"1.0\"?><list><orders id=\"0100\" status=\"A\"/></list>");
		// With no shipper or customer child, toString still starts with the id, padding spaces and
		// the status, and the exact spacing is part of the check.
		assertTrue(orders.get(0).toString().startsWith("0100    A"));
	}

	@Test
	public void malformedAvailableTractorGivesNoRow() {
		// The root element is never closed, and parseDataSet returns null for this input rather
		// than throwing.
		assertNull(new AvailableTractorParser().parseDataSet("<?xml version=\"1.0\"?><avail_tract_detail id=\"1\">"));
	}

	@Test
	public void addressKeepsTheWholeCityAndBearsStrayCommas() {
		// A two-word city before a ZIP code stays whole.
		assertEquals("San Antonio", AddressStringParser.parseAddress("San Antonio 78201").get(AddressComponent.CITY));
		// A space before the comma does not end up in the city.
		assertEquals("Tulsa", AddressStringParser.parseAddress("Tulsa , 74103").get(AddressComponent.CITY));
		// Input of only a comma and spaces still yields a map.
		assertNotNull(AddressStringParser.parseAddress(" , "));
	}
}
