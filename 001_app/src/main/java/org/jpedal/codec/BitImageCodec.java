/*
 * Serializes images losslessly and reads them back, and also reads values of any bit width from a
 * byte stream. writeImage writes width, height and type, then for each row the first pixel as a
 * raw int followed by opcodes, and readImage rebuilds the pixels from them, throwing IOException
 * on a bad size, opcode or run. The bit reader's methods share bitBuffer and bitCount. Each new
 * byte is placed above the bits already held and reads take the lowest bits first, so a byte's
 * least significant bit is returned first.
 */
package org.jpedal.codec;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class BitImageCodec {
    
    /**
     * Zig-zag maps small magnitudes of either sign to small unsigned values (3 becomes 6, -3
     * becomes 5), then 7-bit groups go out lowest first with the high bit set on all but the last;
     * 200 zig-zags to 400 and is written as 0x90, 0x03.
     */
    private static void writeVarInt(DataOutput out, int value) throws IOException {
        /** Zig-zag encoding **/
        value = (value << 1) ^ (value >> 31);
        
        while ((value & ~0x7f) != 0) {
            out.writeByte((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    /**
     * Collects 7-bit groups at rising offsets until a byte without the high bit, then undoes
     * zig-zag: 5 gives (5 >>> 1) ^ -1 = -3; readUnsignedByte throws EOFException if the input ends
     * mid-number.
     */
    private static int readVarInt(final DataInput in) throws IOException {
        int result = 0, octet, bitOffset = 0;
        do { result |= ((octet = in.readUnsignedByte()) & 0x7f) << bitOffset; bitOffset += 7; }
        while ((octet & 0x80) != 0);
        /** Zig-zag decoding **/
        return (result >>> 1) ^ -(result & 1);
    }

    /**
     * Writes the image row by row: the first pixel of a row as an int, then opcodes
     * 1 (delta to the left pixel), 2 (delta to the pixel above), 3 (run of the left pixel)
     * and 4 (end of row).
     */
    static void writeImage(final BufferedImage bi, final OutputStream out) throws IOException {
        final int width = bi.getWidth(), height = bi.getHeight();
        // The type goes into the header so readImage can recreate it.
        final int type = bi.getType();

        int[] pixels;
        int scanlineStride, offset;

        sub: {
            final Raster r;
            final Raster df;
            /** Does sub-imaging occur? **/
            final boolean hasParent;
            /** The type of raw data buffer in the raster **/
            final DataBuffer db;
            // The fast path is taken only when the raster is not a smaller view of a parent and
            // its buffer holds ints; with a single-pixel-packed model each int is one pixel and
            // row y starts at offset + y * scanlineStride.
            if (!(hasParent = (df = (r = bi.getRaster()).getParent()) != null && (df.getWidth() > bi.getWidth() || df.getHeight() > bi.getHeight()))
                    && (db = r.getDataBuffer()) instanceof DataBufferInt) {
                final SampleModel sampleModel;
                if ((sampleModel = r.getSampleModel()) instanceof SinglePixelPackedSampleModel) {
                    /** Read the packed pixels straight from the raster's buffer **/
                    pixels = ((DataBufferInt) db).getData();
                    scanlineStride = ((SinglePixelPackedSampleModel) sampleModel).getScanlineStride();
                    offset = db.getOffset();
                    break sub;
                }
            }
            // Fallback: getRGB converts the pixels to default ARGB ints in a tightly packed array,
            // so the stride is the width and the offset is 0.
            pixels = new int[width * height];
            bi.getRGB(0, 0, width, height, pixels, 0, width);
            scanlineStride = width;
            offset = 0;
        }

        // Closing the DataOutputStream also closes the caller's stream.
        try (DataOutputStream dos = new DataOutputStream(out)) {

            dos.writeInt(width);
            dos.writeInt(height);
            dos.writeInt(type);
            int last, tmp;
            for (int tmpIdx, y = 0; y < height; y++) {
                int offsetY = offset + (y * scanlineStride);
                /** We always write the first pixel uncompressed **/
                dos.writeInt(last = pixels[offsetY]);
                int idx = 1;
                while (idx < width) {
                    if ((tmp = pixels[offsetY + idx]) == last) {
                        tmpIdx = 1;
                        // The run is capped at 0xFFFF so it fits the short that readImage reads
                        // unsigned.
                        while (idx + tmpIdx < width && pixels[offsetY + idx + tmpIdx] == last && tmpIdx < 0xFFFF)
                            tmpIdx++;
                        // Runs of 1 to 3 fall through to delta coding. For three equal pixels, the
                        // first is written as opcode 1 with delta 0, and the next index starts a
                        // new run check of two.
                        if (tmpIdx >= 4) {
                            dos.writeByte(3);
                            dos.writeShort(tmpIdx);
                            idx += tmpIdx;
                            continue;
                        }
                    }
                    /** Calculate delta compared to left value and above value **/
                    if (
                        y > 0 &&
                        /** If compressing against the upper pixel yields a smaller delta **/
                                Math.abs(tmp - pixels[offsetY + idx - scanlineStride]) < Math.abs(tmp - last)
                    ) { dos.writeByte(2); writeVarInt(dos, (tmp - pixels[offsetY + idx - scanlineStride])); } else { dos.writeByte(1); writeVarInt(dos, (tmp - last)); }
                    // The reference becomes the pixel just coded, matching what readImage
                    // reconstructs. A run leaves it unchanged because every pixel in the run
                    // equals it.
                    last = tmp;
                    idx++;
                }
                // readImage reads opcodes until this end-of-row marker.
                dos.writeByte(4);
            }
        }
    }

    static BufferedImage readImage(final InputStream in) throws IOException {
        try (DataInputStream dis = new DataInputStream(in)) {
            final int width = dis.readInt(), height = dis.readInt(), type = dis.readInt();
            // The long product catches sizes whose pixel count overflows an int, such as
            // 70000x70000.
            if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE) {
                throw new IOException("Invalid image size: " + width + 'x' + height);
            }
            // TYPE_CUSTOM cannot be passed to this constructor, so such images come back as
            // TYPE_INT_ARGB.
            final BufferedImage bi = new BufferedImage(width, height, type == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : type);
            final int[] buffer;
            /** With an int buffer the pixels are written straight into the raster, else they go through setRGB **/
            final boolean advanced = bi.getRaster().getDataBuffer() instanceof DataBufferInt;
            if (advanced) {
                // The decoded pixels are written straight into the new image's storage, and row y
                // starts at y * width.
                buffer = ((DataBufferInt)bi.getRaster().getDataBuffer()).getData();
            } else buffer = new int[width * height];
            int idx, startLine;
            int pixCount, tmp, last;
            for (int y = 0; y < height; y++) {
                pixCount = 1;
                startLine = y * width;
                /** We always read the first pixel as a absolute value **/
                last = dis.readInt(); buffer[startLine] = last;
                while ((idx = dis.readUnsignedByte()) != 4) {
                    if (idx == 3) {
                        tmp = dis.readUnsignedShort();
                        // Checks that the run fits in what is left of the row before Arrays.fill
                        // copies last into it.
                        if (tmp > width - pixCount) throw new IOException("Run exceeds row width: " + tmp);
                        Arrays.fill(buffer, startLine + pixCount, startLine + pixCount + tmp, last);
                        pixCount += tmp;
                        continue;
                    } else {
                        tmp = readVarInt(dis);
                        if (pixCount >= width) throw new IOException("Row exceeds width: " + width);
                        if (idx == 1) {
                            last += tmp;
                        } else if (idx == 2) {
                            if (y == 0) throw new IOException("No row above for opcode: " + idx);
                            // Opcode 2 adds the delta to the already decoded pixel directly above,
                            // width entries back.
                            last = buffer[startLine + pixCount - width] + tmp;
                        } else throw new IOException("Invalid opcode: " + idx);
                        buffer[startLine + pixCount++] = last;
                    }
                }
            }
            if (!advanced) bi.setRGB(0, 0, width, height, buffer, 0, width);
            return bi;
        }
    }
    

    /**
     * Bytes are pulled from this stream as the bit buffer empties.
     */
    private InputStream input;
    /**
     * Holds the pending bits, with the next bit to return at bit 0.
     */
    private int bitBuffer;
    /**
     * Counts the valid bits in bitBuffer.
     */
    private int bitCount;

    
    public BitImageCodec(final InputStream input) {
        this.input = input;
    }

    /**
     * Appends whole bytes until at least bits are held or the input ends, then returns the count
     * held, which at end of input may be fewer than requested; with 3 bits held, a request for 8
     * reads one byte and returns 11.
     */
    protected int fillBits(final int bits) throws IOException {
        if (bits > 32) {
            throw new IllegalArgumentException("The buffer is only 32 bits in size, you can only request up to be 32 bits at a time");
        }
        int ch;
        while (this.bitCount < bits && (ch = this.input.read()) != -1) {
            this.bitBuffer = this.bitBuffer | ((ch & 255)<< this.bitCount);
            this.bitCount += 8;
        }
        return this.bitCount;
    }
    
    public int readBits(final int bits) throws IOException {
        if (bits == 0) {
            return 0;
        }
        // Wide reads are split into the low 16 bits and the rest shifted up, so the buffered bits
        // stay within the 32-bit int.
        if (bits > 24 && bits <= 32) {
            final int low = readBits(16);
            return low | (readBits(bits - 16) << 16);
        }
        final int tip = fillBits(bits);
        // Masks to the bits actually available. With bitBuffer 0b1011, a 2-bit read returns 0b11
        // and leaves 0b10.
        final int part = this.bitBuffer & ((1 <<Math.min(bits, tip)) - 1);
        this.bitBuffer >>>= bits;
        this.bitCount -= bits;
        return part;
    }

    /**
     * Reads a byte, or returns -1 when no bits are left.
     */
    public byte readByte() throws IOException {
        return fillBits(8) == 0 ? -1 : (byte) readBits(8);
    }

    /**
     * Drops buffered bits first, then skips whole bytes with input.skip, then reads and drops any
     * leftover bits. Skipping 20 bits with 3 buffered takes 3, skips 2 bytes (16 bits), then drops
     * 1 more. The count returned can be smaller when the input skips or holds fewer bytes.
     */
    public long skipBits(final int bitsToSkip) throws IOException {
        final int fromBuffer = Math.min(this.bitCount, bitsToSkip);
        this.bitCount -= fromBuffer;
        this.bitBuffer >>= fromBuffer;
        long skipped = 0 + fromBuffer;
        if (skipped == bitsToSkip) {
            return skipped;
        }
        final long remainingSkip = (bitsToSkip - skipped) >> 3;
        final long skip = this.input.skip(remainingSkip);
        skipped += skip<< 3;
        final int remainingBits = (int) (bitsToSkip - skipped);
        if (fillBits(remainingBits) == 0) {
            return skipped;
        }
        this.bitCount -= remainingBits;
        this.bitBuffer >>= remainingBits;
        skipped += remainingBits;
        return skipped;
    }

    /**
     * Bytes are added whole, so bitCount modulo 8 is the number of unread bits in the partly
     * consumed byte.
     */
    public int getBitOffset() {
        return this.bitCount % 8;
    }

    /**
     * When aligned, buffered whole bytes are used first and the rest are skipped on the input;
     * otherwise the skip goes through skipBits and the result is converted back to bytes.
     */
    public long skipBytes(final int bytesToSkip) throws IOException {
        if (getBitOffset() == 0) {
            final int fromBuffer = Math.min(this.bitCount, bytesToSkip << 3);
            this.bitCount -= fromBuffer;
            this.bitBuffer >>= fromBuffer;
            int result = 0;
            result += fromBuffer >> 3;
            if (result != bytesToSkip) {
                result += this.input.skip(bytesToSkip - result);
            }
            return result;
        }
        return skipBits(bytesToSkip << 3) >> 3;
    }

    /**
     * Consumes the rest of the current byte so the next read starts on a byte boundary.
     */
    public int readAlignedBits() throws IOException {
        return readBits(getBitOffset());
    }
}
