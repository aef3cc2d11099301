/*
 * Tiling-pattern paint that works out where one pattern cell lands in user space and hands drawing
 * to ShadingPaintContext. The constructor maps the cell box through the pattern matrix to get
 * bounds, and maps the step values to get offsetX and offsetY. When the cell would exceed
 * 4,000,000 pixels, the matrix is scaled down and inverse records the factor that undoes it.
 * createContext passes this paint, bounds and inverse, with the device transform, to a new context
 * on each call.
 */
package org.jpedal.color;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

import org.jpedal.objects.TextMatrix;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.MatrixUtils;

/**
 * paint for tiling patterns without shear, drawn through its own paint context
 */
public final class ShadingPaint implements Serializable, PdfPaint {

	/**
	 * Spacing between tile origins: the step vector mapped through matrix, taken as absolute
	 * values.
	 */
	float offsetX;
	float offsetY;
	/**
	 * Cell box mapped through matrix, after any downscaling.
	 */
	Rectangle2D bounds;
	/**
	 * Identity unless the texture was scaled down; then its diagonal holds 1/adjust.
	 */
	private double[][] inverse = {{1,0,0},{0,1,0},{0,0,1}};
	final PdfObject shading;
    final byte[] data;
    final PatternColorSpace patternSpace;
    final org.jpedal.codec.FontResources resources;

    float[][] matrix;

    @Override
    public final boolean isDirect(){
        return false;
    }

    @Override
    public final boolean isTextured() {
        return true;
    }

    @Override
    public final int getRGB() {
        return 0;
    }

    @Override
    public final int getTransparency() {
        return 255;
    }

    public ShadingPaint(final PdfObject shading,final byte[] data,final PatternColorSpace patternSpace, final org.jpedal.codec.FontResources resources){
        this.shading=shading;
        this.data=data;
        this.patternSpace=patternSpace;
        this.resources=resources;

        final float[] values=this.shading.getFloatArray(1145198201);
        // Pattern matrix in 3x3 form, or the identity when the pattern has none.
        matrix=(values!=null)? new float[][]{{values[0],values[1],0},{values[2],values[3],0},{values[4],values[5],1}}:MatrixUtils.identity();

        final float[] Decode=this.shading.getFloatArray(303185736);
        // Both box corners are mapped through matrix, and the minimum and absolute differences
        // below give bounds whatever the corner order.
        float[] point1=MatrixUtils.transformPoint(matrix, Decode[0], Decode[1]);
        float[] point2=MatrixUtils.transformPoint(matrix, Decode[2], Decode[3]);

        final float minX=Math.min(point1[0], point2[0]);
        final float minY=Math.min(point1[1], point2[1]);
        final float width=Math.abs(point1[0]-point2[0]), height=Math.abs(point1[1]-point2[1]);

        final float originX=shading.getFloatNumber(591672680);
        final float originY=shading.getFloatNumber(591672681);

        //get offset
        final float[] o1=MatrixUtils.transformPoint(matrix, 0, 0);
        final float[] o2=MatrixUtils.transformPoint(matrix, originX, originY);
        // Example: with a 2x scale matrix and steps (10,5), o1 is (0,0) and o2 is (20,10), giving
        // offsets 20 and 10.
        final float offsetX=Math.abs(o1[0]-o2[0]);
        final float offsetY=Math.abs(o1[1]-o2[1]);

        //ensure we do not get over 2000x2000 image
        final int adjustedWidth = Math.round(width);
        final int adjustedHeight = Math.round(height);

		// A side that rounds to 0 counts as 1, so the pixel count never drops to 0.
		final int noOfPixelsInTexture=((adjustedWidth==0)? 1 :adjustedWidth) *((adjustedHeight==0)? 1 : adjustedHeight);

        if(noOfPixelsInTexture>4000000){
            // E.g. 4000x2000 gives 8,000,000 pixels and adjust 0.5: scale and translation terms
            // are halved, off-diagonal terms become 0, and inverse gets 2.
            final float adjust=4000000f/noOfPixelsInTexture;
            matrix=new float[][]{{matrix[0][0]*adjust,0,0},{0,matrix[1][1]*adjust,0},{matrix[2][0]*adjust,matrix[2][1]*adjust,1}};

            point1=MatrixUtils.transformPoint(matrix, Decode[0], Decode[1]);
            point2=MatrixUtils.transformPoint(matrix, Decode[2], Decode[3]);

            final float _minX=Math.min(point1[0], point2[0]);
            final float _minY=Math.min(point1[1], point2[1]);
            final float _width=Math.abs(point1[0]-point2[0]), _height=Math.abs(point1[1]-point2[1]);

            final float _originX=shading.getFloatNumber(591672680);
            final float _originY=shading.getFloatNumber(591672681);

            //get offset
            final float[] _o1=MatrixUtils.transformPoint(matrix, 0, 0);
            final float[] _o2=MatrixUtils.transformPoint(matrix, _originX, _originY);
            final float _offsetX=Math.abs(_o1[0]-_o2[0]);
            final float _offsetY=Math.abs(_o1[1]-_o2[1]);

            this.inverse=new double[][]{{1/adjust,0,0},{0,1/adjust,0},{0,0,1}};

            this.bounds=new Rectangle2D.Float(_minX, _minY, _width, _height);

            this.offsetX=_offsetX;
            this.offsetY=_offsetY;
        }else{

            this.bounds=new Rectangle2D.Float(minX, minY, width, height);

            this.offsetX=offsetX;
            this.offsetY=offsetY;
        }
    }

	/**setMatrix if used*/
	@Override
	public final void setMatrix(final float[][] matrix) {}

    @Override
    public final PaintContext createContext(final ColorModel cm,
				   final Rectangle deviceBounds,
				   final Rectangle2D userBounds,
				   final AffineTransform xform,
				   final RenderingHints hints) {

		// A new context is built on each call from the device transform; cm, deviceBounds,
		// userBounds and hints are not passed on.
		return new ShadingPaintContext(this, xform, bounds, inverse);
    }

	/**setTextMatrix if used*/
	@Override
	public final void setTextMatrix(final TextMatrix tm) {}
	
}
