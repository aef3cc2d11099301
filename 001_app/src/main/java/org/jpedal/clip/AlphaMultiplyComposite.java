/*
 * Composite that multiplies destination alpha by source alpha, built around one context created in
 * the constructor.
 */
package org.jpedal.clip;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;

final class AlphaMultiplyComposite implements Composite {

    private final CompositeContext context;

    AlphaMultiplyComposite(RendererBase pix) {

        this.context = new AlphaMultiplyContext(this);
    }

    @Override
    public final CompositeContext createContext(ColorModel src, ColorModel dstIn, RenderingHints hints) {
        // The same context is returned for any colour models or hints, and it holds no state.
        return context;
    }
}
