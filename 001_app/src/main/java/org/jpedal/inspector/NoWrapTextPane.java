/*
 * Reporting no width tracking stops line wrapping, so long lines scroll horizontally.
 */
package org.jpedal.inspector;

import javax.swing.JTextPane;

final class NoWrapTextPane extends JTextPane {

    @Override
    public final boolean getScrollableTracksViewportWidth() {
        return false;
    }
}
