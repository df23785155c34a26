/*
 * Wraps native image format info: the constructor calls native init by name, getDescription reads
 * from it, and finalize frees it.
 */
package magick;

public class MagickInfo extends Magick
{
    public MagickInfo (String name) throws MagickException
    {
        init(name);
    }

    public native void init (String name) throws MagickException;

    public void finalize()
    {
        destroyMagickInfo();
    }

    private native void destroyMagickInfo();

    public native String getDescription () throws MagickException;

    private long magickInfoHandle = 0;
}
