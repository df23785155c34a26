/*
 * Stand-in server: a tiny PDF writer for report answers. Pdf.of(lines) gives a one-page PDF 1.4
 * document (Helvetica 10 pt, one text line per entry, as many lines as fit on a letter page) with a
 * correct cross-reference table, enough for a PDF viewer and for tests that read its text.
 */
package tmsserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Pdf {

	private Pdf() {
	}

	/** A one-page PDF showing the lines, top to bottom. */
	static byte[] of(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 10 Tf 50 750 Td 14 TL\n");
		for (int i = 0; i < lines.size() && i < 50; i++) {
			text.append('(').append(escape(lines.get(i))).append(") Tj T*\n");
		}
		text.append("ET\n");
		byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);

		List<String> objects = new ArrayList<>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		objects.add("<< /Length " + content.length + " >>\nstream\n" + new String(content, StandardCharsets.ISO_8859_1) + "endstream");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, "%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(out.size());
			write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int xref = out.size();
		StringBuilder sb = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			sb.append(String.format("%010d 00000 n \n", offset));
		}
		sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		write(out, sb.toString());
		return out.toByteArray();
	}

	/** Text for a PDF string: backslash, parentheses escaped; characters outside Latin-1 as '?'. */
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '(' || c == ')') {
				sb.append('\\').append(c);
			} else if (c < 32 || c > 255) {
				sb.append(c == '\t' ? ' ' : '?');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}
}
