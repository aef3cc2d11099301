package org.jpedal.codec;

public final class FlaggedFilter extends DecoderBase {

    public FlaggedFilter(final ObjectList resolver) {
        super(resolver);

        flagged = true;
    }
}
