/*
 * Stand-in for the company's transport-management server, written from the app's calls (not from
 * the real server): the imaging paths (imaging.ImagesListActivity, imaging.CreateImageActivity).
 * Records come from images.xml and documenttypes.xml.
 *
 *   GET  /images/{type}/{id}                 the record's images, with their index rows
 *   GET  /images/{type}/{id}/documentTypes   the document types of that kind of record
 *   GET  /images/{imageId}                   the image as a PDF naming what is stored for it (with
 *                                            each page's share of black)
 *   POST /images/{type}/{id}/{docTypeId}     a TIFF (one or more pages): stored as a new image of
 *                                            the record; answers its id (the confirmation number)
 */
package tmsserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.w3c.dom.Element;

final class ImagePaths {

	private final Records records;

	ImagePaths(Records records) {
		this.records = records;
	}

	/** The answer to an imaging path, or null for a path of another area. */
	TmsServer.Reply answer(String method, String path, byte[] body) {
		String[] parts = path.split("/");
		if (!parts[0].equals("images") || parts.length < 2) {
			return null;
		}
		boolean post = method.equals("POST") || method.equals("PUT");
		String type = TmsServer.decode(parts[1]);
		if (parts.length == 2 && !post) {
			return pdf(type);
		} else if (parts.length == 3 && !post) {
			return images(type, TmsServer.decode(parts[2]));
		} else if (parts.length == 4 && !post && parts[3].equals("documentTypes")) {
			return documentTypes(type);
		} else if (parts.length == 4 && post) {
			return upload(type, TmsServer.decode(parts[2]), TmsServer.decode(parts[3]), body);
		}
		return TmsServer.Reply.text(404, "No records at /" + path);
	}

	private Records.Store store() {
		return records.stores.get("images");
	}

	private TmsServer.Reply images(String type, String id) {
		StringBuilder sb = new StringBuilder("<list>\n");
		for (Element e : store().records) {
			if (e.getAttribute("parent_row_type").equals(type) && e.getAttribute("parent_row_id").equals(id)) {
				records.write(sb, e, "image", null, 0);
			}
		}
		return TmsServer.Reply.xml(sb.append("</list>\n").toString());
	}

	private List<Element> documentTypeList(String type) {
		List<Element> found = new ArrayList<>();
		for (Element d : Records.children(records.documents.get("documentTypes"), "documentType")) {
			if ((" " + d.getAttribute("row_types") + " ").contains(" " + type + " ")) {
				found.add(d);
			}
		}
		return found;
	}

	private TmsServer.Reply documentTypes(String type) {
		StringBuilder sb = new StringBuilder("<list>\n");
		for (Element d : documentTypeList(type)) {
			sb.append("<documentType");
			Records.attribute(sb, "id", d.getAttribute("id"));
			Records.attribute(sb, "description", d.getAttribute("description"));
			sb.append("/>\n");
		}
		return TmsServer.Reply.xml(sb.append("</list>\n").toString());
	}

	/** The image as a one-page PDF listing its record, document type, scan date, pages and indexes. */
	private TmsServer.Reply pdf(String imageId) {
		Element image = records.find(store(), imageId);
		if (image == null) {
			return TmsServer.Reply.text(404, "No image " + imageId);
		}
		List<String> lines = new ArrayList<>();
		lines.add("Image " + image.getAttribute("id") + ": " + image.getAttribute("descr"));
		lines.add("Record: " + image.getAttribute("parent_row_type") + " " + image.getAttribute("parent_row_id"));
		lines.add("Document type: " + image.getAttribute("document_type_id"));
		lines.add("Scanned: " + image.getAttribute("scanDate"));
		lines.add("Pages: " + image.getAttribute("imageCount"));
		lines.add("Size: " + image.getAttribute("size") + " bytes");
		if (image.hasAttribute("width")) {
			lines.add("Page size: " + image.getAttribute("width") + " x " + image.getAttribute("height") + " pixels, compression "
					+ image.getAttribute("compression"));
		}
		if (image.hasAttribute("ink")) {
			lines.add("Black per page, percent: " + image.getAttribute("ink"));
		}
		for (Element index : Records.children(image, "index")) {
			lines.add("Index " + index.getAttribute("type") + ": " + index.getAttribute("value"));
		}
		return new TmsServer.Reply(200, "application/pdf", Pdf.of(lines));
	}

	/** Stores an uploaded TIFF as a new image of the record, filed under the document type. */
	private TmsServer.Reply upload(String type, String id, String documentTypeId, byte[] body) {
		Element documentType = null;
		for (Element d : documentTypeList(type)) {
			if (d.getAttribute("id").equals(documentTypeId)) {
				documentType = d;
			}
		}
		if (documentType == null) {
			return TmsServer.Reply.text(400, "No document type " + documentTypeId + " for records of type " + type);
		}
		List<int[]> pages = tiffPages(body);
		if (pages.isEmpty()) {
			return TmsServer.Reply.text(400, "Not a TIFF image");
		}
		Element image = records.newRecord(store());
		image.setAttribute("parent_row_type", type);
		image.setAttribute("parent_row_id", id);
		image.setAttribute("database", "IMAGING");
		image.setAttribute("appId", "LME");
		image.setAttribute("imageCount", String.valueOf(pages.size()));
		image.setAttribute("descr", documentType.getAttribute("description"));
		image.setAttribute("scanDate", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
		image.setAttribute("categoryId", documentType.getAttribute("categoryId"));
		image.setAttribute("document_type_id", documentTypeId);
		image.setAttribute("size", String.valueOf(body.length));
		image.setAttribute("width", String.valueOf(pages.get(0)[0]));
		image.setAttribute("height", String.valueOf(pages.get(0)[1]));
		image.setAttribute("compression", String.valueOf(pages.get(0)[2]));
		image.setAttribute("ink", ink(body));
		Element index = image.getOwnerDocument().createElement("index");
		index.setAttribute("type", "1");
		index.setAttribute("value", id);
		image.appendChild(index);
		Element stored = records.create(store(), image);
		return TmsServer.Reply.text(200, stored.getAttribute("id"));
	}

	/** The share of black pixels of each page of a TIFF in whole percent, e.g. "14 5"; "" when unreadable. */
	static String ink(byte[] tiff) {
		StringBuilder sb = new StringBuilder();
		try {
			ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
			for (int p = 0, n = reader.getNumImages(true); p < n; p++) {
				BufferedImage page = reader.read(p);
				long black = 0;
				for (int y = 0; y < page.getHeight(); y++) {
					for (int x = 0; x < page.getWidth(); x++) {
						black += (page.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
					}
				}
				sb.append(p > 0 ? " " : "").append(black * 100 / ((long) page.getWidth() * page.getHeight()));
			}
		} catch (Exception e) {
			return "";
		}
		return sb.toString();
	}

	/**
	 * The pages of a TIFF file, each as {width, height, compression}, read from its chain of image
	 * file directories; none when the bytes are not a TIFF.
	 */
	static List<int[]> tiffPages(byte[] tiff) {
		List<int[]> pages = new ArrayList<>();
		if (tiff.length < 8 || !((tiff[0] == 'I' && tiff[1] == 'I') || (tiff[0] == 'M' && tiff[1] == 'M'))) {
			return pages;
		}
		ByteBuffer buf = ByteBuffer.wrap(tiff).order(tiff[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		if (buf.getShort(2) != 42) {
			return pages;
		}
		long ifd = buf.getInt(4) & 0xffffffffL;
		while (ifd > 0 && ifd + 2 <= tiff.length && pages.size() < 1000) {
			int entries = buf.getShort((int) ifd) & 0xffff;
			if (ifd + 2 + entries * 12L + 4 > tiff.length) {
				break;
			}
			int[] page = new int[] { 0, 0, 1 };
			for (int i = 0; i < entries; i++) {
				int at = (int) ifd + 2 + i * 12;
				int tag = buf.getShort(at) & 0xffff;
				int fieldType = buf.getShort(at + 2) & 0xffff;
				int value = fieldType == 3 ? buf.getShort(at + 8) & 0xffff : buf.getInt(at + 8);
				if (tag == 256) {
					page[0] = value;
				} else if (tag == 257) {
					page[1] = value;
				} else if (tag == 259) {
					page[2] = value;
				}
			}
			pages.add(page);
			ifd = buf.getInt((int) ifd + 2 + entries * 12) & 0xffffffffL;
		}
		return pages;
	}
}
