package org.jpedal.color;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

import org.jpedal.objects.TextMatrix;
import org.jpedal.utils.MatrixUtils;

/**
 * texture paint whose own matrix is combined with the device transform
 */
public final class TransformedTexturePaint extends TexturePaint implements PdfPaint {

    /**
     * a matrix controlling operation of paint
     */
    private final float[][] matrix;

    public TransformedTexturePaint(final BufferedImage image, final Rectangle2D anchor, final float[][] matrix) {

        super(image, anchor);

        this.matrix=matrix;
    }

    @Override
    public final PaintContext createContext(final ColorModel cm,
    				  final Rectangle deviceBounds,
    				  final Rectangle2D userBounds,
    				  final AffineTransform xform,
    				  final RenderingHints hints) {

    	/**get current transform for g2 and reapply*/

    	final AffineTransform affineTransform;

    	//get old transform from current
    	final float[][] oldMatrix=MatrixUtils.fromAffineTransform(xform);

    	// The pattern matrix is applied first and the device transform second, in the row-vector
    	// convention MatrixUtils uses.
    	affineTransform=MatrixUtils.toAffineTransform(MatrixUtils.multiply(matrix,oldMatrix));

    	return super.createContext(cm,deviceBounds,userBounds,affineTransform,hints);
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

	/**setMatrix if used*/
	@Override
	public final void setMatrix(final float[][] matrix) {}
	
	/**setTextMatrix if used*/
    @Override
    public final void setTextMatrix(final TextMatrix tm) {}

}
