package org.jpedal.conversion;

import org.jpedal.color.PdfColorSpace;

/**
 * Converts colour values of a soft mask group's colour space to RGB values in 0..1.
 */
public class ColorConverter {

    private final PdfColorSpace colorSpace;

    public ColorConverter(final PdfColorSpace colorSpace) {
        this.colorSpace = colorSpace;
    }

    public float[] convert(final float[] values) {
        // The colour space keeps the value set here as its current colour.
        colorSpace.setColor(values);
        final int rgb = colorSpace.getColor().getRGB();
        // Alpha is dropped; 0xFF8000 gives 1, 0.502, 0.
        return new float[]{(rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f};
    }
}
