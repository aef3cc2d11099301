/*
 * Package-private enum of seven constants, MetaHeader through Copy.
 */
package org.jpedal.dct;

enum DecoderState { MetaHeader, Uncompressed, InsertAndCopy, Insert, Distance, StaticDictionary, Copy }
