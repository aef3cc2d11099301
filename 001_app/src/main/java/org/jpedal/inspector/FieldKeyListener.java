package org.jpedal.inspector;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jpedal.PageViewer;

/**
 * Jumps to the command number in the field, on Enter or when a toolbar button calls
 * keyReleased(null): the number is clamped to the slider's range and set on the slider, whose
 * change listener re-decodes the page up to that command.
 */
final class FieldKeyListener extends KeyAdapter {

    private final JFormattedTextField field;
    private final JSlider slider;

    FieldKeyListener(final SidePanel owner, final PageViewer viewer, final JFormattedTextField field, final JSlider slider) {
        this.field = field;
        this.slider = slider;
    }

    @Override
    public void keyReleased(final KeyEvent e) {
        // A null event comes from a toolbar button and always jumps; of real key events only Enter
        // does.
        if (e != null && e.getKeyCode() != KeyEvent.VK_ENTER) {
            return;
        }
        try {
            field.commitEdit();
        } catch (final ParseException ex) {
            // not a number: jump to the last value the field held
        }
        final Object value = field.getValue();
        // A value that is not a Number counts as 0 before clamping; with a range of 1 to 40, 57
        // becomes 40 and 0 becomes 1.
        final int target = Math.max(slider.getMinimum(), Math.min(slider.getMaximum(), value instanceof Number ? ((Number) value).intValue() : 0));
        // The clamped value is written back so the field shows where the jump went.
        field.setValue(target);
        if (slider.getValue() == target) {
            // setValue fires no change for the same value, so tell the listeners directly
            final ChangeEvent change = new ChangeEvent(slider);
            for (final ChangeListener listener : slider.getChangeListeners()) {
                listener.stateChanged(change);
            }
        } else {
            slider.setValue(target);
        }
    }
}
