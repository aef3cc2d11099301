/*
 * TIFF encoder settings with defaults of DEFLATE, no resolution unit and dpi -1. The system
 * properties image.tiff.compression and image.tiff.dpi can override these when an instance is
 * created. The getters only report the values fixed at that point.
 */
package image.tiff.options;

import app.image.format.option.EncoderParams;

import java.util.Arrays;

public final class TiffOptions implements EncoderParams {

    private int dpiX = -1;
    private int dpiY = -1;

    private ResolutionUnit resolutionUnit = ResolutionUnit.NONE;
    private TiffCompression compression = TiffCompression.DEFLATE;

    public TiffOptions() {

        final TiffOptions options = this;
        final String compression, dpi;

        // docs is set before each parse, so a failure reports the property that was being read and
        // its accepted values.
        String docs = "";
        try {

            if ((compression = System.getProperty("image.tiff.compression")) != null) {
                // Compression is specified in system properties
                docs = "'"
                        + compression
                        + "' for 'image.tiff.compression'. The following arguments are accepted : "
                        + Arrays.toString(TiffCompression.copyValues());

                // The name is uppercased before lookup, so "lzw" selects LZW.
                options.compression = TiffCompression.fromName(compression.toUpperCase());
            }

            if ((dpi = System.getProperty("image.tiff.dpi")) != null) {
                // DPI is specified in system properties
                docs = "'" + dpi + "' for 'image.tiff.dpi'. The following arguments are accepted : Any positive number.  ";

                // A dpi value sets the unit to INCH and puts the same number on both axes. "300"
                // gives 300 by 300, while "72.5" makes parseInt throw.
                options.resolutionUnit = ResolutionUnit.INCH;
                options.dpiX = Integer.parseInt(dpi);
                options.dpiY = Integer.parseInt(dpi);
            }
        } catch (final Exception e) {
            // Any exception here, such as an unknown compression name, becomes a RuntimeException
            // carrying docs.
            throw new RuntimeException("Invalid argument passed : " + docs);
        }
    }

    public final TiffCompression getCompression() {
        return this.compression;
    }

    public final int getDpiY() {
        return this.dpiY;
    }

    public final int getDpiX() {
        return this.dpiX;
    }

    public final ResolutionUnit getResolutionUnit() {
        return this.resolutionUnit;
    }
}
