package org.jpedal.pdf.objects;

import org.jpedal.model.objects.PdfKeyPairIterator;

/** The pairs of a dictionary with key and value as strings, starting on the first pair. */
public final class KeyIterator {

    private final PdfKeyPairIterator pairs;

    /**
     * Holds the given pair iterator itself, not a copy, so moving one moves the other.
     */
    KeyIterator(final PdfKeyPairIterator pairs) {
        this.pairs = pairs;
    }

    public boolean hasNext() {
        return pairs.hasMore();
    }

    public void moveNext() {
        pairs.next();
    }

    public String getKey() {
        return pairs.getKey();
    }

    public String getValue() {
        return pairs.getValueAsString();
    }
}
