/*
 * Container for item info entries that writes a child count followed by the children, with
 * clearFlags choosing the width of the count.
 */
package app.image.codec2;

import image.decode.ByteStore;

final class ItemInfoBox extends Box {
    ItemInfoBox() {
        header = new BoxHeader();
        header.type = 0x69696E66;
        header.extended = true;
    }

    @Override
    final void write(ByteStore byteStore) {
        int start = header.beginBox(byteStore);
        int countSize;
        if (header.version > 0) {
            countSize = 4;
        } else {
            countSize = 2;
        }
        if (countSize == 4) {
            byteStore.writeInt(children.size());
        } else {
            byteStore.writeShort(children.size());
        }
        writeChildren(byteStore);
        header.endBox(byteStore, start);
    }

    @Override
    final void clearFlags() {
        // Version 1 with a 4-byte count applies only when there are more than 65535 children; 3
        // children give version 0 and a 2-byte count.
        header.version = (byte) (children.size() > 65535 ? 1 : 0);
    }
}
