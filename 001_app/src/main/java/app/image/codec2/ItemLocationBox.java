/*
 * Collects each item's payload chunks and produces both the location table and the data section
 * after it. write runs first and only reserves zero bytes of the exact table size, remembering
 * where they start. writeData then appends a data box header and all the chunks, records each
 * item's absolute start and each chunk's offset and length, and seeks back to overwrite the
 * reserved bytes. clearFlags must run before write, because it sets the version and field sizes
 * that both the size estimate and the final table use.
 */
package app.image.codec2;

import image.decode.ByteStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ItemLocationBox extends Box {
    /**
     * One Record per item id in first-seen order, each holding its Segment chunks in append order.
     */
    private List chunks;
    private int offsetBase;
    private int offsetSize;
    private int lengthSize;
    private int baseOffsetSize;
    private int indexSize;

    ItemLocationBox() {
        chunks = new ArrayList();
        offsetSize = 4;
        lengthSize = 4;
        baseOffsetSize = 4;
        header = new BoxHeader();
        header.type = 0x696C6F63;
        header.extended = true;
    }

    /**
     * A prefixedSize above 0 makes the chunk get a 4-byte length prefix of that value when
     * written, while 0 leaves it raw; offset is not read here.
     */
    final void addChunkData(int itemId, byte[] data, int offset, int prefixedSize) {
        Record record;
        Segment extent;
        int index = 0;
        while (index < chunks.size() && ((Record) chunks.get(index)).id != itemId) {
            index++;
        }
        // When no record has the id, index equals the old size, so after the add chunks.get(index)
        // is the new record.
        if (index == chunks.size()) {
            record = new Record();
            record.id = itemId;
            record.flags = 0;
            chunks.add(record);
        }
        extent = new Segment();
        extent.data = data;
        if (prefixedSize > 0) {
            extent.length = prefixedSize;
        }
        ((Record) chunks.get(index)).values.add(extent);
    }

    @Override
    final void clearFlags() {
        // The version is 2 when any item id exceeds 65535 (4-byte ids and count), else 1 when any
        // record has non-zero flags, else 0; all four field sizes end up at 4.
        byte b = (byte) 0;
        offsetSize = 0;
        lengthSize = 0;
        baseOffsetSize = 0;
        indexSize = 0;
        Iterator it = chunks.iterator();
        while (it.hasNext()) {
            Record record = (Record) it.next();
            if (record.id > 65535) {
                b = (byte) Math.max(b, (byte) 2);
            }
            if (record.flags != 0) {
                b = (byte) Math.max(b, (byte) 1);
            }
        }
        offsetSize = 4;
        lengthSize = 4;
        baseOffsetSize = 4;
        indexSize = 4;
        header.version = b;
    }

    @Override
    final void write(ByteStore byteStore) {
        int start = header.beginBox(byteStore);
        // remember where the table goes; writeData fills it in later
        offsetBase = byteStore.size;
        // The reserved size mirrors writeData: 2 size bytes plus a 2- or 4-byte count; per record
        // an id, optional flags, 2 reserved bytes, the base offset and a 2-byte extent count; per
        // chunk an optional index plus offset and length. At version 0, one item with two chunks
        // gives 4 + 10 + 16 = 30.
        int size = 2 + (header.version < 2 ? 2 : 4);
        Iterator it = chunks.iterator();
        while (true) {
            int prevSize = size;
            if (it.hasNext()) {
                Record record = (Record) it.next();
                size = prevSize + (header.version < 2 ? 2 : 4);
                size += header.version > 0 ? 2 : 0;
                size += 4 + baseOffsetSize;
                Iterator it2 = record.values.iterator();
                while (true) {
                    int recordSize = size;
                    if (!it2.hasNext()) {
                        break;
                    }
                    it2.next();
                    size = recordSize;
                    if (header.version > 0) {
                        size = recordSize + indexSize;
                    }
                    size += offsetSize + lengthSize;
                }
            } else {
                // writeData overwrites exactly these placeholder bytes, so this size computation
                // and its table layout must stay in step.
                byteStore.writeBytes(new byte[prevSize]);
                header.endBox(byteStore, start);
                return;
            }
        }
    }

    final void writeData(ByteStore byteStore) {
        // Only chunks of records with flags 0 count toward the data box size; a prefixed chunk
        // counts its length plus 4.
        int total = 0;
        Iterator it = chunks.iterator();
        while (it.hasNext()) {
            Record record = (Record) it.next();
            if (record.flags == 0) {
                Iterator it2 = record.values.iterator();
                while (it2.hasNext()) {
                    Segment extent = (Segment) it2.next();
                    if (extent.length > 0) {
                        total += extent.length + 4;
                    } else {
                        total += extent.data.length;
                    }
                }
            }
        }
        // The extra 8 covers the 4-byte size and the 4-byte type written here.
        byteStore.writeInt(total + 8);
        byteStore.writeInt(0x6D646174);
        Iterator it3 = chunks.iterator();
        while (it3.hasNext()) {
            Record record2 = (Record) it3.next();
            // A record's offset is the absolute store position of its first chunk. Each chunk's
            // start is relative to that offset, and end holds the chunk's written length, for
            // example 14 for a 10-byte prefixed chunk.
            record2.offset = (long) byteStore.size;
            Iterator it4 = record2.values.iterator();
            while (it4.hasNext()) {
                Segment extent2 = (Segment) it4.next();
                extent2.start = ((long) byteStore.size) - record2.offset;
                if (extent2.length > 0) {
                    extent2.end = extent2.length + 4;
                    int size = extent2.length;
                    byte[] sizeBytes = new byte[4];
                    // The length prefix is big-endian.
                    sizeBytes[0] = (byte) (size >>> 24);
                    sizeBytes[1] = (byte) (size >> 16);
                    sizeBytes[2] = (byte) (size >> 8);
                    sizeBytes[3] = (byte) (size);
                    byteStore.writeBytes(sizeBytes);
                    byteStore.writeBytes(extent2.data);
                } else {
                    extent2.end = (long) extent2.data.length;
                    byteStore.writeBytes(extent2.data);
                }
            }
        }
        ByteStore byteStore2 = byteStore;
        ItemLocationBox this2 = this;
        // Setting size back to offsetBase makes the writes below overwrite the reserved zeros;
        // restoring oldPos afterwards lets later writes append after the data.
        int oldPos = byteStore2.size;
        byteStore2.size = offsetBase;
        byteStore2.writeByte((offsetSize << 4) | lengthSize);
        byteStore2.writeByte((baseOffsetSize << 4) | indexSize);
        if (this2.header.version < 2) {
            byteStore2.writeShort(chunks.size());
        } else {
            byteStore2.writeInt(chunks.size());
        }
        Iterator it5 = this2.chunks.iterator();
        while (it5.hasNext()) {
            Record record3 = (Record) it5.next();
            if (this2.header.version < 2) {
                byteStore2.writeShort(record3.id);
            } else {
                byteStore2.writeInt(record3.id);
            }
            if (this2.header.version > 0) {
                byteStore2.writeShort(record3.flags);
            }
            // These two zero bytes sit between the flags and the base offset and match the 2
            // reserved bytes counted in write.
            byteStore2.writeShort(0);
            // After clearFlags every size is 4, so offsets and lengths are cast to int and the
            // long branches are not taken.
            if (this2.baseOffsetSize == 4) {
                byteStore2.writeInt((int) record3.offset);
            } else {
                byteStore2.writeLong(record3.offset);
            }
            byteStore2.writeShort(record3.values.size());
            Iterator it6 = record3.values.iterator();
            while (it6.hasNext()) {
                Segment extent3 = (Segment) it6.next();
                if (this2.header.version > 0 && this2.indexSize > 0) {
                    if (this2.indexSize == 4) {
                        byteStore2.writeInt(0);
                    } else {
                        byteStore2.writeLong(0L);
                    }
                }
                if (this2.offsetSize == 4) {
                    byteStore2.writeInt((int) extent3.start);
                } else {
                    byteStore2.writeLong(extent3.start);
                }
                if (this2.lengthSize == 4) {
                    byteStore2.writeInt((int) extent3.end);
                } else {
                    byteStore2.writeLong(extent3.end);
                }
            }
        }
        byteStore2.size = oldPos;
    }
}
