/*
 * Describes one item by its id, type and primary mark, and writes it in the layout selected by the
 * version that clearFlags derives.
 */
package app.image.codec2;

import image.decode.ByteStore;

final class ItemInfoEntryBox extends Box {
    int itemId;
    boolean isPrimary;
    int itemType = 0x68766331;

    ItemInfoEntryBox() {
        header = new BoxHeader();
        header.type = 0x696E6665;
        header.extended = true;
    }

    /**
     * The version is 2 when isPrimary is set or itemType is non-zero, 3 when itemId exceeds 65535,
     * and otherwise 0. With the default non-zero itemType, an item with id 70000 gets version 3
     * and a 4-byte id.
     */
    @Override
    final void clearFlags() {
        byte max = (byte) 0;
        if (isPrimary) {
            max = (byte) Math.max(0, (byte) 2);
        }
        if (itemId > 65535) {
            max = (byte) Math.max(max, (byte) 3);
        }
        if (itemType != 0) {
            max = (byte) Math.max(max, (byte) 2);
        }
        header.version = max;
    }

    @Override
    final void write(ByteStore byteStore) {
        int start = header.beginBox(byteStore);
        // Versions 0 and 1 use a layout with no item type field. Versions 2 and 3 share a layout
        // that differs only in the width of the id, and two particular type codes add one or two
        // more strings.
        if (header.version <= 1) {
            byteStore.writeShort(itemId);
            byteStore.writeShort(0);
            byteStore.writeString((String) null);
            byteStore.writeString((String) null);
            byteStore.writeString((String) null);
        }
        if (header.version >= 2) {
            if (header.version == 2) {
                byteStore.writeShort(itemId);
            } else if (header.version == 3) {
                byteStore.writeInt(itemId);
            }
            byteStore.writeShort(0);
            byteStore.writeInt(itemType);
            byteStore.writeString((String) null);
            if (itemType == 0x6D696D65) {
                byteStore.writeString((String) null);
                byteStore.writeString((String) null);
            } else if (itemType == 0x75726920) {
                byteStore.writeString((String) null);
            }
        }
        header.endBox(byteStore, start);
    }
}
