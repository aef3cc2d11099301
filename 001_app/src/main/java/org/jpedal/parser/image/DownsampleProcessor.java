package org.jpedal.parser.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.jpedal.codec.FontResources;
import org.jpedal.codec.FontSource;
import org.jpedal.model.ObjectCache;
import org.jpedal.pdf.PageOffsets;
import org.jpedal.store.DecodeObserver;

/**
 * Draws images no larger than twice the size they cover on the page at the current scaling, when
 * downsampling is on.
 */
public class DownsampleProcessor extends ImageProcessor {

    public DownsampleProcessor(final int imageCount, final FontSource fontSource, final DecodeObserver decodeObserver,
                               final FontResources fontResources, final ObjectCache objectCache,
                               final PageOffsets pageOffsets, final String lastImageName) {
        super(imageCount, fontSource, decodeObserver, fontResources, objectCache, pageOffsets, lastImageName);
    }

    @Override
    BufferedImage prepare(final BufferedImage image) {
        if (!downsample || gs == null) {
            return image;
        }
        final float[][] ctm = gs.ctm;
        final double shownWidth = Math.hypot(ctm[0][0], ctm[0][1]) * scaling * 2;
        final double shownHeight = Math.hypot(ctm[1][0], ctm[1][1]) * scaling * 2;
        final int factor = (int) Math.min(image.getWidth() / Math.max(1, shownWidth), image.getHeight() / Math.max(1, shownHeight));
        if (factor < 2) {
            return image;
        }
        final int width = Math.max(1, image.getWidth() / factor);
        final int height = Math.max(1, image.getHeight() / factor);
        final BufferedImage small = new BufferedImage(width, height, image.getType());
        final Graphics2D g2 = small.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(image, 0, 0, width, height, null);
        g2.dispose();
        return small;
    }
}
