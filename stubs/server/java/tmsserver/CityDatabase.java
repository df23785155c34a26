/*
 * GET /cities/db: the city records as an SQLite database file, the one dsp.CityDownloadActivity
 * downloads as city.sqlite and lib.activities.CitySearchActivity searches (table city, read by
 * position: id, name, state, zip, timezone, latitude, longitude, county; all text). The stand-in
 * uses the JDK alone, so the file is written in SQLite's own format: page 1 holds the header and
 * sqlite_master, the rows fill table leaf pages, under one interior page when they need several.
 */
package tmsserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

final class CityDatabase {

	private static final int PAGE = 4096;
	/** The table's columns and the city attributes they hold. */
	private static final String[][] COLUMNS = { { "id", "id" }, { "name", "name" }, { "state", "state_id" },
			{ "zip", "zip_code" }, { "timezone", "timezone_id" }, { "latitude", "latitude" },
			{ "longitude", "longitude" }, { "county", "county" } };

	private CityDatabase() {
	}

	static byte[] write(List<Element> cities) {
		// The rows, rowid 1, 2, ..., packed in order into leaf pages.
		List<List<byte[]>> leaves = new ArrayList<>();
		List<Long> lastRowids = new ArrayList<>();
		List<byte[]> leaf = new ArrayList<>();
		int used = 8;
		long rowid = 0;
		for (Element city : cities) {
			Object[] values = new Object[COLUMNS.length];
			for (int i = 0; i < COLUMNS.length; i++) {
				String value = city.getAttribute(COLUMNS[i][1]);
				values[i] = value.isEmpty() ? null : value;
			}
			byte[] cell = cell(++rowid, record(values));
			if (used + 2 + cell.length > PAGE) {
				leaves.add(leaf);
				lastRowids.add(rowid - 1);
				leaf = new ArrayList<>();
				used = 8;
			}
			leaf.add(cell);
			used += 2 + cell.length;
		}
		leaves.add(leaf);
		lastRowids.add(rowid);

		// Page 2 is the table's root: the only leaf, or an interior page over leaves 3, 4, ...
		List<byte[]> pages = new ArrayList<>();
		StringBuilder sql = new StringBuilder("CREATE TABLE city (");
		for (int i = 0; i < COLUMNS.length; i++) {
			sql.append(i == 0 ? "" : ", ").append(COLUMNS[i][0]).append(" TEXT");
		}
		List<byte[]> master = new ArrayList<>();
		master.add(cell(1, record(new Object[] { "table", "city", "city", 2L, sql.append(")").toString() })));
		pages.add(page(0x0D, master, 100, 0));
		if (leaves.size() == 1) {
			pages.add(page(0x0D, leaves.get(0), 0, 0));
		} else {
			List<byte[]> pointers = new ArrayList<>();
			for (int i = 0; i < leaves.size() - 1; i++) {
				ByteBuffer pointer = ByteBuffer.allocate(4 + 9);
				pointer.putInt(3 + i).put(varint(lastRowids.get(i)));
				pointers.add(Arrays.copyOf(pointer.array(), pointer.position()));
			}
			pages.add(page(0x05, pointers, 0, 2 + leaves.size()));
			for (List<byte[]> l : leaves) {
				pages.add(page(0x0D, l, 0, 0));
			}
		}

		ByteBuffer file = ByteBuffer.allocate(PAGE * pages.size());
		for (byte[] p : pages) {
			file.put(p);
		}
		// The database header (legacy journal, UTF-8, schema format 4).
		file.position(0);
		file.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII));
		file.putShort((short) PAGE).put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 64).put((byte) 32).put((byte) 32);
		file.putInt(1).putInt(pages.size()).putInt(0).putInt(0).putInt(1).putInt(4).putInt(0).putInt(0).putInt(1);
		file.position(92);
		file.putInt(1).putInt(3040001);
		return file.array();
	}

	/** A b-tree page: its header at offset, the cell pointers after it, the cells at the page's end. */
	private static byte[] page(int type, List<byte[]> cells, int offset, int rightMost) {
		ByteBuffer page = ByteBuffer.allocate(PAGE);
		int content = PAGE;
		int pointer = offset + (type == 0x05 ? 12 : 8);
		for (byte[] cell : cells) {
			content -= cell.length;
			page.position(content);
			page.put(cell);
			page.putShort(pointer, (short) content);
			pointer += 2;
		}
		page.put(offset, (byte) type);
		page.putShort(offset + 3, (short) cells.size());
		page.putShort(offset + 5, (short) content);
		if (type == 0x05) {
			page.putInt(offset + 8, rightMost);
		}
		return page.array();
	}

	/** A table leaf cell: payload size, rowid, payload. */
	private static byte[] cell(long rowid, byte[] payload) {
		ByteBuffer cell = ByteBuffer.allocate(18 + payload.length);
		cell.put(varint(payload.length)).put(varint(rowid)).put(payload);
		return Arrays.copyOf(cell.array(), cell.position());
	}

	/** A record of text, integer (Long) and null values. */
	private static byte[] record(Object[] values) {
		ByteBuffer types = ByteBuffer.allocate(9 * values.length);
		ByteBuffer body = ByteBuffer.allocate(64 * 1024);
		for (Object value : values) {
			if (value == null) {
				types.put(varint(0));
			} else if (value instanceof Long) {
				types.put(varint(6));
				body.putLong((Long) value);
			} else {
				byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
				types.put(varint(13 + 2L * text.length));
				body.put(text);
			}
		}
		int headerSize = types.position() + 1;
		if (varint(headerSize).length > 1) {
			headerSize++;
		}
		ByteBuffer record = ByteBuffer.allocate(headerSize + body.position());
		record.put(varint(headerSize)).put(types.array(), 0, types.position()).put(body.array(), 0, body.position());
		return record.array();
	}

	/** SQLite's variable-length integer: 7 bits a byte, high bit set on all but the last. */
	private static byte[] varint(long value) {
		int length = 1;
		while (length < 8 && (value >>> (7 * length)) != 0) {
			length++;
		}
		byte[] bytes = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			bytes[i] = (byte) ((value & 0x7F) | (i == length - 1 ? 0 : 0x80));
			value >>>= 7;
		}
		return bytes;
	}
}
