package org.jpedal.decode;

import java.util.ArrayList;
import java.util.List;

/**
 * One JPEG 2000 packet as a progression iterator hands it out: the layer and the code blocks
 * whose contributions the packet carries.
 */
public final class LiteralStringParser {

    /** quality layer */
    public int index;
    /**
     * CodeBlock objects of every band of the precinct, in band order.
     */
    public final List blocks = new ArrayList();
}
