package org.jpedal.font.truetype;

import org.jpedal.font.glyph.FontState;

/**
 * The glyph program of a TrueType font.
 */
public class TrueTypeFontState extends FontState {

    /** the font belongs to an XFA form */
    public final boolean isXFA;

    public TrueTypeFontState(final boolean isXFA) {
        this.isXFA = isXFA;
        // fontId keeps XFA fonts apart from plain TrueType ones.
        fontId = isXFA ? "xfa" : "tt";
    }
}
