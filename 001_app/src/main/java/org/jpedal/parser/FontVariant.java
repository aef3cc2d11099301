package org.jpedal.parser;

/**
 * Represents a combination of font family and style.
 */
public final class FontVariant {

    private final FontFamily  family;
    private final FontStyle style;

    /** Build a variant from a family and a style. */
    FontVariant(final FontFamily family, final FontStyle style) {
        this.family = family;
        this.style = style;
    }

    /** Return a readable description for diagnostics. */
    public final String describe() {
        // Gives the two enum constant names joined by a hyphen, for example LiberationSans-Bold.
        return family.toString() + "-" + style;
    }

    /** Return the resource stem for this font. */
    public final String getFontName() {
        return family.fileName;
    }

    /**
     * True when the family's first constructor argument was true.
     */
    public final boolean isCjk() {
        return family.cjk;
    }
}
