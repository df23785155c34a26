/*
 * Stand-in for JMagick's MagickImage (ImageMagick's Java binding, whose native library no registry
 * serves), written from the app's calls (CreateImageActivity): an image of one or more pages, read
 * from files, combined, scaled, gamma-corrected and encoded with Java's own image I/O (javax.imageio;
 * TIFF needs its writer from JDK 9 on). Encoding follows the settings made on the image: the format
 * (setMagick, else the format it was read in), the depth (1 makes every page black and white), the
 * compression (a magick.CompressionType value) and, for TIFF, the resolution and its units.
 */
package magick;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class MagickImage extends Magick {
	private final List<BufferedImage> pages;
	private String magick;
	/**
	 * Resolution units as in ImageMagick: 0 undefined, 1 pixels per inch, 2 pixels per centimetre.
	 */
	private int units = 0;
	private double xResolution = 72.0;
	private double yResolution = 72.0;
	/**
	 * Bits per channel; only 1 changes what is written.
	 */
	private int depth = 8;
	private int compression = CompressionType.UndefinedCompression;
	/**
	 * The bytes of the last encoding, for sizeBlob.
	 */
	private byte[] blob;

	/**
	 * Reads every page of the file named by info.
	 */
	public MagickImage(ImageInfo info) throws MagickException {
		this.pages = new ArrayList<BufferedImage>();
		File file = new File(info.getFileName());
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			Iterator<ImageReader> readers = in != null ? ImageIO.getImageReaders(in) : null;
			if (readers == null || !readers.hasNext())
				throw new MagickException("No decoder for image " + file);
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				int count = reader.getNumImages(true);
				for (int i = 0; i < count; i++)
					pages.add(reader.read(i));
				magick = reader.getFormatName().toUpperCase(Locale.ROOT);
			} finally {
				reader.dispose();
			}
		} catch (IOException e) {
			throw new MagickException("Unable to read image " + file, e);
		}
	}

	/**
	 * One image holding the pages of all the given images, in order; the other settings are the
	 * first image's.
	 */
	public MagickImage(MagickImage[] images) throws MagickException {
		if (images.length == 0)
			throw new MagickException("No images to combine");
		this.pages = new ArrayList<BufferedImage>();
		for (MagickImage image : images)
			pages.addAll(image.pages);
		copySettings(images[0]);
	}

	private MagickImage(List<BufferedImage> pages, MagickImage settings) {
		this.pages = pages;
		copySettings(settings);
	}

	private void copySettings(MagickImage from) {
		magick = from.magick;
		units = from.units;
		xResolution = from.xResolution;
		yResolution = from.yResolution;
		depth = from.depth;
		compression = from.compression;
	}

	/**
	 * Sets the format the image is written in, e.g. "TIFF" or "JPEG".
	 */
	public void setMagick(String magick) throws MagickException {
		this.magick = magick;
	}

	/**
	 * A new image with every page scaled to exactly cols by rows pixels, each new pixel the average
	 * of the pixels it covers.
	 */
	public MagickImage scaleImage(int cols, int rows) throws MagickException {
		List<BufferedImage> scaled = new ArrayList<BufferedImage>();
		for (BufferedImage page : pages) {
			Image averaged = page.getScaledInstance(cols, rows, Image.SCALE_AREA_AVERAGING);
			BufferedImage out = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(averaged, 0, 0, null);
			g.dispose();
			scaled.add(out);
		}
		return new MagickImage(scaled, this);
	}

	/**
	 * Gamma-corrects every page: each colour channel c (0 to 1) becomes c^(1/gamma), so a gamma
	 * below 1 darkens. The level is one value for all channels or "red,green,blue".
	 */
	public boolean gammaImage(String gamma) throws MagickException {
		String[] parts = gamma.split(",");
		int[][] tables = new int[3][256];
		for (int channel = 0; channel < 3; channel++) {
			double g;
			try {
				g = Double.parseDouble(parts[Math.min(channel, parts.length - 1)].trim());
			} catch (NumberFormatException e) {
				throw new MagickException("Bad gamma level: " + gamma, e);
			}
			for (int v = 0; v < 256; v++)
				tables[channel][v] = (int) Math.round(255.0 * Math.pow(v / 255.0, 1.0 / g));
		}
		for (int i = 0; i < pages.size(); i++) {
			BufferedImage page = pages.get(i);
			BufferedImage out = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < page.getHeight(); y++) {
				for (int x = 0; x < page.getWidth(); x++) {
					int c = page.getRGB(x, y);
					out.setRGB(x, y, (c & 0xff000000)
							| (tables[0][(c >> 16) & 0xff] << 16)
							| (tables[1][(c >> 8) & 0xff] << 8)
							| tables[2][c & 0xff]);
				}
			}
			pages.set(i, out);
		}
		return true;
	}

	public void setUnits(int units) throws MagickException {
		this.units = units;
	}

	public void setXResolution(double xResolution) throws MagickException {
		this.xResolution = xResolution;
	}

	public void setYResolution(double yResolution) throws MagickException {
		this.yResolution = yResolution;
	}

	public void setDepth(int depth) throws MagickException {
		this.depth = depth;
	}

	public void setCompression(int compression) throws MagickException {
		this.compression = compression;
	}

	/**
	 * Encodes the image and writes it to the file named by info.
	 */
	public boolean writeImage(ImageInfo info) throws MagickException {
		byte[] bytes = encode();
		try (OutputStream out = new FileOutputStream(info.getFileName())) {
			out.write(bytes);
		} catch (IOException e) {
			throw new MagickException("Unable to write image " + info.getFileName(), e);
		}
		return true;
	}

	/**
	 * The size in bytes of the image as last encoded (by writeImage or imageToBlob), encoding it
	 * now if it has not been.
	 */
	public int sizeBlob() throws MagickException {
		if (blob == null)
			encode();
		return blob.length;
	}

	/**
	 * The encoded image as bytes.
	 */
	public byte[] imageToBlob(ImageInfo info) throws MagickException {
		return encode();
	}

	private byte[] encode() throws MagickException {
		Iterator<ImageWriter> writers = magick != null ? ImageIO.getImageWritersByFormatName(magick) : null;
		if (writers == null || !writers.hasNext())
			throw new MagickException("No encoder for format " + magick);
		ImageWriter writer = writers.next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
			writer.setOutput(out);
			ImageWriteParam param = writer.getDefaultWriteParam();
			applyCompression(param);
			// Formats that hold one image get the first page only.
			boolean sequence = pages.size() > 1 && writer.canWriteSequence();
			if (sequence)
				writer.prepareWriteSequence(null);
			for (BufferedImage page : sequence ? pages : pages.subList(0, 1)) {
				BufferedImage image = isBilevel() ? toBilevel(page) : page;
				IIOImage iioImage = new IIOImage(image, null, getMetadata(writer, image, param));
				if (sequence)
					writer.writeToSequence(iioImage, param);
				else
					writer.write(null, iioImage, param);
			}
			if (sequence)
				writer.endWriteSequence();
		} catch (IOException | RuntimeException e) {
			throw new MagickException("Unable to encode image as " + magick, e);
		} finally {
			writer.dispose();
		}
		blob = bytes.toByteArray();
		return blob;
	}

	/**
	 * Fax compressions hold black and white only, so they make the pages bilevel like depth 1.
	 */
	private boolean isBilevel() {
		return depth == 1 || compression == CompressionType.FaxCompression
				|| compression == CompressionType.Group4Compression;
	}

	/**
	 * Black where the pixel's luminance is below half, white elsewhere.
	 */
	private static BufferedImage toBilevel(BufferedImage page) {
		BufferedImage out = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < page.getHeight(); y++) {
			for (int x = 0; x < page.getWidth(); x++) {
				int c = page.getRGB(x, y);
				double lum = 0.2126 * ((c >> 16) & 0xff) + 0.7152 * ((c >> 8) & 0xff) + 0.0722 * (c & 0xff);
				out.setRGB(x, y, lum < 127.5 ? 0xff000000 : 0xffffffff);
			}
		}
		return out;
	}

	/**
	 * The compression the writer offers for this image's compression setting; undefined (or one
	 * the writer lacks) leaves the writer's default.
	 */
	private void applyCompression(ImageWriteParam param) {
		if (!param.canWriteCompressed())
			return;
		if (compression == CompressionType.NoCompression) {
			param.setCompressionMode(ImageWriteParam.MODE_DISABLED);
			return;
		}
		String type;
		switch (compression) {
			case CompressionType.FaxCompression:
				type = "CCITT T.4";
				break;
			case CompressionType.Group4Compression:
				type = "CCITT T.6";
				break;
			case CompressionType.JPEGCompression:
				type = "JPEG";
				break;
			case CompressionType.LZWCompression:
				type = "LZW";
				break;
			case CompressionType.RLECompression:
				type = "PackBits";
				break;
			case CompressionType.ZipCompression:
				type = "ZLib";
				break;
			default:
				return;
		}
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		if (param.getCompressionTypes() != null && Arrays.asList(param.getCompressionTypes()).contains(type))
			param.setCompressionType(type);
		else
			param.setCompressionMode(ImageWriteParam.MODE_DEFAULT);
	}

	/**
	 * For TIFF, the writer's metadata with this image's resolution and units; for other formats the
	 * writer's own.
	 */
	private IIOMetadata getMetadata(ImageWriter writer, BufferedImage image, ImageWriteParam param) throws IOException {
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
		if (!"TIFF".equalsIgnoreCase(magick))
			return metadata;
		TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
		BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
		directory.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION),
				TIFFTag.TIFF_RATIONAL, 1, new long[][] { { Math.round(xResolution * 100), 100 } }));
		directory.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION),
				TIFFTag.TIFF_RATIONAL, 1, new long[][] { { Math.round(yResolution * 100), 100 } }));
		// TIFF counts units from 1 (none, inch, centimetre), ImageMagick from 0.
		directory.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), units + 1));
		return directory.getAsMetadata();
	}
}
