package org.jpedal.clip;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;

import app.image.blend.BlendComposite;

/**
 * Surface and colour-replacement settings shared by the painters.
 */
abstract class RendererBase {

    /** surface painted onto */
    Graphics2D g2;

    /** colour put in place of fill and stroke colours whose grey level is in the range; null for none */
    Color replacementColor;

    /** grey-level range (0-255) of the colours replaced; -1 leaves that end open */
    int replaceStart = -1, replaceEnd = -1;

    /** when set, the paint already on g2 is used instead of the fill and stroke colours */
    RenderTarget delegateTarget;

    /** blend mode (name key id) of what is painted; 0, Normal and Compatible paint over what is there */
    int blend;

    /**
     * Paints what follows with the given alpha over what is there.
     */
    final void applyOpacity(final float alpha) {
        // Every blend mode other than these three goes through the blend composite, even at full
        // alpha.
        if (blend != 0 && blend != 1111314299 && blend != 1987215544) {
            g2.setComposite(new BlendComposite(blend, Math.max(0, alpha)));
        } else if (alpha < 1) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, alpha)));
        }
    }

    /**
     * Whether a colour's grey level falls in the replacement range.
     */
    final boolean matchesColor(final int rgb) {
        // The weights add up to 256, so the shift divides by 256 and white stays 255. Pure red
        // (255, 0, 0) gives 255 * 77 >> 8 = 76. Alpha bits are ignored.
        final int grey = (((rgb >> 16) & 255) * 77 + ((rgb >> 8) & 255) * 151 + (rgb & 255) * 28) >> 8;
        // When both ends are -1, every colour matches.
        return (replaceStart == -1 || grey >= replaceStart) && (replaceEnd == -1 || grey <= replaceEnd);
    }
}
