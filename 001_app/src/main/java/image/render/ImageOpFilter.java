package image.render;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

final class ImageOpFilter implements BufferedImageOp {

    private final RenderingHints renderingHints = null;

    public ImageOpFilter(final RenderingHints rh) {
    }

    /**
     * Writes into dest, creating one with src's colour model and raster layout if dest is null.
     * The branch is chosen by image type.
     */
    @Override
    public final BufferedImage filter(final BufferedImage src, BufferedImage dest) {
        if (dest == null) {
            dest = this.createCompatibleDestImage(src, null);
        }

        //if the same image paint as is so a straight image
        if (src.getType() == dest.getType()) {
            dest.getRaster().setRect(src.getRaster());

            //if mono paint direct
        } else if (dest.getType() == BufferedImage.TYPE_BYTE_BINARY) {

            for (int y = 0; y < src.getHeight(); y++) {
                for (int x = 0; x < src.getWidth(); x++) {
                    //threshold each pixel to pure white or black
                    final int rgb = src.getRGB(x, y);
                    final int tot = ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255);
                    // R+G+B ranges over 0..765. 383 is just above half (382.5), so mid-gray
                    // 128,128,128 (sum 384) becomes white.
                    if (tot >= 383) {
                        dest.setRGB(x, y, Color.WHITE.getRGB());
                    } else {
                        dest.setRGB(x, y, 0);
                    }
                }
            }
        } else if (src.getType() == BufferedImage.TYPE_BYTE_GRAY) {

            //if gray manually recode to argb
            final int w = src.getWidth();
            // Reads each sample through the raster, so row padding and data offsets are honoured.
            final Raster raster = src.getRaster();
            final int h = src.getHeight();
            int rgb;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    rgb = raster.getSample(x, y, 0) & 255;
                    // -16777216 is 0xFF000000, full alpha. For example, gray 128 becomes 0xFF808080.
                    dest.setRGB(x, y, -16777216 | rgb << 16 | rgb << 8 | rgb);
                }
            }
        } else { //otherwise convert with ColorConvertOp

            try {
                (new ColorConvertOp(renderingHints)).filter(src, dest);
            } catch (final Exception e) {
                throw new RuntimeException("Exception " + e + " creating argb image");
            }
        }

        return dest;
    }

    /**
     * Returns the bounding box of the transformed destination.
     * <p/>
     * This is {@code Rectangle2D.Float(0,0,width,height)} of the given source.
     */
    @Override
    public final Rectangle2D getBounds2D(final BufferedImage src) {
        final int w = src.getWidth();
        final int h = src.getHeight();
        return new Rectangle2D.Float(0, 0, w, h);
    }

    @Override
    public final BufferedImage createCompatibleDestImage(final BufferedImage src, ColorModel destCM) {
        // A new raster from src keeps the same size and sample layout as src.
        if (destCM == null) {
            destCM = src.getColorModel();
        }
        return new BufferedImage(destCM, src.getRaster().createCompatibleWritableRaster(),
                src.isAlphaPremultiplied(), null);
    }

    @Override
    public final Point2D getPoint2D(final Point2D srcPt, final Point2D dstPt) {
        // Identity mapping: this op changes colours only, not geometry.
        return srcPt;
    }

    @Override
    public final RenderingHints getRenderingHints() {
        return renderingHints;
    }
}
