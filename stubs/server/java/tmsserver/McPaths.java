/*
 * Stand-in for the company's transport-management server, written from the app's calls (not from
 * the real server): the paths of mobile communication (mc.McMessage*, mc.McPosition*,
 * McMessageWidget) and rapid alerts (rapidalert.*) that need more than a store's plain answers.
 * Records come from mcmessages.xml, mcforms.xml and alerts.xml; the units
 * (/mcmessages/units[/{unit}]), the positions (/mcmessages/positions) and one message
 * (/mcmessages/{id}) are answered by their stores as usual.
 *
 *   GET /mcmessages                          messages not yet confirmed (confirm_receipt not Y)
 *   PUT /mcmessages                          <mc_message .../> sent from the office: stored
 *   PUT /mcmessages/confirm/{id}             confirm_receipt="Y"
 *   PUT /mcmessages/forward/{id}/{userId}    the message goes to that user (mc_user_id)
 *   GET /mcmessages/forms?vendorId&formType  that vendor's forms of that type
 *   GET /alerts/messages?isRead&isConfirmed  the signed-in user's alerts (Y, N; B or none: both)
 *   PUT /alerts/messages/read|confirm        all of them read / confirmed
 *   PUT /alerts/messages/{id}/read|confirm   one of them
 */
package tmsserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

final class McPaths {

	private final Records records;
	/** The signed-in user. */
	private final Element user;

	McPaths(Records records, Element user) {
		this.records = records;
		this.user = user;
	}

	/** The answer to a path of this area, or null for a path of another. */
	TmsServer.Reply answer(String method, String path, Map<String, String> params, String body) throws Exception {
		boolean put = method.equals("PUT") || method.equals("POST");
		String[] parts = path.split("/");
		if (path.equals("mcmessages")) {
			return put ? send(body) : messages();
		} else if (put && parts.length == 3 && parts[0].equals("mcmessages") && parts[1].equals("confirm")) {
			return confirm(parts[2]);
		} else if (put && parts.length == 4 && parts[0].equals("mcmessages") && parts[1].equals("forward")) {
			return forward(parts[2], parts[3]);
		} else if (path.equals("mcmessages/forms")) {
			return forms(params.getOrDefault("vendorId", ""), params.getOrDefault("formType", ""));
		} else if (path.equals("alerts/messages")) {
			return put ? TmsServer.Reply.text(404, "No records at /" + path) : alerts(params);
		} else if (put && parts.length == 3 && path.startsWith("alerts/messages/") && (parts[2].equals("read") || parts[2].equals("confirm"))) {
			return markAlerts(null, parts[2]);
		} else if (put && parts.length == 4 && path.startsWith("alerts/messages/") && (parts[3].equals("read") || parts[3].equals("confirm"))) {
			return markAlerts(TmsServer.decode(parts[2]), parts[3]);
		}
		return null;
	}

	private Records.Store store(String path) {
		return records.stores.get(path);
	}

	private TmsServer.Reply list(List<Element> found) {
		StringBuilder sb = new StringBuilder("<list>\n");
		for (Element e : found) {
			records.write(sb, e, e.getTagName(), null, 1);
		}
		return TmsServer.Reply.xml(sb.append("</list>\n").toString());
	}

	private TmsServer.Reply messages() {
		List<Element> found = new ArrayList<>();
		for (Element m : store("mcmessages").records) {
			if (!m.getAttribute("confirm_receipt").equals("Y")) {
				found.add(m);
			}
		}
		return list(found);
	}

	/**
	 * Stores a message sent from the office (McMessageSendActivity): the unit and the form must be
	 * known; the form's definition is kept with the message (the list shows its caption) and the
	 * send date, sent as the app shows dates, is stored as yyyyMMddHHmmss.
	 */
	private TmsServer.Reply send(String body) {
		Element sent;
		try {
			sent = records.parse(body);
		} catch (Exception e) {
			return TmsServer.Reply.text(400, "Not a message: " + e.getMessage());
		}
		if (records.find(store("mcmessages/units"), sent.getAttribute("mc_unit_no")) == null) {
			return TmsServer.Reply.text(400, "No unit " + sent.getAttribute("mc_unit_no"));
		}
		Element form = form(sent.getAttribute("mc_control_id"), sent.getAttribute("mc_form_number"), "O");
		if (form == null) {
			return TmsServer.Reply.text(400, "No form " + sent.getAttribute("mc_form_number"));
		}
		sent.removeAttribute("id");
		sent.setAttribute("mc_form_definition", form.getAttribute("form_definition"));
		sent.setAttribute("message_send_date", storedDate(sent.getAttribute("message_send_date")));
		StringBuilder sb = new StringBuilder();
		Element stored = records.create(store("mcmessages"), sent);
		records.write(sb, stored, stored.getTagName(), null, 1);
		return TmsServer.Reply.xml(sb.toString());
	}

	/** A date the app sends as it shows it (MM/dd/yyyy hh:mma or MM/dd/yyyy HHmm) as yyyyMMddHHmmss. */
	private static String storedDate(String date) {
		for (String pattern : new String[] { "MM/dd/yyyy hh:mma", "MM/dd/yyyy HHmm" }) {
			try {
				SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
				in.setLenient(false);
				return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(in.parse(date));
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return date;
	}

	private TmsServer.Reply confirm(String id) {
		Element message = records.find(store("mcmessages"), TmsServer.decode(id));
		if (message == null) {
			return TmsServer.Reply.text(404, "No message " + TmsServer.decode(id));
		}
		message.setAttribute("confirm_receipt", "Y");
		return TmsServer.Reply.text(200, "Message " + message.getAttribute("id") + " confirmed.");
	}

	private TmsServer.Reply forward(String id, String userId) {
		Element message = records.find(store("mcmessages"), TmsServer.decode(id));
		if (message == null) {
			return TmsServer.Reply.text(404, "No message " + TmsServer.decode(id));
		}
		Element to = records.find(store("users"), TmsServer.decode(userId));
		if (to == null) {
			return TmsServer.Reply.text(404, "No user " + TmsServer.decode(userId));
		}
		message.setAttribute("mc_user_id", to.getAttribute("id"));
		return TmsServer.Reply.text(200, "Message " + message.getAttribute("id") + " forwarded to " + to.getAttribute("id") + ".");
	}

	/** The forms' vendor: the one named if a form has it, else the app's own (forms with a blank mc_control_id). */
	private String vendor(String vendorId) {
		for (Element f : store("mcmessages/forms").records) {
			if (f.getAttribute("mc_control_id").equals(vendorId)) {
				return vendorId;
			}
		}
		return "";
	}

	private Element form(String vendorId, String id, String formType) {
		vendorId = vendor(vendorId);
		for (Element f : store("mcmessages/forms").records) {
			if (f.getAttribute("mc_control_id").equals(vendorId) && f.getAttribute("id").equals(id)
					&& f.getAttribute("form_type").equals(formType)) {
				return f;
			}
		}
		return null;
	}

	private TmsServer.Reply forms(String vendorId, String formType) {
		List<Element> found = new ArrayList<>();
		vendorId = vendor(vendorId);
		for (Element f : store("mcmessages/forms").records) {
			if (f.getAttribute("mc_control_id").equals(vendorId) && (formType.isEmpty() || f.getAttribute("form_type").equals(formType))) {
				found.add(f);
			}
		}
		return list(found);
	}

	/** Whether a Y/N column matches a filter value: Y, N, or B (or none) for both. */
	private static boolean flag(String value, String filter) {
		return filter == null || filter.isEmpty() || filter.equals("B") || filter.equals(value.equals("Y") ? "Y" : "N");
	}

	private List<Element> userAlerts() {
		List<Element> found = new ArrayList<>();
		for (Element a : store("alerts/messages").records) {
			if (a.getAttribute("user_id").equals(user.getAttribute("id"))) {
				found.add(a);
			}
		}
		return found;
	}

	private TmsServer.Reply alerts(Map<String, String> params) {
		List<Element> found = new ArrayList<>();
		for (Element a : userAlerts()) {
			if (flag(a.getAttribute("is_read"), params.get("isRead")) && flag(a.getAttribute("is_confirmed"), params.get("isConfirmed"))) {
				found.add(a);
			}
		}
		return list(found);
	}

	/** Marks one of the user's alerts (id) or all of them (id null) read or confirmed; answers a line to show. */
	private TmsServer.Reply markAlerts(String id, String action) {
		String column = action.equals("read") ? "is_read" : "is_confirmed";
		int count = 0;
		for (Element a : userAlerts()) {
			if (id == null || a.getAttribute("id").equals(id)) {
				a.setAttribute(column, "Y");
				count++;
			}
		}
		String done = action.equals("read") ? "read" : "confirmed";
		if (id != null) {
			return count == 0 ? TmsServer.Reply.text(404, "No alert " + id) : TmsServer.Reply.text(200, "Alert " + id + " marked " + done + ".");
		}
		return TmsServer.Reply.text(200, count + (count == 1 ? " alert" : " alerts") + " marked " + done + ".");
	}
}
