package org.jpedal.color;

/**
 * Base of the colour spaces: holds the current colour as a paint and the colour-space id (the
 * hashed name, such as DeviceGray 1568372915 or DeviceRGB 1785221209).
 */
public class PdfColorSpace implements Cloneable {

    /** current colour; black until a colour is set */
    PdfPaint paint = new PdfColor(0, 0, 0);

    /** number of colour components */
    public int componentCount = 1;

    private int type;

    public final int getId() {
        return type;
    }

    public final void setType(final int type) {
        this.type = type;
    }

    /**
     * Copy kept by q, so colour values set in place later do not reach the saved state.
     */
    public PdfColorSpace copy() {
        try {
            return (PdfColorSpace) clone();
        } catch (final CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public PdfPaint getColor() {
        return paint;
    }

    /**
     * Sets the current colour from a packed RGB value.
     */
    public void setRGB(final int rgb) {
        paint = new PdfColor(rgb);
    }
}
