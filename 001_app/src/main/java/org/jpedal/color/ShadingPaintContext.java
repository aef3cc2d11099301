package org.jpedal.color;

import java.awt.Graphics2D;
import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Paint context of a tiling pattern without shear: the pattern cell is drawn once into an image at
 * device resolution, then repeated every step across the page.
 */
final class ShadingPaintContext implements PaintContext {

    /** largest side of the cell image */
    private static final int MAX_SIZE = 2000;

    /** device to default user space */
    private AffineTransform toPage;

    /** the cell in default user space, as the paint gives it */
    private final Rectangle2D bounds;

    /** repeat distance across and up; the cell size where the step is 0 */
    private final double stepX, stepY;

    /** scale from the paint's (possibly shrunk) space back to default user space */
    private final double[][] inverse;

    /**
     * The cell image, drawn once here; getRaster only reads from it.
     */
    private final BufferedImage tile;

    /** pixels of the cell image per unit of default user space */
    private final double scale;

    ShadingPaintContext(final ShadingPaint paint, final AffineTransform xform, final Rectangle2D bounds, final double[][] inverse) {
        this.bounds = bounds;
        this.inverse = inverse;
        // A step of 0 or less falls back to the cell size, so cells repeat edge to edge with no
        // gap.
        stepX = paint.offsetX > 0 ? paint.offsetX : bounds.getWidth();
        stepY = paint.offsetY > 0 ? paint.offsetY : bounds.getHeight();
        try {
            // A singular transform leaves toPage null, and getRaster then returns fully
            // transparent pixels.
            toPage = xform.createInverse();
        } catch (final NoninvertibleTransformException e) {
            toPage = null;
        }
        // Device pixels per user unit: the longer transformed unit vector times inverse[0][0]. A
        // 2x zoom with inverse[0][0] = 1 gives 2.
        final double deviceScale = Math.max(Math.hypot(xform.getScaleX(), xform.getShearY()),
                Math.hypot(xform.getShearX(), xform.getScaleY())) * inverse[0][0];
        // Caps the longer side at MAX_SIZE pixels. A 4000-unit cell at scale 2 gets 0.5, giving
        // 2000 pixels. Math.max(1, ...) keeps cells under one unit from raising the cap.
        scale = Math.min(deviceScale, MAX_SIZE / Math.max(1, Math.max(bounds.getWidth(), bounds.getHeight())));
        // At least 1 x 1, because BufferedImage rejects a zero size.
        final int w = Math.max(1, (int) Math.ceil(bounds.getWidth() * scale));
        final int h = Math.max(1, (int) Math.ceil(bounds.getHeight() * scale));
        tile = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        final CapturingRenderContext cell = paint.patternSpace.createRenderContext(paint.shading, paint.matrix, paint.data, paint.resources);
        final Graphics2D g2 = tile.createGraphics();
        // the renderer flips y; this puts the top left of the cell at pixel 0,0
        g2.translate(-scale * bounds.getX(), scale * (bounds.getY() + bounds.getHeight()));
        g2.scale(scale, scale);
        cell.setGraphics(g2);
        cell.paint(null, null);
        g2.dispose();
    }

    @Override
    public void dispose() {
    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public Raster getRaster(final int x, final int y, final int w, final int h) {
        final int[] pixels = new int[w * h];
        if (toPage != null) {
            final double[] point = new double[2];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    // Samples at the pixel centre.
                    point[0] = x + col + 0.5;
                    point[1] = y + row + 0.5;
                    toPage.transform(point, 0, point, 0, 1);
                    // Only the diagonal of inverse is applied here.
                    final double px = point[0] / inverse[0][0], py = point[1] / inverse[1][1];
                    // u and v are the position inside the current repeat, from 0 up to the step.
                    final double u = floorMod(px - bounds.getX(), stepX), v = floorMod(py - bounds.getY(), stepY);
                    // Image rows run down while page y runs up, so the row is flipped.
                    final int ix = (int) (u * scale), iy = tile.getHeight() - 1 - (int) (v * scale);
                    // Where the step is larger than the cell, positions past the cell fall outside
                    // the image and stay 0, which is transparent.
                    if (ix < tile.getWidth() && iy >= 0) {
                        pixels[row * w + col] = tile.getRGB(ix, iy);
                    }
                }
            }
        }
        final WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
        raster.setDataElements(0, 0, w, h, pixels);
        return raster;
    }

    private static double floorMod(final double value, final double step) {
        return step <= 0 ? value : value - Math.floor(value / step) * step;
    }
}
