/*
 * Stand-in server: the paths of the orders, stops and call-ins area that are more than a store's
 * list, record, new, create and update (see TmsServer.route, which asks here first):
 *   GET /orders/{id}/deliveryReceipt          a PDF of the order with its stops and the request's values
 *   GET /stops/{id}/stopNotes                 the stop's stop_note rows, in <list>
 *   GET /stops/{id}/referenceNumbers          the stop's reference_number rows, in <list>
 *   PUT /orders/create|update                 stored as by the store (a new one needs a customer_id), the
 *                                             stops given the descriptions of their type and status
 *   PUT /locations/create                     refused (400) without a name; else the store creates it
 *   GET /callins/{O|M|D|T|R}/{id}             the call-ins of an order, movement, driver, tractor or carrier
 *   PUT /callins                              stores the call-in sent, with the city, equipment and user filled in
 * Stops are the stop rows of the orders' records.
 */
package tmsserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class OrderPaths {

	private OrderPaths() {
	}

	/** The answer for an area path, or null when the path is not one of these. */
	static TmsServer.Reply route(Records records, String method, String path, Map<String, String> params, String body, String userId) throws Exception {
		String[] p = path.split("/");
		boolean put = method.equals("PUT") || method.equals("POST");
		if (p.length == 3 && p[0].equals("orders") && p[2].equals("deliveryReceipt")) {
			Element order = records.find(records.stores.get("orders"), decode(p[1]));
			return order == null ? TmsServer.Reply.text(404, "No orders " + decode(p[1])) : deliveryReceipt(order, params);
		}
		if (p.length == 3 && p[0].equals("stops") && p[2].matches("stopNotes|referenceNumbers")) {
			Element stop = stop(records, decode(p[1]));
			if (stop == null) {
				return TmsServer.Reply.text(404, "No stop " + decode(p[1]));
			}
			return list(records, Records.children(stop, p[2].equals("stopNotes") ? "stop_note" : "reference_number"));
		}
		if (p.length == 3 && p[0].equals("callins")) {
			int type = "OMDTR".indexOf(p[1]);
			String column = p[1].length() != 1 || type < 0 ? null
					: new String[] { "order_id", "movement_id", "driver_id", "tractor_id", "payee_id" }[type];
			if (column == null) {
				return TmsServer.Reply.text(404, "No call-ins of type " + p[1]);
			}
			List<Element> found = new ArrayList<>();
			for (Element c : records.stores.get("callins").records) {
				if (c.getAttribute(column).equals(decode(p[2]))) {
					found.add(c);
				}
			}
			found.sort((a, b) -> b.getAttribute("call_date_time").compareTo(a.getAttribute("call_date_time")));
			return list(records, found);
		}
		if (path.matches("orders/(create|update)") && put) {
			return saveOrder(records, path.endsWith("create"), body);
		}
		if (path.equals("locations/create") && put && sentName(records, body).isEmpty()) {
			return TmsServer.Reply.text(400, "A name is required to save a location.");
		}
		if (path.equals("callins") && put) {
			return createCallin(records, body, userId);
		}
		return null;
	}

	/** The name of the record sent, "" when it has none or is not a record. */
	private static String sentName(Records records, String body) {
		try {
			return records.parse(body).getAttribute("name").trim();
		} catch (Exception e) {
			return "";
		}
	}

	/** Stop types and statuses and their descriptions, as the order screens show them. */
	private static final String[][] STOP_TYPES = { { "PU", "Pickup" }, { "SO", "Stop off" }, { "SP", "Split Pickup" },
			{ "SD", "Split Delivery" } };
	private static final String[][] STOP_STATUSES = { { "A", "Available" }, { "D", "Cleared" } };

	/**
	 * PUT /orders/create or /orders/update as the store does it (see TmsServer.route), refusing a
	 * new order without a customer_id, and giving the stops sent the descriptions of their type and
	 * status, which the app does not send back.
	 */
	private static TmsServer.Reply saveOrder(Records records, boolean create, String body) {
		Records.Store store = records.stores.get("orders");
		Element sent;
		try {
			sent = records.parse(body);
		} catch (Exception e) {
			return TmsServer.Reply.text(400, "Not a record: " + e.getMessage());
		}
		Element stored;
		if (create) {
			if (sent.getAttribute("customer_id").isEmpty()) {
				return TmsServer.Reply.text(400, "A customer is required to save an order.");
			}
			stored = records.create(store, sent);
		} else {
			stored = records.find(store, sent.getAttribute("id"));
			if (stored == null) {
				return TmsServer.Reply.text(404, "No orders " + sent.getAttribute("id"));
			}
			records.merge(stored, sent);
		}
		for (Element stop : Records.children(stored, "stop")) {
			describe(stop, "stop_type", "__typeDescr", STOP_TYPES);
			describe(stop, "status", "__statusDescr", STOP_STATUSES);
		}
		StringBuilder sb = new StringBuilder();
		records.write(sb, stored, stored.getTagName(), null, 2);
		return TmsServer.Reply.xml(sb.toString());
	}

	private static void describe(Element row, String column, String descr, String[][] codes) {
		for (String[] code : codes) {
			if (code[0].equals(row.getAttribute(column))) {
				row.setAttribute(descr, code[1]);
			}
		}
	}

	/** The stop row with the id among the orders' stops. */
	private static Element stop(Records records, String id) {
		for (Element order : records.stores.get("orders").records) {
			for (Element s : Records.children(order, "stop")) {
				if (s.getAttribute("id").equals(id)) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * A call-in as CallinCreateActivity sends it (movement_id, order_id, city_id, call_date_time and
	 * the optional temperatures and remark): the city's name, state and zip, the movement's driver,
	 * tractor or carrier, the user who sent it and, when none was sent, the time now are added
	 * before it is stored.
	 */
	private static TmsServer.Reply createCallin(Records records, String body, String userId) {
		Element sent;
		try {
			sent = records.parse(body);
		} catch (Exception e) {
			return TmsServer.Reply.text(400, "Not a record: " + e.getMessage());
		}
		if (!sent.getTagName().equals("callin") || sent.getAttribute("movement_id").isEmpty()) {
			return TmsServer.Reply.text(400, "A call-in needs a movement_id");
		}
		Element move = records.find(records.stores.get("movements"), sent.getAttribute("movement_id"));
		if (move == null) {
			return TmsServer.Reply.text(404, "No movement " + sent.getAttribute("movement_id"));
		}
		Element city = records.find(records.stores.get("cities"), sent.getAttribute("city_id"));
		if (city == null) {
			return TmsServer.Reply.text(400, "No city " + sent.getAttribute("city_id"));
		}
		sent.setAttribute("city_name", city.getAttribute("name"));
		sent.setAttribute("state", city.getAttribute("state_id"));
		sent.setAttribute("zip_code", city.getAttribute("zip_code"));
		sent.setAttribute("driver_id", move.getAttribute("__driver1_id"));
		sent.setAttribute("tractor_id", move.getAttribute("__tractor_id"));
		sent.setAttribute("payee_id", move.getAttribute("override_payee_id"));
		sent.setAttribute("entered_by", userId);
		if (sent.getAttribute("call_date_time").isEmpty()) {
			sent.setAttribute("call_date_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		}
		sent.removeAttribute("id");
		Element stored = records.create(records.stores.get("callins"), sent);
		StringBuilder sb = new StringBuilder();
		records.write(sb, stored, stored.getTagName(), null, 1);
		return TmsServer.Reply.xml(sb.toString());
	}

	/** The delivery receipt: the order, its customer and stops, and the values of the request. */
	private static TmsServer.Reply deliveryReceipt(Element order, Map<String, String> params) {
		List<String> lines = new ArrayList<>();
		lines.add("Delivery receipt for order " + order.getAttribute("id"));
		lines.add("Printed " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		for (Map.Entry<String, String> e : params.entrySet()) {
			lines.add(e.getKey() + ": " + e.getValue());
		}
		lines.add("Customer: " + order.getAttribute("customer_id"));
		lines.add("BOL: " + order.getAttribute("blnum") + "   Consignee ref: " + order.getAttribute("consignee_refno"));
		lines.add("Commodity: " + order.getAttribute("commodity") + "   Weight: " + order.getAttribute("weight") + " "
				+ order.getAttribute("weight_um") + "   Pieces: " + order.getAttribute("pieces"));
		for (Element s : Records.children(order, "stop")) {
			lines.add(s.getAttribute("order_sequence") + ". " + s.getAttribute("stop_type") + " " + s.getAttribute("location_name")
					+ ", " + s.getAttribute("address") + ", " + s.getAttribute("city_name") + " " + s.getAttribute("state") + " "
					+ s.getAttribute("zip_code") + "  arrived " + s.getAttribute("actual_arrival"));
		}
		lines.add("Received by: ______________________   Date: __________");
		return new TmsServer.Reply(200, "application/pdf", Pdf.of(lines));
	}

	private static TmsServer.Reply list(Records records, List<Element> found) {
		StringBuilder sb = new StringBuilder("<list>\n");
		for (Element e : found) {
			records.write(sb, e, e.getTagName(), null, 1);
		}
		return TmsServer.Reply.xml(sb.append("</list>\n").toString());
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
