package org.jpedal.dct;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import app.image.codec3.FilteredCodec;
import app.image.codec3.PixelParams;

/** FlateDecode: zlib inflate followed by the TIFF or PNG predictor of the parameters; and the deflate that writers use. */
public final class FlateFilter extends FilteredCodec {

    public FlateFilter(final PixelParams params) {
        super(params);
    }

    @Override
    public byte[] transformBytes(final byte[] data) throws Exception {
        return filterBytes(inflate(data));
    }

    @Override
    public void transformStreams(final BufferedInputStream input, final BufferedOutputStream output, final String keyHash,
                                 final Map cache) throws Exception {
        this.cache = cache;
        // The whole stream is read into memory before the predictor runs.
        final byte[] data = inflate(input.readAllBytes());
        filterStream(new BufferedInputStream(new ByteArrayInputStream(data)), output);
        output.flush();
    }

    /** zlib data of the bytes at a compression level (-1 is the default level) */
    public static byte[] deflate(final byte[] data, final int level) {
        final Deflater deflater = new Deflater(level);
        deflater.setInput(data);
        deflater.finish();
        // Only a first size; the stream grows as needed.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        final byte[] buffer = new byte[16384];
        // Each call gives up to 16384 bytes, so the loop drains until finished.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // Frees the native zlib memory; the deflater cannot be used after this.
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Inflates zlib data. A corrupt or cut stream gives what was inflated before the fault; data without a
     * zlib header is read as raw deflate.
     */
    public static byte[] inflate(final byte[] data) {
        // A zlib header has method 8 in the low nibble, and its two bytes read big-endian are
        // divisible by 31. For example, 0x78 0x9C = 30876 = 31 x 996.
        final boolean hasHeader = data.length > 1 && (data[0] & 0x0f) == 8 && ((data[0] & 0xff) << 8 | data[1] & 0xff) % 31 == 0;
        // nowrap is true only for raw deflate data.
        final Inflater inflater = new Inflater(!hasHeader);
        inflater.setInput(data);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
        final byte[] buffer = new byte[16384];
        try {
            while (!inflater.finished()) {
                final int count = inflater.inflate(buffer);
                // No output while more input or a preset dictionary is needed means the data
                // stopped before its end; without this break the loop would never end.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } catch (final DataFormatException e) {
            // The bytes inflated before the error are kept and returned.
            org.jpedal.utils.ErrorLog.log("FlateDecode: " + e.getMessage());
        } finally {
            // In finally, so native memory is freed on error too.
            inflater.end();
        }
        return out.toByteArray();
    }
}
