/*
 * Encodes one image into HEVC units for a single item and records them in the owner's BoxTree.
 * encode creates the item's config property first and then walks the units from HevcEncoder. The
 * type 33 unit is unescaped and parsed for profile, level, chroma and bit depth values plus the
 * coded size, which become the config params and the size, crop and pixel aspect properties. Types
 * 32 to 34 are stored in the config box, and every other unit goes to the item data with a length
 * prefix.
 */
package app.image.codec2;

import image.decode.ByteStore;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

final class SliceEncoder {
    private int itemId;
    private ImageItemWriter owner;

    SliceEncoder() {
        new ArrayList();
    }

    SliceEncoder(int id, ImageItemWriter imageItemWriter) {
        new ArrayList();
        this.itemId = id;
        this.owner = imageItemWriter;
    }

    final void encode(BufferedImage bufferedImage) {
        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();

        // Rounds each dimension up to a multiple of 8, so 101 becomes 104; the encoder works on
        // the padded size.
        int b16Width = ((width + 7) / 8) << 3;
        int b16Height = ((height + 7) / 8) << 3;

        // Must come before the loop, since appendNalUnit and setHevcConfig look up this config
        // property.
        owner.boxTree.addHevcConfig(itemId);
        Iterator it = HevcEncoder.encode(bufferedImage, b16Width, b16Height).iterator();
        while (it.hasNext()) {
            byte[] nal = (byte[]) it.next();
            if (nal[0] >> 1 == 33) {
                HevcParams params = new HevcParams();
                ByteStore buf = new ByteStore();

                int n = nal.length;
                for (int i = 0; i < n; ++i) {
                    // Each 00 00 03 sequence is replaced by 00 00, dropping the 03, so the parser
                    // sees the raw payload; the stored unit keeps the original bytes.
                    if (i + 2 < n && nal[i] == 0 && nal[i + 1] == 0 && nal[i + 2] == 3) {
                        buf.writeByte((byte) 0x00);
                        buf.writeByte((byte) 0x00);
                        i += 2;
                        continue;
                    }
                    buf.writeByte(nal[i]);
                }
                byte[] rbsp = buf.toByteArray();

                //extract the params
                BitReader reader = new BitReader(rbsp);
                // Skips the 2-byte unit header and a 4-bit field ahead of the sub-layer count.
                reader.readBits(16);
                reader.readBits(4);
                int subLayerCount = reader.readBits(3);
                byte[] profilePresent = new byte[subLayerCount];
                byte[] levelPresent = new byte[subLayerCount];

                params.temporalIdNested = reader.readByte();
                params.profileSpace = reader.readBits(2);
                params.tierFlag = reader.readBits(1);
                params.profileIdc = reader.readBits(5);
                // Two 16-bit reads form the 32-bit flags with the first as the high half, so
                // 0x6000 and 0x0000 give 0x60000000.
                params.compatFlags = reader.readBits(16) << 16 | reader.readBits(16);
                // The next 48 bits are read and discarded, so constraintBytes keeps its value from
                // new HevcParams().
                reader.readBits(16);
                reader.readBits(16);
                reader.readBits(16);
                params.levelIdc = reader.readBits(8);
                for (int j = 0; j < subLayerCount; j++) {
                    profilePresent[j] = reader.readByte();
                    levelPresent[j] = reader.readByte();
                }
                // Per-layer data is read only to advance the reader, according to the present
                // flags read above.
                for (int j = 0; j < subLayerCount; j++) {
                    if (profilePresent[j] != 0) {
                        reader.readBits(8);
                        reader.readBits(32);
                        reader.readBits(16);
                    }
                    if (levelPresent[j] != 0) {
                        reader.readBits(8);
                    }
                }

                //dimensions
                reader.readExpGolomb();
                params.chromaFormat = reader.readExpGolomb();
                // Chroma format 3 carries one extra field, which is read and dropped.
                if (params.chromaFormat == 3) {
                    reader.readByte();
                }
                int x = reader.readExpGolomb();
                int y = reader.readExpGolomb();
                byte flag = reader.readByte();
                // When the window flag is set, each offset counts as 2 pixels, so width 104 with
                // offsets 0 and 2 gives 100.
                if (flag != 0) {
                    int x1 = reader.readExpGolomb();
                    int x2 = reader.readExpGolomb();
                    int y1 = reader.readExpGolomb();
                    int y2 = reader.readExpGolomb();
                    x -= 2 * (x1 + x2);
                    y -= 2 * (y1 + y2);
                }

                //colour params
                params.bitDepthLuma = reader.readExpGolomb() + 8;
                params.bitDepthChroma = reader.readExpGolomb() + 8;

                params.configVersion = 1;
                params.avgFrameRate = 0;
                params.constantFrameRate = 0;
                params.minSpatialSegmentationIdc = 0;
                params.parallelismType = 0;
                params.numTemporalLayers = 1;

                //save dimension
                int savedWidth = x;
                int savedHeight = y;
                int[] dimensions = new int[2];
                dimensions[0] = savedWidth;
                dimensions[1] = savedHeight;

                //save
                owner.boxTree.setHevcConfig(itemId, params);
                // The size property takes the parsed size, not the BufferedImage size.
                owner.boxTree.addImageSize(itemId, dimensions[0], dimensions[1]);

                //crop
                if (width != b16Width || height != b16Height) {
                    owner.boxTree.addCrop(itemId, width, height, b16Width, b16Height);
                }
                if (owner.tileColumns != 1 || owner.tileRows != 1) {
                    owner.boxTree.addPixelAspect(itemId, owner.tileColumns, owner.tileRows);
                }
            }

            // Type 33 also reaches this switch after parsing, so its bytes go into the config box
            // as well.
            switch (nal[0] >> 1) {
                case 32:
                case 33:
                case 34:
                    owner.boxTree.appendNalUnit(itemId, nal);
                    break;
                default:
                    // All other unit types are stored as item data with a 4-byte length prefix.
                    owner.boxTree.appendDataFully(itemId, nal);
                    break;
            }
        }
    }
}
