/*
 * Plain TexturePaint that tiles an image from its anchor rectangle and reports itself as textured
 * and not direct. Its matrix and text-matrix hooks do nothing, and getRGB gives 0 because there is
 * no single colour.
 */
package org.jpedal.color;

import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.objects.TextMatrix;

public final class PdfTexturePaint extends TexturePaint implements PdfPaint {

    /**
     * Each tile copy of txtr is stretched to fill anchor in user space.
     */
    public PdfTexturePaint(final BufferedImage txtr, final Rectangle2D anchor) {
        super(txtr, anchor);
    }

    @Override
    public final boolean isDirect(){
        return false;
    }

    @Override
    public final int getRGB() {
        return 0;
    }

    @Override
    public final boolean isTextured() {
        return true;
    }

    /**
     * setMatrix if used
     */
    @Override
    public final void setMatrix(final float[][] matrix) {
    }

    /**
     * setTextMatrix if used
     */
    @Override
    public final void setTextMatrix(final TextMatrix tm) {
    }
}
