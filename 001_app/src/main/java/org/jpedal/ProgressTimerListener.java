/*
 * Reads the owning decoder's progress monitor and its percentage, as an int, each time the decode
 * timer fires.
 */
package org.jpedal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jpedal.codec.ProgressValue;

/**
 * Timer callback reading the progress monitor of PageDecoder
 */
final class ProgressTimerListener implements ActionListener {
    private PageDecoder owner;

    ProgressTimerListener(PageDecoder decoder) {
        this.owner = decoder;
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        // The field is read straight from the decoder; PageDecoder only starts the timer when that
        // monitor is non-null.
        final ProgressValue monitor = this.owner.progressMonitor;
        final int val = (int) this.owner.progressMonitor.percentage;
    }
}
