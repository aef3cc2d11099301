package org.jpedal.inspector;

import javax.swing.text.Style;

/**
 * A run of characters of the highlighted text and the style it is drawn in.
 */
final class StyleRange {

    /**
     * Start and length count characters of the highlighted text, not bytes of the object.
     */
    private final int start;
    private final int length;
    private final Style style;

    StyleRange(final int start, final int length, final Style style) {
        this.start = start;
        this.length = length;
        this.style = style;
    }

    int getStart() {
        return start;
    }

    int getLength() {
        return length;
    }

    Style getStyle() {
        return style;
    }
}
