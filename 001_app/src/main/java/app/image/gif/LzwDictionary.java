/*
 * String table for the GIF LZW encoder, mapping a prefix code and a byte to a code, up to 4096
 * entries. Lookups probe a 9973-slot table in steps of 2039, with -1 as an empty slot; because
 * 9973 is prime and at most 4096 slots fill, probing always reaches an empty one. reset must run
 * before first use, since a new table's slots are 0.
 */
package app.image.gif;

final class LzwDictionary {
    private final byte[] chars = new byte[4096];
    private final short[] prefixes = new short[4096];
    private final short[] hashTable = new short[9973];
    private short nextCode;

    final int add(final short prefix, final byte c) {
        // Once 4096 codes exist nothing is stored and 0xFFFF is returned.
        if (nextCode >= 4096) return 0xFFFF;

        int index = hash(prefix, c);

        while (hashTable[index] != -1) index = (index + 2039) % 9973;

        hashTable[index] = nextCode;
        chars[nextCode] = c;
        prefixes[nextCode] = prefix != -1 ? prefix : (short) 0xFFFF;

        return nextCode++;
    }

    final short find(final short prefix, final byte c) {
        if (prefix == -1) return (short) (c & 0xFF);

        for (int index = hash(prefix, c), code = hashTable[index];
             code != -1;
             index = (index + 2039) % 9973, code = hashTable[index])
            if (prefixes[code] == prefix && chars[code] == c) return (short) code;

        return -1;
    }

    final void reset(final int codeSize) {
        nextCode = 0;

        for (int i = 0; i < 9973; i++) hashTable[i] = -1;

        // Adds the roots plus the clear and end codes, so code size 8 adds 258 entries and the
        // first learned code is 258.
        for (int size = (1 << codeSize) + 2, i = 0; i < size; i++) add((short) -1, (byte) i);
    }

    private static int hash(final short prefix, final byte c) {
        return ((((short) (c << 8)) ^ prefix) & 0xFFFF) % 9973;
    }

}
