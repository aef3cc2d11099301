/*
 * Maps each item id to an ordered list of Flag entries, each pointing at a property by 1-based
 * level, and writes them as a box. BoxTree adds entries as properties are created, and
 * PropertyLookup reads them through findReferences. clearFlags chooses the id width and the entry
 * width before write.
 */
package app.image.codec2;

import image.decode.ByteStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ItemReferenceBox extends Box {
    /**
     * Table objects, one per item id in first-seen order; Table.count holds the item id.
     */
    private List references = new ArrayList();

    ItemReferenceBox() {
        header = new BoxHeader();
        header.type = 0x69706D61;
        header.extended = true;
    }

    @Override
    final void write(ByteStore byteStore) {
        int start = header.beginBox(byteStore);
        byteStore.writeInt(references.size());
        Iterator it = references.iterator();
        while (it.hasNext()) {
            Table referenceEntry = (Table) it.next();
            if (header.version <= 0) {
                byteStore.writeShort(referenceEntry.count);
            } else {
                byteStore.writeInt(referenceEntry.count);
            }
            // The number of entries per item is written in a single byte.
            byteStore.writeByte(referenceEntry.entries.size());
            Iterator it2 = referenceEntry.entries.iterator();
            while (it2.hasNext()) {
                Flag flag = (Flag) it2.next();
                if ((header.flags & 1) != 0) {
                    // With flag bit 1 set, each entry takes 2 bytes, with enabled in bit 15 and
                    // the level in the low 15 bits. Otherwise it takes 1 byte with enabled in bit
                    // 7, so level 3 enabled writes 0x83.
                    byteStore.writeShort((flag.level & 0x7FFF) | (flag.enabled ? 32768 : 0));
                } else {
                    byteStore.writeByte((byte) ((flag.level & 0x7F) | (flag.enabled ? 128 : 0)));
                }
            }
        }
        header.endBox(byteStore, start);
    }

    final List findReferences(int itemId) {
        Iterator it = references.iterator();
        while (it.hasNext()) {
            Table referenceEntry = (Table) it.next();
            if (referenceEntry.count == itemId) {
                return referenceEntry.entries;
            }
        }
        // Returns null rather than an empty list when the item has no entries, and findProperty
        // checks for that.
        return null;
    }

    /**
     * Appends to the item's existing Table or creates a new one, keeping entries in call order so
     * that levels stay in the order the properties were added.
     */
    final void addReference(int itemId, Flag flag) {
        int index = 0;
        while (index < references.size()) {
            if (((Table) references.get(index)).count == itemId) {
                break;
            }
            index++;
        }
        if (index == references.size()) {
            Table referenceEntry = new Table();
            referenceEntry.count = itemId;
            references.add(referenceEntry);
        }
        ((Table) references.get(index)).entries.add(flag);
    }

    @Override
    final void clearFlags() {
        int wideIndex = 0;
        Iterator it = references.iterator();
        boolean wideItemIds = false;
        while (it.hasNext()) {
            Table referenceEntry = (Table) it.next();
            if (referenceEntry.count > 65535) {
                wideItemIds = true;
            }
            Iterator it2 = referenceEntry.entries.iterator();
            while (it2.hasNext()) {
                if (((Flag) it2.next()).level > 127) {
                    wideIndex = 1;
                }
            }
        }
        // Version 1 (4-byte item ids) applies when any id exceeds 65535. The header flags become 1
        // when any level exceeds 127, which the 1-byte form cannot hold in 7 bits.
        header.version = wideItemIds ? (byte) 1 : (byte) 0;
        BoxHeader boxHeader = header;
        if (wideIndex != 0) {
            wideIndex = 1;
        }
        boxHeader.flags = wideIndex;
    }
}
