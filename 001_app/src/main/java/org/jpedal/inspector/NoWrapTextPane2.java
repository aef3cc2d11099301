package org.jpedal.inspector;

import javax.swing.JTextPane;

/**
 * Text pane that keeps its preferred width instead of following the viewport, so text never wraps.
 */
final class NoWrapTextPane2 extends JTextPane {

    NoWrapTextPane2(final XRefTableViewer owner) {
    }

    /**
     * Overrides this to get rid of line wrapping.
     */
    @Override
    public final boolean getScrollableTracksViewportWidth() {
        return false;
    }
}
