package org.jpedal.font.glyph;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The glyphs of a Type3 font, by char code.
 */
public final class Type3State extends FontState {

    private final Map<Integer, Type3Glyph> type3Glyphs = new HashMap<>();

    /**
     * Maps each char code of the set to the glyph.
     */
    @Override
    public void addGlyph(final Set codes, final Type3Glyph glyph) {
        // A null set maps nothing. A code already mapped is replaced by the later glyph.
        // Non-Integer elements throw ClassCastException.
        if (codes != null) {
            for (final Object code : codes) {
                type3Glyphs.put((Integer) code, glyph);
            }
        }
    }

    /**
     * @return the glyph of a char code, or null
     */
    public Type3Glyph getType3Glyph(final int code) {
        return type3Glyphs.get(code);
    }
}
