/*
 * Stand-in server: the paths of the customers and CRM area that are more than a store's list,
 * record, new, create and update (see TmsServer.route, which asks here first):
 *   GET  /customers/{id}/revenueReport|unbilledOrdersReport|agedARReport   a PDF of the customer
 *   GET  /salespersons/{id}/commissionReport                              a PDF of the salesperson
 *   GET  /crm/prospects/{id}/upcoming|history     the prospect's open or finished actions
 *   POST /crm/prospectActions/callList            open actions matching the call_list_profile sent
 *   GET  /crm/prospectActions/{id}|new, PUT create|update   an action with its customer's contacts
 *   PUT  /dispatch/quotes/create, GET /dispatch/quotes[/search|/{id}]   the rate requests of customers
 *        (answered here as a store's paths, since other /dispatch/ paths are movements')
 * An action is finished when its status is C (complete) or X (cancelled). Reports list the request's
 * values and the record's columns, with the customer's orders or the salesperson's customers and
 * their orders, filtered by the values sent (ReportPaths.orderDate: dateType or reportBy S ship,
 * D delivery, B bill); bad dates: 400.
 */
package tmsserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

final class CrmPaths {

	private CrmPaths() {
	}

	/** The answer for an area path, or null when the path is not one of these. */
	static TmsServer.Reply route(Records records, String method, String path, Map<String, String> params, String body) throws Exception {
		String[] p = path.split("/");
		boolean put = method.equals("PUT") || method.equals("POST");
		if (p.length == 3 && p[0].equals("customers") && p[2].matches("revenueReport|unbilledOrdersReport|agedARReport")) {
			return customerReport(records, decode(p[1]), p[2], params);
		}
		if (p.length == 3 && p[0].equals("salespersons") && p[2].equals("commissionReport")) {
			return commissionReport(records, decode(p[1]), params);
		}
		if (p.length == 4 && path.startsWith("crm/prospects/") && p[3].matches("upcoming|history")) {
			List<Element> found = new ArrayList<>();
			for (Element a : actions(records).records) {
				if (a.getAttribute("customer_id").equals(decode(p[2])) && finished(a) == p[3].equals("history")) {
					found.add(a);
				}
			}
			found.sort((a, b) -> a.getAttribute("date_due").compareTo(b.getAttribute("date_due")));
			return list(records, found);
		}
		if (path.equals("dispatch/quotes") || path.startsWith("dispatch/quotes/")) {
			return quotes(records, put, p.length > 2 ? decode(p[2]) : "", params, body);
		}
		if (!path.startsWith("crm/prospectActions/") || p.length != 3) {
			return null;
		}
		Records.Store store = actions(records);
		if (p[2].equals("callList") && put) {
			return callList(records, body);
		}
		if (p[2].equals("new")) {
			Element e = records.newRecord(store);
			Element customer = records.find(records.stores.get("customers"), params.getOrDefault("prospectId", ""));
			if (customer != null) {
				e.setAttribute("customer_id", customer.getAttribute("id"));
				e.setAttribute("salesperson_id", customer.getAttribute("salesperson_id"));
				e.setAttribute("operations_user", customer.getAttribute("operations_user"));
			}
			StringBuilder sb = new StringBuilder();
			records.write(sb, e, store.element, null, 0);
			StringBuilder rows = new StringBuilder();
			if (customer != null) {
				records.write(rows, customer, "customer", null, 0);
			}
			return TmsServer.Reply.xml(withRows(sb.toString(), store.element, rows.toString() + contacts(records, e)));
		}
		if (put && (p[2].equals("create") || p[2].equals("update"))) {
			Element sent;
			try {
				sent = records.parse(body);
			} catch (Exception ex) {
				return TmsServer.Reply.text(400, "Not a record: " + ex.getMessage());
			}
			if (p[2].equals("create")) {
				if (records.find(records.stores.get("customers"), sent.getAttribute("customer_id")) == null) {
					return TmsServer.Reply.text(400, "No customer " + sent.getAttribute("customer_id"));
				}
				return action(records, records.create(store, sent));
			}
			Element stored = records.find(store, sent.getAttribute("id"));
			if (stored == null) {
				return TmsServer.Reply.text(404, "No prospect_action " + sent.getAttribute("id"));
			}
			records.merge(stored, sent);
			return action(records, stored);
		}
		if (!put && !p[2].equals("create") && !p[2].equals("update")) {
			Element found = records.find(store, decode(p[2]));
			return found == null ? TmsServer.Reply.text(404, "No prospect_action " + decode(p[2])) : action(records, found);
		}
		return null;
	}

	/** The quotes store's list, search, record and create. */
	private static TmsServer.Reply quotes(Records records, boolean put, String rest, Map<String, String> params, String body) {
		Records.Store store = records.stores.get("dispatch/quotes");
		if (put && rest.equals("create")) {
			try {
				return record(records, records.create(store, records.parse(body)));
			} catch (Exception ex) {
				return TmsServer.Reply.text(400, "Not a quote: " + ex.getMessage());
			}
		}
		if (rest.isEmpty()) {
			return list(records, records.query(store, params.get("q")));
		}
		if (rest.equals("search")) {
			return list(records, records.search(store, params));
		}
		Element found = records.find(store, rest);
		return found == null ? TmsServer.Reply.text(404, "No quote " + rest) : record(records, found);
	}

	private static TmsServer.Reply record(Records records, Element e) {
		StringBuilder sb = new StringBuilder();
		records.write(sb, e, e.getTagName(), null, 2);
		return TmsServer.Reply.xml(sb.toString());
	}

	private static Records.Store actions(Records records) {
		return records.stores.get("crm/prospectActions");
	}

	private static boolean finished(Element action) {
		return action.getAttribute("status").equals("C") || action.getAttribute("status").equals("X");
	}

	/** One action with its joins and the contact rows of its customer. */
	private static TmsServer.Reply action(Records records, Element e) {
		StringBuilder sb = new StringBuilder();
		records.write(sb, e, e.getTagName(), null, 2);
		return TmsServer.Reply.xml(withRows(sb.toString(), e.getTagName(), contacts(records, e)));
	}

	private static String contacts(Records records, Element action) {
		StringBuilder sb = new StringBuilder();
		Element customer = records.find(records.stores.get("customers"), action.getAttribute("customer_id"));
		if (customer != null) {
			for (Element c : Records.children(customer, "contact")) {
				records.write(sb, c, "contact", null, 0);
			}
		}
		return sb.toString();
	}

	/** The element written as xml with rows added as its last children. */
	private static String withRows(String xml, String name, String rows) {
		if (rows.isEmpty()) {
			return xml;
		}
		String trimmed = xml.trim();
		if (trimmed.endsWith("/>") && !trimmed.contains("\n")) {
			return trimmed.substring(0, trimmed.length() - 2) + ">\n" + rows + "</" + name + ">\n";
		}
		int end = trimmed.lastIndexOf("</" + name + ">");
		return trimmed.substring(0, end) + rows + trimmed.substring(end) + "\n";
	}

	/**
	 * POST /crm/prospectActions/callList: the open actions whose columns hold one of the values the
	 * profile gives (comma-separated) for customer, salesperson, operations user and activity type,
	 * and whose customer is of the profile's type_of, by due date.
	 */
	private static TmsServer.Reply callList(Records records, String body) throws Exception {
		Element profile;
		try {
			profile = records.parse(body);
		} catch (Exception ex) {
			return TmsServer.Reply.text(400, "Not a call_list_profile: " + ex.getMessage());
		}
		String[][] columns = { { "customer_id", "customer_id" }, { "salesperson_id", "salesperson_id" },
				{ "operations_user_id", "operations_user" }, { "act_type", "activity_id" } };
		List<Element> found = new ArrayList<>();
		for (Element a : actions(records).records) {
			boolean ok = !finished(a);
			for (String[] c : columns) {
				String wanted = profile.getAttribute(c[0]).trim();
				if (!wanted.isEmpty()) {
					ok &= Arrays.asList(wanted.split("\\s*,\\s*")).contains(a.getAttribute(c[1]));
				}
			}
			Element customer = records.find(records.stores.get("customers"), a.getAttribute("customer_id"));
			if (!profile.getAttribute("type_of").isEmpty()) {
				ok &= customer != null && customer.getAttribute("type_of").equals(profile.getAttribute("type_of"));
			}
			if (ok) {
				found.add(a);
			}
		}
		found.sort((a, b) -> a.getAttribute("date_due").compareTo(b.getAttribute("date_due")));
		return list(records, found);
	}

	private static TmsServer.Reply list(Records records, List<Element> found) {
		StringBuilder sb = new StringBuilder("<list>\n");
		for (Element e : found) {
			records.write(sb, e, e.getTagName(), null, 1);
		}
		return TmsServer.Reply.xml(sb.append("</list>\n").toString());
	}

	/** A customer report: the request's values, the customer's columns and its orders. */
	private static TmsServer.Reply customerReport(Records records, String id, String report, Map<String, String> params) {
		Element customer = records.find(records.stores.get("customers"), id);
		if (customer == null) {
			return TmsServer.Reply.text(404, "No customer " + id);
		}
		String title = report.equals("revenueReport") ? "Customer revenue" : report.equals("agedARReport") ? "Aged accounts receivable" : "Unbilled orders";
		LocalDate cutoff = ReportPaths.sentDate(params.get("cutoffDate"));
		String error = report.equals("revenueReport") ? ReportPaths.checkDates(params)
				: report.equals("unbilledOrdersReport") && cutoff == null ? "The cutoff date must be M/D/YYYY" : null;
		if (error != null) {
			return TmsServer.Reply.text(400, error);
		}
		List<String> lines = heading(title, customer, params);
		if (report.equals("agedARReport")) {
			for (Element due : Records.children(customer, "pastDue")) {
				lines.add("Current " + due.getAttribute("current") + "  30 days " + due.getAttribute("days30") + "  60 days "
						+ due.getAttribute("days60") + "  90 days " + due.getAttribute("days90") + "  Total " + due.getAttribute("total"));
			}
		} else {
			Records.Store orders = records.stores.get("orders");
			for (Element o : orders == null ? List.<Element>of() : orders.records) {
				if (o.getAttribute("customer_id").equals(id) && (report.equals("revenueReport") ? inRange(o, params.getOrDefault("dateType", "B"), params)
						: unbilled(o, cutoff, params))) {
					lines.add("Order " + o.getAttribute("id") + "  " + o.getAttribute("__statusDescr") + "  ordered "
							+ o.getAttribute("ordered_date") + "  total " + o.getAttribute("total_charge"));
				}
			}
		}
		return new TmsServer.Reply(200, "application/pdf", Pdf.of(lines));
	}

	/** The commission report: the request's values, the salesperson and the salesperson's customers. */
	private static TmsServer.Reply commissionReport(Records records, String id, Map<String, String> params) {
		Element salesperson = records.find(records.stores.get("salespersons"), id);
		if (salesperson == null) {
			return TmsServer.Reply.text(404, "No salesperson " + id);
		}
		Map<String, String> dates = new java.util.HashMap<>(params);
		dates.putIfAbsent("startDate", "1/1/1900");
		dates.putIfAbsent("endDate", "12/31/9999");
		String error = ReportPaths.checkDates(dates);
		if (error != null) {
			return TmsServer.Reply.text(400, error);
		}
		List<String> lines = heading("Salesperson commission", salesperson, params);
		for (Element c : records.stores.get("customers").records) {
			if (c.getAttribute("salesperson_id").equals(id)) {
				lines.add("Customer " + c.getAttribute("id") + "  " + c.getAttribute("name") + "  balance " + c.getAttribute("balance"));
				for (Element o : records.stores.get("orders").records) {
					if (o.getAttribute("customer_id").equals(c.getAttribute("id")) && inRange(o, params.getOrDefault("dateType", "S"), dates)) {
						lines.add("Order " + o.getAttribute("id") + "  " + o.getAttribute("__statusDescr") + "  total " + o.getAttribute("total_charge"));
					}
				}
			}
		}
		return new TmsServer.Reply(200, "application/pdf", Pdf.of(lines));
	}

	/** Whether the order's date of the type asked for (ReportPaths.orderDate) is within the dates sent. */
	private static boolean inRange(Element order, String type, Map<String, String> params) {
		LocalDate date = ReportPaths.orderDate(order, type);
		return date != null && !date.isBefore(ReportPaths.sentDate(params.get("startDate"))) && !date.isAfter(ReportPaths.sentDate(params.get("endDate")));
	}

	/**
	 * Whether the order is not billed, its date of the type reportBy names is on or before the
	 * cutoff, its transfer to billing is as transferStatus asks (A all, T transferred, N not) and
	 * it is not voided (status V) unless includeVoided is yes.
	 */
	private static boolean unbilled(Element order, LocalDate cutoff, Map<String, String> params) {
		LocalDate date = ReportPaths.orderDate(order, params.getOrDefault("reportBy", "S"));
		String transfer = params.getOrDefault("transferStatus", "A");
		boolean transferred = order.getAttribute("xferred_to_billing").equals("Y");
		return !order.getAttribute("billed").equals("Y") && date != null && !date.isAfter(cutoff)
				&& (transfer.equals("T") ? transferred : !transfer.equals("N") || !transferred)
				&& (!order.getAttribute("status").equals("V") || "yes".equals(params.get("includeVoided")));
	}

	private static List<String> heading(String title, Element record, Map<String, String> params) {
		List<String> lines = new ArrayList<>();
		lines.add(title + " - " + record.getAttribute("id") + " " + record.getAttribute("name"));
		for (Map.Entry<String, String> p : params.entrySet()) {
			lines.add(p.getKey() + ": " + p.getValue());
		}
		NamedNodeMap attrs = record.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			if (!attrs.item(i).getNodeName().equals("password")) {
				lines.add(attrs.item(i).getNodeName() + " = " + attrs.item(i).getNodeValue());
			}
		}
		return lines;
	}

	private static String decode(String s) {
		try {
			return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
