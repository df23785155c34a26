/*
 * Stand-in server, written from the app's calls (not from the real server): the paths of the
 * drivers' screens and of their mobile-comm unit (drivers, mc, lib/services):
 *
 *   GET  drivers/{id}/current                the driver's current movement (with stops, orders)
 *   GET  drivers/{id}/assignments?loadedOnly&startDate&endDate   the driver's movements, in <list>
 *   POST drivers/{id}/confirmNotDriving?latitude&longitude&speed&course&date   stored, 201
 *   GET  mileage/distanceToNext?latitude&longitude&stopId   miles to the stop, plain text
 *   GET  movements/{id}/route                 the movement's legGroup records (routes.xml)
 *   GET  mcmessages/unitMessages?unitId        the messages of the unit (or of the driver), in <list>
 *   POST mcmessages/inbound                   <packets><data><type>message|status|position ...
 *        a message is stored as an inbound mc_message, a status sets the message's sending status,
 *        a position is stored as an mc_position; 201
 *
 * PUT drivers/application/create is the store of driverapplications.xml; the stops' notes and
 * reference numbers are OrderPaths', the forms McPaths'. Dates sent as
 * yyyyMMddHHmmssZ or yyyy-MM-ddTHH:mm:ssZ are stored as yyyyMMddHHmmss.
 */
package tmsserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class DriverPaths {

	private DriverPaths() {
	}

	/** The answer to a path of this area, or null when the path is not one of them. */
	static TmsServer.Reply route(Records records, String method, String path, Map<String, String> params, String body) throws Exception {
		String[] p = path.split("/");
		for (int i = 0; i < p.length; i++) {
			p[i] = TmsServer.decode(p[i]);
		}
		boolean get = method.equals("GET");
		if (p.length == 3 && p[0].equals("drivers") && get && p[2].equals("current")) {
			return current(records, p[1]);
		}
		if (p.length == 3 && p[0].equals("drivers") && get && p[2].equals("assignments")) {
			return assignments(records, p[1], params);
		}
		if (p.length == 3 && p[0].equals("drivers") && !get && p[2].equals("confirmNotDriving")) {
			return notDriving(records, p[1], params);
		}
		if (path.equals("mileage/distanceToNext") && get) {
			return distance(records, params);
		}
		if (p.length == 3 && p[0].equals("movements") && get && p[2].equals("route")) {
			return list(records, where(store(records, "routes"), "movement_id", p[1]), 0);
		}
		if (path.equals("mcmessages/unitMessages") && get) {
			String unit = params.getOrDefault("unitId", "");
			List<Element> found = new ArrayList<>();
			for (Element m : store(records, "mcmessages").records) {
				if (Records.matches(m.getAttribute("mc_unit_no"), unit) || Records.matches(m.getAttribute("driver_id"), unit)) {
					found.add(m);
				}
			}
			return list(records, found, 1);
		}
		if (path.equals("mcmessages/inbound") && !get) {
			return inbound(records, body);
		}
		return null;
	}

	private static Records.Store store(Records records, String path) {
		Records.Store store = records.stores.get(path);
		if (store == null) {
			throw new IllegalStateException("No data file with store path " + path);
		}
		return store;
	}

	private static List<Element> where(Records.Store store, String column, String value) {
		List<Element> found = new ArrayList<>();
		for (Element e : store.records) {
			if (Records.matches(e.getAttribute(column), value)) {
				found.add(e);
			}
		}
		return found;
	}

	private static TmsServer.Reply list(Records records, List<Element> found, int depth) {
		StringBuilder sb = new StringBuilder("<list>\n");
		for (Element e : found) {
			records.write(sb, e, e.getTagName(), null, depth);
		}
		return TmsServer.Reply.xml(sb.append("</list>\n").toString());
	}

	/** The movement the driver drives now: driver 1 or 2 and __isCurrent Y, else the driver's __currentMovementId. */
	private static TmsServer.Reply current(Records records, String driverId) {
		Element found = null;
		for (Element m : driverMovements(records, driverId)) {
			if (m.getAttribute("__isCurrent").equals("Y")) {
				found = m;
			}
		}
		Element driver = records.find(store(records, "drivers"), driverId);
		if (found == null && driver != null) {
			found = records.find(store(records, "movements"), driver.getAttribute("__currentMovementId"));
		}
		if (found == null) {
			return TmsServer.Reply.text(404, "No current movement for driver " + driverId);
		}
		StringBuilder sb = new StringBuilder();
		records.write(sb, found, found.getTagName(), null, 2);
		return TmsServer.Reply.xml(sb.toString());
	}

	private static List<Element> driverMovements(Records records, String driverId) {
		List<Element> found = new ArrayList<>();
		for (Element m : store(records, "movements").records) {
			if (!driverId.isEmpty() && (m.getAttribute("__driver1_id").equals(driverId) || m.getAttribute("__driver2_id").equals(driverId))) {
				found.add(m);
			}
		}
		return found;
	}

	/**
	 * The driver's movements: loaded ones only when loadedOnly is Y; current movements and
	 * preassignments always, others only with a stop scheduled between startDate and endDate.
	 */
	private static TmsServer.Reply assignments(Records records, String driverId, Map<String, String> params) {
		String start = date(params.getOrDefault("startDate", ""));
		String end = date(params.getOrDefault("endDate", ""));
		List<Element> found = new ArrayList<>();
		for (Element m : driverMovements(records, driverId)) {
			if (params.getOrDefault("loadedOnly", "N").equals("Y") && !m.getAttribute("loaded").equals("L")) {
				continue;
			}
			boolean inRange = m.getAttribute("__isCurrent").equals("Y") || m.getAttribute("__isPreassign").equals("Y");
			for (Element stop : stops(records, m.getAttribute("id"))) {
				String sched = stop.getAttribute("sched_arrive_early");
				inRange |= (start.isEmpty() || sched.compareTo(start) >= 0) && (end.isEmpty() || sched.compareTo(end) <= 0);
			}
			if (inRange) {
				found.add(m);
			}
		}
		return list(records, found, 1);
	}

	/** The stop rows of the orders that belong to the movement. */
	private static List<Element> stops(Records records, String movementId) {
		List<Element> found = new ArrayList<>();
		for (Element order : store(records, "orders").records) {
			for (Element stop : Records.children(order, "stop")) {
				if (stop.getAttribute("movement_id").equals(movementId)) {
					found.add(stop);
				}
			}
		}
		return found;
	}

	private static Element stop(Records records, String stopId) {
		for (Element order : store(records, "orders").records) {
			for (Element stop : Records.children(order, "stop")) {
				if (stop.getAttribute("id").equals(stopId)) {
					return stop;
				}
			}
		}
		return null;
	}

	/** Great-circle miles from the position given to the stop, rounded to whole miles. */
	private static TmsServer.Reply distance(Records records, Map<String, String> params) {
		Element stop = stop(records, params.getOrDefault("stopId", ""));
		if (stop == null) {
			return TmsServer.Reply.text(404, "No stop " + params.get("stopId"));
		}
		double lat1, lon1, lat2, lon2;
		try {
			lat1 = Math.toRadians(Double.parseDouble(params.get("latitude")));
			lon1 = Math.toRadians(Double.parseDouble(params.get("longitude")));
			lat2 = Math.toRadians(Double.parseDouble(stop.getAttribute("latitude")));
			lon2 = Math.toRadians(Double.parseDouble(stop.getAttribute("longitude")));
		} catch (RuntimeException e) {
			return TmsServer.Reply.text(400, "Latitude and longitude required");
		}
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
		long miles = Math.round(3958.8 * 2 * Math.asin(Math.sqrt(a)));
		return TmsServer.Reply.text(200, String.valueOf(miles));
	}

	/** Stores the driver's not-driving confirmation (the app sends the longitude with its sign flipped). */
	private static TmsServer.Reply notDriving(Records records, String driverId, Map<String, String> params) throws Exception {
		if (records.find(store(records, "drivers"), driverId) == null) {
			return TmsServer.Reply.text(404, "No driver " + driverId);
		}
		StringBuilder sb = new StringBuilder("<not_driving");
		Records.attribute(sb, "driver_id", driverId);
		for (String name : new String[] { "latitude", "longitude", "speed", "course" }) {
			Records.attribute(sb, name, params.getOrDefault(name, ""));
		}
		Records.attribute(sb, "position_date", date(params.getOrDefault("date", "")));
		Element stored = records.create(store(records, "drivers/notDriving"), records.parse(sb.append("/>").toString()));
		StringBuilder answer = new StringBuilder();
		records.write(answer, stored, stored.getTagName(), null, 0);
		return new TmsServer.Reply(201, "application/xml; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Handles each <data> packet sent; any packet it cannot take makes the answer 400. */
	private static TmsServer.Reply inbound(Records records, String body) throws Exception {
		Element packets;
		try {
			packets = records.parse(body);
		} catch (Exception e) {
			return TmsServer.Reply.text(400, "Not a packet: " + e.getMessage());
		}
		List<Element> data = Records.children(packets, "data");
		if (data.isEmpty()) {
			return TmsServer.Reply.text(400, "No data packet");
		}
		for (Element d : data) {
			String type = text(d, "type");
			if (type.equals("message")) {
				if (text(d, "unit").isEmpty() || text(d, "formNumber").isEmpty()) {
					return TmsServer.Reply.text(400, "A message needs unit and formNumber");
				}
				Element form = null;
				for (Element f : where(store(records, "mcmessages/forms"), "id", text(d, "formNumber"))) {
					if (f.getAttribute("form_type").equals("I")) {
						form = f;
					}
				}
				Element driver = records.find(store(records, "drivers"), text(d, "unit"));
				StringBuilder sb = new StringBuilder("<mc_message");
				Records.attribute(sb, "mc_control_id", form == null ? "" : form.getAttribute("mc_control_id"));
				Records.attribute(sb, "mc_unit_no", text(d, "unit"));
				Records.attribute(sb, "driver_id", driver == null ? "" : driver.getAttribute("id"));
				Records.attribute(sb, "mc_form_number", text(d, "formNumber"));
				Records.attribute(sb, "mc_form_version_no", form == null ? "" : form.getAttribute("version_number"));
				Records.attribute(sb, "mc_form_definition", form == null ? "" : form.getAttribute("form_definition"));
				Records.attribute(sb, "message_type", "I");
				Records.attribute(sb, "msg_sending_status", "100");
				Records.attribute(sb, "confirm_receipt", "N");
				Records.attribute(sb, "message_text", fields(text(d, "value"), text(d, "formNumber")));
				Records.attribute(sb, "message_send_date", date(text(d, "messageDate")));
				Records.attribute(sb, "latitude", text(d, "latitude"));
				Records.attribute(sb, "longitude", text(d, "longitude"));
				Records.attribute(sb, "position_date", date(text(d, "positionDate")));
				records.create(store(records, "mcmessages"), records.parse(sb.append("/>").toString()));
			} else if (type.equals("status")) {
				Element message = records.find(store(records, "mcmessages"), text(d, "messageNo"));
				if (message == null) {
					return TmsServer.Reply.text(404, "No message " + text(d, "messageNo"));
				}
				message.setAttribute("msg_sending_status", text(d, "value"));
				message.setAttribute("status_date", date(text(d, "date")));
			} else if (type.equals("position")) {
				Element driver = records.find(store(records, "drivers"), text(d, "unit"));
				StringBuilder sb = new StringBuilder("<mc_position");
				Records.attribute(sb, "mc_unit_no", text(d, "unit"));
				Records.attribute(sb, "driver_id", driver == null ? "" : driver.getAttribute("id"));
				for (String name : new String[] { "latitude", "longitude", "speed", "course" }) {
					Records.attribute(sb, name, text(d, name));
				}
				Records.attribute(sb, "position_date", date(text(d, "positionDate")));
				records.create(store(records, "mcmessages/positions"), records.parse(sb.append("/>").toString()));
			} else {
				return TmsServer.Reply.text(400, "Unknown packet type " + type);
			}
		}
		return TmsServer.Reply.text(201, "Received");
	}

	/** The text of e's first child element of that name, "" if none. */
	private static String text(Element e, String name) {
		List<Element> c = Records.children(e, name);
		return c.isEmpty() ? "" : c.get(0).getTextContent().trim();
	}

	/**
	 * A message value as the app sends it ("~A  ~B  ~": each field followed by "  ~", a leading
	 * "~" unless the form is 0) in the form the app shows ("|A|B"; form 0: the text alone).
	 */
	private static String fields(String value, String formNumber) {
		String[] parts = value.split("~");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (formNumber.equals("0")) {
				sb.append(sb.length() > 0 && !part.isEmpty() ? " " : "").append(part);
			} else if (i > 0 || !part.isEmpty()) {
				sb.append('|').append(part);
			}
		}
		return sb.toString();
	}

	/** yyyyMMddHHmmss from yyyyMMddHHmmss[Z] or yyyy-MM-ddTHH:mm:ss[Z]; other text as it is. */
	private static String date(String sent) {
		String digits = sent.replaceAll("[-T:]", "");
		return digits.matches("\\d{14}.*") ? digits.substring(0, 14) : sent;
	}
}
