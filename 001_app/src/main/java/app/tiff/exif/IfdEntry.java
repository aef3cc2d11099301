/*
 * Holds one TIFF image file directory in public mutable fields that a parser fills and TiffFile
 * reads; fields the parser leaves alone keep the defaults given here. toString lists the fields by
 * reflection as name:value lines.
 */
package app.tiff.exif;

import java.lang.reflect.Field;

import org.jpedal.utils.ErrorLog;

public final class IfdEntry {

    public int imageWidth;
    public int imageHeight;
    public int samplesPerPixel = 1;
    public int[] intValues = new int[]{0};
    public int compression = 1;
    public int photometric;
    public int rowsPerStrip;
    public int[] stripOffsets;
    public int[] stripByteCounts;
    public int planarConfiguration = 1;
    /**
     * Offset of the following directory; zero ends the chain walked by TiffFile.read.
     */
    public int nextOffset;
    public byte[] iccProfile;
    public int predictor = 1;
    public int tileWidth;
    public int tileLength;
    public int[] tileOffsets;
    public int[] tileByteCounts;
    public int fillOrder = 1;
    public int[] bitsPerSample = new int[]{1, 1, 1};
    public byte[] xmp;
    /**
     * With dataLength, locates the compression-6 bytes that TiffFile.read decodes as a thumbnail.
     */
    public int dataOffset;
    public int dataLength;
    public byte[] exifData;
    public int[] jpegQTables;
    public int[] jpegDcTables;
    public int[] jpegAcTables;
    public byte[][] stripData;
    public byte[][] tileData;
    public byte[][] thumbnailData;
    public final int[] subsampling = new int[]{2, 1, 1};
    /**
     * When set, replaces the first two bytes of that thumbnail data before decoding.
     */
    public byte[] exifHeader;
    public int orientation;
    public int sampleFormat = 1;
    /**
     * Set by TiffFile.read after parsing, from the first byte of the TIFF data.
     */
    public boolean littleEndian;
    public final byte[] version = new byte[]{2, 2, 0, 0};

    @Override
    public final String toString() {
        final StringBuilder val = new StringBuilder();
        // getDeclaredFields returns fields in no fixed order, so the output lines can come in any
        // order.
        final Class c = this.getClass();
        final Field[] fields;
        final int count = (fields = c.getDeclaredFields()).length;

        for (int index = 0; index < count; ++index) {
            final Field field = fields[index];

            try {
                final String name = field.getName();
                final Object value = field.get(this);
                if (value != null && ("gpsLatitude".equals(name) || "gpsLongitude".equals(name) || "gpsTimeStamp".equals(name) || "gpsDestLatitude".equals(name)
                        || "gpsDestLongtitude".equals(name))) {
                    final float[] values = (float[]) value;
                    val.append(name).append(':');

                    for (int i = 0; i < values.length; ++i) {
                        val.append(values[i]);
                        if (i < values.length - 1) {
                            val.append(',');
                        }
                    }

                    val.append(System.lineSeparator());
                }

                // Array toString text begins with "[", so arrays and nulls are skipped; primitive
                // fields are boxed and always printed, zeros included, as in "imageWidth:640".
                if (value != null && !value.toString().startsWith("[")) {
                    val.append(name).append(':').append(value).append(System.lineSeparator());
                }
            } catch (final IllegalArgumentException | IllegalAccessException e) {
                // A field that cannot be read is logged and the loop moves on to the next one.
                ErrorLog.log(e, "Exception thrown when getting value for field named " + field.getName());
            }
        }

        return val.toString();
    }

}
