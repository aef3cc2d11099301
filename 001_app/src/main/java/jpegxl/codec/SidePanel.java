package jpegxl.codec;

import java.awt.Dimension;

/** What a frame header needs of the image header: size, XYB colour, extra channels, animation. */
final class SidePanel {

    final boolean isAnimated;
    private final Dimension size;
    private final boolean xyb;
    private final int extraChannelCount;

    /**
     * The Dimension is stored and returned as the same object, so a caller who changes it changes
     * this header's size.
     */
    SidePanel(final Dimension size, final boolean xyb, final int extraChannelCount, final boolean isAnimated) {
        this.size = size;
        this.xyb = xyb;
        this.extraChannelCount = extraChannelCount;
        this.isAnimated = isAnimated;
    }

    boolean usesXyb() {
        return xyb;
    }

    int getExtraChannelCount() {
        return extraChannelCount;
    }

    Dimension getSize() {
        return size;
    }
}
