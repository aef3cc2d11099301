package org.jpedal.dct;

interface Transformer { int transform(BrotliInputStream br, byte[] array, int array_offset, int array_end); }
