/*
 * Keeps one media box, crop box and rotation per page, in the order addPage is called. Each box is
 * stored as min x, min y, max x, max y; the crop box is clipped to the media box, and the rotation
 * is brought into 0 to 359. The getters round the stored floats to ints and answer DEFAULT_BOX or
 * rotation 0 for page numbers outside 1 to getPageCount.
 */
package org.jpedal.pdf;

import java.util.ArrayList;
import java.util.List;

/** The media box, crop box (clipped to the media box) and rotation of each page, pages counted from 1. */
public final class PageOffsets {

    /** a US Letter page, for pages not known */
    private static final float[] DEFAULT_BOX = {0, 0, 612, 792};

    /**
     * Parallel lists: index page - 1 in each holds the same page.
     */
    private final List<float[]> mediaBoxes = new ArrayList<>();
    private final List<float[]> cropBoxes = new ArrayList<>();
    private final List<Integer> rotations = new ArrayList<>();

    /** records the next page: boxes as x1 y1 x2 y2 (null for none) and its /Rotate */
    public void addPage(final float[] mediaBox, final float[] cropBox, final int rotation) {
        final float[] media = normalise(mediaBox == null || mediaBox.length < 4 ? DEFAULT_BOX : mediaBox);
        // For example, media 0 0 612 792 and crop -10 -10 700 500 clip to 0 0 612 500; a crop box
        // with no area left falls back to the media box.
        float[] crop = cropBox == null || cropBox.length < 4 ? media : normalise(cropBox);
        crop = new float[]{Math.max(crop[0], media[0]), Math.max(crop[1], media[1]),
                Math.min(crop[2], media[2]), Math.min(crop[3], media[3])};
        if (crop[2] <= crop[0] || crop[3] <= crop[1]) {
            crop = media;
        }
        mediaBoxes.add(media);
        cropBoxes.add(crop);
        // -90 becomes 270 and 450 becomes 90; values that are not multiples of 90 are kept as they
        // are.
        rotations.add(((rotation % 360) + 360) % 360);
    }

    private static float[] normalise(final float[] box) {
        return new float[]{Math.min(box[0], box[2]), Math.min(box[1], box[3]), Math.max(box[0], box[2]), Math.max(box[1], box[3])};
    }

    private float[] box(final List<float[]> boxes, final int page) {
        return page >= 1 && page <= boxes.size() ? boxes.get(page - 1) : DEFAULT_BOX;
    }

    public int getPageCount() {
        return mediaBoxes.size();
    }

    public int getPageWidth(final int page) {
        final float[] crop = box(cropBoxes, page);
        // Width and height are measured on the crop box, so the media box getters can give larger
        // values.
        return Math.round(crop[2] - crop[0]);
    }

    public int getPageHeight(final int page) {
        final float[] crop = box(cropBoxes, page);
        return Math.round(crop[3] - crop[1]);
    }

    public int getCropBoxX(final int page) {
        return Math.round(box(cropBoxes, page)[0]);
    }

    public int getCropBoxY(final int page) {
        return Math.round(box(cropBoxes, page)[1]);
    }

    public int getCropBoxWidth(final int page) {
        return getPageWidth(page);
    }

    public int getCropBoxHeight(final int page) {
        return getPageHeight(page);
    }

    public int getMediaBoxX(final int page) {
        return Math.round(box(mediaBoxes, page)[0]);
    }

    public int getMediaBoxY(final int page) {
        return Math.round(box(mediaBoxes, page)[1]);
    }

    public int getMediaBoxWidth(final int page) {
        final float[] media = box(mediaBoxes, page);
        return Math.round(media[2] - media[0]);
    }

    public int getMediaBoxHeight(final int page) {
        final float[] media = box(mediaBoxes, page);
        return Math.round(media[3] - media[1]);
    }

    public int getRotation(final int page) {
        return page >= 1 && page <= rotations.size() ? rotations.get(page - 1) : 0;
    }

    /** where the coordinates of the pages start: PDF pages have their origin at the bottom left */
    public org.jpedal.n.PageOrigin getOrigin() {
        return org.jpedal.n.PageOrigin.BOTTOM_LEFT;
    }
}
