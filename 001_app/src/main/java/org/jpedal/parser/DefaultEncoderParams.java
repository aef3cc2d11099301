package org.jpedal.parser;

import app.image.format.option.EncoderParams;

/**
 * Default listener of the content-stream decoder, handed on to its image processors.
 */
final class DefaultEncoderParams implements EncoderParams {

    DefaultEncoderParams(final PageDecoder decoder) {
    }
}
