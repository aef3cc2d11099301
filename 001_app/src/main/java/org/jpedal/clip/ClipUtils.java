package org.jpedal.clip;

import org.jpedal.parser.RenderSettings;

/**
 * Applies the viewer's rendering options to a render target before a page is drawn.
 */
public final class ClipUtils {

    private ClipUtils() {
    }

    /**
     * Turns antialiasing of the replayed page on or off as the settings say.
     */
    public static void applyState(final RenderTarget target, final RenderSettings options) {
        // Other render targets are left unchanged. The value comes from the static
        // RenderSettings.useAntialias, not from options.
        if (target instanceof RenderContext) {
            ((RenderContext) target).antialias = RenderSettings.useAntialias;
        }
    }
}
