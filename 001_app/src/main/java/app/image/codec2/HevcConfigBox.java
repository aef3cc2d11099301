/*
 * Holds the decoder configuration for one HEVC item and writes it as a box: the HevcParams fields
 * packed into bytes, then the parameter units grouped by type. SliceEncoder fills it through
 * BoxTree, replacing the params with setConfig and adding units with addNalUnit.
 */
package app.image.codec2;

import image.decode.ByteStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class HevcConfigBox extends Box {
    private int nalLengthSize;
    private List nalArrays;
    private HevcParams config;

    HevcConfigBox() {
        config = new HevcParams();
        nalLengthSize = 4;
        nalArrays = new ArrayList();
        header = new BoxHeader();
        header.type = 0x68766343;
    }

    @Override
    final void write(ByteStore byteStore) {
        int start = header.beginBox(byteStore);
        HevcParams config = this.config;
        byteStore.writeByte(config.configVersion);
        // Profile byte layout: profileSpace in bits 7-6, tierFlag in bit 5 and profileIdc in bits
        // 4-0, so space 0, tier 0 and idc 1 give 0x01.
        byteStore.writeByte((config.profileIdc & 0x1F) | ((config.tierFlag & 1) << 5) | ((config.profileSpace & 3) << 6));
        byteStore.writeInt(config.compatFlags);
        // constraintBytes is read at indexes 0 to 47, so it needs at least 48 entries.
        for (int i = 0; i < 6; i++) {
            int bits = 0;
            for (int j = 0; j < 8; j++) {
                // Each group of 8 flag bytes is packed into one byte, the first flag in bit 7.
                bits = (bits << 1) & 0xFF;
                if (config.constraintBytes[((i << 3) + j)] != 0) {
                    bits |= 1;
                }
            }
            byteStore.writeByte(bits);
        }
        byteStore.writeByte(config.levelIdc);
        byteStore.writeShort(0xF000);
        byteStore.writeByte(0xFC);
        byteStore.writeByte(0xFC | config.chromaFormat);
        // Bit depths are written as offsets from 8 under a 0xF8 mask, so a depth of 8 writes 0xF8.
        byteStore.writeByte(0xF8 | (config.bitDepthLuma - 8));
        byteStore.writeByte(0xF8 | (config.bitDepthChroma - 8));
        byteStore.writeShort(0);
        // Layer count goes in bits 5-3, nesting in bit 2 and NAL length size minus 1 in bits 1-0;
        // 1 layer, nesting 1 and length size 4 give 0x0F.
        byteStore.writeByte((((config.numTemporalLayers & 7) << 3) | ((config.temporalIdNested & 1) << 2)) | ((this.nalLengthSize - 1) & 3));
        byteStore.writeByte(this.nalArrays.size());
        Iterator it = nalArrays.iterator();
        while (it.hasNext()) {
            Group group = (Group) it.next();
            // Each group writes its type byte, a 2-byte unit count, and then each unit as a 2-byte
            // length followed by its bytes.
            byteStore.writeByte((0 & 0x80) | (group.count & 0x3F));
            byteStore.writeShort(group.items.size());
            Iterator it2 = group.items.iterator();
            while (it2.hasNext()) {
                byte[] unit = (byte[]) it2.next();
                byteStore.writeShort(unit.length);
                byteStore.writeBytes(unit);
            }
        }
        header.endBox(byteStore, start);
    }

    final void setConfig(HevcParams hevcParams) {
        this.config = hevcParams;
    }

    final void addNalUnit(byte[] nal) {
        Group group = new Group();
        group.tag = 0;
        // The type is nal[0] >> 1, the same value SliceEncoder switches on. Every call adds a new
        // one-unit group, so two units of one type make two groups, and nal needs at least one
        // byte.
        group.count = nal[0] >> 1;
        group.items.add(nal);
        nalArrays.add(group);
    }
}
