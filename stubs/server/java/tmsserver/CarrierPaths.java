/*
 * Stand-in server, written from the app's calls (not from the real server): the paths of the
 * carriers, payroll, wires and equipment area (carriers, drs, equip) that are more than a store's
 * list, record, new, create and update (see TmsServer.route, which asks here first):
 *
 *   GET    /carriers/search?col=value...          carriers whose columns or drs_payee/off_payee columns match
 *   GET    /payees/activeMoves                    the signed-in carrier's movements not delivered
 *   GET    /availableTractors?carrierId           the carrier's available tractors
 *   GET    /availableTractors/new?carrierId       defaults with the carrier's contact rows
 *   PUT    /availableTractors/create?carrierId    stores the tractor sent for the carrier
 *   DELETE /availableTractors/{id}                removes it
 *   GET    /payroll/deductCodes?dispatcher_flag   deduct codes (with that flag, if given)
 *   GET    /settlements/payrollHistory?startDate&endDate&checkNumber   the payee's checks
 *   GET    /settlements/history?checkNumber       the settlement rows paid on that check
 *   GET    /settlements?startDate&endDate         the payee's pending settlement rows (those not yet
 *                                                dated, and those with a pay_date in the range)
 *   GET    /settlements/reports/paidSettlements?checkNumber   a PDF of the check and its rows
 *   GET    /wires/new                             defaults with the signed-in user and the time now
 *   GET    /wires/move/{id}                       the movement's wires
 *   GET    /wires/wireServiceCodes                the wire codes
 *   GET    /wires/fuelCards/{payee}/{interface}   the payee's cards of that fuel interface
 *   GET    /wires/{interface}/checkCount          the check codes the interface has left (text)
 *   PUT    /wires?zmitWire&fuelCardId             stores the wire sent, with the user and time if it has
 *                                                 none: 201 and a message
 *   PUT    /wires/{id}/zmit                       marks the wire transmitted; a message
 *
 * The payee of the signed-in user is its type_number (a carrier's or a driver's); office users
 * (no type_number) see every payee's checks and settlements. Dates sent as yyyyMMddHHmmss[Z] are
 * compared on their first 14 digits.
 */
package tmsserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class CarrierPaths {

	private CarrierPaths() {
	}

	/** The answer for an area path, or null when the path is not one of these. */
	static TmsServer.Reply route(Records records, String method, String path, Map<String, String> params, String body, Element user) throws Exception {
		String[] p = path.split("/");
		boolean put = method.equals("PUT") || method.equals("POST");
		String payee = user.getAttribute("type_number");
		if (path.equals("payees/activeMoves")) {
			List<Element> found = new ArrayList<>();
			for (Element m : records.stores.get("movements").records) {
				if (!payee.isEmpty() && m.getAttribute("override_payee_id").equals(payee) && !m.getAttribute("status").equals("D")) {
					found.add(m);
				}
			}
			return list(records, found, 1);
		}
		if (path.equals("carriers/search") && !put) {
			return list(records, carrierSearch(records.stores.get("carriers"), params), 1);
		}
		if (p[0].equals("availableTractors")) {
			return availableTractors(records, method, p, params, body);
		}
		if (path.equals("payroll/deductCodes")) {
			List<Element> found = new ArrayList<>();
			for (Element c : records.stores.get("payroll/deductCodes").records) {
				if (params.getOrDefault("dispatcher_flag", "").isEmpty() || c.getAttribute("dispatcher_flag").equals(params.get("dispatcher_flag"))) {
					found.add(c);
				}
			}
			return list(records, found, 0);
		}
		if (p[0].equals("settlements") && !put) {
			return settlements(records, path, params, payee);
		}
		if (p[0].equals("wires")) {
			return wires(records, p, put, params, body, user);
		}
		return null;
	}

	private static TmsServer.Reply availableTractors(Records records, String method, String[] p, Map<String, String> params, String body) throws Exception {
		Records.Store store = records.stores.get("availableTractors");
		String carrier = params.getOrDefault("carrierId", "");
		if (p.length == 1 && method.equals("GET")) {
			List<Element> found = new ArrayList<>();
			for (Element t : store.records) {
				if (t.getAttribute("carrier_id").equals(carrier)) {
					found.add(t);
				}
			}
			return list(records, found, 0);
		}
		if (p.length == 2 && p[1].equals("new")) {
			Element e = records.newRecord(store);
			e.setAttribute("carrier_id", carrier);
			Element payee = records.find(records.stores.get("payees"), carrier);
			if (payee != null) {
				for (Element c : Records.children(payee, "contact")) {
					e.appendChild(c.cloneNode(true));
				}
			}
			return record(records, e);
		}
		if (p.length == 2 && p[1].equals("create") && method.equals("PUT")) {
			Element sent;
			try {
				sent = records.parse(body);
			} catch (Exception e) {
				return TmsServer.Reply.text(400, "Not an available tractor: " + e.getMessage());
			}
			if (!carrier.isEmpty()) {
				sent.setAttribute("carrier_id", carrier);
			}
			return record(records, records.create(store, sent));
		}
		if (p.length == 2 && method.equals("DELETE")) {
			Element found = records.find(store, TmsServer.decode(p[1]));
			if (found == null) {
				return TmsServer.Reply.text(404, "No available tractor " + TmsServer.decode(p[1]));
			}
			store.records.remove(found);
			return TmsServer.Reply.text(200, "Available tractor " + found.getAttribute("id") + " removed.");
		}
		return null;
	}

	private static TmsServer.Reply settlements(Records records, String path, Map<String, String> params, String payee) {
		String start = day(params.get("startDate"), "00000000000000");
		String end = day(params.get("endDate"), "99999999999999");
		String check = params.getOrDefault("checkNumber", "");
		List<Element> found = new ArrayList<>();
		if (path.equals("settlements/payrollHistory")) {
			for (Element c : records.stores.get("settlements/payrollHistory").records) {
				if (ofPayee(c, payee) && (!check.isEmpty() ? c.getAttribute("check_number").equals(check)
						: c.getAttribute("check_date").compareTo(start) >= 0 && c.getAttribute("check_date").compareTo(end) <= 0)) {
					found.add(c);
				}
			}
			found.sort((a, b) -> b.getAttribute("check_date").compareTo(a.getAttribute("check_date")));
			return list(records, found, 0);
		}
		List<Element> rows = records.stores.get("settlements").records;
		if (path.equals("settlements/history")) {
			for (Element r : rows) {
				if (!check.isEmpty() && r.getAttribute("check_number").equals(check)) {
					found.add(r);
				}
			}
			return list(records, found, 0);
		}
		if (path.equals("settlements")) {
			for (Element r : rows) {
				if (ofPayee(r, payee) && r.getAttribute("check_number").isEmpty() && (!r.hasAttribute("pay_date")
						|| r.getAttribute("pay_date").compareTo(start) >= 0 && r.getAttribute("pay_date").compareTo(end) <= 0)) {
					found.add(r);
				}
			}
			return list(records, found, 0);
		}
		if (path.equals("settlements/reports/paidSettlements")) {
			Element paid = null;
			for (Element c : records.stores.get("settlements/payrollHistory").records) {
				if (c.getAttribute("check_number").equals(check) && ofPayee(c, payee)) {
					paid = c;
				}
			}
			if (paid == null) {
				return TmsServer.Reply.text(404, "No check " + check);
			}
			List<String> lines = new ArrayList<>(Arrays.asList("Paid settlement summary", "Check number: " + check,
					"Payee: " + paid.getAttribute("payee_id"), "Check date: " + paid.getAttribute("check_date"),
					"Gross pay: " + paid.getAttribute("tot_gross_pay"), "Net pay: " + paid.getAttribute("net_pay"), ""));
			for (Element r : rows) {
				if (r.getAttribute("check_number").equals(check)) {
					lines.add("Order " + r.getAttribute("order_id") + "  " + r.getAttribute("origin_city") + ", " + r.getAttribute("origin_state")
							+ " - " + r.getAttribute("destination_city") + ", " + r.getAttribute("destination_state") + "  " + r.getAttribute("__total_pay"));
				}
			}
			return new TmsServer.Reply(200, "application/pdf", Pdf.of(lines));
		}
		return null;
	}

	/** Gives the wire the signed-in user and the time of the request where it has none. */
	private static Element stamp(Element wire, Element user) {
		if (wire.getAttribute("user_id").isEmpty()) {
			wire.setAttribute("user_id", user.getAttribute("id"));
		}
		if (wire.getAttribute("trans_date_time").isEmpty()) {
			wire.setAttribute("trans_date_time", MovementPaths.now());
		}
		return wire;
	}

	private static TmsServer.Reply wires(Records records, String[] p, boolean put, Map<String, String> params, String body, Element user) throws Exception {
		Records.Store store = records.stores.get("wires");
		Records.Store codes = records.stores.get("wires/wireServiceCodes");
		if (p.length == 2 && p[1].equals("new") && !put) {
			return record(records, stamp(records.newRecord(store), user));
		}
		if (p.length == 3 && p[1].equals("move")) {
			List<Element> found = new ArrayList<>();
			for (Element w : store.records) {
				if (w.getAttribute("movement_id").equals(TmsServer.decode(p[2]))) {
					found.add(w);
				}
			}
			return list(records, found, 0);
		}
		if (p.length == 2 && p[1].equals("wireServiceCodes")) {
			List<Element> found = new ArrayList<>();
			for (Element c : codes.records) {
				if (c.getTagName().equals("wirecode")) {
					found.add(c);
				}
			}
			return list(records, found, 0);
		}
		if (p.length == 4 && p[1].equals("fuelCards")) {
			List<Element> found = new ArrayList<>();
			for (Element c : codes.records) {
				if (c.getTagName().equals("fuel_card") && c.getAttribute("payee_id").equals(TmsServer.decode(p[2]))
						&& c.getAttribute("fuel_interface_id").equals(TmsServer.decode(p[3]))) {
					found.add(c);
				}
			}
			return list(records, found, 0);
		}
		if (p.length == 3 && p[2].equals("checkCount")) {
			for (Element c : codes.records) {
				if (c.getTagName().equals("wirecode") && c.getAttribute("fuel_interface_id").equals(TmsServer.decode(p[1]))) {
					return TmsServer.Reply.text(200, c.getAttribute("check_codes"));
				}
			}
			return TmsServer.Reply.text(404, "No fuel interface " + TmsServer.decode(p[1]));
		}
		if (p.length == 1 && put) {
			Element sent;
			try {
				sent = records.parse(body);
			} catch (Exception e) {
				return TmsServer.Reply.text(400, "Not a wire: " + e.getMessage());
			}
			if (sent.getAttribute("payee_id").isEmpty() || sent.getAttribute("check_amount").isEmpty()) {
				return TmsServer.Reply.text(400, "A wire needs a payee and a check amount.");
			}
			sent.removeAttribute("id");
			if (!params.getOrDefault("fuelCardId", "").isEmpty()) {
				sent.setAttribute("fuel_card_id", params.get("fuelCardId"));
			}
			boolean zmit = "true".equals(params.get("zmitWire"));
			sent.setAttribute("zmit_wire", zmit ? "Y" : "N");
			sent.setAttribute("__statusDescr", "Unposted");
			Element stored = records.create(store, stamp(sent, user));
			return TmsServer.Reply.text(201, "Wire " + stored.getAttribute("id") + " saved" + (zmit ? " and sent." : "."));
		}
		if (p.length == 3 && p[2].equals("zmit") && put) {
			Element wire = records.find(store, TmsServer.decode(p[1]));
			if (wire == null) {
				return TmsServer.Reply.text(404, "No wire " + TmsServer.decode(p[1]));
			}
			wire.setAttribute("zmit_wire", "Y");
			return TmsServer.Reply.text(200, "Wire " + wire.getAttribute("id") + " sent.");
		}
		return null;
	}

	/**
	 * Carriers whose columns, or the columns of their drs_payee and off_payee rows, equal the values
	 * given (as Records.search: ignoring case, "*" a wildcard; keys no carrier has are skipped).
	 */
	private static List<Element> carrierSearch(Records.Store store, Map<String, String> params) {
		List<Element> found = new ArrayList<>();
		for (Element c : store.records) {
			boolean ok = true;
			for (Map.Entry<String, String> q : params.entrySet()) {
				boolean column = false;
				boolean matches = false;
				for (Element r : store.records) {
					for (Element row : rows(r)) {
						column |= row.hasAttribute(q.getKey());
					}
				}
				for (Element row : rows(c)) {
					matches |= row.hasAttribute(q.getKey()) && Records.matches(row.getAttribute(q.getKey()), q.getValue());
				}
				ok &= q.getValue().isEmpty() || !column || matches;
			}
			if (ok) {
				found.add(c);
			}
		}
		return found;
	}

	/** The carrier record with its drs_payee and off_payee rows. */
	private static List<Element> rows(Element carrier) {
		List<Element> rows = new ArrayList<>(Records.children(carrier, "drs_payee"));
		rows.addAll(Records.children(carrier, "off_payee"));
		rows.add(0, carrier);
		return rows;
	}

	private static boolean ofPayee(Element e, String payee) {
		return payee.isEmpty() || e.getAttribute("payee_id").equals(payee);
	}

	/** The first 14 digits of a date sent (yyyyMMddHHmmss, maybe with a zone), or the default. */
	private static String day(String sent, String otherwise) {
		String digits = sent == null ? "" : sent.replaceAll("[^0-9].*$", "");
		return digits.length() >= 14 ? digits.substring(0, 14) : digits.isEmpty() ? otherwise : digits;
	}

	private static TmsServer.Reply list(Records records, List<Element> found, int depth) {
		StringBuilder sb = new StringBuilder("<list>\n");
		for (Element e : found) {
			records.write(sb, e, e.getTagName(), null, depth);
		}
		return TmsServer.Reply.xml(sb.append("</list>\n").toString());
	}

	private static TmsServer.Reply record(Records records, Element e) {
		StringBuilder sb = new StringBuilder();
		records.write(sb, e, e.getTagName(), null, 2);
		return TmsServer.Reply.xml(sb.toString());
	}
}
