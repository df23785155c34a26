/*
 * Stand-in for JMagick's MagickException (ImageMagick's Java binding, not served by any registry),
 * written from the app's calls: thrown when an image can't be read, encoded or written.
 */
package magick;

public class MagickException extends Exception {
	public MagickException(String message) {
		super(message);
	}

	public MagickException(String message, Throwable cause) {
		super(message, cause);
	}
}
