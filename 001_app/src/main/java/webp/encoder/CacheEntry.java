/*
 * Holds a three-int key with a lastUsed value and a parent link; EntryCache links a new entry to
 * an older one with the same key.
 */
package webp.encoder;

final class CacheEntry {
    CacheEntry parent;
    int lastUsed;
    private final int keyA;
    private final int keyB;
    private final int keyC;

    CacheEntry(CacheEntry parent, int lastUsed, int keyA, int keyB, int keyC) {
        this.parent = parent;
        this.lastUsed = lastUsed;
        this.keyA = keyA;
        this.keyB = keyB;
        this.keyC = keyC;
    }

    final boolean matches(int keyA, int keyB, int keyC) {
        return this.keyA == keyA && this.keyB == keyB && this.keyC == keyC;
    }
}
