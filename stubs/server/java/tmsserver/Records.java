/*
 * Stand-in for the company's transport-management server, written from the app's calls (not from
 * the real server): the record store. Every data file in the data folder is one store:
 *
 *   <store path="orders" element="orders">           path(s) under the base URL, element of a record
 *     <join child="customer" store="customers" on="customer_id"/>
 *     <join child="stop" store="orders" rows="stop" by="movement_id"/>
 *     <join child="driver" store="drivers" on="type_number" when="web_user_type=D" name="driver1"/>
 *     <new status="A" .../>                           defaults answered by GET /{path}/new
 *     <orders id="1001" ...> <stop .../> </orders>     records: attributes = columns,
 *   </store>                                          child elements = child rows
 *
 * A join adds records of another store as child elements named "child" when a record is answered:
 * on="a" takes the record whose id equals this record's attribute a; by="a" takes the records whose
 * attribute a equals this record's id; rows="x" looks among the x child rows of that store's records
 * instead of the records; when="a=v" applies the join only when this record's a is v; name="n" adds
 * __name="n" to the child; in="x" joins to each x child row of the record instead of the record
 * (an other_charge's customer). Lists add one level of joins, single records two (an order's movement
 * with its driver and stops); a record is not joined inside itself. Attributes named "password" are
 * never written out. A store's money="a b" names its money columns: each is answered with its
 * currency code as a_c (dispatch_control's functional_currency) when the record or row has none.
 */
package tmsserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Records {

	/** One data file: the records of one kind. */
	static final class Store {
		String path;
		String element;
		/** The money columns (attribute money): each is answered with its currency code as column_c. */
		String[] money;
		Element defaults;
		final List<Element> joins = new ArrayList<>();
		final List<Element> records = new ArrayList<>();
	}

	final Map<String, Store> stores = new LinkedHashMap<>();
	/** Other data files by root element name (metadata, thumbs). */
	final Map<String, Element> documents = new LinkedHashMap<>();
	private final Map<Element, Store> owner = new IdentityHashMap<>();
	private final Document doc;
	private long nextId;

	Records(Path dir) throws Exception {
		doc = builder().newDocument();
		List<Path> files;
		try (Stream<Path> s = Files.list(dir)) {
			files = s.filter(p -> p.toString().endsWith(".xml")).sorted().toList();
		}
		if (files.isEmpty()) {
			throw new IOException("No data files in " + dir.toAbsolutePath());
		}
		for (Path file : files) {
			Element root = (Element) doc.importNode(builder().parse(file.toFile()).getDocumentElement(), true);
			if (!root.getTagName().equals("store")) {
				documents.put(root.getTagName(), root);
				continue;
			}
			Store store = new Store();
			store.path = root.getAttribute("path");
			store.element = root.getAttribute("element");
			store.money = root.getAttribute("money").split(" ");
			for (Element e : children(root, null)) {
				if (e.getTagName().equals("join")) {
					store.joins.add(e);
				} else if (e.getTagName().equals("new")) {
					store.defaults = e;
				} else {
					store.records.add(e);
					owner.put(e, store);
				}
			}
			for (String path : store.path.split(" ")) {
				stores.put(path, store);
			}
		}
		nextId = Math.max(1000, maxNumericId(documents.values()) + 1);
		for (Store s : stores.values()) {
			nextId = Math.max(nextId, maxNumericId(s.records) + 1);
		}
	}

	static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setIgnoringComments(true);
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder();
	}

	/**
	 * The attribute by which stored child rows named childTag point to their parent named parentTag
	 * (a stop's order_id, a stop_note's stop_id), learnt from the rows already stored; null if none.
	 */
	private String linkAttribute(String parentTag, String childTag) {
		List<Element> all = new ArrayList<>();
		for (Store store : new LinkedHashSet<>(stores.values())) {
			all.addAll(store.records);
		}
		for (int n = 0; n < all.size(); n++) {
			Element r = all.get(n);
			for (Element c : children(r, null)) {
				all.add(c);
				NamedNodeMap attrs = c.getAttributes();
				for (int i = 0; r.getTagName().equals(parentTag) && c.getTagName().equals(childTag) && i < attrs.getLength(); i++) {
					if (attrs.item(i).getNodeName().endsWith("_id") && !r.getAttribute("id").isEmpty()
							&& attrs.item(i).getNodeValue().equals(r.getAttribute("id"))) {
						return attrs.item(i).getNodeName();
					}
				}
			}
		}
		return null;
	}

	/** Parses a request body into an element of the store's document. */
	Element parse(String xml) throws Exception {
		Element e = builder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		return (Element) doc.importNode(e, true);
	}

	static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static long maxNumericId(Iterable<Element> elements) {
		long max = 0;
		for (Element e : elements) {
			if (e.getAttribute("id").matches("\\d{1,15}")) {
				max = Math.max(max, Long.parseLong(e.getAttribute("id")));
			}
			max = Math.max(max, maxNumericId(children(e, null)));
		}
		return max;
	}

	/** The store path that is the longest prefix of the request path (without its leading "/"). */
	String storePath(String path) {
		String best = null;
		for (String p : stores.keySet()) {
			if ((path.equals(p) || path.startsWith(p + "/")) && (best == null || p.length() > best.length())) {
				best = p;
			}
		}
		return best;
	}

	Element find(Store store, String id) {
		for (Element e : store.records) {
			if (e.getAttribute("id").equals(id)) {
				return e;
			}
		}
		return null;
	}

	/** Records whose id or name holds q, ignoring case. */
	List<Element> query(Store store, String q) {
		String needle = q == null ? "" : q.trim().toLowerCase();
		List<Element> list = new ArrayList<>();
		for (Element e : store.records) {
			if (e.getAttribute("id").toLowerCase().contains(needle) || e.getAttribute("name").toLowerCase().contains(needle)) {
				list.add(e);
			}
		}
		return list;
	}

	/**
	 * Records whose attributes equal the values given, ignoring case; "*" or "%" in a value match any
	 * text. A key "p.a" looks at the attribute a of the record's p rows: its child rows or joined
	 * records named p, or the child row whose id is in the record's attribute p_..._id (for example
	 * shipper.location_name and shipper_stop_id). Keys no record of the store has are not columns
	 * (includeComments and the like) and are skipped.
	 */
	List<Element> search(Store store, Map<String, String> params) {
		List<Element> list = new ArrayList<>();
		for (Element e : store.records) {
			boolean ok = true;
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (p.getValue().isEmpty() || !isColumn(store, p.getKey())) {
					continue;
				}
				ok &= matchesKey(e, p.getKey(), p.getValue());
			}
			if (ok) {
				list.add(e);
			}
		}
		return list;
	}

	private boolean isColumn(Store store, String key) {
		for (Element e : store.records) {
			if (!key.contains(".") ? e.hasAttribute(key) : !related(e, key.substring(0, key.indexOf('.'))).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private boolean matchesKey(Element e, String key, String value) {
		int dot = key.indexOf('.');
		if (dot < 0) {
			return matches(e.getAttribute(key), value);
		}
		for (Element r : related(e, key.substring(0, dot))) {
			if (matches(r.getAttribute(key.substring(dot + 1)), value)) {
				return true;
			}
		}
		return false;
	}

	private List<Element> related(Element e, String prefix) {
		List<Element> list = new ArrayList<>(children(e, prefix));
		Store store = owner.get(e);
		if (store != null) {
			for (Element join : store.joins) {
				if (join.getAttribute("child").equals(prefix) && !join.hasAttribute("in")) {
					list.addAll(joined(e, join));
				}
			}
		}
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = attrs.item(i).getNodeName();
			if (name.startsWith(prefix + "_") && name.endsWith("_id")) {
				for (Element c : children(e, null)) {
					if (c.getAttribute("id").equals(attrs.item(i).getNodeValue())) {
						list.add(c);
					}
				}
			}
		}
		return list;
	}

	static boolean matches(String actual, String wanted) {
		String regex = ("\\Q" + wanted.trim().toLowerCase() + "\\E").replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q");
		return actual.trim().toLowerCase().matches(regex);
	}

	/** The records a join adds to e. */
	List<Element> joined(Element e, Element join) {
		List<Element> list = new ArrayList<>();
		String when = join.getAttribute("when");
		if (!when.isEmpty() && !e.getAttribute(when.substring(0, when.indexOf('='))).equals(when.substring(when.indexOf('=') + 1))) {
			return list;
		}
		Store from = stores.get(join.getAttribute("store"));
		if (from == null) {
			return list;
		}
		List<Element> candidates = from.records;
		if (!join.getAttribute("rows").isEmpty()) {
			candidates = new ArrayList<>();
			for (Element r : from.records) {
				candidates.addAll(children(r, join.getAttribute("rows")));
			}
		}
		String key = join.hasAttribute("on") ? e.getAttribute(join.getAttribute("on")) : e.getAttribute("id");
		String column = join.hasAttribute("on") ? "id" : join.getAttribute("by");
		if (key.isEmpty()) {
			return list;
		}
		for (Element c : candidates) {
			if (c.getAttribute(column).equals(key)) {
				list.add(c);
			}
		}
		return list;
	}

	/**
	 * Writes e as an element called name with its attributes and child rows; while depth is above 0
	 * the store's joins are added, each written with depth - 1.
	 */
	void write(StringBuilder sb, Element e, String name, String joinName, int depth) {
		write(sb, e, name, joinName, depth, new ArrayList<>(), null);
	}

	/**
	 * As above; a join skips the records written around e (ancestors) and repeats within e. The
	 * money columns of e's store (for a child row, its record's store) that have no currency code
	 * get dispatch_control's functional_currency as column_c.
	 */
	private void write(StringBuilder sb, Element e, String name, String joinName, int depth, List<Element> ancestors, Store of) {
		sb.append('<').append(name);
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (!a.getName().equals("password")) {
				attribute(sb, a.getName(), a.getValue());
			}
		}
		Store store = owner.get(e) != null ? owner.get(e) : of;
		Element control = documents.get("dispatch_control");
		for (String column : store == null || control == null ? new String[0] : store.money) {
			if (!column.isEmpty() && e.hasAttribute(column) && !e.hasAttribute(column + "_c")) {
				attribute(sb, column + "_c", control.getAttribute("functional_currency"));
			}
		}
		if (joinName != null && !joinName.isEmpty()) {
			attribute(sb, "__name", joinName);
		}
		StringBuilder inner = new StringBuilder();
		for (Element c : children(e, null)) {
			write(inner, c, c.getTagName(), null, 0, new ArrayList<>(), store);
		}
		for (Element join : owner.get(e) == null && of != null ? of.joins : List.<Element>of()) {
			for (Element j : join.getAttribute("in").equals(name) ? joined(e, join) : List.<Element>of()) {
				write(inner, j, join.getAttribute("child"), join.getAttribute("name"), 0, ancestors, null);
			}
		}
		if (depth > 0 && owner.get(e) != null) {
			ancestors.add(e);
			Map<Element, String> done = new IdentityHashMap<>();
			for (Element join : store.joins) {
				for (Element j : join.hasAttribute("in") ? List.<Element>of() : joined(e, join)) {
					if (!ancestors.contains(j) && !join.getAttribute("child").equals(done.put(j, join.getAttribute("child")))) {
						write(inner, j, join.getAttribute("child"), join.getAttribute("name"), depth - 1, ancestors, null);
					}
				}
			}
			ancestors.remove(ancestors.size() - 1);
		}
		if (inner.length() == 0) {
			sb.append("/>\n");
		} else {
			sb.append(">\n").append(inner).append("</").append(name).append(">\n");
		}
	}

	static void attribute(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append("=\"");
		for (char c : value.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\n': sb.append("&#10;"); break;
			default: sb.append(c);
			}
		}
		sb.append('"');
	}

	/** A new record of the store holding its defaults, with no id yet. */
	Element newRecord(Store store) {
		Element e = doc.createElement(store.element);
		if (store.defaults != null) {
			NamedNodeMap attrs = store.defaults.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				e.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
			}
			for (Element c : children(store.defaults, null)) {
				e.appendChild(c.cloneNode(true));
			}
		}
		return e;
	}

	/**
	 * Stores a record sent by the app, with the store's defaults for the columns not sent and, when
	 * no name is sent, its last name as its name. An id already taken, empty or "NULL" is
	 * replaced by a new one: the next number, or for a store with text ids the first letters of the
	 * name and a number.
	 */
	Element create(Store store, Element sent) {
		Element e = doc.createElement(store.element);
		Element copy = (Element) sent.cloneNode(true);
		NamedNodeMap defaults = store.defaults == null ? doc.createElement("new").getAttributes() : store.defaults.getAttributes();
		for (int i = 0; i < defaults.getLength(); i++) {
			if (!copy.hasAttribute(defaults.item(i).getNodeName())) {
				copy.setAttribute(defaults.item(i).getNodeName(), defaults.item(i).getNodeValue());
			}
		}
		nameFromLastName(copy);
		String id = sent.getAttribute("id");
		if (id.isEmpty() || id.equals("NULL") || find(store, id) != null) {
			id = newId(store, copy.getAttribute("name"));
		}
		copy.setAttribute("id", id);
		merge(e, copy);
		store.records.add(e);
		owner.put(e, store);
		return e;
	}

	/** A record sent with a last name and no name (a driver) takes its last name as its name. */
	static void nameFromLastName(Element sent) {
		if (sent.getAttribute("name").isEmpty() && sent.hasAttribute("last_name")) {
			sent.setAttribute("name", sent.getAttribute("last_name"));
		}
	}

	/** The next free number, for a row made outside create and merge. */
	String newId() {
		return String.valueOf(nextId++);
	}

	private String newId(Store store, String name) {
		boolean numeric = store.records.stream().allMatch(r -> r.getAttribute("id").matches("\\d+"));
		if (numeric) {
			return String.valueOf(nextId++);
		}
		String stem = name.toUpperCase().replaceAll("[^A-Z0-9]", "");
		stem = stem.substring(0, Math.min(6, stem.length()));
		if (stem.isEmpty()) {
			stem = store.element.toUpperCase().substring(0, Math.min(3, store.element.length()));
		}
		for (int n = 1; ; n++) {
			String id = stem + n;
			if (find(store, id) == null) {
				return id;
			}
		}
	}

	/**
	 * Copies the attributes sent into e ("NULL" removes one). For each kind of child row sent, the
	 * rows sent replace e's rows of that kind; a row whose id e already has keeps its other
	 * attributes, a row without an id gets a new one.
	 */
	void merge(Element e, Element sent) {
		NamedNodeMap attrs = sent.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = attrs.item(i).getNodeName();
			String value = attrs.item(i).getNodeValue();
			if (value.equals("NULL")) {
				e.removeAttribute(name);
			} else {
				e.setAttribute(name, value);
			}
		}
		Map<String, List<Element>> old = new LinkedHashMap<>();
		for (Element c : children(sent, null)) {
			if (!old.containsKey(c.getTagName())) {
				old.put(c.getTagName(), children(e, c.getTagName()));
				old.get(c.getTagName()).forEach(e::removeChild);
			}
			Element row = null;
			for (Element o : old.get(c.getTagName())) {
				if (!c.getAttribute("id").isEmpty() && o.getAttribute("id").equals(c.getAttribute("id"))) {
					row = o;
				}
			}
			if (row == null) {
				row = doc.createElement(c.getTagName());
				row.setAttribute("id", c.getAttribute("id").isEmpty() ? String.valueOf(nextId++) : c.getAttribute("id"));
			}
			String link = linkAttribute(e.getTagName(), row.getTagName());
			if (link != null && !e.getAttribute("id").isEmpty()) {
				row.setAttribute(link, e.getAttribute("id"));
			}
			merge(row, c);
			if (row.getAttribute("id").isEmpty()) {
				row.setAttribute("id", String.valueOf(nextId++));
			}
			e.appendChild(row);
		}
	}
}
