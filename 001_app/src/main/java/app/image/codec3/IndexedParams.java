/*
 * Settings carrying a single index; the no-argument form stores -1 to mark that no index was
 * given.
 */
package app.image.codec3;

public final class IndexedParams extends CodecParams {
    private final int index;

    public IndexedParams(final int index) {
        this.index = index;
    }

    public IndexedParams() {
        index = -1;
    }

    public final int getIndex() {
        return index;
    }
}
