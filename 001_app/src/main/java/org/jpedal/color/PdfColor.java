package org.jpedal.color;

import java.awt.Color;

import org.jpedal.objects.TextMatrix;

/**
 * wrapper class for Colors so we can extend Colours and have our own interface
 */
public final class PdfColor extends Color implements PdfPaint {

    public PdfColor(final float red, final float green, final float blue) {
        // Each component is rounded to the nearest 0–255 value, with alpha forced opaque. For
        // example, 0.5 gives (int)(127.5+0.5) = 128.
        super(0xFF000000|(int)((red*255)+0.5f)<<16|(int)((green*255)+0.5f)<<8|(int)((blue*255)+0.5f));
    }

    /**
     * setMatrix if used
     */
    @Override
    public final void setMatrix(final float[][] matrix) {
    }

    public PdfColor(final int red,final int green,final int blue) {
        // The inputs are not masked, so values outside 0–255 spill into the neighbouring channel.
        super(0xFF000000|red<<16|green<<8|blue);
    }

    public PdfColor(final int rgb) {
        super(0xFF000000|rgb);
    }

    @Override
    public final boolean isDirect(){
        return false;
    }

    @Override
    public final boolean isTextured() {
        return false;
    }

    /**
     * setTextMatrix if used
     */
    @Override
    public final void setTextMatrix(final TextMatrix tm) {
    }

}
