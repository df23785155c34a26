/*
 * Stand-in for the company's transport-management server, written from the app's calls (not from
 * the real server). It runs on the JDK's own HTTP server on 127.0.0.1 and answers from the records
 * of the XML files in its data folder (see Records and stubs/server/README.md):
 *
 *   TmsServer server = TmsServer.start(0);   // 0: a free port
 *   ... "http://127.0.0.1:" + server.port() ...
 *   server.stop();
 *
 * Run alone: java -cp <classes> tmsserver.TmsServer [port [dataFolder]]
 * The data folder is the system property tmsserver.data, else stubs/server/data found from the
 * working directory or one of its parents.
 */
package tmsserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TmsServer {

	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	private final HttpServer http;
	private final Records records;
	/** Signed-in tokens and the id of their user. */
	private final Map<String, String> tokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	private TmsServer(int port, Path dataDir) throws Exception {
		records = new Records(dataDir);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on the port (0: a free one) with the default data folder. */
	public static TmsServer start(int port) throws Exception {
		return start(port, defaultDataDir());
	}

	public static TmsServer start(int port, Path dataDir) throws Exception {
		return new TmsServer(port, dataDir);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		TmsServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
		System.out.println("Stand-in server listening on http://127.0.0.1:" + server.port());
	}

	static Path defaultDataDir() {
		String property = System.getProperty("tmsserver.data");
		if (property != null) {
			return Paths.get(property);
		}
		for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
			for (Path candidate : new Path[] { dir.resolve("stubs/server/data"), dir.resolve("data") }) {
				if (Files.isRegularFile(candidate.resolve("metadata.xml"))) {
					return candidate;
				}
			}
		}
		throw new IllegalStateException("Data folder stubs/server/data not found; set -Dtmsserver.data");
	}

	/** The answer to one request. */
	static final class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply xml(String xml) {
			return new Reply(200, "application/xml; charset=UTF-8", (XML_DECLARATION + xml).getBytes(StandardCharsets.UTF_8));
		}

		static Reply text(int code, String text) {
			return new Reply(code, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			synchronized (records) {
				reply = route(ex);
			}
		} catch (Exception e) {
			reply = Reply.text(500, "Stand-in server error: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private Reply route(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
		Map<String, String> params = query(ex.getRequestURI().getRawQuery());
		byte[] raw = ex.getRequestBody().readAllBytes();
		String body = new String(raw, StandardCharsets.UTF_8);

		if (path.equals("users/login")) {
			return login(ex.getRequestHeaders().getFirst("Authorization"));
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : "";
		String userId = tokens.get(token);
		Element user = userId == null ? null : records.find(records.stores.get("users"), userId);
		if (user == null) {
			return Reply.text(401, "Not signed in");
		}
		if (path.equals("users/logout")) {
			tokens.remove(token);
			return Reply.text(200, "Signed out");
		}
		if (path.equals("metadata")) {
			return metadata(user, companyHeader(ex));
		}
		if (path.startsWith("thumbs/")) {
			return thumb(decode(path.substring(7)), params);
		}
		if (path.equals("cities")) {
			return cities(params);
		}
		if (path.equals("cities/db")) {
			return new Reply(200, "application/x-sqlite3", CityDatabase.write(records.stores.get("cities").records));
		}
		if (path.matches("links/[^/]+/icon")) {
			return icon(decode(path.split("/")[1]));
		}
		Reply crm = CrmPaths.route(records, method, path, params, body);
		if (crm != null) {
			return crm;
		}
		MovementPaths.Answer moves = new MovementPaths(records, userId).route(method, path, params, body);
		if (moves != null) {
			return new Reply(moves.code, moves.type, moves.body);
		}

		Reply area = new McPaths(records, user).answer(method, path, params, body);
		if (area == null) {
			area = new ImagePaths(records).answer(method, path, raw);
		}
		if (area != null) {
			return area;
		}
		Reply orders = OrderPaths.route(records, method, path, params, body, userId);
		if (orders != null) {
			return orders;
		}
		Reply general = GeneralPaths.route(records, method, path, params, body, user);
		if (general != null) {
			return general;
		}
		Reply carriers = CarrierPaths.route(records, method, path, params, body, user);
		if (carriers != null) {
			return carriers;
		}
		Reply reports = ReportPaths.answer(records, method, path, params, body);
		if (reports != null) {
			return reports;
		}
		Reply driver = DriverPaths.route(records, method, path, params, body);
		if (driver != null) {
			return driver;
		}
		String storePath = records.storePath(path);
		if (storePath == null) {
			return Reply.text(404, "No records at /" + path);
		}
		Records.Store store = records.stores.get(storePath);
		String rest = path.substring(storePath.length()).replaceAll("^/", "");
		boolean put = method.equals("PUT") || method.equals("POST");
		if (rest.isEmpty()) {
			return list(records.query(store, params.get("q")), 1);
		} else if (rest.equals("search")) {
			return list(records.search(store, params), 1);
		} else if (rest.equals("new")) {
			return record(records.newRecord(store));
		} else if (put && (rest.equals("create") || rest.equals("update"))) {
			Element sent;
			try {
				sent = records.parse(body);
			} catch (Exception e) {
				return Reply.text(400, "Not a record: " + e.getMessage());
			}
			if (rest.equals("create")) {
				return record(records.create(store, sent));
			}
			Element stored = records.find(store, sent.getAttribute("id"));
			if (stored == null) {
				return Reply.text(404, "No " + store.element + " " + sent.getAttribute("id"));
			}
			Records.nameFromLastName(sent);
			records.merge(stored, sent);
			return record(stored);
		} else if (!rest.contains("/")) {
			Element found = records.find(store, decode(rest));
			return found == null ? Reply.text(404, "No " + store.element + " " + decode(rest)) : record(found);
		}
		return Reply.text(404, "No records at /" + path);
	}

	/** POST /users/login with Basic credentials answers <device id="TOKEN"/>; the app keeps the id as its token. */
	private Reply login(String auth) {
		if (auth == null || !auth.startsWith("Basic ")) {
			return Reply.text(401, "User name and password required");
		}
		String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		Element user = records.find(records.stores.get("users"), pair[0]);
		if (user == null || pair.length < 2 || !user.hasAttribute("password") || !user.getAttribute("password").equals(pair[1])) {
			return Reply.text(401, "Invalid user name or password");
		}
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		tokens.put(token.toString(), user.getAttribute("id"));
		StringBuilder sb = new StringBuilder();
		sb.append("<device");
		Records.attribute(sb, "id", token.toString());
		sb.append("/>\n");
		return Reply.xml(sb.toString());
	}

	/** The header whose name ends in "CompanyID". */
	private static String companyHeader(HttpExchange ex) {
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
			if (h.getKey().toLowerCase().endsWith("companyid") && !h.getValue().isEmpty()) {
				return h.getValue().get(0);
			}
		}
		return "";
	}

	/**
	 * The metadata document: the attributes of data/metadata.xml, companyId (the company asked for if
	 * there is one, else the first), the user with its joined rows, the companies, the deny rows for
	 * the user (attribute "for" lists user ids or web_user_types; none: everyone) and imagingTables.
	 */
	private Reply metadata(Element user, String companyId) {
		Element meta = records.documents.get("metadata");
		List<Element> companies = Records.children(meta, "company");
		String company = companies.isEmpty() ? "" : companies.get(0).getAttribute("id");
		for (Element c : companies) {
			if (c.getAttribute("id").equals(companyId)) {
				company = companyId;
			}
		}
		StringBuilder sb = new StringBuilder("<metadata");
		Records.attribute(sb, "companyId", company);
		for (int i = 0; i < meta.getAttributes().getLength(); i++) {
			Records.attribute(sb, meta.getAttributes().item(i).getNodeName(), meta.getAttributes().item(i).getNodeValue());
		}
		sb.append(">\n");
		records.write(sb, user, "users", null, 1);
		for (Element e : Records.children(meta, null)) {
			String forWhom = " " + e.getAttribute("for") + " ";
			if (e.getAttribute("for").isEmpty() || forWhom.contains(" " + user.getAttribute("id") + " ")
					|| forWhom.contains(" " + user.getAttribute("web_user_type") + " ")) {
				Element copy = (Element) e.cloneNode(true);
				copy.removeAttribute("for");
				records.write(sb, copy, copy.getTagName(), null, 0);
			}
		}
		sb.append("</metadata>\n");
		return Reply.xml(sb.toString());
	}

	private Reply list(List<Element> found, int depth) {
		StringBuilder sb = new StringBuilder("<list>\n");
		for (Element e : found) {
			records.write(sb, e, e.getTagName(), null, depth);
		}
		return Reply.xml(sb.append("</list>\n").toString());
	}

	private Reply record(Element e) {
		StringBuilder sb = new StringBuilder();
		records.write(sb, e, e.getTagName(), null, 2);
		return Reply.xml(sb.toString());
	}

	/** GET /cities?city&state&zip: cities whose name and zip start with those given and whose state is the one given. */
	private Reply cities(Map<String, String> params) {
		List<Element> found = new ArrayList<>();
		for (Element c : records.stores.get("cities").records) {
			if (Records.matches(c.getAttribute("name"), params.getOrDefault("city", "") + "*")
					&& Records.matches(c.getAttribute("zip_code"), params.getOrDefault("zip", "") + "*")
					&& (params.getOrDefault("state", "").isEmpty() || Records.matches(c.getAttribute("state_id"), params.get("state")))) {
				found.add(c);
			}
		}
		return list(found, 0);
	}

	/**
	 * GET /thumbs/{kind}?query&field&{column}={value}: the thumb of data/thumbs.xml with its columns,
	 * and its rows (or the records of its store) holding query in a column (in column field, if
	 * given) and equal to the other values given for columns they have.
	 */
	private Reply thumb(String kind, Map<String, String> params) {
		Element def = null;
		for (Element t : Records.children(records.documents.get("thumbs"), "thumb")) {
			if (t.getAttribute("kind").equalsIgnoreCase(kind)) {
				def = t;
			}
		}
		if (def == null) {
			return Reply.text(404, "No thumb " + kind);
		}
		List<Element> cols = Records.children(def, "col");
		List<Element> rows = def.hasAttribute("store") ? records.stores.get(def.getAttribute("store")).records : Records.children(def, "row");
		String query = params.getOrDefault("query", "").toLowerCase();
		String field = params.getOrDefault("field", "");
		StringBuilder sb = new StringBuilder("<thumb");
		for (String a : new String[] { "kind", "minSearchChars", "resultField" }) {
			Records.attribute(sb, a, def.getAttribute(a));
		}
		sb.append(">\n");
		for (Element c : cols) {
			records.write(sb, c, "col", null, 0);
		}
		for (Element r : rows) {
			boolean holds = query.isEmpty();
			for (Element c : cols) {
				String name = c.getAttribute("name");
				holds |= (field.isEmpty() || field.equals(name)) && r.getAttribute(name).toLowerCase().contains(query);
			}
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (!p.getKey().equals("query") && !p.getKey().equals("field") && r.hasAttribute(p.getKey())) {
					holds &= Records.matches(r.getAttribute(p.getKey()), p.getValue());
				}
			}
			if (holds) {
				sb.append("<row");
				for (Element c : cols) {
					Records.attribute(sb, c.getAttribute("name"), r.getAttribute(c.getAttribute("name")));
				}
				sb.append("/>\n");
			}
		}
		return Reply.xml(sb.append("</thumb>\n").toString());
	}

	/** GET /links/{id}/icon: a PNG square in the link's color (attribute color) with a white disc. */
	private Reply icon(String id) throws IOException {
		Element link = records.find(records.stores.get("links"), id);
		if (link == null) {
			return Reply.text(404, "No link " + id);
		}
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(link.getAttribute("color").isEmpty() ? "#336699" : link.getAttribute("color")));
		g.fillRect(0, 0, 64, 64);
		g.setColor(Color.WHITE);
		g.fillOval(16, 16, 32, 32);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	/** Query parameters; the app sends some values URL-encoded and some not, so decoding is lenient. */
	private static Map<String, String> query(String raw) {
		Map<String, String> params = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}
		return params;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
