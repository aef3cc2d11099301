/*
 * Decoder base built on the given object resolver, with its flagged switch set on.
 */
package org.jpedal.codec;

import org.jpedal.io.ObjectList;

public final class FlaggedFilter extends DecoderBase {

    public FlaggedFilter(final ObjectList resolver) {
        super(resolver);

        flagged = true;
    }
}
