/*
 * Holds at most one int per slot of a table of 2^indexBits entries; lookup stores the slot in
 * resultSlot[0] and tells whether that slot already holds value.
 */
package webp.encoder;

final class HashIndex {
    final boolean enabled;
    private int indexBits;
    private int[] table;

    HashIndex(int indexBits) {
        this.indexBits = indexBits;
        this.table = new int[1 << this.indexBits];
        this.enabled = this.indexBits > 0;
    }

    final boolean lookup(int value, int[] resultSlot) {
        if (this.indexBits <= 0) {
            resultSlot[0] = 0;
            return false;
        } else {
            resultSlot[0] = this.hashIndex(value);
            return this.table[resultSlot[0]] == value;
        }
    }

    final void add(int value) {
        if (this.indexBits > 0) {
            this.table[this.hashIndex(value)] = value;
        }

    }

    private int hashIndex(int value) {
        // A multiplicative hash: the top indexBits bits of the 32-bit product pick the slot.
        return value * 506832829 >>> 32 - this.indexBits;
    }
}
