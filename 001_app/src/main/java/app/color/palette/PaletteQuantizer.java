package app.color.palette;

/**
 * Converts CMYK samples to RGB, each component through white minus ink:
 * red = (255 - c) * (255 - k) / 255, and so on.
 */
public final class PaletteQuantizer {

    /** one pixel as 0x00RRGGBB */
    public int quantize(final int c, final int m, final int y, final int k) {
        final int white = 255 - k;
        // Multiplication and division bind before the shifts, and the shifts before the ors; each
        // part stays within 0..255. Example c 51, k 51: white 204, red 204 * 204 / 255 = 163.
        return (255 - c) * white / 255 << 16 | (255 - m) * white / 255 << 8 | (255 - y) * white / 255;
    }

    /** pixel i of 4-byte CMYK data into 3-byte B, G, R data (TYPE_3BYTE_BGR) */
    public void quantizePixel(final int i, final byte[] cmyk, final byte[] bgr) {
        final int p = i << 2;
        final int rgb = quantize(cmyk[p] & 255, cmyk[p + 1] & 255, cmyk[p + 2] & 255, cmyk[p + 3] & 255);
        // The low byte of the packed value is blue, so B comes first here.
        bgr[i * 3] = (byte) rgb;
        bgr[i * 3 + 1] = (byte) (rgb >> 8);
        bgr[i * 3 + 2] = (byte) (rgb >> 16);
    }

    /**
     * Converts 4-byte CMYK data into 3-byte R, G, B data, as many pixels as rgb holds. The key
     * selects no other conversion: there is only this one.
     */
    public static void quantizeImageKeyed(final byte[] cmyk, final byte[] rgb, final int key) {
        final PaletteQuantizer quantizer = new PaletteQuantizer();
        // Stops once fewer than three bytes remain in rgb; cmyk needs four bytes for every pixel
        // written.
        for (int i = 0, p = 0; i + 2 < rgb.length; i += 3, p += 4) {
            final int value = quantizer.quantize(cmyk[p] & 255, cmyk[p + 1] & 255, cmyk[p + 2] & 255, cmyk[p + 3] & 255);
            rgb[i] = (byte) (value >> 16);
            rgb[i + 1] = (byte) (value >> 8);
            rgb[i + 2] = (byte) value;
        }
    }
}
