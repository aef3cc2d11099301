package org.jpedal.builder;

/**
 * Decoder of the XFA form description of a document.
 */
public interface FormDecoder {
}
