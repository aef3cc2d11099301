package org.jpedal.utils;

/**
 * Two values handed back together, such as the "is image" and "has stream" flags of the
 * inspector's workers or a pair of delimiter positions.
 */
public final class BooleanPair {

    private final Object first;
    private final Object second;

    private BooleanPair(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Either value may be null; nothing is checked or copied.
     */
    public static BooleanPair of(final Object first, final Object second) {
        return new BooleanPair(first, second);
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }
}
