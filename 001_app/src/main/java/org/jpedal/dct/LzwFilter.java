/*
 * Implements LZW for FlateFilter-style codecs: decode turns packed codes back into bytes, and
 * filterBytes or filterStream then applies the predictor. The decoder and encoder both pack codes
 * most significant bit first. Each keeps a code counter next that starts at 258 and a code width
 * of 9 to 12 bits. After each code, the width grows once next reaches the width's limit; in the
 * decoder, earlyChange brings this forward by one code.
 */
package org.jpedal.dct;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import app.image.codec3.ExtendedPixelParams;
import app.image.codec3.FilteredCodec;
import app.image.codec3.PixelParams;

/**
 * LZWDecode: codes of 9 to 12 bits, most significant bit first, 256 clears the table and 257 ends the data.
 * With early change (the default) the code width grows one code early. Also the TIFF LZW encoder.
 */
public final class LzwFilter extends FilteredCodec {

    private static final int CLEAR = 256;
    private static final int EOD = 257;

    /**
     * This is added to next in decode's width test: 1 widens one code early, and 0 widens exactly
     * at the power of two.
     */
    private final int earlyChange;

    /** the parameters' extra value is /EarlyChange when they are ExtendedPixelParams */
    public LzwFilter(final PixelParams params, final int width, final int height) {
        super(params);
        // Parameters without the extended value use early change 1.
        earlyChange = params instanceof ExtendedPixelParams ? ((ExtendedPixelParams) params).getExtra() : 1;
    }

    @Override
    public byte[] transformBytes(final byte[] data) throws Exception {
        return filterBytes(decode(data, earlyChange));
    }

    @Override
    public void transformStreams(final BufferedInputStream input, final BufferedOutputStream output, final String keyHash,
                                 final Map cache) throws Exception {
        this.cache = cache;
        filterStream(new BufferedInputStream(new ByteArrayInputStream(decode(input.readAllBytes(), earlyChange))), output);
        output.flush();
    }

    /** TIFF LZW data of the bytes (early change, a clear code first and when the table is full) */
    public byte[] encode(final byte[] data) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
        final Map<String, Integer> table = new java.util.HashMap<>();
        int next = 258;
        int width = 9;
        long bits = 0;
        int bitCount = 0;
        // This is a one-slot queue, so a clear code is written first and again whenever the table
        // fills.
        final int[] pending = {CLEAR};
        String current = "";
        int index = 0;
        while (true) {
            int code = -1;
            if (pending[0] >= 0) {
                code = pending[0];
                pending[0] = -1;
            } else if (index < data.length) {
                final String extended = current + (char) (data[index] & 0xff);
                // Single bytes are implicit codes 0 to 255 and never enter the map, so the first
                // byte always extends the current string.
                if (extended.length() == 1 || table.containsKey(extended)) {
                    current = extended;
                    index++;
                    continue;
                }
                // The longest known string is emitted, its one-byte extension gets the next code,
                // and matching restarts from that byte.
                code = current.length() == 1 ? current.charAt(0) : table.get(current);
                table.put(extended, next++);
                current = String.valueOf((char) (data[index] & 0xff));
                index++;
            } else if (!current.isEmpty()) {
                code = current.length() == 1 ? current.charAt(0) : table.get(current);
                current = "";
            } else {
                code = EOD;
            }
            // Codes are appended at the current width, and whole bytes are written from the top.
            // Bits above bitCount are dropped by the (int) cast and write's low-byte use.
            bits = bits << width | code;
            bitCount += width;
            while (bitCount >= 8) {
                out.write((int) (bits >>> (bitCount - 8)));
                bitCount -= 8;
            }
            if (code == EOD) {
                break;
            }
            // The width grows after the code that fills it. For example, once next reaches 512,
            // the following codes are 10 bits wide.
            if (next >= (1 << width) && width < 12) {
                width++;
            }
            // At 4094 a clear is queued, so no code ever needs more than 12 bits.
            if (next >= 4094) {
                pending[0] = CLEAR;
            }
            // The table is reset only after the clear code is written, so the clear goes out at
            // the old width.
            if (code == CLEAR) {
                table.clear();
                next = 258;
                width = 9;
            }
        }
        // The last partial byte is padded with zero bits.
        if (bitCount > 0) {
            out.write((int) (bits << (8 - bitCount)));
        }
        return out.toByteArray();
    }

    /** LZWDecode: codes of 9 to 12 bits, first bit most significant, 256 clears, 257 ends; earlyChange 1 widens one code early */
    public static byte[] decode(final byte[] data, final int earlyChange) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        // Entries 0 to 255 are single bytes; 256 and 257 have no entry.
        final byte[][] table = new byte[4096][];
        for (int i = 0; i < 256; i++) {
            table[i] = new byte[]{(byte) i};
        }
        int next = 258;
        int width = 9;
        byte[] previous = null;
        long bits = 0;
        int bitCount = 0;
        for (final byte b : data) {
            bits = bits << 8 | (b & 0xff);
            bitCount += 8;
            while (bitCount >= width) {
                // The top width bits of the buffered bits form the next code.
                final int code = (int) (bits >>> (bitCount - width)) & ((1 << width) - 1);
                bitCount -= width;
                if (code == CLEAR) {
                    next = 258;
                    width = 9;
                    previous = null;
                    continue;
                }
                if (code == EOD) {
                    return out.toByteArray();
                }
                byte[] entry;
                // A known code maps straight to its string.
                if (code < next && table[code] != null) {
                    entry = table[code];
                } else if (code == next && previous != null) {
                    entry = new byte[previous.length + 1];
                    System.arraycopy(previous, 0, entry, 0, previous.length);
                    entry[previous.length] = previous[0];
                } else {
                    // a code not yet in the table: the data is corrupt
                    return out.toByteArray();
                }
                out.write(entry, 0, entry.length);
                // Each code after the first adds previous plus the first byte of this entry. Once
                // 4096 entries exist, nothing more is added.
                if (previous != null && next < 4096) {
                    final byte[] added = new byte[previous.length + 1];
                    System.arraycopy(previous, 0, added, 0, previous.length);
                    added[previous.length] = entry[0];
                    table[next++] = added;
                }
                previous = entry;
                // With earlyChange 1, adding entry 511 makes 511 + 1 reach 512, so width 10
                // applies from the next code. With earlyChange 0, the change waits until next is
                // 512.
                if (next + earlyChange >= (1 << width) && width < 12) {
                    width++;
                }
            }
        }
        // Data that ends without an end-of-data code returns everything decoded so far.
        return out.toByteArray();
    }
}
