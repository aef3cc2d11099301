package org.jpedal;

import app.image.format.option.EncoderParams;

/**
 * Default listener set by PageDecoder
 */
final class DecodeCallbackAdapter implements EncoderParams {
    /**
     * The decoder argument is not kept, and the class declares no members of its own.
     */
    DecodeCallbackAdapter(PageDecoder decoder) {
    }
}
