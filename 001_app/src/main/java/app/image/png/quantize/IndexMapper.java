package app.image.png.quantize;

import java.util.HashMap;
import java.util.Map;

/** Maps pixels to the index of the nearest palette colour. */
public final class IndexMapper {

    private IndexMapper() {
    }

    /**
     * @param palette R, G, B triplets
     * @param pixels ARGB pixels, alpha left out
     * @return one palette index a pixel
     */
    public static byte[] mapToIndices(final byte[] palette, final int[] pixels, final int width, final int height) {
        final int n = width * height;
        final byte[] indices = new byte[n];
        // The cache holds one result per distinct colour, so the palette search runs once per
        // colour, not once per pixel.
        final Map<Integer, Integer> cache = new HashMap<>();
        for (int i = 0; i < n; i++) {
            final int rgb = pixels[i] & 0xFFFFFF;
            // Indices above 127 are stored as negative bytes with the same low 8 bits.
            indices[i] = (byte) (int) cache.computeIfAbsent(rgb, key -> nearest(palette, key));
        }
        return indices;
    }

    private static int nearest(final byte[] palette, final int rgb) {
        final int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        // At most 256 entries are searched and a trailing partial triplet is ignored. An empty
        // palette maps every pixel to 0.
        for (int i = 0, p = 0; p + 2 < palette.length && i < 256; i++, p += 3) {
            final int dr = (palette[p] & 255) - r, dg = (palette[p + 1] & 255) - g, db = (palette[p + 2] & 255) - b;
            final int distance = dr * dr + dg * dg + db * db;
            // Strict less-than keeps the first entry when two distances are equal.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
