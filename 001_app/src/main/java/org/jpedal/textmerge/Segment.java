package org.jpedal.textmerge;

/**
 * A run of merged text: its bounding box, its kind, and the positions and words it holds.
 */
final class Segment {

    /**
     * The arrays are stored as given, not copied, so later changes by the caller show here.
     */
    final int[] bounds;
    final int type;
    final int[] positions;
    final String[] words;

    Segment(final int[] bounds, final int type, final int[] positions, final String[] words) {
        this.bounds = bounds;
        this.type = type;
        this.positions = positions;
        this.words = words;
    }

    int getType() {
        return type;
    }

    int[] getPositions() {
        return positions;
    }

    String[] getWords() {
        return words;
    }
}
