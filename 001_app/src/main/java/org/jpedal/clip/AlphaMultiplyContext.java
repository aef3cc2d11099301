/*
 * Per-pixel compose that keeps each destination pixel's RGB and multiplies its alpha by the source
 * pixel's alpha, one row at a time.
 */
package org.jpedal.clip;

import java.awt.CompositeContext;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

final class AlphaMultiplyContext implements CompositeContext {

    AlphaMultiplyContext(AlphaMultiplyComposite composite) {
    }

    @Override
    public final void compose(Raster src, Raster dstIn, WritableRaster dstOut) {

        int w = dstIn.getWidth();
        int h = dstIn.getHeight();

        // Row buffers sized to the destination width are allocated once per call and refilled for
        // each row; reading into int[] requires both rasters to hold packed int pixels.
        int[] source = new int[w];
        int[] dest = new int[w];

        for (int y = 0; y < h; y++) {
            src.getDataElements(0, y, w, 1, source);
            dstIn.getDataElements(0, y, w, 1, dest);

            int srcCol;
            for (int x = 0; x < w; x++) {
                srcCol = source[x];
                int destcol = dest[x];

                int destalpha = destcol >>> 24;
                float sourcealpha = (srcCol >>> 24) / 255f;

                // scale the destination alpha by the source alpha, keep the destination colour
                int alpha = (int) (destalpha * sourcealpha);

                // Example: destination alpha 200 and source alpha 128 give 200 × 128/255 ≈ 100.4,
                // truncated to 100; the source RGB never reaches the output.
                dest[x] = alpha << 24 | ((destcol >> 16) & 0xff) << 16 | ((destcol >> 8) & 0xff) << 8 | destcol & 0xff;
            }
            dstOut.setDataElements(0, y, w, 1, dest);
        }

    }

    @Override
    public final void dispose() {
    }
}
