/*
 * Resolves a named pattern into a paint. setColor reads the pattern object through DecoderBase and
 * builds one of three paints: a TransformedTexturePaint for tiling patterns with shear or
 * rotation, a ShadingPaint for other tiling patterns, or a ShadingPatternPaint for shading
 * patterns. The result goes into the inherited paint field. Tiling content is drawn by
 * createRenderContext, which decodes the pattern stream with a fresh PageDecoder into a
 * CapturingRenderContext. Base colour values given with the name are set on the base colour space
 * first and kept in basePaint, which createRenderContext uses as fill and stroke colour.
 * renderImage reads the pattern from the last setColor call, so setColor must run first.
 */
package org.jpedal.color;

import pdfengine.core.graphics.shading.paint.ShadingPatternPaint;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.codec.DecoderBase;
import org.jpedal.objects.TextMatrix;
import org.jpedal.pdf.objects.ObjectReference;
import org.jpedal.objects.pdf.PatternObject;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.parser.PageDecoder;
import org.jpedal.parser.RenderState;
import org.jpedal.utils.MatrixUtils;

/**
 * handle Pattern colorspace
 */
public final class PatternColorSpace extends PdfColorSpace {

    /**
     * Source of the object reader, image cache, stream reading and base matrix used while
     * resolving and drawing patterns.
     */
    private final org.jpedal.codec.FontSource resources;

    /**
     * Pattern resolved by the last setColor call; renderImage and the render context read from it.
     */
    private PatternObject pattern;

    private final PdfColorSpace baseColorSpace;

    /**
     * Colour from the base colour space when setColor was given component values; while null,
     * createRenderContext falls back to the text matrix fill and stroke colours.
     */
    private PdfPaint basePaint;

    public PatternColorSpace(final org.jpedal.codec.FontSource resources, final PdfColorSpace baseColorSpace) {

        this.resources = resources;

        this.baseColorSpace = baseColorSpace;
        this.setType(1146450818);

        // Opaque white stays the paint until setColor picks a pattern.
        paint = new PdfColor(1.0f, 1.0f, 1.0f);
    }

    public final PdfColorSpace getBaseColorSpace() {
        return baseColorSpace;
    }

    /**
     * set pattern or shading object from its name (base colour values follow the name if present)
     */
    @Override
    public final void setColor(final String[] value) {

        // value[0] is the pattern name; any further entries are base colour components.
        final int count =(value.length-1);
        if(count>0) {

            String[] newValue=new String[count];
            // Components are copied in reverse order: for {name, a, b, c}, count is 3 and newValue
            // becomes {c, b, a}.
            for(int jj=0;jj<count;jj++)
                newValue[jj]=value[(count)-jj];

            baseColorSpace.setColor(newValue);
            basePaint = baseColorSpace.getColor();
        }

        // The name selects raw reference bytes from patterns, which are then read into a full
        // PatternObject.
        final byte[] patternRef = patterns.get(value[0]);
        final PatternObject patternObject = new PatternObject(new String(patternRef));
        patternObject.setUnresolvedData(patternRef, 1146450818);
        new DecoderBase(resources.getObjectReader()).readObject(patternObject);
        pattern = patternObject;

		// Decoded content stream, drawn into a tile by the tiling branch.
		byte[] data=pattern.getDecodedStream();

        int patternType=pattern.getInt(1755231159);

        /**
         * handle matrix
         */
        float[][] matrix=MatrixUtils.identity();
        final float[] values=pattern.getFloatArray(1145198201);
        if(values!= null){
            // A six-entry matrix [a b c d e f] becomes the 3x3 form with translation in the bottom
            // row; without one the identity is kept.
            matrix=new float[][]{{values[0],values[1],0},{values[2],values[3],0},{values[4],values[5],1}};
        }


        PdfPaint patternObj=null;

        if (patternType == 1) {// tiling pattern

            final PdfObject shape= pattern;

            AffineTransform patternTransform = new AffineTransform();

            final float[] shapeValues = shape.getFloatArray(1145198201);
            // The same six values also become the AffineTransform used for the shear test; matrix
            // is reassigned with equal values.
            if (shapeValues != null)
                patternTransform = MatrixUtils.toAffineTransform(matrix=new float[][]{{shapeValues[0], shapeValues[1], 0}, {shapeValues[2], shapeValues[3], 0}, {shapeValues[4], shapeValues[5], 1}});

            final org.jpedal.codec.FontResources newResources =resources.getImageCache();

            // Any non-zero off-diagonal term, as from shear or rotation, selects the image-based
            // tile; otherwise ShadingPaint handles the pattern.
            boolean hasShear = patternTransform.getShearX() != 0 || patternTransform.getShearY() != 0;

            int type = BufferedImage.TYPE_INT_ARGB;

            if (hasShear) {

                AffineTransform usePatternTransform = new AffineTransform();
                float[][] useMatrix = MatrixUtils.identity();

                //create rectangle in size
                float[] box = shape.getFloatArray(303185736);
                // Cell size does not depend on corner order: box {2,0,12,20} gives width 10 and
                // height 20.
                float width = Math.abs(box[2] - box[0]);
                float height = Math.abs(box[1] - box[3]);

                GeneralPath path = createPath(box);

                //transform the rectangle
                Shape transformedShape = path.createTransformedShape(usePatternTransform);
                // rect is the cell bounds after usePatternTransform, which is still the identity
                // here, so it equals the box bounds.
                Rectangle2D rect = transformedShape.getBounds2D();

                //and recreate smallest one needed afer transformation

                //
                //Extend bounding rectangle to allow for shear and rotation
                //

                float XStep = shape.getFloatNumber(591672680);
                // Steps beyond ±30000 count as 0, which later makes the tile fall back to the cell
                // size.
                if ((30000 < XStep) || (XStep < -30000))
                    XStep = 0;

                float YStep = shape.getFloatNumber(591672681);
                if ((30000 < YStep) || (YStep < -30000))
                    YStep = 0;

                float tyUse = YStep;
                float txUse = XStep;

                float[] extendedBox = new float[4];
                if (txUse < 0) {
                    // A negative step extends by the cell size plus the step's magnitude, e.g.
                    // width 10 and XStep -4 give 14; a positive step is used as is.
                    extendedBox[2] = width - txUse;
                } else {
                    extendedBox[2] = txUse;
                }

                if (tyUse < 0) {
                    extendedBox[3] = height - tyUse;
                } else {
                    extendedBox[3] = tyUse;
                }

                //create rectangle in size
                path = createPath(extendedBox);

                //transform the rectangle
                transformedShape = path.createTransformedShape(usePatternTransform);
                Rectangle2D freeSpaceRect = transformedShape.getBounds2D();

                // With box {2,0,12,20} and XStep 15, freeSpaceRect spans x 0 to 15 and rect starts
                // at 2, so tileWidth is 0 + 15 - 2 = 13.
                double tileWidth = Math.abs(freeSpaceRect.getX()) + freeSpaceRect.getWidth() - Math.abs(rect.getX());
                double tileHeight = Math.abs(freeSpaceRect.getY()) + freeSpaceRect.getHeight() - Math.abs(rect.getY());

                // A zero step, including one cleared by the ±30000 test, uses the cell's own size.
                if(XStep==0)
                    tileWidth=rect.getWidth();

                if(YStep==0)
                    tileHeight=rect.getHeight();

                //limit tile size
                final int max = 3000;

                if (tileWidth > max)
                    tileWidth = max;

                if (tileHeight > max)
                    tileHeight = max;

                // The image is at least 1x1. When the height is below 1 and the width below 2.5,
                // the width is forced to 1 as well.
                int w = (int) Math.max(tileWidth, 1);
                int h = (int) Math.max(tileHeight, 1);

                if ((tileHeight < 1) && (tileWidth < 2.5))
                    w = 1;

                // The anchor keeps the unrounded tile size at the cell origin, so the texture
                // repeats at that spacing even though the image size was rounded.
                Rectangle2D useSize = new Rectangle2D.Double(rect.getX(), rect.getY(), tileWidth, tileHeight);

                BufferedImage img = new BufferedImage(w, h, type);

                // Shifts content so the cell origin lands at the image's top-left corner, e.g.
                // rect x 2 moves everything by -2.
                useMatrix[2][0] -= rect.getX();
                useMatrix[2][1] -= rect.getY();

                // createRenderContext decodes data before returning; img is filled by the paint
                // call after the Graphics2D is attached.
                CapturingRenderContext newRenderer = createRenderContext(shape, useMatrix, data, newResources);

                final Graphics2D g2 = img.createGraphics();

                newRenderer.setGraphics(g2);
                // An identity page transform, as without one the context flips y and the cell lands
                // outside the image.
                newRenderer.setTransformClip(new AffineTransform(), null);

                newRenderer.paint(null,null);

                //create pattern
                patternObj = new TransformedTexturePaint(img, useSize, matrix);


            } else {
                // Without shear the tile is left to ShadingPaint, which receives the pattern, its
                // stream and this colour space.
                patternObj = new ShadingPaint(shape, data, this, resources.getImageCache());
            }

        } else if (patternType == 2) {// shading pattern

            final PdfObject Pattern = pattern;

            // The shading entry's bytes are read into a separate object under the pattern's own
            // reference, and its colour space array selects cs.
            final PdfArray shadingArray = Pattern.getArray(878474856);

            final PdfObject Shading = new ObjectReference(Pattern.getObjectRef());
            Shading.setUnresolvedData(shadingArray.nextBytes(true), 878474856);
            new DecoderBase(resources.getObjectReader()).readObject(Shading);

            final PdfColorSpace cs = ColorSpaces.getColorSpaceInstance(resources, Shading.getArray(2087749783));

            // The translation of the resources' base matrix, or 0,0 when there is none, is passed
            // on as background.
            final float[] background = new float[]{0, 0};

            if (resources.baseMatrix != null) {
                background[0] = resources.baseMatrix[2][0];
                background[1] = resources.baseMatrix[2][1];
            }

            final RenderState options = new RenderState();
            options.setRenderFlags(true, true, 7, 1, false);

            patternObj = new ShadingPatternPaint(Shading, cs, resources, matrix, background, textMatrix, options);
        }

        //other pattern types leave the current paint unchanged
        if (patternObj != null)
            this.paint = patternObj;
    }

    /**
     * create closed rectangular path from box
     */
	private static GeneralPath createPath(final float[] box) {

        // Traces corners (x0,y0), (x1,y0), (x1,y1), (x0,y1) and back, so box {0,0,10,20} gives a
        // closed 10 by 20 rectangle.
        final GeneralPath path;
        path = new GeneralPath();
        path.moveTo(box[0], box[1]);
        path.lineTo(box[2], box[1]);
        path.lineTo(box[2], box[3]);
        path.lineTo(box[0], box[3]);
        path.lineTo(box[0], box[1]);
        path.closePath();
	    return path;
	}

    /**
     * convert stream to image for Patern colorspace which is based on Pattern data not fixed colorspace
     */
    public final BufferedImage renderImage(final AffineTransform at2) {

        final org.jpedal.codec.FontResources newResources=resources.getImageCache();

		// Reads the stream of the pattern kept by setColor again, under that pattern's cache name.
		final byte[] data=resources.readStream(pattern,true,true,true, false,false, pattern.getCacheName(resources.getObjectReader()));

        final AffineTransform at=new AffineTransform();
        // Concatenating onto a new identity transform copies at2, so at2 itself is not changed.
        at.concatenate(at2);

        // The transform's six terms go into the 3x3 layout used as the text matrix ctm, e.g. a
        // pure 2x scale gives {{2,0,0},{0,2,0},{0,0,1}}.
        final CapturingRenderContext newRenderer = createRenderContext(pattern, new float[][]{{(float)at.getScaleX(),(float)at.getShearY(),0},{(float)at.getShearX(),(float)at.getScaleY(),0},{(float)at.getTranslateX(),(float)at.getTranslateY(),1}}, data, newResources);

        // Null unless the pattern stream drew exactly one image.
        return newRenderer.getCapturedImage();
    }

    /**
     * create new RenderContext
     */
	public final CapturingRenderContext createRenderContext(final PdfObject shapeObj, final float[][] matrix,
                                                          final byte[] data, final org.jpedal.codec.FontResources newResources) {

		// The pattern's own resources, when present, are read into the new decoder so names in its
		// stream resolve.
		final PdfObject Resources = shapeObj.getDictionary(2004251818);
		final PageDecoder newRenderer = new PageDecoder(resources);
		newRenderer.setRenderFlags(false, true,7,0,false);
		newRenderer.setProperty(-8, newResources);

        final CapturingRenderContext newRenderContext = new CapturingRenderContext(0, false, 20, newResources);
		newRenderContext.renderingPattern=true;
		newRenderer.setRenderer(newRenderContext);

	   	if(Resources!=null){
	   		newRenderer.readResources(Resources,true);
	   	}

        final TextMatrix tm = new TextMatrix(0,0);
		newRenderer.setTextMatrix(tm);
        //point to supplied matrix
		if(matrix!=null){
            // A null matrix leaves the ctm the new TextMatrix was built with.
            tm.ctm=matrix;
        }

        // A base colour given with setColor fills and strokes the pattern content; otherwise the
        // current fill and stroke of textMatrix carry over.
        if(basePaint==null)
		    newRenderer.setColorSources(textMatrix.fillColor.getColor(), textMatrix.strokeColor.getColor());
        else
            newRenderer.setColorSources(basePaint, basePaint);

		// Decoding happens before returning, so callers can read the captured image or paint
		// straight away.
		newRenderer.decodeStream(tm,data);

        return newRenderContext;
	}
}
