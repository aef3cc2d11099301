package org.jpedal.codec;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings shared by everything that decodes one document: the options switched on, by key id.
 */
public final class DecoderContext {

    /** the options switched on */
    public static final class Options {

        /**
         * Unordered. Setting a key twice has no further effect. There is no locking.
         */
        private final Set<Integer> options = new HashSet<>();

        public void setOption(final int key) {
            options.add(key);
        }

        public boolean isSet(final int key) {
            return options.contains(key);
        }
    }

    private final Options options = new Options();

    public Options getOptions() {
        return options;
    }
}
