/*
 * Stand-in server, written from the app's calls (not from the real server): the paths of users,
 * comments, contacts, safety and utilities (general, safety, sysadmin) that are more than a
 * store's list, record, new, create and update (see TmsServer.route, which asks here first):
 *
 *   POST /users/changePassword?current&password1&password2   the signed-in user's password
 *   GET  /comments/commentTypes                   the comment types
 *   GET  /comments/{rowType}/{id}                 the record's comments rows (with __commentTypeDescr)
 *   PUT  /comments/create|update                  <comments [id] parent_row_type parent_row_id .../>
 *   GET  /comments/{id}/attachment|thumbnail      the comment's attachment (base64 sent), 404 if none
 *   GET  /contacts/{rowType}/{id}                 the record's contact rows
 *   PUT  /contacts/create|update                  <contact [id] parent_row_type parent_row_id .../>
 *   GET  /motorAccidents?driver_id                that driver's accidents (without their comments), with
 *                                                 __accidentCodeDescr from the SAFETY_MASTERS thumb (type M)
 *   PUT  /motorAccidents/create                   stores the accident sent; its report_no is its id
 *   GET  /ediOrder/ltx?userId                      the EDI orders on that user's LTX (express) list
 *   GET  /ediOrder/{id}/replyReasonCodes          data/edireplyreasons.xml's rows
 *   PUT  /ediOrder/{id}/makeOrder                 makes an order of it; PUT .../excludeFromLTX
 *   PUT  /ediOrder/{id}/reply/submit?action&reason&remark   stores the reply (A, D or C) as action, reason, remarks
 *   GET  /sysadmin/locks                          data/locks.xml's locks
 *   POST /sysadmin/locks/unlock                   <lockInfo lockType><lockList>id</lockList>...</lockInfo>
 *
 * Comments and contacts are child rows of the record they belong to; the row type names its store
 * (C customers, P payees, D drivers, T tractors, E trailers, U users, L locations, S salespersons,
 * O motor accidents (by report_no, which is their id), 3 prospect actions). A row created gets the next free number as its id.
 */
package tmsserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class GeneralPaths {

	private static final String[][] ROW_TYPES = { { "C", "customers" }, { "P", "payees" }, { "D", "drivers" },
			{ "T", "tractors" }, { "E", "trailers" }, { "U", "users" }, { "L", "locations" }, { "S", "salespersons" },
			{ "O", "motorAccidents" }, { "3", "crm/prospectActions" } };

	private GeneralPaths() {
	}

	/** The answer for an area path, or null when the path is not one of these. */
	static TmsServer.Reply route(Records records, String method, String path, Map<String, String> params, String body, Element user) throws Exception {
		String[] p = path.split("/");
		boolean put = method.equals("PUT") || method.equals("POST");
		if (path.equals("users/changePassword") && put) {
			if (!user.getAttribute("password").equals(params.getOrDefault("current", ""))) {
				return TmsServer.Reply.text(400, "The current password is not correct.");
			}
			String password = params.getOrDefault("password1", "");
			if (password.isEmpty() || !password.equals(params.getOrDefault("password2", ""))) {
				return TmsServer.Reply.text(400, "The new passwords do not match.");
			}
			user.setAttribute("password", password);
			return TmsServer.Reply.text(200, "Password changed.");
		}
		if (path.equals("comments/commentTypes")) {
			return list(records, records.stores.get("comments/commentTypes").records);
		}
		if ((p[0].equals("comments") || p[0].equals("contacts")) && p.length == 2 && put && p[1].matches("create|update")) {
			return saveRow(records, p[0].equals("comments") ? "comments" : "contact", body, user);
		}
		if (p[0].equals("comments") && p.length == 3 && p[2].matches("attachment|thumbnail")) {
			Element c = findRow(records, "comments", TmsServer.decode(p[1]));
			if (c == null || c.getAttribute("attachment").isEmpty()) {
				return TmsServer.Reply.text(404, "No attachment for comment " + TmsServer.decode(p[1]));
			}
			return new TmsServer.Reply(200, "application/octet-stream", Base64.getMimeDecoder().decode(c.getAttribute("attachment")));
		}
		if ((p[0].equals("comments") || p[0].equals("contacts")) && p.length == 3 && !put) {
			Element parent = parent(records, TmsServer.decode(p[1]), TmsServer.decode(p[2]));
			if (parent == null) {
				return TmsServer.Reply.text(404, "No record " + TmsServer.decode(p[2]) + " of row type " + TmsServer.decode(p[1]));
			}
			if (p[0].equals("contacts")) {
				return list(records, Records.children(parent, "contact"));
			}
			List<Element> comments = new ArrayList<>();
			for (Element c : Records.children(parent, "comments")) {
				Element shown = (Element) c.cloneNode(false);
				Element type = records.find(records.stores.get("comments/commentTypes"), c.getAttribute("comment_type_id"));
				if (type != null) {
					shown.setAttribute("__commentTypeDescr", type.getAttribute("descr"));
				}
				comments.add(shown);
			}
			return list(records, comments);
		}
		if (path.equals("motorAccidents/create") && put) {
			Element sent;
			try {
				sent = records.parse(body);
			} catch (Exception e) {
				return TmsServer.Reply.text(400, "Not a motor accident: " + e.getMessage());
			}
			Element stored = records.create(records.stores.get("motorAccidents"), sent);
			stored.setAttribute("report_no", stored.getAttribute("id"));
			StringBuilder sb = new StringBuilder();
			records.write(sb, stored, stored.getTagName(), null, 1);
			return TmsServer.Reply.xml(sb.toString());
		}
		if (path.equals("motorAccidents") && !put) {
			Map<String, String> codes = new HashMap<>(); // accident codes: the SAFETY_MASTERS thumb's type M rows
			for (Element t : Records.children(records.documents.get("thumbs"), "thumb")) {
				if (t.getAttribute("kind").equals("SAFETY_MASTERS")) {
					for (Element row : Records.children(t, "row")) {
						if (row.getAttribute("type").equals("M")) {
							codes.put(row.getAttribute("id"), row.getAttribute("descr"));
						}
					}
				}
			}
			List<Element> found = new ArrayList<>();
			for (Element a : records.stores.get("motorAccidents").records) {
				if (params.getOrDefault("driver_id", "").isEmpty() || a.getAttribute("driver_id").equals(params.get("driver_id"))) {
					Element summary = (Element) a.cloneNode(false); // the list holds no comments rows
					if (codes.containsKey(a.getAttribute("accident_code"))) {
						summary.setAttribute("__accidentCodeDescr", codes.get(a.getAttribute("accident_code")));
					}
					found.add(summary);
				}
			}
			return list(records, found);
		}
		if (p[0].equals("ediOrder")) {
			return edi(records, p, put, params);
		}
		if (path.equals("sysadmin/locks") && !put) {
			StringBuilder sb = new StringBuilder("<list>\n");
			for (Element lock : Records.children(records.documents.get("locks"), "lockInfo")) {
				sb.append("<lockInfo");
				for (String a : new String[] { "lockId", "lockType", "userId", "lockDate" }) {
					Records.attribute(sb, a, lock.getAttribute(a));
				}
				sb.append(">");
				for (Element id : Records.children(lock, "lockList")) {
					sb.append("<lockList>").append(id.getTextContent().trim().replace("&", "&amp;").replace("<", "&lt;")).append("</lockList>");
				}
				sb.append("</lockInfo>\n");
			}
			return TmsServer.Reply.xml(sb.append("</list>\n").toString());
		}
		if (path.equals("sysadmin/locks/unlock") && put) {
			Element sent;
			try {
				sent = records.parse(body);
			} catch (Exception e) {
				return TmsServer.Reply.text(400, "Not a lock: " + e.getMessage());
			}
			Element locks = records.documents.get("locks");
			for (Element lock : Records.children(locks, "lockInfo")) {
				if (lock.getAttribute("lockType").equals(sent.getAttribute("lockType")) && ids(lock).equals(ids(sent))) {
					locks.removeChild(lock);
					return TmsServer.Reply.text(200, "Lock " + lock.getAttribute("lockId") + " cleared.");
				}
			}
			return TmsServer.Reply.text(404, "No " + sent.getAttribute("lockType") + " lock on " + ids(sent));
		}
		return null;
	}

	/** The EDI paths that are more than the ediOrder store's list, search and record. */
	private static TmsServer.Reply edi(Records records, String[] p, boolean put, Map<String, String> params) {
		Records.Store store = records.stores.get("ediOrder");
		if (p.length == 2 && p[1].equals("ltx") && !put) {
			List<Element> found = new ArrayList<>();
			for (Element o : store.records) {
				if (o.getAttribute("in_ltx").equals("Y") && (params.getOrDefault("userId", "").isEmpty() || o.getAttribute("entered_user_id").equals(params.get("userId")))) {
					found.add(o);
				}
			}
			return list(records, found);
		}
		if (p.length < 3) {
			return null;
		}
		Element order = records.find(store, TmsServer.decode(p[1]));
		if (order == null) {
			return TmsServer.Reply.text(404, "No EDI order " + TmsServer.decode(p[1]));
		}
		if (p.length == 3 && p[2].equals("replyReasonCodes") && !put) {
			return list(records, Records.children(records.documents.get("ediReplyReasons"), "row"));
		}
		if (p.length == 3 && p[2].equals("makeOrder") && put) {
			if (!order.getAttribute("order_id").isEmpty()) {
				return TmsServer.Reply.text(409, "EDI order " + order.getAttribute("id") + " is already order " + order.getAttribute("order_id") + ".");
			}
			Element made = records.newRecord(records.stores.get("orders"));
			made.setAttribute("customer_id", order.getAttribute("customer_id"));
			made.setAttribute("status", "A");
			made.setAttribute("edi_order_id", order.getAttribute("id"));
			made = records.create(records.stores.get("orders"), made);
			order.setAttribute("order_id", made.getAttribute("id"));
			order.setAttribute("in_ltx", "N");
			return TmsServer.Reply.text(200, "Order " + made.getAttribute("id") + " created from EDI order " + order.getAttribute("id") + ".");
		}
		if (p.length == 3 && p[2].equals("excludeFromLTX") && put) {
			order.setAttribute("in_ltx", "N");
			return TmsServer.Reply.text(200, "EDI order " + order.getAttribute("id") + " excluded from the LTX.");
		}
		if (p.length == 4 && p[2].equals("reply") && p[3].equals("submit") && put) {
			String action = params.getOrDefault("action", "");
			if (!action.matches("[ADC]")) {
				return TmsServer.Reply.text(400, "Unknown reply action " + action + ".");
			}
			order.setAttribute("action", action);
			order.setAttribute("reason", params.getOrDefault("reason", ""));
			order.setAttribute("remarks", params.getOrDefault("remark", ""));
			order.setAttribute("__requiresReply", "false");
			order.setAttribute("in_ltx", "N");
			return TmsServer.Reply.text(200, "Reply " + (action.equals("A") ? "accepting" : action.equals("D") ? "declining" : "to")
					+ " EDI order " + order.getAttribute("id") + " sent.");
		}
		return null;
	}

	private static List<String> ids(Element lock) {
		List<String> ids = new ArrayList<>();
		for (Element id : Records.children(lock, "lockList")) {
			ids.add(id.getTextContent().trim());
		}
		return ids;
	}

	/** The record of the row type's store with that id. */
	private static Element parent(Records records, String rowType, String id) {
		for (String[] t : ROW_TYPES) {
			Records.Store store = records.stores.get(t[1]);
			if (t[0].equals(rowType) && store != null) {
				return records.find(store, id);
			}
		}
		return null;
	}

	/** The child row named tag with that id, in any store's records. */
	private static Element findRow(Records records, String tag, String id) {
		for (String[] t : ROW_TYPES) {
			Records.Store store = records.stores.get(t[1]);
			for (Element r : store == null ? new ArrayList<Element>() : store.records) {
				for (Element c : Records.children(r, tag)) {
					if (c.getAttribute("id").equals(id)) {
						return c;
					}
				}
			}
		}
		return null;
	}

	/** Stores a comments or contact row sent under its parent record, and answers it. */
	private static TmsServer.Reply saveRow(Records records, String tag, String body, Element user) throws Exception {
		Element sent;
		try {
			sent = records.parse(body);
		} catch (Exception e) {
			return TmsServer.Reply.text(400, "Not a " + tag + " row: " + e.getMessage());
		}
		Element parent = parent(records, sent.getAttribute("parent_row_type"), sent.getAttribute("parent_row_id"));
		if (parent == null) {
			return TmsServer.Reply.text(404, "No record " + sent.getAttribute("parent_row_id") + " of row type " + sent.getAttribute("parent_row_type"));
		}
		Element row = null;
		for (Element c : Records.children(parent, tag)) {
			if (!sent.getAttribute("id").isEmpty() && c.getAttribute("id").equals(sent.getAttribute("id"))) {
				row = c;
			}
		}
		if (row == null) {
			if (!sent.getAttribute("id").isEmpty() && !sent.getAttribute("id").equals("NULL")) {
				return TmsServer.Reply.text(404, "No " + tag + " " + sent.getAttribute("id"));
			}
			row = parent.getOwnerDocument().createElement(tag);
			row.setAttribute("id", String.valueOf(nextId(records)));
			if (tag.equals("comments")) {
				row.setAttribute("entered_user_id", user.getAttribute("id"));
				row.setAttribute("entered_date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			}
			parent.appendChild(row);
		}
		sent.removeAttribute("id");
		for (int i = 0; i < sent.getAttributes().getLength(); i++) {
			String name = sent.getAttributes().item(i).getNodeName();
			String value = sent.getAttributes().item(i).getNodeValue();
			if (value.equals("NULL")) {
				row.removeAttribute(name);
			} else {
				row.setAttribute(name, value);
			}
		}
		StringBuilder sb = new StringBuilder();
		records.write(sb, row, tag, null, 0);
		return TmsServer.Reply.xml(sb.toString());
	}

	/** One more than the highest numeric id of any comments or contact row. */
	private static long nextId(Records records) {
		long max = 90000;
		for (Records.Store store : records.stores.values()) {
			for (Element r : store.records) {
				for (Element c : Records.children(r, null)) {
					if (c.getAttribute("id").matches("\\d{1,15}")) {
						max = Math.max(max, Long.parseLong(c.getAttribute("id")));
					}
				}
			}
		}
		return max + 1;
	}

	private static TmsServer.Reply list(Records records, List<Element> found) {
		StringBuilder sb = new StringBuilder("<list>\n");
		for (Element e : found) {
			records.write(sb, e, e.getTagName(), null, 0);
		}
		return TmsServer.Reply.xml(sb.append("</list>\n").toString());
	}
}
