/*
 * Stand-in for JMagick's Magick class (the Java binding of ImageMagick, whose native library no
 * registry serves), written from the app's calls: only the base class that magick.MagickInfo
 * extends. The JMagick stand-ins here (ImageInfo, MagickImage) need no native library.
 */
package magick;

public class Magick {
}
