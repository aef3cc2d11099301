package org.jpedal.render;

/**
 * Told how the glyphs of a Type3 font were read: a status message, and the scaling and offset of the
 * decoder that drew them.
 */
public interface GlyphListener {

    /**
     * Every method returns nothing, so implementations only receive these values.
     */
    void setStatus(String status);

    void setScaling(float scaling);

    void setOffset(float offset);
}
