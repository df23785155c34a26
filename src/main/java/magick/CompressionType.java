/*
 * Integer constants that name image compression types, used by implementing the interface or by
 * referring to its fields. The values run from 0 to 13 with no gaps.
 */
package magick;

public interface CompressionType
{
    /**
     * 0 means no type has been set, which is different from NoCompression (1).
     */
    public final static int UndefinedCompression    = 0;
    public final static int NoCompression           = 1;
    public final static int BZipCompression         = 2;
    public final static int DXT1Compression         = 3;
    public final static int DXT3Compression         = 4;
    public final static int DXT5Compression         = 5;
    public final static int FaxCompression          = 6;
    public final static int Group4Compression       = 7;
    public final static int JPEGCompression         = 8;
    public final static int JPEG2000Compression     = 9;
    public final static int LosslessJPEGCompression = 10;
    public final static int LZWCompression          = 11;
    public final static int RLECompression          = 12;
    public final static int ZipCompression          = 13;
}
