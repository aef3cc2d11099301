package org.jpedal.inspector;

import java.util.List;

/**
 * The text the syntax highlighter made, with its styled ranges.
 */
final class StyledText {

    private final String text;
    private final List ranges;

    StyledText(final String text, final List ranges) {
        this.text = text;
        // The list is kept as given, and its element type is not checked.
        this.ranges = ranges;
    }

    String getText() {
        return text;
    }

    List getRanges() {
        return ranges;
    }
}
