/*
 * Holds an image's sample bytes together with its width, height, bits per sample and component
 * count, plus downsampled and alpha flags and a read mode. Every field has a plain getter and
 * setter, so code that reworks the samples updates the same instance instead of building a new
 * one.
 */
package org.jpedal.imaging.data;

/**
 * The samples of an image with their size, bits per sample and component count, changed in place
 * when the image is downsampled.
 */
public final class ImageBuffer {

    private byte[] data;
    private int width, height, depth, componentCount;
    private boolean downsampled, hasAlpha;
    /**
     * Null until setMode is called; the two flags start false.
     */
    private ImageMode mode;

    /**
     * The array is stored as given, not copied, so later writes to it by the caller show through
     * getData.
     */
    public ImageBuffer(final byte[] data, final int width, final int height, final int depth, final int componentCount) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.componentCount = componentCount;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Replacing the array does not change width, height, depth or component count; a caller that
     * changes the sample layout must set those as well so they keep matching the bytes.
     */
    public void setData(final byte[] data) {
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(final int depth) {
        this.depth = depth;
    }

    public int getComponentCount() {
        return componentCount;
    }

    public void setComponentCount(final int componentCount) {
        this.componentCount = componentCount;
    }

    public boolean isDownsampled() {
        return downsampled;
    }

    public void setDownsampled(final boolean downsampled) {
        this.downsampled = downsampled;
    }

    public boolean hasAlpha() {
        return hasAlpha;
    }

    public void setHasAlpha(final boolean hasAlpha) {
        this.hasAlpha = hasAlpha;
    }

    public ImageMode getMode() {
        return mode;
    }

    public void setMode(final ImageMode mode) {
        this.mode = mode;
    }
}
