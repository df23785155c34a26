/*
 * Stand-in for JMagick's ImageInfo (ImageMagick's Java binding, not served by any registry),
 * written from the app's calls (CreateImageActivity): names the file an image is read from or
 * written to.
 */
package magick;

public class ImageInfo extends Magick {
	private String fileName;

	public ImageInfo(String fileName) throws MagickException {
		this.fileName = fileName;
	}

	public void setFileName(String fileName) throws MagickException {
		this.fileName = fileName;
	}

	String getFileName() {
		return fileName;
	}
}
