/*
 * Records each image passed to addImage while still forwarding it to the base RenderContext. After
 * a pattern stream is decoded, getCapturedImage can then hand back the one image it drew; the
 * count shows whether exactly one arrived.
 */
package org.jpedal.color;

import java.awt.image.BufferedImage;

import org.jpedal.objects.TextMatrix;
import org.jpedal.clip.RenderContext;

/**
 * keeps the image drawn so it can be returned when only one image was drawn
 */
public final class CapturingRenderContext extends RenderContext {

    /**
     * Last image passed to addImage; each later call overwrites it.
     */
    private BufferedImage image;

    /**
     * Number of addImage calls so far, read by getCapturedImage.
     */
    private int count;

    public CapturingRenderContext(final int createScaledVersion, final boolean jp2Scaling, final int extractionMode, final org.jpedal.codec.FontResources pdfFontList) {

        super(0, false, 20, pdfFontList);

    }

    @Override
    public final int addImage(final int type, final BufferedImage image, final TextMatrix currentItem, final boolean colorSpaceConverted, final String imageConvertor, final int pageNumber) {
        this.image = image;
        count ++;

        return super.addImage(type, image, currentItem, colorSpaceConverted, imageConvertor, pageNumber);
    }

    final BufferedImage getCapturedImage() {
       // Returns null when zero images or two or more were drawn, e.g. a stream drawing three
       // images gives null rather than the last one.
       return (count==1) ?image : null;
    }
}
