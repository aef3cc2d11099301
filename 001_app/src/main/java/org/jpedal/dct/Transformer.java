/*
 * Single-method interface over a BrotliInputStream, a byte array and an offset range, returning an
 * int.
 */
package org.jpedal.dct;

import org.brotli.dec.BrotliInputStream;

interface Transformer { int transform(BrotliInputStream br, byte[] array, int array_offset, int array_end); }
