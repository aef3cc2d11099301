package org.jpedal.parser;

/**
 * This class keeps state for token reading
 */
final class TokenState {
    /**
     * Scratch state for one nextToken call. The parser argument is not kept.
     */
    int start, end;
    int current;
    boolean inDelimited;

    TokenState(final ContentParser parser) {
    }
}
