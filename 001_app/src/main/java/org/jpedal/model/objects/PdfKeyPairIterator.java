package org.jpedal.model.objects;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Walks the key/value pairs of a dictionary: the key as a name without its '/', the value as its raw bytes.
 * It starts on the first pair.
 */
public final class PdfKeyPairIterator {

    /**
     * Held, not copied, and read at the same index as values, so both lists must keep the same
     * order and length.
     */
    private final List<byte[]> keys;
    private final List<byte[]> values;
    private int current;

    public PdfKeyPairIterator(final List<byte[]> keys, final List<byte[]> values) {
        this.keys = keys;
        this.values = values;
    }

    public int getCount() {
        return keys.size();
    }

    public boolean hasMore() {
        // reset takes any index, so a negative one also ends the walk.
        return current >= 0 && current < keys.size();
    }

    public String getKey() {
        return new String(keys.get(current), StandardCharsets.ISO_8859_1);
    }

    public byte[] getValue() {
        return values.get(current);
    }

    public String getValueAsString() {
        return new String(values.get(current), StandardCharsets.ISO_8859_1);
    }

    public void next() {
        current++;
    }

    public void reset(final int index) {
        current = index;
    }
}
