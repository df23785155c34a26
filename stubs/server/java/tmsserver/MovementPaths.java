/*
 * Stand-in server, written from the app's calls (not from the real server): the movement and
 * dispatch paths (dsp MovementActivity and the screens it opens). They change the records of the
 * movements, orders (stops), tractors, trailers and driverExtraPay stores and answer the message
 * texts the app shows, or XML in the form its parsers read:
 *
 *   GET  /dispatch/control                                 data/dispatch_control.xml
 *   POST /dispatch/assign/{move}?tractor&driver1&driver2&trailer1..3&overrideExistingPreassignment
 *   GET  /dispatch/checkTrailerPreassignments/{trailer}?excludedMovementId   200, or 409 and a question
 *   POST /dispatch/clearPreassignments/{move}, /dispatch/cancel/{move}?leaveTrailerAssigned&deleteEmpty
 *   POST /dispatch/clearStop/{stop} and /carrierDispatch/clearStop/{stop}?departureDate&arrivalDate&delayCode&delayComments&hub
 *   POST /dispatch/changeEquipment/{move}?equipmentId&equipmentType=L, /dispatch/unsplit/{move}
 *   POST /dispatch/emptiesToCorrect?movementId&tractorId (list of movements), /dispatch/split/{stop} body <stop/>
 *   POST /dispatch/locateTractor?tractorId&..., /dispatch/moveTrailer?trailer1Id&...
 *   POST /carrierDispatch/assign/{move}?carrierId&reason, clearCarrier/{move}, deliver/{move}, cancel/{move}
 *   POST /carrierDispatch/lockMovement/{move}, unlock/{move}, addPendingLock/{move}?notificationType
 *   POST /carrierDispatch/setPay/{move}?method&units&rate&carrierPay&overrideMaxPay&overrideTargetPay
 *   GET  /carrierDispatch/logisticsTender/getNextTenderInfo/{move}?carrierId; POST send(Non)CancelTender/{move}
 *        ?mustRespondByDate&addlContacts: an edi_tender row, purpose 01 for a cancel, else 00 (first) or 04
 *   POST /movements/{id}/setBrokerageFlag?isBrokerage&leaveTrailerAssigned
 *   GET  /movements/{id}/otherPay, /movements/{id}/otherPay/{pid}; PUT /movements/{id}/otherPay (201)
 *   GET  /{drivers|tractors|trailers}/{id}/preassignments   available movements holding that equipment
 *   GET  /mcmessages/units?q={move} (units on its tractor), PUT /mcmessages/zmitLoad/{unit}/{move}/{fuel}, zmitRoute/{unit}/{move}
 * Errors: 404 for an unknown record, 406 with the reason for a request the records refuse.
 */
package tmsserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class MovementPaths {

	/** An answer: status code, content type and body. */
	static final class Answer {
		final int code;
		final String type;
		final byte[] body;

		Answer(int code, String type, String body) {
			this.code = code;
			this.type = type;
			this.body = body.getBytes(StandardCharsets.UTF_8);
		}
	}

	private static final String[][] EQUIPMENT = { { "tractor", "__tractor_id", "tractors" },
			{ "driver1", "__driver1_id", "drivers" }, { "driver2", "__driver2_id", "drivers" },
			{ "trailer1", "__trailer1_id", "trailers" }, { "trailer2", "__trailer2_id", "trailers" },
			{ "trailer3", "__trailer3_id", "trailers" } };

	private final Records records;
	private final String userId;

	MovementPaths(Records records, String userId) {
		this.records = records;
		this.userId = userId;
	}

	/** The answer to one of these paths, or null when the path is not one of them. */
	Answer route(String method, String path, Map<String, String> params, String body) throws Exception {
		String[] p = path.split("/");
		String last = p[p.length - 1];
		if (path.equals("dispatch/control")) {
			return xml(write(records.documents.get("dispatch_control"), 0));
		}
		if (p.length == 3 && p[2].equals("preassignments") && (p[0].equals("drivers") || p[0].equals("tractors") || p[0].equals("trailers"))) {
			return preassignments(p[0], TmsServer.decode(p[1]));
		}
		if (p[0].equals("movements") && p.length >= 3 && (p[2].equals("otherPay") || p[2].equals("setBrokerageFlag"))) {
			Element move = movement(p[1]);
			if (move == null) {
				return text(404, "No movement " + p[1]);
			}
			if (p[2].equals("setBrokerageFlag")) {
				return setBrokerageFlag(move, params);
			}
			return otherPay(method, move, p.length > 3 ? p[3] : null, body);
		}
		if (path.startsWith("mcmessages/zmit") && p.length >= 3) {
			return zmit(p);
		}
		if (path.equals("mcmessages/units")) {
			return units(params.get("q"));
		}
		if (path.startsWith("carrierDispatch/logisticsTender/")) {
			return tender(p[2], last, params);
		}
		if (!path.startsWith("dispatch/") && !path.startsWith("carrierDispatch/")) {
			return null;
		}
		String action = p[1];
		switch (action) {
		case "checkTrailerPreassignments":
			return checkTrailerPreassignments(URLDecoder.decode(last, StandardCharsets.UTF_8), params);
		case "clearStop":
			return clearStop(stop(last), params);
		case "emptiesToCorrect":
			return emptiesToCorrect(params);
		case "split":
			return split(stop(last), params, body);
		case "locateTractor":
		case "moveTrailer":
			return locate(action, params);
		default:
			break;
		}
		if (p.length < 3) {
			return null;
		}
		Element move = movement(last);
		if (move == null) {
			return text(404, "No movement " + last);
		}
		switch (path.startsWith("dispatch/") ? action : "carrier." + action) {
		case "assign":
			return assign(move, params);
		case "clearPreassignments":
			for (String[] e : EQUIPMENT) {
				move.removeAttribute(e[1]);
			}
			return text(200, "Preassignments cleared from movement " + last + ".");
		case "cancel":
		case "carrier.cancel":
			return cancel(move, params);
		case "changeEquipment":
			return changeEquipment(move, params);
		case "unsplit":
			return unsplit(move);
		case "carrier.assign":
			return assignCarrier(move, params);
		case "carrier.clearCarrier":
			move.removeAttribute("override_payee_id");
			move.setAttribute("brokerage_status", "");
			move.removeAttribute("__brokerageStatusDescr");
			return text(200, "Carrier cleared from movement " + last + ".");
		case "carrier.deliver":
			for (Element s : stops(move)) {
				clear(s, now(), null);
			}
			setStatusFromStops(move);
			return text(200, "Movement " + last + " delivered.");
		case "carrier.lockMovement":
			return lock(move);
		case "carrier.unlock":
			return unlock(move);
		case "carrier.addPendingLock":
			return addPendingLock(move, params);
		case "carrier.setPay":
			return setPay(move, params);
		default:
			return null;
		}
	}

	// ---- records

	private Records.Store store(String path) {
		return records.stores.get(path);
	}

	private Element movement(String id) {
		return records.find(store("movements"), id);
	}

	private Element stop(String id) {
		for (Element order : store("orders").records) {
			for (Element s : Records.children(order, "stop")) {
				if (s.getAttribute("id").equals(id)) {
					return s;
				}
			}
		}
		return null;
	}

	/** The movement's stops by movement_sequence. */
	private List<Element> stops(Element move) {
		List<Element> list = new ArrayList<>();
		for (Element order : store("orders").records) {
			for (Element s : Records.children(order, "stop")) {
				if (s.getAttribute("movement_id").equals(move.getAttribute("id"))) {
					list.add(s);
				}
			}
		}
		list.sort(Comparator.comparingInt(s -> number(s.getAttribute("movement_sequence"))));
		return list;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String write(Element e, int depth) {
		StringBuilder sb = new StringBuilder();
		records.write(sb, e, e.getTagName(), null, depth);
		return sb.toString();
	}

	private static Answer xml(String xml) {
		return new Answer(200, "application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
	}

	private static Answer text(int code, String text) {
		return new Answer(code, "text/plain; charset=UTF-8", text);
	}

	/** The time now as the records hold dates (yyyyMMddHHmmss). */
	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** A date the app sends (yyyyMMddHHmmss and a zone, whose "+" may arrive as a space) as stored. */
	private static String date(String sent) {
		String digits = sent == null ? "" : sent.trim();
		return digits.length() >= 14 && digits.substring(0, 14).matches("\\d{14}") ? digits.substring(0, 14) : null;
	}

	private static boolean yes(String value) {
		return "true".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value);
	}

	private static void set(Element e, String name, String value) {
		if (value == null || value.isEmpty()) {
			e.removeAttribute(name);
		} else {
			e.setAttribute(name, value);
		}
	}

	// ---- asset dispatch

	/** Sets the equipment sent (an empty value removes it); refuses unknown ids and a trailer preassigned elsewhere. */
	private Answer assign(Element move, Map<String, String> params) {
		for (String[] e : EQUIPMENT) {
			String id = params.get(e[0]);
			if (id != null && !id.isEmpty() && records.find(store(e[2]), id) == null) {
				return text(406, "Unknown " + e[0].replaceAll("\\d", "") + " " + id + ".");
			}
		}
		String trailer = params.get("trailer1");
		Element other = trailer == null || trailer.isEmpty() ? null : preassignedElsewhere(trailer, move.getAttribute("id"));
		if (other != null && !yes(params.get("overrideExistingPreassignment"))) {
			return text(406, "Trailer " + trailer + " is preassigned to movement " + other.getAttribute("id") + ".");
		}
		if (other != null) {
			other.removeAttribute("__trailer1_id");
		}
		for (String[] e : EQUIPMENT) {
			if (params.containsKey(e[0])) {
				set(move, e[1], params.get(e[0]));
			}
		}
		return text(200, "Preassignments updated for movement " + move.getAttribute("id") + ".");
	}

	/** An available movement other than the one excluded that holds the trailer as trailer 1. */
	private Element preassignedElsewhere(String trailer, String excluded) {
		for (Element m : store("movements").records) {
			if (!m.getAttribute("id").equals(excluded) && "A".equals(m.getAttribute("status"))
					&& trailer.equalsIgnoreCase(m.getAttribute("__trailer1_id"))) {
				return m;
			}
		}
		return null;
	}

	Answer checkTrailerPreassignments(String trailer, Map<String, String> params) {
		if (records.find(store("trailers"), trailer) == null) {
			return text(404, "No trailer " + trailer);
		}
		Element other = preassignedElsewhere(trailer, params.getOrDefault("excludedMovementId", ""));
		if (other != null) {
			return text(409, "Trailer " + trailer + " is preassigned to movement " + other.getAttribute("id")
					+ ". Do you want to override that preassignment?");
		}
		return text(200, "Trailer " + trailer + " has no other preassignments.");
	}

	/** Clears a stop with the dates sent; its movement is then in progress, or delivered once every stop is cleared. */
	private Answer clearStop(Element stop, Map<String, String> params) {
		if (stop == null) {
			return text(404, "No such stop");
		}
		String departure = date(params.get("departureDate"));
		if (departure == null) {
			return text(406, "An actual departure date is required.");
		}
		String arrival = date(params.get("arrivalDate"));
		if (arrival != null && arrival.compareTo(departure) > 0) {
			return text(406, "Actual arrival must be before actual departure.");
		}
		clear(stop, departure, arrival);
		set(stop, "delay_code", params.get("delayCode"));
		set(stop, "delay_comments", params.get("delayComments"));
		if (params.containsKey("hub")) {
			set(stop, "hub", params.get("hub"));
		}
		Element move = movement(stop.getAttribute("movement_id"));
		if (move != null) {
			setStatusFromStops(move);
		}
		return text(200, "Stop " + stop.getAttribute("id") + " cleared.");
	}

	private static void clear(Element stop, String departure, String arrival) {
		stop.setAttribute("actual_departure", departure);
		stop.setAttribute("actual_arrival", arrival != null ? arrival : stop.getAttribute("actual_arrival").isEmpty() ? departure : stop.getAttribute("actual_arrival"));
		stop.setAttribute("status", "D");
		stop.setAttribute("__statusDescr", "Cleared");
	}

	private void setStatusFromStops(Element move) {
		boolean all = true;
		for (Element s : stops(move)) {
			all &= "D".equals(s.getAttribute("status"));
		}
		move.setAttribute("status", all ? "D" : "P");
		move.setAttribute("__statusDescr", all ? "Delivered" : "In progress");
	}

	/** Back to available: the stops lose their actual dates; the trailers stay only when asked. */
	private Answer cancel(Element move, Map<String, String> params) {
		if ("A".equals(move.getAttribute("status")) && move.getAttribute("override_payee_id").isEmpty()) {
			return text(406, "Movement " + move.getAttribute("id") + " is available already.");
		}
		for (Element s : stops(move)) {
			s.removeAttribute("actual_arrival");
			s.removeAttribute("actual_departure");
			s.setAttribute("status", "A");
			s.setAttribute("__statusDescr", "Available");
		}
		move.setAttribute("status", "A");
		move.setAttribute("__statusDescr", "Available");
		if (!yes(params.get("leaveTrailerAssigned"))) {
			move.removeAttribute("__trailer1_id");
			move.removeAttribute("__trailer2_id");
			move.removeAttribute("__trailer3_id");
		}
		set(move, "unassign_reason", params.get("reason"));
		return text(200, "Movement " + move.getAttribute("id") + " canceled.");
	}

	private Answer changeEquipment(Element move, Map<String, String> params) {
		String id = params.getOrDefault("equipmentId", "");
		if (records.find(store("trailers"), id) == null) {
			return text(406, "Unknown trailer " + id + ".");
		}
		move.setAttribute("__trailer1_id", id);
		return text(200, "Trailer " + id + " assigned to movement " + move.getAttribute("id") + ".");
	}

	// ---- split and unsplit

	/** Available movements the tractor could take to the split point: those holding it, else all other available ones. */
	private Answer emptiesToCorrect(Map<String, String> params) {
		StringBuilder sb = new StringBuilder("<list>\n");
		for (Element m : store("movements").records) {
			if (!m.getAttribute("id").equals(params.get("movementId")) && "A".equals(m.getAttribute("status"))
					&& "E".equals(m.getAttribute("loaded"))
					&& (params.getOrDefault("tractorId", "").isEmpty() || params.get("tractorId").equals(m.getAttribute("__tractor_id")))) {
				records.write(sb, m, "movement", null, 1);
			}
		}
		return xml(sb.append("</list>\n").toString());
	}

	/**
	 * Splits the stop's movement before the stop: a split-drop stop (SD) sent in the body ends the
	 * first movement, and a new movement starts with its split-pickup (SP) twin and the stops from
	 * the one given on, with the equipment sent.
	 */
	private Answer split(Element before, Map<String, String> params, String body) throws Exception {
		if (before == null) {
			return text(404, "No such stop");
		}
		Element move = movement(before.getAttribute("movement_id"));
		List<Element> stops = stops(move);
		int at = stops.indexOf(before);
		if (at < 1) {
			return text(406, "A movement can only be split before one of its later stops.");
		}
		Element sent;
		try {
			sent = records.parse(body);
		} catch (Exception e) {
			return text(400, "Not a stop: " + e.getMessage());
		}
		Element order = (Element) before.getParentNode();
		Element drop = records.parse("<stop __name=\"stops\"/>");
		records.merge(drop, sent);
		drop.setAttribute("id", records.newId());
		drop.setAttribute("order_id", order.getAttribute("id"));
		drop.setAttribute("movement_id", move.getAttribute("id"));
		drop.setAttribute("movement_sequence", String.valueOf(at + 1));
		drop.setAttribute("stop_type", "SD");
		drop.setAttribute("__typeDescr", "Split Delivery");
		if (drop.getAttribute("status").isEmpty()) {
			drop.setAttribute("status", "A");
		}
		drop.setAttribute("__statusDescr", "D".equals(drop.getAttribute("status")) ? "Cleared" : "Available");
		Element pick = (Element) drop.cloneNode(true);
		pick.setAttribute("id", records.newId());
		pick.setAttribute("stop_type", "SP");
		pick.setAttribute("__typeDescr", "Split Pickup");
		order.appendChild(drop);
		order.appendChild(pick);

		Element second = records.create(store("movements"), records.parse("<movement/>"));
		for (String a : new String[] { "loaded", "brokerage", "brokerage_status", "dispatcher_user_id", "operations_user", "company_type", "ltl" }) {
			second.setAttribute(a, move.getAttribute(a));
		}
		second.setAttribute("status", "A");
		second.setAttribute("__statusDescr", "Available");
		second.setAttribute("origin_stop_id", pick.getAttribute("id"));
		second.setAttribute("dest_stop_id", move.getAttribute("dest_stop_id"));
		set(second, "__tractor_id", params.get("tractorId"));
		set(second, "__driver1_id", params.get("driver1Id"));
		set(second, "__driver2_id", params.get("driver2Id"));
		second.setAttribute("split_from_movement_id", move.getAttribute("id"));
		pick.setAttribute("movement_id", second.getAttribute("id"));
		pick.setAttribute("movement_sequence", "1");
		for (int i = at; i < stops.size(); i++) {
			stops.get(i).setAttribute("movement_id", second.getAttribute("id"));
			stops.get(i).setAttribute("movement_sequence", String.valueOf(i - at + 2));
		}
		move.setAttribute("dest_stop_id", drop.getAttribute("id"));
		set(move, "empty_to_correct_movement_id", params.get("emptyToCorrectMovementId"));
		return text(200, "Movement " + move.getAttribute("id") + " split; movement " + second.getAttribute("id") + " created.");
	}

	/** Joins the movement that was split from this one back into it, dropping the SD and SP stops. */
	private Answer unsplit(Element move) {
		List<Element> stops = stops(move);
		Element drop = stops.isEmpty() ? null : stops.get(stops.size() - 1);
		Element second = null;
		for (Element m : store("movements").records) {
			if (move.getAttribute("id").equals(m.getAttribute("split_from_movement_id"))) {
				second = m;
			}
		}
		if (drop == null || !"SD".equals(drop.getAttribute("stop_type")) || second == null) {
			return text(406, "Movement " + move.getAttribute("id") + " is not split.");
		}
		List<Element> rest = stops(second);
		int sequence = stops.size() - 1;
		for (Element s : rest) {
			if ("SP".equals(s.getAttribute("stop_type"))) {
				s.getParentNode().removeChild(s);
			} else {
				s.setAttribute("movement_id", move.getAttribute("id"));
				s.setAttribute("movement_sequence", String.valueOf(++sequence));
			}
		}
		drop.getParentNode().removeChild(drop);
		move.setAttribute("dest_stop_id", second.getAttribute("dest_stop_id"));
		store("movements").records.remove(second);
		return text(200, "Movement " + move.getAttribute("id") + " unsplit.");
	}

	// ---- locate

	private Answer locate(String action, Map<String, String> params) {
		boolean tractor = action.equals("locateTractor");
		String id = params.getOrDefault(tractor ? "tractorId" : "trailer1Id", "");
		Element equipment = records.find(store(tractor ? "tractors" : "trailers"), id);
		if (equipment == null) {
			return text(404, "No " + (tractor ? "tractor " : "trailer ") + id);
		}
		String when = date(params.get("locateDate"));
		if (when == null) {
			return text(406, "A locate date is required.");
		}
		if (params.getOrDefault("locationId", "").isEmpty() && params.getOrDefault("cityId", "").isEmpty()) {
			return text(406, "A location or city is required.");
		}
		List<Element> located = new ArrayList<>();
		located.add(equipment);
		for (int i = 1; tractor && i <= 3; i++) {
			Element trailer = records.find(store("trailers"), params.getOrDefault("trailer" + i + "Id", ""));
			if (trailer != null && !yes(params.get("dropTrailer" + i))) {
				located.add(trailer);
			}
		}
		for (Element e : located) {
			set(e, "location_id", params.get("locationId"));
			set(e, "location_name", params.get("locationName"));
			set(e, "city_id", params.get("cityId"));
			e.setAttribute("located_date", when);
		}
		if (tractor) {
			set(equipment, "driver1_id", params.get("driver1Id"));
			set(equipment, "driver2_id", params.get("driver2Id"));
		}
		return text(200, (tractor ? "Tractor " : "Trailer ") + id + " located.");
	}

	// ---- brokerage

	private Answer assignCarrier(Element move, Map<String, String> params) {
		String carrier = params.getOrDefault("carrierId", "");
		if (records.find(store("payees"), carrier) == null) {
			return text(406, "Unknown carrier " + carrier + ".");
		}
		move.setAttribute("override_payee_id", carrier);
		move.setAttribute("brokerage_status", "COVRD");
		move.setAttribute("__brokerageStatusDescr", "Covered");
		set(move, "unassign_reason", params.get("reason"));
		return text(200, "Carrier " + carrier + " assigned to movement " + move.getAttribute("id") + ".");
	}

	private Answer lock(Element move) {
		String holder = move.getAttribute("locked_user_id");
		if (!holder.isEmpty() && !holder.equals(userId)) {
			return text(409, "Movement " + move.getAttribute("id") + " is locked by " + holder + ".");
		}
		Element control = records.documents.get("dispatch_control");
		int minutes = control == null ? 1 : Math.max(1, number(control.getAttribute("lock_clock_minutes")));
		move.setAttribute("locked_user_id", userId);
		move.setAttribute("unlock_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + minutes * 60000L)));
		return text(200, "Movement " + move.getAttribute("id") + " locked.");
	}

	private Answer unlock(Element move) {
		String holder = move.getAttribute("locked_user_id");
		if (!holder.isEmpty() && !holder.equals(userId)) {
			return text(409, "Movement " + move.getAttribute("id") + " is locked by " + holder + ".");
		}
		move.removeAttribute("locked_user_id");
		move.removeAttribute("unlock_time");
		return text(200, "Movement " + move.getAttribute("id") + " unlocked.");
	}

	/** Keeps the request as a pending_lock row of the movement (user, notification type 1-4). */
	private Answer addPendingLock(Element move, Map<String, String> params) throws Exception {
		String type = params.getOrDefault("notificationType", "");
		if (!type.matches("[1-4]")) {
			return text(406, "Unknown notification type " + type + ".");
		}
		Element request = records.parse("<pending_lock/>");
		request.setAttribute("id", records.newId());
		request.setAttribute("user_id", userId);
		request.setAttribute("notification_type", type);
		move.appendChild(request);
		return text(200, "Lock request added for movement " + move.getAttribute("id") + ".");
	}

	private Answer setPay(Element move, Map<String, String> params) {
		String pay = params.getOrDefault("carrierPay", "");
		if (!pay.matches("-?\\d+(\\.\\d+)?")) {
			return text(406, "Carrier pay is required.");
		}
		set(move, "override_type", params.get("method"));
		set(move, "override_units", params.get("units"));
		set(move, "override_pay_rate", params.get("rate"));
		move.setAttribute("override_pay_amt", String.format("%.2f", Double.parseDouble(pay)));
		if (params.containsKey("overrideMaxPay")) {
			set(move, "override_max_pay", params.get("overrideMaxPay"));
		}
		if (params.containsKey("overrideTargetPay")) {
			set(move, "override_targetpay", params.get("overrideTargetPay"));
		}
		double other = move.getAttribute("override_other_pay_amt").isEmpty() ? 0 : Double.parseDouble(move.getAttribute("override_other_pay_amt"));
		move.setAttribute("override_total_pay_amt", String.format("%.2f", Double.parseDouble(pay) + other));
		move.setAttribute("__totalPay", move.getAttribute("override_total_pay_amt"));
		return text(200, "Carrier pay saved for movement " + move.getAttribute("id") + ".");
	}

	private Answer setBrokerageFlag(Element move, Map<String, String> params) {
		if (!"A".equals(move.getAttribute("status"))) {
			return text(406, "Only an available movement can change its brokerage flag.");
		}
		boolean brokerage = yes(params.get("isBrokerage"));
		move.setAttribute("brokerage", brokerage ? "Y" : "N");
		move.setAttribute("is_brokered", brokerage ? "Y" : "N");
		if (!yes(params.get("leaveTrailerAssigned"))) {
			move.removeAttribute("__trailer1_id");
		}
		if (brokerage) {
			for (String[] e : EQUIPMENT) {
				if (!e[0].equals("trailer1")) {
					move.removeAttribute(e[1]);
				}
			}
		} else {
			move.removeAttribute("override_payee_id");
			move.setAttribute("brokerage_status", "");
		}
		return text(200, "Movement " + move.getAttribute("id") + " converted to " + (brokerage ? "brokerage." : "asset."));
	}

	// ---- tenders (EDI logistics)

	private Answer tender(String action, String moveId, Map<String, String> params) {
		Element move = movement(moveId);
		if (move == null) {
			return text(404, "No movement " + moveId);
		}
		String carrier = params.getOrDefault("carrierId", move.getAttribute("override_payee_id"));
		Element payee = records.find(store("payees"), carrier);
		if (action.equals("getNextTenderInfo")) {
			StringBuilder sb = new StringBuilder("<ediLogisticsTenderInfo");
			if (payee == null || !"Y".equals(payee.getAttribute("edi_logistics"))) {
				Records.attribute(sb, "error", "Carrier " + carrier + " does not take EDI tenders.");
			} else {
				int sent = Records.children(move, "edi_tender").size();
				Records.attribute(sb, "movementId", moveId);
				Records.attribute(sb, "carrierId", carrier);
				Records.attribute(sb, "purpose", sent == 0 ? "00" : "04");
				Records.attribute(sb, "purposeDescr", sent == 0 ? "Original" : "Change");
				Records.attribute(sb, "autoSendTender", String.valueOf("Y".equals(payee.getAttribute("edi_auto_send"))));
				Records.attribute(sb, "mustRespondByDate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + 4 * 3600000L)));
			}
			return xml(sb.append("/>\n").toString());
		}
		if (payee == null) {
			return text(406, "Unknown carrier " + carrier + ".");
		}
		boolean cancel = action.equals("sendCancelTender");
		try {
			Element tender = records.parse("<edi_tender/>");
			tender.setAttribute("id", records.newId());
			tender.setAttribute("carrier_id", carrier);
			tender.setAttribute("purpose", cancel ? "01" : Records.children(move, "edi_tender").isEmpty() ? "00" : "04");
			set(tender, "must_respond_by", params.get("mustRespondByDate"));
			set(tender, "addl_contacts", params.get("addlContacts"));
			move.appendChild(tender);
		} catch (Exception e) {
			return text(500, e.toString());
		}
		return text(200, (cancel ? "Cancel tender" : "Tender") + " sent to " + carrier + " for movement " + moveId + ".");
	}

	// ---- other pay

	private Answer otherPay(String method, Element move, String payId, String body) throws Exception {
		Records.Store pays = store("driverExtraPay");
		if (method.equals("PUT") || method.equals("POST")) {
			Element sent;
			try {
				sent = records.parse(body);
			} catch (Exception e) {
				return text(400, "Not a record: " + e.getMessage());
			}
			if (sent.getAttribute("deduct_code_id").isEmpty()) {
				return text(406, "A pay code is required.");
			}
			sent.setAttribute("movement_id", move.getAttribute("id"));
			if (sent.getAttribute("entered_user_id").isEmpty()) {
				sent.setAttribute("entered_user_id", userId);
			}
			Element created = records.create(pays, sent);
			double total = 0;
			for (Element e : pays.records) {
				if (e.getAttribute("movement_id").equals(move.getAttribute("id"))) {
					total += e.getAttribute("amount").isEmpty() ? number(e.getAttribute("units")) * Double.parseDouble(e.getAttribute("rate").isEmpty() ? "0" : e.getAttribute("rate")) : Double.parseDouble(e.getAttribute("amount"));
				}
			}
			move.setAttribute("override_other_pay_amt", String.format("%.2f", total));
			move.setAttribute("__otherPay", move.getAttribute("override_other_pay_amt"));
			Answer a = xml(write(created, 1));
			return new Answer(201, a.type, new String(a.body, StandardCharsets.UTF_8));
		}
		if (payId != null) {
			Element pay = records.find(pays, payId);
			return pay == null ? text(404, "No other pay " + payId) : xml(write(pay, 1));
		}
		StringBuilder sb = new StringBuilder("<list>\n");
		for (Element e : pays.records) {
			if (e.getAttribute("movement_id").equals(move.getAttribute("id"))) {
				records.write(sb, e, e.getTagName(), null, 1);
			}
		}
		return xml(sb.append("</list>\n").toString());
	}

	// ---- preassignments

	/** Available movements holding the driver, tractor or trailer, in the form PreassignmentParser reads. */
	private Answer preassignments(String kind, String id) {
		if (records.find(store(kind), id) == null) {
			return text(404, "No " + kind.substring(0, kind.length() - 1) + " " + id);
		}
		StringBuilder sb = new StringBuilder("<list>\n");
		int sequence = 0;
		for (Element m : store("movements").records) {
			boolean holds = false;
			for (String[] e : EQUIPMENT) {
				holds |= e[2].equals(kind) && id.equals(m.getAttribute(e[1]));
			}
			if (!holds || !"A".equals(m.getAttribute("status"))) {
				continue;
			}
			List<Element> stops = stops(m);
			Element first = stops.isEmpty() ? null : stops.get(0);
			Element lastStop = stops.isEmpty() ? null : stops.get(stops.size() - 1);
			sb.append("<preassignment");
			Records.attribute(sb, "sequence", String.valueOf(++sequence));
			Records.attribute(sb, "moveId", m.getAttribute("id"));
			Records.attribute(sb, "orderId", first == null ? "" : first.getAttribute("order_id"));
			Records.attribute(sb, "scheduledArrival", first == null ? "" : first.getAttribute("sched_arrive_early"));
			Records.attribute(sb, "originCityStateZip", first == null ? "" : csz(first));
			Records.attribute(sb, "scheduledDelivery", lastStop == null ? "" : lastStop.getAttribute("sched_arrive_early"));
			Records.attribute(sb, "destCityStateZip", lastStop == null ? "" : csz(lastStop));
			Records.attribute(sb, "driverId", m.getAttribute("__driver1_id"));
			Records.attribute(sb, "tractorId", m.getAttribute("__tractor_id"));
			Records.attribute(sb, "trailerId", m.getAttribute("__trailer1_id"));
			Records.attribute(sb, "loadedDistance", "L".equals(m.getAttribute("loaded")) ? m.getAttribute("move_distance") : "0");
			Records.attribute(sb, "emptyDistance", "L".equals(m.getAttribute("loaded")) ? "0" : m.getAttribute("move_distance"));
			Records.attribute(sb, "isAccepted", m.getAttribute("__isAccepted").isEmpty() ? "N" : m.getAttribute("__isAccepted"));
			Records.attribute(sb, "isZmitted", m.getAttribute("xmit2driver_date").isEmpty() ? "N" : "Y");
			sb.append("/>\n");
		}
		return xml(sb.append("</list>\n").toString());
	}

	private static String csz(Element stop) {
		return stop.getAttribute("city_name") + ", " + stop.getAttribute("state") + " " + stop.getAttribute("zip_code");
	}

	// ---- units (MC) for zmit

	/**
	 * GET /mcmessages/units?q={move}: the units (mcunits.xml) on the movement's tractor, or an empty
	 * answer when it has none, so the app asks for all units; null (the store answers) otherwise.
	 */
	private Answer units(String q) {
		Element move = q == null ? null : movement(q);
		Records.Store units = store("mcmessages/units");
		if (move == null || units == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<list>\n");
		boolean any = false;
		for (Element u : units.records) {
			if (!move.getAttribute("__tractor_id").isEmpty() && u.getAttribute("tractor_id").equals(move.getAttribute("__tractor_id"))) {
				records.write(sb, u, u.getTagName(), null, 0);
				any = true;
			}
		}
		return any ? xml(sb.append("</list>\n").toString()) : text(200, "");
	}

	private Answer zmit(String[] p) {
		boolean load = p[1].equals("zmitLoad");
		if (p.length < 4 || p[2].isEmpty()) {
			return text(406, "A unit is required.");
		}
		Element move = movement(p[3]);
		if (move == null) {
			return text(404, "No movement " + p[3]);
		}
		move.setAttribute("xmit2driver_date", now());
		return text(200, (load ? "Load" : "Route") + " information for movement " + p[3] + " sent to unit " + p[2] + ".");
	}
}
