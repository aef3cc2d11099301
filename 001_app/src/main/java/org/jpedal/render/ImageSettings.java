package org.jpedal.render;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * How decoded images are sized for drawing: at full resolution (the default), or downsampled to
 * no more than twice the size they cover on the page at the page scaling.
 */
public final class ImageSettings {

    private final float scaling;
    private final boolean downsample;

    public ImageSettings() {
        this(1, false);
    }

    public ImageSettings(final float scaling, final boolean downsample) {
        this.scaling = scaling;
        this.downsample = downsample;
    }

    /**
     * The image to draw with the matrix that maps the unit square onto the page.
     */
    public BufferedImage prepare(final BufferedImage image, final float[][] ctm) {
        // With downsampling off, or with no matrix, the image is drawn at full resolution.
        if (!downsample || ctm == null) {
            return image;
        }
        // The lengths of the matrix rows give the size on the page. Multiplying by the page
        // scaling and by 2 gives the pixels wanted, so a row [100 0] at scaling 1.5 wants 300.
        final double shownWidth = Math.hypot(ctm[0][0], ctm[0][1]) * scaling * 2;
        final double shownHeight = Math.hypot(ctm[1][0], ctm[1][1]) * scaling * 2;
        // The smaller ratio keeps both sides at least twice their shown size, and max(1, ...)
        // guards a matrix that collapses a side. A 1200x900 image wanting 300x300 gives min(4, 3)
        // = 3, so it becomes 400x300.
        final int factor = (int) Math.min(image.getWidth() / Math.max(1, shownWidth), image.getHeight() / Math.max(1, shownHeight));
        if (factor < 2) {
            return image;
        }
        final int width = Math.max(1, image.getWidth() / factor);
        final int height = Math.max(1, image.getHeight() / factor);
        // A BufferedImage cannot be created as TYPE_CUSTOM, so such images are redrawn as ARGB.
        final BufferedImage small = new BufferedImage(width, height, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
        final Graphics2D g2 = small.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(image, 0, 0, width, height, null);
        g2.dispose();
        return small;
    }
}
