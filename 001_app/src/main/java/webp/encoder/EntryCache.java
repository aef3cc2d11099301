/*
 * Keeps up to 16 CacheEntry objects in a ring, overwriting the slot after the last one written.
 * find returns the first match in array order, and insert links a new entry to an existing match
 * as its parent.
 */
package webp.encoder;

final class EntryCache {
    private final CacheEntry[] slots = new CacheEntry[16];
    private int nextSlot;

    final CacheEntry find(int keyA, int keyB, int keyC) {
        CacheEntry[] entries;
        int length = (entries = this.slots).length;

        for (int i = 0; i < length; ++i) {
            CacheEntry entry;
            if ((entry = entries[i]) != null && entry.matches(keyA, keyB, keyC)) {
                return entry;
            }
        }

        return null;
    }

    final void insert(int keyA, int keyB, int keyC, int value) {
        CacheEntry[] entries;
        int length = (entries = this.slots).length;

        for (int i = 0; i < length; ++i) {
            CacheEntry entry;
            if ((entry = entries[i]) != null && entry.matches(keyA, keyB, keyC)) {
                // The index advances before the write, so the first insert lands in slot 1 and
                // slot 15 wraps to 0.
                this.nextSlot = this.nextSlot + 1 & 15;
                this.slots[this.nextSlot] = new CacheEntry(entry, value, keyA, keyB, keyC);
                return;
            }
        }

        this.nextSlot = this.nextSlot + 1 & 15;
        this.slots[this.nextSlot] = new CacheEntry(null, value, keyA, keyB, keyC);
    }
}
