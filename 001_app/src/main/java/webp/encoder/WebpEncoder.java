/*
 * Encodes a BufferedImage as a lossy WebP file holding one VP8 key frame. encode turns the pixels
 * into signed Y, U and V planes. encodeFrame writes a header that gives every macroblock DC
 * prediction, then codes each macroblock's residuals into one token partition, and encode wraps
 * the result in RIFF. leftColumn and topRow carry reconstructed neighbours between macroblocks, so
 * macroblocks must be coded in raster order.
 */
package webp.encoder;

import app.image.AbstractImageWriter;
import image.decode.LittleEndianWriter;
import image.decode.PixelReader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class WebpEncoder {

    private BlockTransform coder;
    /**
     * For each plane, the reconstructed right column of the macroblock just coded (16 luma and 8
     * chroma entries).
     */
    private byte[][] leftColumn;
    /**
     * For each plane, the reconstructed bottom row across the full width; from the current column
     * rightwards it still holds the previous macroblock row.
     */
    private byte[][] topRow;
    /**
     * Shared zigzag output; each reordered block must be written before the next zigzag call
     * overwrites it.
     */
    private final int[] scratch = new int[16];

    /**
     * param is written as the 7-bit quantizer index and is passed to every quantize call; the
     * finished file reaches stream in one write.
     */
    public static void encode(BufferedImage image, OutputStream stream, int param) throws IOException {
        WebpEncoder encoder = new WebpEncoder();

        int openGLType;
        int width = image.getWidth();
        int height = image.getHeight();
        int channelSize = width * height;
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[][] data = {
                new byte[channelSize],
                new byte[chromaHeight * chromaWidth],
                new byte[chromaHeight * chromaWidth]
        };
        PixelReader pixels = AbstractImageWriter.getPixelReader(image);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                openGLType = pixels.getPixel(x, y);
                int r = (openGLType >> 16) & 0xFF;
                int g = (openGLType >> 8) & 0xFF;
                int b = openGLType & 0xFF;
                // Studio-range luma shifted down by 128, e.g. white gives 219 + 16 - 128 = 107.
                data[0][y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16 - 128);
            }
        }

        // Chroma takes the top-left pixel of each 2x2 cell; grey gives 0, so the values are
        // already zero-centred.
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                int rgb = pixels.getPixel(x, y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                int offset = (y / 2) * chromaWidth + x / 2;
                data[1][offset] = (byte) ((-38 * r - 74 * g + 112 * b + 128) >> 8);
                data[2][offset] = (byte) ((112 * r - 94 * g - 18 * b + 128) >> 8);
            }
        }

        Frame frame = new Frame(width, height, data, PlaneLayout.DEFAULT);

        int size = Math.max(512, image.getWidth() * image.getHeight() * 3);
        ByteOutput output = new ByteOutput(new byte[size]);
        encoder.encodeFrame(frame, output, param);

        // the chunk payload is padded to an even length
        int position = output.position();
        byte[] buffer = new byte[position % 2 != 0 ? position + 1 : position];
        System.arraycopy(output.buffer, 0, buffer, 0, buffer.length);

        // The 20 extra bytes hold the RIFF tag, RIFF size, WEBP tag, VP8 chunk tag and chunk size,
        // four bytes each.
        byte[] byteBuffer = new byte[buffer.length + 20];
        LittleEndianWriter bufferWriter = new LittleEndianWriter(byteBuffer);
        bufferWriter.write("RIFF".getBytes());
        bufferWriter.writeInt(byteBuffer.length - 8);
        bufferWriter.write("WEBP".getBytes());
        bufferWriter.write("VP8 ".getBytes());
        bufferWriter.writeInt(buffer.length);
        bufferWriter.write(buffer);
        stream.write(byteBuffer);
    }

    private WebpEncoder() {
    }

    private void encodeFrame(Frame frame, ByteOutput output, int quality) {
        // + binds tighter than >>, so counts round up, e.g. width 100 gives 115 >> 4 = 7 columns.
        int mbCols = frame.width + 15 >> 4;
        int mbRows = frame.height + 15 >> 4;
        this.coder = new BlockTransform(mbCols);
        this.leftColumn = new byte[][]{new byte[16], new byte[8], new byte[8]};
        this.topRow = new byte[][]{new byte[mbCols << 4], new byte[mbCols << 3], new byte[mbCols << 3]};
        fillBorders(this.leftColumn, (byte) -127);
        fillBorders(this.topRow, (byte) 127);

        // reconstruction buffer for a single macroblock
        PlaneLayout layout = PlaneLayout.DEFAULT;
        // Each layout component adds its subsampled 16x16 area to its target plane, e.g. shifts 1
        // and 1 add 64 bytes; empty planes are dropped.
        int[] planeSizes = new int[3];
        for (int i = 0; i < 3; i++) {
            planeSizes[layout.planeIndex[i]] += (16 >> layout.shiftX[i]) * (16 >> layout.shiftY[i]);
        }
        int planeCount = 0;
        for (int i = 0; i < 3; i++) {
            planeCount += planeSizes[i] != 0 ? 1 : 0;
        }
        byte[][] mbPlanes = new byte[planeCount][];
        int plane = 0;
        for (int i = 0; i < 3; i++) {
            if (planeSizes[i] != 0) {
                mbPlanes[plane++] = new byte[planeSizes[i]];
            }
        }
        // Reused for every macroblock; later code reads it as 16-byte luma rows and 8-byte chroma
        // rows.
        Frame macroblock = new Frame(16, 16, mbPlanes, layout);

        // frame tag placeholder, start code and dimensions
        output.writeBytes(new byte[]{0, 0, 0});
        // 0x9D 0x01 0x2A, the VP8 key-frame start code.
        output.writeByte((byte) -99);
        output.writeByte((byte) 1);
        output.writeByte((byte) 42);
        output.writeShort((short) frame.width);
        output.writeShort((short) frame.height);
        // The first partition size counts from here, after the tag, start code and dimensions.
        int headerStart = output.position();

        // frame header fields
        BoolEncoder header = new BoolEncoder(output);
        // Colour space, clamping type, segmentation and filter type, all zero.
        header.write(128, 0);
        header.write(128, 0);
        header.write(128, 0);
        header.write(128, 0);
        // Loop filter level 1 in 6 bits, then sharpness 0 in 3 bits.
        writeLiteral(header, 1, 6);
        writeLiteral(header, 0, 3);
        // No loop-filter deltas, then 0 in 2 bits for one token partition.
        header.write(128, 0);
        writeLiteral(header, 0, 2);
        // Only the low 7 bits of quality are sent, so it must lie in 0..127.
        writeLiteral(header, quality, 7);
        // Five zero flags for no quantizer deltas, then a zero refresh-entropy flag.
        header.write(128, 0);
        header.write(128, 0);
        header.write(128, 0);
        header.write(128, 0);
        header.write(128, 0);
        header.write(128, 0);
        // A 0 at each update probability keeps every default token probability.
        for (int[][][] blockType : Vp8Tables.COEFF_UPDATE_PROBS) {
            for (int[][] band : blockType) {
                for (int[] context : band) {
                    for (int probability : context) {
                        header.write(probability, 0);
                    }
                }
            }
        }
        // No skip flag, so every macroblock carries tokens.
        header.write(128, 0);

        // intra modes for each macroblock
        for (int mbY = 0; mbY < mbRows; mbY++) {
            for (int mbX = 0; mbX < mbCols; mbX++) {
                // Bits 1, 0, 0 walk the key-frame luma mode tree to DC prediction; 0 at 142 picks
                // DC chroma.
                header.write(145, 1);
                header.write(156, 0);
                header.write(163, 0);
                header.write(142, 0);
            }
        }
        header.flush();
        int partitionSize = output.position() - headerStart;

        // Tokens follow the first partition directly in the same output.
        BoolEncoder tokens = new BoolEncoder(output);
        for (int mbY = 0; mbY < mbRows; mbY++) {
            fillBorders(this.leftColumn, (byte) -127);
            for (int mbX = 0; mbX < mbCols; mbX++) {
                int lumaX = mbX << 4;
                int lumaY = mbY << 4;
                // One DC value is subtracted from every pixel of the macroblock.
                byte lumaPred = predictLumaDc(lumaX, lumaY);
                int[][] lumaBlocks = new int[16][16];
                for (int i = 0; i < lumaBlocks.length; i++) {
                    int[] block = lumaBlocks[i];
                    // Sub-block i sits at ((i & 3) × 4, (i >> 2) × 4), e.g. i = 6 gives x 8, y 4.
                    int subX = (i & 3) << 2;
                    int subY = i & ~3;
                    loadBlock(frame.planes[0], frame.stride(0), frame.planeHeight(0),
                            lumaX + subX, lumaY + subY, block, lumaPred);
                    BlockTransform.forwardDct(block);
                }

                int[] dc = new int[lumaBlocks.length];
                for (int i = 0; i < lumaBlocks.length; i++) {
                    dc[i] = lumaBlocks[i][0];
                }

                // forward Walsh-Hadamard transform of the DC coefficients
                for (int i = 0; i < 16; i += 4) {
                    int sum02 = dc[i] + dc[i + 2] << 2;
                    int sum13 = dc[i + 1] + dc[i + 3] << 2;
                    int diff13 = dc[i + 1] - dc[i + 3] << 2;
                    int diff02 = dc[i] - dc[i + 2] << 2;
                    dc[i] = sum02 + sum13 + (sum02 != 0 ? 1 : 0);
                    dc[i + 1] = diff02 + diff13;
                    dc[i + 2] = diff02 - diff13;
                    dc[i + 3] = sum02 - sum13;
                }
                for (int i = 0; i < 4; i++) {
                    int sum08 = dc[i] + dc[i + 8];
                    int sum412 = dc[i + 4] + dc[i + 12];
                    int diff412 = dc[i + 4] - dc[i + 12];
                    int diff08 = dc[i] - dc[i + 8];
                    int out0 = sum08 + sum412;
                    int out1 = diff08 + diff412;
                    int out2 = diff08 - diff412;
                    int out3 = sum08 - sum412;
                    // Negatives gain 1 before (x + 3) >> 3, so -20 gives -2 and 20 gives 2,
                    // keeping the division by 8 symmetric.
                    int rounded0 = out0 + (out0 < 0 ? 1 : 0);
                    int rounded1 = out1 + (out1 < 0 ? 1 : 0);
                    int rounded2 = out2 + (out2 < 0 ? 1 : 0);
                    int rounded3 = out3 + (out3 < 0 ? 1 : 0);
                    dc[i] = rounded0 + 3 >> 3;
                    dc[i + 4] = rounded1 + 3 >> 3;
                    dc[i + 8] = rounded2 + 3 >> 3;
                    dc[i + 12] = rounded3 + 3 >> 3;
                }
                // Quantized in place; these same values are dequantized below, so reconstruction
                // uses what the stream holds.
                BlockTransform.quantizeY2(dc, quality);
                this.coder.writeY2Block(tokens, zigzag(dc, this.scratch), mbX);

                for (int i = 0; i < 16; i++) {
                    BlockTransform.quantizeY(lumaBlocks[i], quality);
                    this.coder.writeLumaBlock(tokens, zigzag(lumaBlocks[i], this.scratch), mbX, i & 3, i >> 2);
                }

                // inverse Walsh-Hadamard transform for reconstruction
                BlockTransform.dequantizeY2(dc, quality);
                // Columns first, then rows, the reverse of the forward pass.
                for (int i = 0; i < 4; i++) {
                    int sum012 = dc[i] + dc[i + 12];
                    int sum48 = dc[i + 4] + dc[i + 8];
                    int diff48 = dc[i + 4] - dc[i + 8];
                    int diff012 = dc[i] - dc[i + 12];
                    dc[i] = sum012 + sum48;
                    dc[i + 4] = diff48 + diff012;
                    dc[i + 8] = sum012 - sum48;
                    dc[i + 12] = diff012 - diff48;
                }
                for (int i = 0; i < 16; i += 4) {
                    int sum03 = dc[i] + dc[i + 3];
                    int sum12 = dc[i + 1] + dc[i + 2];
                    int diff12 = dc[i + 1] - dc[i + 2];
                    int diff03 = dc[i] - dc[i + 3];
                    int out0 = sum03 + sum12;
                    int out1 = diff12 + diff03;
                    int out2 = sum03 - sum12;
                    int out3 = diff03 - diff12;
                    dc[i] = out0 + 3 >> 3;
                    dc[i + 1] = out1 + 3 >> 3;
                    dc[i + 2] = out2 + 3 >> 3;
                    dc[i + 3] = out3 + 3 >> 3;
                }
                // The inverse Y2 output replaces each block's coefficient 0 before the inverse
                // DCT.
                for (int i = 0; i < 16; i++) {
                    BlockTransform.dequantizeY(lumaBlocks[i], quality);
                    lumaBlocks[i][0] = dc[i];
                    BlockTransform.inverseDct(lumaBlocks[i]);
                }

                byte[] mbLuma = macroblock.planes[0];
                byte reconPred = predictLumaDc(lumaX, lumaY);
                for (int i = 0; i < lumaBlocks.length; i++) {
                    storeSubblock(mbLuma, reconPred, lumaBlocks[i], 4, (i & 3) << 2, i & ~3);
                }

                int chromaX = mbX << 3;
                int chromaY = mbY << 3;
                byte uPred = predictChroma(1, chromaX, chromaY);
                byte vPred = predictChroma(2, chromaX, chromaY);
                int[][] uBlocks = extractSubblocks(frame, 1, chromaX, chromaY, uPred);
                int[][] vBlocks = extractSubblocks(frame, 2, chromaX, chromaY, vPred);
                // Both chroma planes are coded before either is rebuilt; coding quantizes in
                // place, and transformRows then dequantizes.
                encodeChroma(1, mbX, tokens, uBlocks, quality);
                encodeChroma(2, mbX, tokens, vBlocks, quality);
                transformRows(uBlocks, quality);
                storeBlocks(macroblock.planes[1], uBlocks, uPred);
                transformRows(vBlocks, quality);
                storeBlocks(macroblock.planes[2], vBlocks, vPred);

                // keep the reconstructed bottom row and right column for prediction
                System.arraycopy(macroblock.planes[0], 240, this.topRow[0], mbX << 4, 16);
                System.arraycopy(macroblock.planes[1], 56, this.topRow[1], mbX << 3, 8);
                System.arraycopy(macroblock.planes[2], 56, this.topRow[2], mbX << 3, 8);
                copyColumn(macroblock.planes[0], 15, 16, this.leftColumn[0]);
                copyColumn(macroblock.planes[1], 7, 8, this.leftColumn[1]);
                copyColumn(macroblock.planes[2], 7, 8, this.leftColumn[2]);
            }
        }
        tokens.flush();

        // frame tag: first partition size and show-frame flag
        int end = output.position();
        output.seek(0);
        // Bit 0 clear marks a key frame, bits 1–3 are version 0, 0x10 shows the frame, and bits
        // 5–23 hold the size, e.g. 300 gives 9616.
        int frameTag = partitionSize << 5 | 0x10;
        output.writeByte((byte) frameTag);
        output.writeByte((byte) (frameTag >> 8));
        output.writeByte((byte) (frameTag >> 16));
        // encode reads this position as the payload length.
        output.seek(end);
    }

    private static void fillBorders(byte[][] array, byte value) {
        Arrays.fill(array[0], value);
        Arrays.fill(array[1], value);
        Arrays.fill(array[2], value);
    }

    /**
     * Low count bits of src, most significant first, e.g. src 1, count 6 sends 000001.
     */
    private static void writeLiteral(BoolEncoder encoder, int src, int count) {
        for (int i = count - 1; i >= 0; --i) {
            encoder.write(128, (src >> i) & 1);
        }

    }

    /**
     * Takes every cnt-th byte from index i, e.g. i 15, cnt 16 gives the right column of a 16-wide
     * block.
     */
    private static void copyColumn(byte[] array, int i, int cnt, byte[] borderColumn) {
        for (int j = 0; j < borderColumn.length; ++j) {
            borderColumn[j] = array[i];
            i += cnt;
        }

    }

    /**
     * Blocks are quantized in place, and each zigzagged copy is written before the next overwrites
     * scratch.
     */
    private void encodeChroma(int planeToCode, int x, BoolEncoder encoder, int[][] chroma, int quality) {
        for (int block = 0; block < 4; ++block) {
            BlockTransform.quantizeUv(chroma[block], quality);
            int[] tmp = zigzag(chroma[block], scratch);
            this.coder.writeBlock(encoder, tmp, planeToCode, x, block & 1, block >> 1);
        }

    }

    /**
     * src and dst must differ, since src is read after dst entries are written.
     */
    private static int[] zigzag(int[] src, int[] dst) {
        for (int i = 0; i < 16; ++i) {
            dst[i] = src[Vp8Tables.ZIGZAG[i]];
        }
        return dst;
    }

    /**
     * Block i covers ((i & 1) × 4, (i >> 1) × 4) of the 8x8 chroma macroblock; pred is subtracted
     * before the forward DCT.
     */
    private static int[][] extractSubblocks(Frame frame, int plane, int x, int y, int pred) {
        int[][] blocks = new int[4][16];
        for (int i = 0; i < blocks.length; ++i) {
            int subX = (i & 1) << 2;
            int subY = (i >> 1) << 2;
            loadBlock(frame.planes[plane], frame.stride(plane), frame.planeHeight(plane),
                    x + subX, y + subY, blocks[i], pred);
            BlockTransform.forwardDct(blocks[i]);
        }
        return blocks;
    }

    /**
     * Writes the four blocks into an 8-wide plane (shift 3) in the same 2x2 order.
     */
    private static void storeBlocks(byte[] dstData, int[][] blocks, int pred) {
        for (int i = 0; i < 4; ++i) {
            storeSubblock(dstData, pred, blocks[i], 3, (i & 1) << 2, (i >> 1) << 2);
        }
    }

    /**
     * A rounded mean of eight signed bytes, e.g. eight 10s give (80 + 4) >> 3 = 10.
     */
    private static byte average8(byte[] array, int i) {
        return (byte) (array[i] + array[i + 1] + array[i + 2] + array[i + 3] + array[i + 4]
                + array[i + 5] + array[i + 6] + array[i + 7] + 4 >> 3);
    }

    private static byte average16(byte[] array1, byte[] array2, int i, int j) {
        return (byte) (array1[i] + array1[i + 1] + array1[i + 2] + array1[i + 3] + array1[i + 4]
                + array1[i + 5] + array1[i + 6] + array1[i + 7] + array2[j] + array2[j + 1]
                + array2[j + 2] + array2[j + 3] + array2[j + 4] + array2[j + 5] + array2[j + 6]
                + array2[j + 7] + 8 >> 4);
    }

    /**
     * Averages 8 left and 8 top neighbours, or one available side, or uses 0 for the first
     * macroblock, matching the zero-centred chroma.
     */
    private byte predictChroma(int planeToCode, int x, int y) {
        byte pred;
        // The only caller passes a multiple of 8, so localx is 0 and the left column is read from
        // its start.
        int localx = y & 7;
        if ((x != 0) && (y != 0)) {
            pred = average16(this.leftColumn[planeToCode], this.topRow[planeToCode], localx, x);
        } else if (x != 0) {
            pred = average8(this.leftColumn[planeToCode], localx);
        } else if (y != 0) {
            pred = average8(this.topRow[planeToCode], x);
        } else {
            pred = (byte) 0;
        }
        return pred;
    }

    private static void loadInnerBlock(byte[] srcData, int srcStride, int x, int y, int[] dstBlock, int pred) {
        for (int py = 0, srcOffset = y * srcStride + x, dstOffset = 0; py < 4; ++py, srcOffset += srcStride, dstOffset += 4) {
            dstBlock[dstOffset] = srcData[srcOffset] - pred;
            dstBlock[dstOffset + 1] = srcData[srcOffset + 1] - pred;
            dstBlock[dstOffset + 2] = srcData[srcOffset + 2] - pred;
            dstBlock[dstOffset + 3] = srcData[srcOffset + 3] - pred;
        }
    }

    /**
     * Missing pixels to the right repeat the row's last pixel and missing rows repeat the last
     * row; stride serves as the width.
     */
    private static void loadEdgeBlock(byte[] srcData, int srcStride, int srcHeight, int x, int y,
                                      int[] dstBlock, int pred) {
        int dstOffset = 0;

        int endY;
        int endX;
        int offset;
        for (endY = y; endY < Math.min(y + 4, srcHeight); ++endY) {
            // When x is at or past the width the decrement lands on the row's last pixel, e.g.
            // width 10, x 12 repeats pixel 9 four times.
            offset = endY * srcStride + Math.min(x, srcStride);

            for (endX = x; endX < Math.min(x + 4, srcStride); ++endX) {
                dstBlock[dstOffset++] = srcData[offset++] - pred;
            }

            --offset;

            // repeat the last pixel of the row past the right edge
            for (; endX < x + 4; ++endX) {
                dstBlock[dstOffset++] = srcData[offset] - pred;
            }
        }

        // repeat the last row past the bottom edge
        for (; endY < y + 4; ++endY) {
            if (srcHeight > 0 && srcStride > 0) {
                offset = srcHeight * srcStride - srcStride + Math.min(x, srcStride);

                for (endX = x; endX < Math.min(x + 4, srcStride); ++endX) {
                    dstBlock[dstOffset++] = srcData[offset++] - pred;
                }

                --offset;

                for (; endX < x + 4; ++endX) {
                    dstBlock[dstOffset++] = srcData[offset] - pred;
                }
            }
        }

    }

    private static void loadBlock(byte[] srcData, int srcStride, int srcHeight, int x, int y,
                                  int[] dstBlock, int pred) {
        // Blocks ending exactly at the edge also take the edge path, which yields the same values.
        if (x + 4 < srcStride && y + 4 < srcHeight) {
            loadInnerBlock(srcData, srcStride, x, y, dstBlock, pred);
        } else {
            loadEdgeBlock(srcData, srcStride, srcHeight, x, y, dstBlock, pred);
        }

    }

    /**
     * Adds pred, clamps, and stores a 4x4 block at (dstX, dstY) in a plane 1 << shift bytes wide.
     */
    private static void storeSubblock(byte[] dstData, int pred, int[] src, int shift, int dstX, int dstY) {
        int dim = 1 << shift;
        int[] savedSrc = new int[4];

        int i;
        for (i = 0; i < 4; ++i) {
            // Starting one below the first value forces a clamp on row 0; later rows reuse the
            // byte above when a column value repeats.
            savedSrc[i] = src[i] - 1;
        }

        byte[] savedDst = new byte[4];
        i = 0;
        int offset = (dstY << shift) + dstX;

        for (int py = 0; py < 4; ++py) {
            for (int px = 0; px < 4; ++px) {
                if (savedSrc[px] != src[i + px]) {
                    savedSrc[px] = src[i + px];
                    savedDst[px] = (byte) BlockTransform.clamp(src[i + px] + pred);
                }

                dstData[offset + px] = savedDst[px];
            }

            i += 4;
            offset += dim;
        }

    }

    private static void transformRows(int[][] blocks, int quality) {
        for (int i = 0; i < 4; ++i) {
            BlockTransform.dequantizeUv(blocks[i], quality);
            BlockTransform.inverseDct(blocks[i]);
        }
    }

    /**
     * Gives 0 with no neighbours, otherwise a rounded mean of the available left column and top
     * row.
     */
    private byte predictLumaDc(int x, int y) {
        byte pred;
        if (x == 0 && y == 0) {
            pred = (byte) 0;
        } else if (y == 0) {
            pred = (byte) (BlockTransform.sum16(this.leftColumn[0]) + 8 >> 4);
        } else if (x == 0) {
            pred = (byte) (BlockTransform.sum16At(this.topRow[0], 0) + 8 >> 4);
        } else {
            // Both sides: the sums are combined and divided by 32 with + 16 >> 5.
            pred = (byte) (BlockTransform.sum16(this.leftColumn[0]) + BlockTransform.sum16At(this.topRow[0], x) + 16 >> 5);
        }

        return pred;
    }

}
