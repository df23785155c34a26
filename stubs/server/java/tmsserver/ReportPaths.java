/*
 * Stand-in server: the paths of the vital-signs and report screens (dsp/report), written from the
 * app's calls (not from the real server). Vital signs come from data/vitalsigns.xml: the profiles
 * with their chart names and day rows; the Total and Average rows and the charts (PNG bar charts)
 * are made from the day rows. Each report answers a small PDF (Pdf) built from the request's values
 * and the records it names. A rate confirmation sent for a movement is kept on it as a
 * rate_confirmation row and answered as its defaults from then on.
 */
package tmsserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

final class ReportPaths {

	/** The dates the report screens send (M/D/YYYY). */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M/d/uuuu");
	/** Dates of the records (yyyyMMddHHmmss) and as a report shows them. */
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("M/d/uuuu HH:mm");

	private ReportPaths() {
	}

	/** The answer to a path of this area; null when the path is not one of them. */
	static TmsServer.Reply answer(Records records, String method, String path, Map<String, String> params, String body) throws Exception {
		String[] p = path.split("/");
		switch (path) {
		case "vitalSigns/profiles":
			return profiles(records, "daily_snap_profile");
		case "vitalSigns/brokerage/profiles":
			return profiles(records, "daily_brok_profile");
		case "vitalSigns/data":
			return days(records, "daily_snap_profile", params.get("id"));
		case "vitalSigns/brokerage/data":
			return days(records, "daily_brok_profile", params.get("id"));
		case "vitalSigns/image":
			return chart(records, "daily_snap_profile", params.get("id"), params.get("imageName"));
		case "vitalSigns/brokerage/image":
			return chart(records, "daily_brok_profile", params.get("id"), params.get("imageName"));
		case "serviceFailures/serviceFailuresReport":
			return serviceFailures(records, params);
		default:
			break;
		}
		if (p.length != 3) {
			return null;
		}
		String id = URLDecoder.decode(p[1], StandardCharsets.UTF_8);
		if (p[2].equals("revenueReport") && p[0].matches("payees|carriers|drivers|tractors|trailers")) {
			return revenueReport(records, p[0], id, params);
		} else if (p[0].equals("locations") && p[2].equals("trailerPool")) {
			return trailerPool(records, id, params);
		} else if (p[0].equals("movements") && p[2].equals("confirmationDefaults")) {
			return confirmationDefaults(records, id);
		} else if (p[0].equals("movements") && p[2].equals("sendConfirmation")) {
			return sendConfirmation(records, method, id, body);
		}
		return null;
	}

	// Vital signs

	private static List<Element> profileList(Records records, String kind) {
		Element vitalSigns = records.documents.get("vitalSigns");
		return vitalSigns == null ? new ArrayList<>() : Records.children(vitalSigns, kind);
	}

	private static Element profile(Records records, String kind, String id) {
		for (Element e : profileList(records, kind)) {
			if (e.getAttribute("id").equals(id)) {
				return e;
			}
		}
		return null;
	}

	/** GET /vitalSigns[/brokerage]/profiles: <list> of the profiles with their imageFileName texts. */
	private static TmsServer.Reply profiles(Records records, String kind) {
		StringBuilder sb = new StringBuilder("<list>\n");
		for (Element e : profileList(records, kind)) {
			sb.append('<').append(kind);
			attributes(sb, e);
			sb.append(">\n");
			for (Element image : Records.children(e, "imageFileName")) {
				sb.append("<imageFileName>").append(text(image.getTextContent().trim())).append("</imageFileName>\n");
			}
			sb.append("</").append(kind).append(">\n");
		}
		return TmsServer.Reply.xml(sb.append("</list>\n").toString());
	}

	/**
	 * GET /vitalSigns[/brokerage]/data?id=: <DailySnapshot> with the profile's day rows, then a Total
	 * row (Date "N days") and an Average row (Date "Per day"). A figure that is a rate or a share
	 * (its name holds Per, Avg or Utilization) is averaged in both; the others are summed in Total.
	 */
	private static TmsServer.Reply days(Records records, String kind, String id) {
		Element profile = profile(records, kind, id);
		if (profile == null) {
			return TmsServer.Reply.text(404, "No profile " + id);
		}
		List<Element> days = Records.children(profile, "day");
		StringBuilder sb = new StringBuilder("<DailySnapshot>\n");
		Map<String, List<String>> figures = new LinkedHashMap<>();
		for (Element day : days) {
			sb.append("<day");
			attributes(sb, day);
			sb.append("/>\n");
			NamedNodeMap attrs = day.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				String name = attrs.item(i).getNodeName();
				if (!name.equals("dayOfWeek") && !name.equals("Date")) {
					figures.computeIfAbsent(name, k -> new ArrayList<>()).add(attrs.item(i).getNodeValue());
				}
			}
		}
		if (!days.isEmpty()) {
			StringBuilder total = new StringBuilder("<day");
			StringBuilder average = new StringBuilder("<day");
			Records.attribute(total, "dayOfWeek", "");
			Records.attribute(total, "Date", days.size() + " days");
			Records.attribute(average, "dayOfWeek", "");
			Records.attribute(average, "Date", "Per day");
			for (Map.Entry<String, List<String>> f : figures.entrySet()) {
				double sum = 0;
				boolean whole = true;
				for (String v : f.getValue()) {
					sum += number(v);
					whole &= !v.contains(".");
				}
				double mean = sum / f.getValue().size();
				boolean rate = f.getKey().matches(".*(Per|Avg|Utilization).*");
				Records.attribute(total, f.getKey(), rate ? String.format("%.2f", mean) : whole ? String.valueOf((long) sum) : String.format("%.2f", sum));
				Records.attribute(average, f.getKey(), String.format("%.2f", mean));
			}
			sb.append(total).append("/>\n").append(average).append("/>\n");
		}
		return TmsServer.Reply.xml(sb.append("</DailySnapshot>\n").toString());
	}

	/**
	 * GET /vitalSigns[/brokerage]/image?id=&imageName=: a PNG bar chart of the profile's days for the
	 * figure the chart is named after ("Revenue.png": the Revenue of each day); negative bars red.
	 */
	private static TmsServer.Reply chart(Records records, String kind, String id, String imageName) throws Exception {
		Element profile = profile(records, kind, id);
		boolean named = false;
		for (Element image : profile == null ? new ArrayList<Element>() : Records.children(profile, "imageFileName")) {
			named |= image.getTextContent().trim().equals(imageName);
		}
		if (!named) {
			return TmsServer.Reply.text(404, "No chart " + imageName + " for profile " + id);
		}
		String figure = imageName.replaceAll("\\.png$", "");
		List<Element> days = Records.children(profile, "day");
		double max = 1;
		for (Element day : days) {
			max = Math.max(max, Math.abs(number(day.getAttribute(figure))));
		}
		int width = 320, height = 240, base = height / 2;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.GRAY);
		g.drawLine(0, base, width, base);
		int slot = width / Math.max(1, days.size());
		for (int i = 0; i < days.size(); i++) {
			double value = number(days.get(i).getAttribute(figure));
			int bar = (int) Math.round(Math.abs(value) / max * (base - 10));
			g.setColor(value < 0 ? Color.RED : new Color(0x33, 0x66, 0x99));
			g.fillRect(i * slot + slot / 4, value < 0 ? base : base - bar, slot / 2, bar);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new TmsServer.Reply(200, "image/png", out.toByteArray());
	}

	// Reports

	/**
	 * GET /{payees|drivers|tractors|trailers}/{id}/revenueReport: the record, the dates and options
	 * asked for, and the movements the record is on with their charges (only the totals when
	 * reportType is S).
	 */
	private static TmsServer.Reply revenueReport(Records records, String storePath, String id, Map<String, String> params) {
		Records.Store store = records.stores.get(storePath);
		Element record = store == null ? null : records.find(store, id);
		if (record == null) {
			return TmsServer.Reply.text(404, "No record " + id + " at /" + storePath);
		}
		String error = checkDates(params);
		if (error != null) {
			return TmsServer.Reply.text(400, error);
		}
		String kind = store.element.equals("payee") ? "Carrier" : Character.toUpperCase(store.element.charAt(0)) + store.element.substring(1);
		List<String> lines = heading(kind + " revenue report", kind, record, params);
		double total = 0;
		List<Element> moves = movementsOf(records, store.element, id);
		for (Element move : moves) {
			double charges = number(move.getAttribute("total_charges"));
			total += charges;
			if (!"S".equals(params.get("reportType"))) {
				lines.add("Movement " + move.getAttribute("id") + "  " + move.getAttribute("__statusDescr") + "  charges "
						+ String.format("%.2f", charges));
			}
		}
		lines.add("Movements: " + moves.size() + "  Revenue: " + String.format("%.2f", total));
		return pdf(lines);
	}

	/**
	 * GET /serviceFailures/serviceFailuresReport?id&type (P carrier, D driver, C customer): the stops
	 * of the record's movements (a customer's: of its orders), each late one (arrived after
	 * sched_arrive_late) a service failure; pickups and deliveries as the include options say.
	 */
	private static TmsServer.Reply serviceFailures(Records records, Map<String, String> params) {
		String type = params.getOrDefault("type", "");
		String storePath = type.equals("P") ? "payees" : type.equals("D") ? "drivers" : type.equals("C") ? "customers" : "";
		Records.Store store = records.stores.get(storePath);
		String id = params.getOrDefault("id", "");
		Element record = store == null ? null : records.find(store, id);
		if (record == null) {
			return TmsServer.Reply.text(404, "No record " + id + " of type " + type);
		}
		String error = checkDates(params);
		if (error != null) {
			return TmsServer.Reply.text(400, error);
		}
		String kind = type.equals("P") ? "Carrier" : type.equals("D") ? "Driver" : "Customer";
		List<String> lines = heading("Service failure report", kind, record, params);
		List<Element> stops = new ArrayList<>();
		if (type.equals("C")) {
			for (Element order : records.stores.get("orders").records) {
				if (order.getAttribute("customer_id").equals(id)) {
					stops.addAll(Records.children(order, "stop"));
				}
			}
		} else {
			for (Element move : movementsOf(records, store.element, id)) {
				stops.addAll(stopsOf(records, move.getAttribute("id")));
			}
		}
		int failures = 0;
		for (Element stop : stops) {
			boolean pickup = stop.getAttribute("stop_type").equals("PU");
			if (!"Y".equals(params.get(pickup ? "includePickups" : "includeDeliveries"))) {
				continue;
			}
			boolean late = !stop.getAttribute("actual_arrival").isEmpty()
					&& stop.getAttribute("actual_arrival").compareTo(stop.getAttribute("sched_arrive_late")) > 0;
			failures += late ? 1 : 0;
			if (!"S".equals(params.get("reportType"))) {
				lines.add("Stop " + stop.getAttribute("id") + "  " + stop.getAttribute("__typeDescr") + "  "
						+ stop.getAttribute("location_name") + "  due by " + shown(stop.getAttribute("sched_arrive_late"))
						+ "  arrived " + (stop.getAttribute("actual_arrival").isEmpty() ? "-" : shown(stop.getAttribute("actual_arrival")))
						+ (late ? "  LATE" : ""));
			}
		}
		lines.add("Stops: " + stops.size() + "  Service failures: " + failures);
		return pdf(lines);
	}

	/**
	 * GET /locations/{id}/trailerPool?startDate&endDate&inprogress&days: the trailers of the
	 * movements stopping at the location (in-progress movements only when inprogress is yes).
	 */
	private static TmsServer.Reply trailerPool(Records records, String id, Map<String, String> params) {
		Element location = records.find(records.stores.get("locations"), id);
		if (location == null) {
			return TmsServer.Reply.text(404, "No location " + id);
		}
		if (!params.getOrDefault("days", "").matches("\\d+")) {
			return TmsServer.Reply.text(400, "Days must be a whole number");
		}
		String error = checkDates(params);
		if (error != null) {
			return TmsServer.Reply.text(400, error);
		}
		List<String> lines = heading("Trailer pool report", "Location", location, params);
		int count = 0;
		for (Element move : records.stores.get("movements").records) {
			boolean here = false;
			for (Element stop : stopsOf(records, move.getAttribute("id"))) {
				here |= stop.getAttribute("location_id").equals(id);
			}
			if (!here || (move.getAttribute("status").equals("P") && !"yes".equals(params.get("inprogress")))) {
				continue;
			}
			NamedNodeMap attrs = move.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Element trailer = attrs.item(i).getNodeName().toLowerCase().contains("trailer")
						? records.find(records.stores.get("trailers"), attrs.item(i).getNodeValue()) : null;
				if (trailer != null) {
					count++;
					lines.add("Trailer " + trailer.getAttribute("id") + "  " + trailer.getAttribute("__trailerTypeDescr")
							+ "  movement " + move.getAttribute("id") + "  " + move.getAttribute("__statusDescr"));
				}
			}
		}
		lines.add("Trailers: " + count);
		return pdf(lines);
	}

	// Rate confirmation

	/**
	 * GET /movements/{id}/confirmationDefaults: <rateConfirmation> for the movement's carrier (its
	 * override payee), with the contact of the last confirmation sent, else the carrier's first
	 * contact row.
	 */
	private static TmsServer.Reply confirmationDefaults(Records records, String id) {
		Element move = records.find(records.stores.get("movements"), id);
		if (move == null) {
			return TmsServer.Reply.text(404, "No movement " + id);
		}
		Element carrier = records.find(records.stores.get("payees"), move.getAttribute("override_payee_id"));
		if (carrier == null) {
			return TmsServer.Reply.text(404, "Movement " + id + " has no carrier");
		}
		List<Element> sent = Records.children(move, "rate_confirmation");
		List<Element> contacts = Records.children(carrier, "contact");
		Element contact = contacts.isEmpty() ? null : contacts.get(0);
		StringBuilder sb = new StringBuilder("<rateConfirmation");
		List<Element> companies = Records.children(records.documents.get("metadata"), "company");
		Records.attribute(sb, "companyId", companies.isEmpty() ? "" : companies.get(0).getAttribute("id"));
		Records.attribute(sb, "templateNumber", "1");
		Records.attribute(sb, "movementId", id);
		Records.attribute(sb, "carrierId", carrier.getAttribute("id"));
		if (!sent.isEmpty()) {
			Element last = sent.get(sent.size() - 1);
			for (String a : new String[] { "contactId", "contactName", "contactEmail", "contactFax", "memo", "sendFax", "sendEmail", "print" }) {
				Records.attribute(sb, a, last.getAttribute(a));
			}
		} else {
			Records.attribute(sb, "contactId", contact == null ? "" : contact.getAttribute("id"));
			Records.attribute(sb, "contactName", contact == null ? "" : contact.getAttribute("name"));
			Records.attribute(sb, "contactEmail", contact == null ? carrier.getAttribute("email") : contact.getAttribute("email"));
			Records.attribute(sb, "contactFax", contact == null ? carrier.getAttribute("fax") : contact.getAttribute("fax"));
			Records.attribute(sb, "memo", "");
			Records.attribute(sb, "sendFax", "false");
			Records.attribute(sb, "sendEmail", "false");
			Records.attribute(sb, "print", "true");
		}
		return TmsServer.Reply.xml(sb.append("/>\n").toString());
	}

	/**
	 * /movements/{id}/sendConfirmation with a <rateConfirmation .../> body: kept on the movement as
	 * its rate_confirmation row. PUT (email or fax) answers 201; the print request (a POST, as a GET
	 * with a body becomes) answers the confirmation as a PDF.
	 */
	private static TmsServer.Reply sendConfirmation(Records records, String method, String id, String body) {
		Element move = records.find(records.stores.get("movements"), id);
		if (move == null) {
			return TmsServer.Reply.text(404, "No movement " + id);
		}
		Element sent;
		try {
			sent = records.parse(body);
		} catch (Exception e) {
			return TmsServer.Reply.text(400, "Not a rate confirmation: " + e.getMessage());
		}
		if (!sent.getTagName().equals("rateConfirmation") || sent.getAttribute("contactName").isEmpty()) {
			return TmsServer.Reply.text(400, "A rate confirmation needs a contact name");
		}
		if ("true".equals(sent.getAttribute("sendEmail")) && sent.getAttribute("contactEmail").isEmpty()) {
			return TmsServer.Reply.text(400, "An email address is required to email the rate confirmation");
		}
		if ("true".equals(sent.getAttribute("sendFax")) && sent.getAttribute("contactFax").isEmpty()) {
			return TmsServer.Reply.text(400, "A fax number is required to fax the rate confirmation");
		}
		Element row = sent.getOwnerDocument().createElement("rate_confirmation");
		NamedNodeMap attrs = sent.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			row.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		for (Element old : Records.children(move, "rate_confirmation")) {
			move.removeChild(old);
		}
		move.appendChild(row);
		if (method.equals("PUT")) {
			return new TmsServer.Reply(201, "text/plain; charset=UTF-8", ("Rate confirmation for movement " + id + " sent").getBytes(StandardCharsets.UTF_8));
		}
		Element carrier = records.find(records.stores.get("payees"), move.getAttribute("override_payee_id"));
		List<String> lines = new ArrayList<>();
		lines.add("Rate confirmation");
		lines.add("Movement " + id + "  " + move.getAttribute("__statusDescr") + "  " + move.getAttribute("move_distance") + " miles");
		lines.add("Carrier " + (carrier == null ? "" : carrier.getAttribute("id") + "  " + carrier.getAttribute("name")));
		lines.add("Contact " + row.getAttribute("contactName") + "  " + row.getAttribute("contactEmail") + "  " + row.getAttribute("contactFax"));
		for (Element stop : stopsOf(records, id)) {
			lines.add("Stop " + stop.getAttribute("movement_sequence") + "  " + stop.getAttribute("__typeDescr") + "  "
					+ stop.getAttribute("location_name") + ", " + stop.getAttribute("city_name") + " " + stop.getAttribute("state")
					+ "  by " + shown(stop.getAttribute("sched_arrive_late")));
		}
		lines.add("Pay " + move.getAttribute("override_pay_amt"));
		if (!row.getAttribute("memo").isEmpty()) {
			lines.add("Memo: " + row.getAttribute("memo"));
		}
		return pdf(lines);
	}

	// Helpers

	/** 400's text when startDate or endDate is missing or not M/D/YYYY, or the start is after the end; else null. */
	static String checkDates(Map<String, String> params) {
		try {
			LocalDate start = LocalDate.parse(params.getOrDefault("startDate", ""), DATE);
			LocalDate end = LocalDate.parse(params.getOrDefault("endDate", ""), DATE);
			return start.isAfter(end) ? "Start date must be before the end date" : null;
		} catch (DateTimeParseException e) {
			return "Dates must be M/D/YYYY";
		}
	}

	/** A date sent as M/D/YYYY; null when it is not one. */
	static LocalDate sentDate(String sent) {
		try {
			return LocalDate.parse(sent == null ? "" : sent, DATE);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * An order's date of the type a report asks for: S its shipper stop's scheduled arrival, D its
	 * consignee stop's, else (B) its bill_date or ordered_date; null when it has none.
	 */
	static LocalDate orderDate(Element order, String type) {
		String stamp = type.equals("B") ? order.getAttribute("bill_date") : "";
		for (Element stop : Records.children(order, "stop")) {
			if (stop.getAttribute("id").equals(order.getAttribute(type.equals("S") ? "shipper_stop_id" : type.equals("D") ? "consignee_stop_id" : "-"))) {
				stamp = stop.getAttribute("sched_arrive_early");
			}
		}
		stamp = stamp.isEmpty() && !type.matches("[SD]") ? order.getAttribute("ordered_date") : stamp;
		return stamp.length() < 8 ? null : LocalDate.parse(stamp.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
	}

	/** A report's first lines: title, the record, the dates and the other values of the request. */
	private static List<String> heading(String title, String kind, Element record, Map<String, String> params) {
		List<String> lines = new ArrayList<>();
		lines.add(title);
		lines.add(kind + " " + record.getAttribute("id") + "  " + record.getAttribute("name"));
		lines.add("From " + params.get("startDate") + " to " + params.get("endDate"));
		StringBuilder options = new StringBuilder("Options:");
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
			if (!e.getKey().matches("startDate|endDate|id")) {
				options.append(' ').append(e.getKey()).append('=').append(e.getValue());
			}
		}
		lines.add(options.toString());
		return lines;
	}

	/** The movements naming the record in an attribute about its kind (override_payee_id, a driver's or trailer's id). */
	private static List<Element> movementsOf(Records records, String kind, String id) {
		List<Element> moves = new ArrayList<>();
		for (Element move : records.stores.get("movements").records) {
			NamedNodeMap attrs = move.getAttributes();
			boolean names = false;
			for (int i = 0; i < attrs.getLength(); i++) {
				names |= attrs.item(i).getNodeName().toLowerCase().contains(kind) && attrs.item(i).getNodeValue().equals(id);
			}
			if (names) {
				moves.add(move);
			}
		}
		return moves;
	}

	/** The orders' stop rows on the movement. */
	private static List<Element> stopsOf(Records records, String movementId) {
		List<Element> stops = new ArrayList<>();
		for (Element order : records.stores.get("orders").records) {
			for (Element stop : Records.children(order, "stop")) {
				if (stop.getAttribute("movement_id").equals(movementId)) {
					stops.add(stop);
				}
			}
		}
		return stops;
	}

	private static TmsServer.Reply pdf(List<String> lines) {
		return new TmsServer.Reply(200, "application/pdf", Pdf.of(lines));
	}

	private static void attributes(StringBuilder sb, Element e) {
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Records.attribute(sb, attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
	}

	private static String text(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A record date (yyyyMMddHHmmss) as M/D/YYYY HH:mm; as it is when it is not one. */
	private static String shown(String stamp) {
		try {
			return java.time.LocalDateTime.parse(stamp, STAMP).format(SHOWN);
		} catch (DateTimeParseException e) {
			return stamp;
		}
	}
}
