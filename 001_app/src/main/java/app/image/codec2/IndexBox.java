/*
 * A box holding a kind word, a zero word, then the added entries as 32-bit ints, in the order
 * addEntry was called.
 */
package app.image.codec2;

import image.decode.ByteStore;

final class IndexBox extends Box {
    int kind;
    int reserved;
    private int[] entries;

    IndexBox() {
        this.header = new BoxHeader();
        this.header.type = 1718909296;
    }

    final void addEntry(int entry) {
        // Each call allocates an array one longer and copies the old entries, so entries stay in
        // insertion order.
        if (entries == null) {
            entries = new int[1];
            entries[0] = entry;
        } else {
            int[] table = new int[entries.length + 1];
            System.arraycopy(entries, 0, table, 0, entries.length);
            table[entries.length] = entry;
            entries = table;
        }
    }

    @Override
    final void write(ByteStore store) {
        // Children are not written by this override; only the fields below form the body.
        int pos = header.beginBox(store);
        store.writeInt(kind);
        store.writeInt(0);
        // At least one addEntry call must precede write, since entries stays null until then and
        // its length is read here.
        int[] entryArray = entries;
        int size = entryArray.length;
        for (int i=0; i<size; i++) {
            int entry = entryArray[i];
            store.writeInt(entry);
        }
        header.endBox(store, pos);
    }
}
