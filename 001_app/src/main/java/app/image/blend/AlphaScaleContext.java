/*
 * Lightens a destination using a source as coverage. For each pixel, the source's first normalized
 * component is scaled by a constant factor. The result pushes each destination colour channel
 * towards full intensity and raises the destination alpha the same way. Pixels are handled one at
 * a time through the normalized components of the two colour models. Each result is written back
 * in the destination's own pixel format.
 */
package app.image.blend;

import java.awt.CompositeContext;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

final class AlphaScaleContext implements CompositeContext {
    private final ColorModel srcModel;
    private final ColorModel dstModel;
    /**
     * Factor applied to each source pixel's first component. At 0 the destination keeps its
     * colours and alpha; at 1 the component is used as read.
     */
    private final float alpha;

    AlphaScaleContext(ColorModel srcModel, ColorModel dstModel, float alpha) {
        this.srcModel = srcModel;
        this.dstModel = dstModel;
        this.alpha = alpha;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
        int srcNumComps = srcModel.getNumComponents();
        int dstNumComps = dstModel.getNumComponents();
        int dstNumColorComps = dstModel.getNumColorComponents();
        // Only the overlap of all three rasters is processed. Pixels of dstOut outside it are not
        // written.
        int w = Math.min(Math.min(src.getWidth(), dstIn.getWidth()), dstOut.getWidth());
        int h = Math.min(Math.min(src.getHeight(), dstIn.getHeight()), dstOut.getHeight());
        float[] srcComps = new float[srcNumComps];
        float[] dstComps = new float[dstNumComps];
        boolean dstHasAlpha = dstModel.hasAlpha();
        // The pixel objects are reused across iterations. Raster.getDataElements fills a non-null
        // array instead of allocating one per pixel.
        Object srcPixel = null;
        Object dstPixel = null;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dstPixel = dstIn.getDataElements(x, y, dstPixel);
                dstComps = dstModel.getNormalizedComponents(dstPixel, dstComps, 0);
                srcPixel = src.getDataElements(x, y, srcPixel);
                srcComps = srcModel.getNormalizedComponents(srcPixel, srcComps, 0);
                // the first source component is used as the source alpha
                float srcAlpha = srcComps[0] * alpha;
                // A destination without an alpha channel counts as fully opaque, so the branch
                // below is then always taken.
                float dstAlpha = dstHasAlpha ? dstComps[dstNumColorComps] : 1.0f;
                float resultAlpha = 0.0f;
                // A fully transparent destination pixel keeps its colour and gets result alpha 0.
                // Otherwise the alpha and each channel combine with srcAlpha as a + s - a*s. For
                // example, channel 0.2 with srcAlpha 0.5 gives 0.2 + 0.5 - 0.1 = 0.6.
                if (dstAlpha != 0.0f) {
                    resultAlpha = (dstAlpha + srcAlpha) - (dstAlpha * srcAlpha);
                    for (int i = 0; i < dstNumColorComps; i++) {
                        float dstVal = dstComps[i];
                        dstComps[i] = (dstVal + srcAlpha) - (dstVal * srcAlpha);
                    }
                }
                // For destinations without alpha only the colour channels change, and resultAlpha
                // is discarded.
                if (dstHasAlpha) {
                    dstComps[dstNumColorComps] = resultAlpha;
                }
                dstPixel = dstModel.getDataElements(dstComps, 0, dstPixel);
                dstOut.setDataElements(x, y, dstPixel);
            }
        }
    }
}
