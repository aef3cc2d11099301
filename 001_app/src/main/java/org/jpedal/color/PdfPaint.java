/*
 * Paint contract adding matrix hooks, a single RGB value, and flags separating textured paints
 * from direct colours.
 */
package org.jpedal.color;

import java.awt.Paint;

import org.jpedal.objects.TextMatrix;

public interface PdfPaint extends Paint {

    void setMatrix(final float[][] matrix);

    boolean isDirect();

    boolean isTextured();

    int getRGB();

    void setTextMatrix(final TextMatrix Trm);
}
