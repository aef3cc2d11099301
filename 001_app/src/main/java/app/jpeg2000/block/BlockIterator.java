package app.jpeg2000.block;

import org.jpedal.decode.LiteralStringParser;

/**
 * Interface for block iteration
 */
public interface BlockIterator {

    /**
     * Returns the next block set
     * @return the next block set, or null if no more
     */
    LiteralStringParser nextBlockSet();
}
