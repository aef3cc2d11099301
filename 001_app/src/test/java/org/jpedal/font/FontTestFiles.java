package org.jpedal.font;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.jpedal.codec.FontSource;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Test files made in code: a PDF of numbered objects, and a TrueType program of one glyph.
 */
public final class FontTestFiles {

    private FontTestFiles() {
    }

    /**
     * @param objects object bodies by number (1 is the catalog); a byte[] value is written as a stream
     * @return the document opened from the file
     */
    public static FontSource open(final Map<Integer, Object> objects) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.7\n".getBytes(StandardCharsets.ISO_8859_1));
        final int size = objects.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        final long[] offsets = new long[size];
        for (final Map.Entry<Integer, Object> object : new TreeMap<>(objects).entrySet()) {
            offsets[object.getKey()] = out.size();
            out.writeBytes((object.getKey() + " 0 obj\n").getBytes(StandardCharsets.ISO_8859_1));
            if (object.getValue() instanceof byte[]) {
                final byte[] data = (byte[]) object.getValue();
                out.writeBytes(("<< /Length " + data.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
                out.writeBytes(data);
                out.writeBytes("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                out.writeBytes(object.getValue().toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            out.writeBytes("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        final long xref = out.size();
        final StringBuilder table = new StringBuilder("xref\n0 " + size + "\n0000000000 65535 f \n");
        for (int i = 1; i < size; i++) {
            table.append(String.format("%010d 00000 n \n", offsets[i]));
        }
        table.append("trailer\n<< /Size ").append(size).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(table.toString().getBytes(StandardCharsets.ISO_8859_1));
        final FontSource source = new FontSource();
        source.openPdfFile(out.toByteArray());
        return source;
    }

    /** the object of a number, read */
    public static PdfObject read(final FontSource source, final int number) {
        final PdfObject obj = new PdfObject(number + " 0 R");
        source.readObject(obj);
        return obj;
    }

    /**
     * A TrueType program, 1000 units to the em, whose glyph 1 is the square 0 0 500 700 (advance 600); a
     * Macintosh cmap maps code 65 to it.
     */
    public static byte[] trueType() {
        // one contour of four on-curve points: flags, then x deltas, then y deltas (34 bytes, padded)
        final ByteBuffer g = ByteBuffer.allocate(36);
        g.putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 500).putShort((short) 700);
        g.putShort((short) 3).putShort((short) 0).put(new byte[]{1, 1, 1, 1});
        g.putShort((short) 0).putShort((short) 500).putShort((short) 0).putShort((short) -500);
        g.putShort((short) 0).putShort((short) 0).putShort((short) 700).putShort((short) 0);

        final Map<String, byte[]> tables = new TreeMap<>();
        tables.put("glyf", g.array());
        tables.put("loca", ByteBuffer.allocate(6).putShort((short) 0).putShort((short) 0).putShort((short) 18).array());
        final ByteBuffer head = ByteBuffer.allocate(54);
        head.putInt(0x00010000).putInt(0x00010000).putInt(0).putInt(0x5F0F3CF5).putShort((short) 0)
                .putShort((short) 1000).putLong(0).putLong(0).putShort((short) 0).putShort((short) 0)
                .putShort((short) 500).putShort((short) 700).putShort((short) 0).putShort((short) 8)
                .putShort((short) 2).putShort((short) 0).putShort((short) 0);
        tables.put("head", head.array());
        final ByteBuffer hhea = ByteBuffer.allocate(36);
        hhea.putInt(0x00010000).putShort((short) 800).putShort((short) -200).putShort((short) 0)
                .putShort((short) 600).putShort((short) 0).putShort((short) 0).putShort((short) 500)
                .putShort((short) 1).putShort((short) 0).putShort((short) 0).putLong(0).putShort((short) 0)
                .putShort((short) 2);
        tables.put("hhea", hhea.array());
        tables.put("maxp", ByteBuffer.allocate(6).putInt(0x00005000).putShort((short) 2).array());
        tables.put("hmtx", ByteBuffer.allocate(8).putShort((short) 600).putShort((short) 0).putShort((short) 600)
                .putShort((short) 0).array());
        final ByteBuffer cmap = ByteBuffer.allocate(4 + 8 + 262);
        cmap.putShort((short) 0).putShort((short) 1).putShort((short) 1).putShort((short) 0).putInt(12);
        cmap.putShort((short) 0).putShort((short) 262).putShort((short) 0);
        final byte[] ids = new byte[256];
        ids[65] = 1;
        cmap.put(ids);
        tables.put("cmap", cmap.array());

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteBuffer directory = ByteBuffer.allocate(12 + 16 * tables.size());
        directory.putInt(0x00010000).putShort((short) tables.size()).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0);
        int offset = directory.capacity();
        for (final Map.Entry<String, byte[]> table : tables.entrySet()) {
            directory.put(table.getKey().getBytes(StandardCharsets.ISO_8859_1)).putInt(0).putInt(offset)
                    .putInt(table.getValue().length);
            offset += (table.getValue().length + 3) & ~3;
        }
        out.writeBytes(directory.array());
        for (final byte[] table : tables.values()) {
            out.writeBytes(table);
            out.writeBytes(new byte[((table.length + 3) & ~3) - table.length]);
        }
        return out.toByteArray();
    }
}
