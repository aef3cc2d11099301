/*
 * Composite that holds a mode and an alpha and builds a fresh per-pixel blending context from them
 * each time one is requested.
 */
package app.image.blend;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;

public final class BlendComposite implements Composite {
    private final int mode;
    private final float alpha;

    public BlendComposite(int mode, float alpha) {
        this.mode = mode;
        this.alpha = alpha;
    }

    @Override
    public final CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
        // This one mode value selects the lightening context. Every other value, listed or not,
        // goes to the formula-based context.
        if (mode == 489767774) {
            return new AlphaScaleContext(srcColorModel, dstColorModel, alpha);
        }
        return new BlendContext(srcColorModel, dstColorModel, mode, alpha);
    }
}
