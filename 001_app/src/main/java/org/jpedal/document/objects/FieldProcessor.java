package org.jpedal.document.objects;

import org.jpedal.codec.FontSource;

/**
 * Completes a field read from the file: the values it inherits along its /Parent chain.
 */
public final class FieldProcessor {

    private static final int PARENT = 1110793845;

    /** the deepest /Parent chain followed, so that a loop of parents ends */
    private static final int MAX_DEPTH = 32;

    public void process(final FormField field, final FontSource reader) {
        String ref = field.getStringValue(PARENT);
        // The nearest parent is read first and setInheritedValues never overwrites. A near value
        // therefore wins over a far one. A loop ends after 32 reads.
        for (int depth = 0; ref != null && depth < MAX_DEPTH; depth++) {
            final FormField parent = new FormField(ref.trim());
            reader.readObject(parent);
            field.setInheritedValues(parent.getInheritedValues());
            ref = parent.getStringValue(PARENT);
        }
        // Set even when the chain was cut at MAX_DEPTH.
        field.setDecoded(true);
    }
}
