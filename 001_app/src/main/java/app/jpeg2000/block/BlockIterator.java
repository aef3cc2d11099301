package app.jpeg2000.block;

import org.jpedal.decode.z;

/**
 * Interface for block iteration
 */
public interface BlockIterator {

    /**
     * Returns the next block set
     * @return the next block set, or null if no more
     */
    z nextBlockSet();
}
