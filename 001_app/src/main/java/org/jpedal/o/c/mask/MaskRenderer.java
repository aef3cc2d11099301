/*
 * Draws a PDF mask as an image over its box and also renders a form stream into an image. drawMask
 * reads the mask's box and builds an upscaled mask image through MaskImageBuilder. When a soft
 * mask is given, applySoftMask builds a second image and merges the two, either by luminosity
 * (with an optional background colour from getBackgroundRgb) or by alpha. A fully transparent
 * result is swapped for a tiny blank image, then a placement matrix is derived from the current
 * CTM and the image is passed to the render target. Cache entries in the FontSource image cache
 * are keyed on the mask and soft-mask object refs.
 */
package org.jpedal.o.c.mask;

import app.image.AbstractImageWriter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

import org.jpedal.clip.RenderContext;
import org.jpedal.clip.RenderTarget;
import org.jpedal.codec.FontResources;
import org.jpedal.codec.FontSource;
import org.jpedal.color.PdfColorSpace;
import org.jpedal.color.ColorSpaces;
import org.jpedal.color.DefaultColorSpace;
import org.jpedal.conversion.ColorConverter;
import org.jpedal.utils.ErrorLog;
import org.jpedal.objects.TextMatrix;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.objects.pdf.PdfName;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.parser.PageDecoder;
import org.jpedal.parser.StreamViewer;
import org.jpedal.parser.RenderState;
import org.jpedal.parser.image.MaskImageBuilder;

/**
 * draws Mask for image fills and clips<br>
 */
public class MaskRenderer {

    public int[][] values;

    /**
     * convert the PDF mask to a BufferedImage and draw over area<br>
     * <br>
     * if applies, perform complex colour conversion
     */
    public static void drawMask(final PdfObject mask, final String id,
                                final PdfObject SMask, final TextMatrix current,
                                final RenderTarget renderer, final FontSource fontSource,
                                final RenderState render1, final int displaySize,
                                final float TR, final StreamViewer renderFlags,
                                final boolean errorTracking, final int alpha) {

        BufferedImage image;

        /**
         * get right size
         */
        final float[] bbox = mask.getFloatArray(303185736);

        // Box values are truncated toward zero, so 10.9 becomes 10; only x and y are clamped
        // below, while width and height are used as read.
        int x = (int) bbox[0];
        int y = (int) bbox[1];
        final int width = (int) bbox[2];
        final int height = (int) bbox[3];

        /**
         * mask scaling, can be disabled with org.jpedal.upscaleMasks
         */
        float scale = 4;

        // The default upscale of 4 stays when the property is absent or equals "true" in any case;
        // any other value drops it to 1.
        String upscale = System.getProperty("org.jpedal.upscaleMasks");

        if (upscale != null && !"true".equalsIgnoreCase(upscale)) {
            scale = 1;
        }
        // Negative origins are clamped so the mask image and the placement below start from a
        // non-negative corner.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        final FontResources masks = fontSource.getImageCache();
        String suffix = "";

        if (SMask != null) {
            suffix = "_" + SMask.getObjectRef();
        }

        // Adding the soft mask ref keeps the same mask combined with different soft masks in
        // separate cache entries, e.g. Mask_12 0 R versus Mask_12 0 R_15 0 R.
        final String ref = "Mask_" + mask.getObjectRef() + suffix;

        // A cached key whose image comes back null is rebuilt here and stored with its image; the
        // else branch builds fresh and stores only the key.
        if (masks.isCached(ref + ".jpl")) {
            image = masks.getImage(ref);

            if (image == null) {
                // Error tracking is passed through only when there is no soft mask; the soft-mask
                // path always builds with it off.
                image = MaskImageBuilder.createMaskImage(mask, x, width, y, height, fontSource, render1, renderFlags, displaySize, TR, SMask == null && errorTracking, scale, current);

                /**
                 * combine Smask and creates a BufferdImage (blank if smask)
                 */
                if (SMask != null) {
                    image = applySoftMask(SMask, current, fontSource, render1, renderFlags, displaySize, TR, x, y, width, height, scale, image);
                }

                /**
                 * convert fully transparent to empty image
                 */
                if (isTransparent(image)) {
                    // The blank replacement is (int)(1.5 + scale) pixels square, 5x5 at scale 4
                    // and 2x2 at scale 1, so dividing by scale below still gives w and h of at
                    // least 1.
                    image = new BufferedImage((int) (1.5f + scale), (int) (1.5f + scale), BufferedImage.TYPE_INT_ARGB);
                }

                //store in cache
                masks.storeImage(ref, image, false);
            }

        } else {
            image = MaskImageBuilder.createMaskImage(mask, x, width, y, height, fontSource, render1, renderFlags, displaySize, TR, SMask == null && errorTracking, scale, current);

            /**
             * combine Smask and creates a BufferdImage (blank if smask)
             */
            if (SMask != null) {
                image = applySoftMask(SMask, current, fontSource, render1, renderFlags, displaySize, TR, x, y, width, height, scale, image);
            }

            /**
             * convert fully transparent to empty image
             */
            if (isTransparent(image)) {
                image = new BufferedImage((int) (1.5f + scale * 1), (int) (1.5f + scale * 1), BufferedImage.TYPE_INT_ARGB);
            }

            /**
             * allows quicker conversion of image as reuse
             */
            masks.storeImage(ref, null, false);
        }

        // w and h are the image size in unscaled units, e.g. a 400x200 image at scale 4 gives
        // 100x50; they act as divisors for the repeat counts.
        int w = (int) (image.getWidth() / scale), h = (int) (image.getHeight() / scale);
        boolean resetRenderer = false;

        /**
         * draw the mask over box - assume alignment matches
         */
        final TextMatrix imagePosition;

        /**
         * handle alpha itself as renderer already shaped
         */
        if (SMask == null && current.getAlpha(2) < 1) {
            resetRenderer = true;

            imagePosition = new TextMatrix();
            imagePosition.setAlpha(2, current.getAlpha(2));
            imagePosition.setAlpha(1, current.getAlpha(1));

            //reset alpha for mask calculation
            renderer.setAlpha(1, current.getAlpha(1), 1111314299);
            renderer.setAlpha(2, current.getAlpha(2), alpha);
        } else {
            // ctm is replaced by a fresh array below, so the matrix steps that follow never write
            // into current.ctm.
            imagePosition = new TextMatrix(current);
        }

        // The blend mode is set to the passed alpha only for the addImage call and restored right
        // after it.
        int old = imagePosition.getBlendMode();
        imagePosition.setBlendMode(alpha);

        imagePosition.ctm = new float[][]{{w * 1, 0, 0}, {0, h * 1, 0}, {0, 0, 1}};

        /**
         * adjust Y to show correctly
         */
        imagePosition.x = x;

        // The origin keeps y when it lies below height, otherwise it is moved down by one image
        // height.
        if (y < height) {
            imagePosition.y = y;
        } else {
            imagePosition.y = y - h;
        }

        // Repeat counts use truncating integer division, e.g. width 300, x 100, w 50 gives 200 /
        // 50 = 4.
        int xRep = Math.abs(width - x) / w;

        int yRep = Math.abs(height - y) / h;

        //step 1 - offset into position
        imagePosition.ctm[2][0] = imagePosition.x * current.ctm[0][0] + current.ctm[2][0];
        imagePosition.ctm[2][1] = imagePosition.y * current.ctm[1][1] + current.ctm[2][1];

        //step 2 a) x scale value
        imagePosition.ctm[0][0] = imagePosition.ctm[0][0] * current.ctm[0][0];

        //step 2 b) y scale value
        imagePosition.ctm[1][1] = -imagePosition.ctm[1][1] * current.ctm[1][1];

        //step 3 a) adjust scale for multiple repeats
        imagePosition.ctm[0][0] = imagePosition.ctm[0][0] * xRep;
        imagePosition.ctm[1][1] = imagePosition.ctm[1][1] * yRep;

        //step 3 b) adjust y so it is bottom up
        imagePosition.ctm[2][1] -= imagePosition.ctm[1][1];

        // x and y mirror the final translation so the renderer sees the same position in both
        // places.
        imagePosition.x = imagePosition.ctm[2][0];
        imagePosition.y = imagePosition.ctm[2][1];

        renderer.addImage(render1.getOffset(), image, imagePosition, false, id, -1);
        imagePosition.setBlendMode(old);

        if (resetRenderer) {
            //alpha - handle - and reset alpha for mask calculation
            renderer.setAlpha(1, current.getAlpha(1), current.getBlendMode());
            renderer.setAlpha(2, current.getAlpha(2), current.getBlendMode());
        }
    }

    /**
     * Returns true only when the colour model has alpha and every pixel has zero alpha; images
     * without alpha count as opaque, and an image with no pixels counts as transparent.
     */
    private static boolean isTransparent(final BufferedImage image) {

        /**
         * check for fully transparent
         */
        if (!image.getColorModel().hasAlpha()) {
            return false;
        }
        final WritableRaster ras = image.getRaster();

        int alpha;
        final DataBuffer buffer = ras.getDataBuffer();

        if (buffer instanceof DataBufferInt) {

            /**
             * most common so treat individually for speed
             */
            final DataBufferInt dint = (DataBufferInt) buffer;

            final int[] pixels = dint.getData();
            for (final int pixel : pixels) {
                // The arithmetic shift leaves a negative value for alpha 128 and above, but any
                // non-zero alpha still gives a non-zero result.
                alpha = pixel >> 24;
                if (alpha != 0) {
                    return false;
                }
            }

        } else {
            final int w = image.getWidth();
            final int h = image.getHeight();
            int i, ii;
            for (i = 0; i < h; i++) {
                for (ii = 0; ii < w; ii++) {
                    // getRGB converts each pixel to default ARGB, so the same top-byte test works
                    // for any raster layout.
                    alpha = (image.getRGB(ii, i) >> 24);
                    if (alpha != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds the soft mask image with the same box and scale as the main image, then returns a
     * combined image.
     */
    private static BufferedImage applySoftMask(final PdfObject SMask,
                                               final TextMatrix current, final FontSource fontSource,
                                               final RenderState state, final StreamViewer renderFlags,
                                               final int displaySize, final float TR, final int x,
                                               final int y, final int width, final int height,
                                               final float scaling, BufferedImage image) {

        //create smask image draw to equivalent smask image, and replace alpha value in main image
        final BufferedImage SMaskImage = MaskImageBuilder.createMaskImage(SMask, x, width, y, height, fontSource, state, renderFlags, displaySize, TR, false, scaling, current);
        final BufferedImage finalImage;

        // The colour space comes from the soft mask dictionary; it is resolved before a converter
        // is made from it.
        final PdfObject CSobj = current.softMask.getDictionary(9250);
        ColorConverter cs = null;
        if (CSobj != null) {
            final PdfName csName = new PdfName(CSobj.getObjectRef());
            fontSource.resolveObject(csName);
            cs = AbstractImageWriter.createConverter(csName, fontSource);
        }
        // This constant chooses the luminosity merge; any other value takes the alpha merge.
        if (current.softMask.getConstant(35) == -2139971891) {

            final float[] bgArray = current.softMask.getFloatArray(4627);
            final int rgb;

            final int[] decodeArray;
            if (cs != null) {
                // Lookup table mapping each byte level through the converter, e.g. entry 255 is
                // 255 times the first output component for input 1.0.
                decodeArray = new int[256];
                float[] vals;
                for (int i = 0; i < 256; i++) {

                    vals = cs.convert(new float[]{i / (float) 255});
                    decodeArray[i] = (int) (255 * vals[0]);

                }
            } else {
                decodeArray = null;
            }
            // A background colour array turns on the background option of the luminosity merge
            // with its packed RGB value.
            if (bgArray != null) {
                rgb = getBackgroundRgb(current, fontSource, bgArray);

                finalImage = DecodeParms.combineLuminosity(image, SMaskImage, decodeArray, true, rgb);

            } else {
                finalImage = DecodeParms.combineLuminosity(image, SMaskImage, decodeArray, false, 0);
            }
        } else {
            //convert using colorspace
            finalImage = DecodeParms.combineAlpha(image, SMaskImage, cs);
        }

        // The soft mask image is no longer needed once merged, so its resources are released.
        if (SMaskImage != null) {
            SMaskImage.flush();
        }
        return finalImage;
    }

    /**
     * Packs the soft mask background colour as an ARGB int, using DeviceRGB unless the soft mask's
     * group names a non-empty colour space array.
     */
    public static int getBackgroundRgb(final TextMatrix current,
                                          final FontSource fontSource, final float[] bgArray) {

        /**
         * assume DeviceRGB
         */
        PdfColorSpace cs = new DefaultColorSpace();

        //check group object for colorspace
        final PdfObject group = current.softMask.getDictionary(23);

        if (group != null) {

            final PdfObject GroupCS = group.getDictionary(1111442775);
            if (GroupCS != null) {
                fontSource.readObject(GroupCS);
                final PdfArray ColorSpacesValues = GroupCS.getArray(2087749783);
                if (ColorSpacesValues != null && ColorSpacesValues.size() > 0) {
                    cs = ColorSpaces.getColorSpaceInstance(fontSource, ColorSpacesValues);
                }
            }
        }

        cs.setColor(bgArray);
        return cs.getColor().getRGB();
    }

    /**
     * draw the Form into the BufferedImage
     */
    public static BufferedImage renderForm(final PdfObject form, final int y, final int width, final int x,
                                           final FontSource fontSource, final int disSize, final float TR) {

        // Reads the form's content stream, using a cache name taken from the image cache.
        final byte[] details = fontSource.readStream(form, true, true, false, false, false, form.getCacheName(fontSource.getImageCache()));

        final FontResources cachedFontRenderers = fontSource.getImageCache();

        // A separate RenderContext and PageDecoder are used, so the form's drawing goes only into
        // the returned image.
        final RenderContext renderer = new RenderContext(0, false, 20, cachedFontRenderers);
        renderer.setLabel("FM_" + form.getObjectRef());

        PageDecoder decode_pdf = new PageDecoder(fontSource);
        decode_pdf.setRenderFlags(true, true, 3, 65, false);
        decode_pdf.setProperty(-8, cachedFontRenderers);
        decode_pdf.setDisplaySize(disSize);

        decode_pdf.setTransparency(TR);
        decode_pdf.setRenderer(renderer);

        //see if BBox
        try {
            final PdfObject bbox = form.getDictionary(2004251818);
            // Resources are read only when this dictionary exists; any exception is logged and
            // decoding continues.
            if (bbox != null) {
                decode_pdf.readResources(bbox, false);
            }
        } catch (final Exception e) {
            ErrorLog.log("Exception: " + e.getMessage());
        }

        // With no stream data nothing is decoded and the returned image stays blank.
        if (details != null) {
            decode_pdf.decodeStream(details, false, false);
        }

        /**
         * workout size and scaling of image and make sure not too large
         */
        int imageWidth = width, imageHeight = x;

        if (y > x) {
            imageHeight = y - x;
        }

        float scaling = 4f;

        //initial check
        while (scaling * imageWidth > 4000) {
            scaling = scaling / 2;
        }

        final BufferedImage image =
                new BufferedImage((int) (imageWidth * scaling),
                        (int) (imageHeight * scaling), BufferedImage.TYPE_INT_ARGB);

        //flip
        final Graphics2D mask_g2 = image.createGraphics();
        // The translate and flip map PDF bottom-up coordinates onto the image's top-down rows; the
        // scale after it multiplies drawing units by scaling.
        mask_g2.translate(0, imageHeight * scaling);
        mask_g2.scale(1.0, -1.0);

        //apply scaling
        mask_g2.scale(scaling, scaling);

        /**
         * draw on image
         */
        renderer.setGraphics(mask_g2);
        // The graphics must be set before paint so the decoded commands draw into the image.
        renderer.paint(null, null);

        return image;
    }
}
