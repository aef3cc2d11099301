/*
 * Returns a TYPE_INT_ARGB version of a BufferedImage, using ImageOpFilter for the conversion when
 * the input has another type.
 */
package image.render;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public final class ImageConverter {

    private static final RenderingHints renderingHints;

    static {
        renderingHints = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderingHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        renderingHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public static BufferedImage toArgb(final BufferedImage raw) {
        final BufferedImage img;
        // An image that is already TYPE_INT_ARGB is returned as is, not copied, so changes to the
        // result also change the input. Other types go through ImageOpFilter, which copies
        // TYPE_BYTE_GRAY samples as opaque grays and uses ColorConvertOp for the rest.
        if (raw.getType() != BufferedImage.TYPE_INT_ARGB) {
            final BufferedImage source = raw;
            img = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
            final ImageOpFilter op = new ImageOpFilter(null);
            op.filter(source, img);
        } else {
            img = raw;
        }

        return img;
    }
}
