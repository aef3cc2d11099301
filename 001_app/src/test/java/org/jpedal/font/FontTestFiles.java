/*
 * Builds test inputs in memory. open writes each numbered body through TestPdf, as a stream when
 * it is a byte array, and opens the result; read fetches one object by number. trueType assembles
 * a minimal sfnt byte by byte, with tables kept in tag order, offsets counted from the end of the
 * directory, and each table padded to four bytes.
 */
package org.jpedal.font;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.jpedal.codec.FontSource;
import org.jpedal.color.TestPdf;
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
        // Each number sets its own offset slot in TestPdf, so the map's iteration order does not
        // matter; numbers must stay below 30, the size of TestPdf's offset table.
        final TestPdf pdf = new TestPdf();
        objects.forEach((number, body) -> {
            if (body instanceof byte[]) {
                // The stream dictionary holds nothing beyond the /Length that TestPdf adds.
                pdf.stream(number, "", (byte[]) body);
            } else {
                pdf.obj(number, body.toString());
            }
        });
        return pdf.open();
    }

    /** the object of a number, read */
    public static PdfObject read(final FontSource source, final int number) {
        // Objects are always addressed at generation 0.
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
        // Glyph header: one contour and the bounding box 0 0 500 700.
        g.putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 500).putShort((short) 700);
        // The last point index is 3, so there are four points, followed by no instructions and
        // four flags of 1, each of them on-curve with both coordinates as full shorts.
        g.putShort((short) 3).putShort((short) 0).put(new byte[]{1, 1, 1, 1});
        // The x deltas give the points x 0, 500, 500, 0.
        g.putShort((short) 0).putShort((short) 500).putShort((short) 0).putShort((short) -500);
        // The y deltas give y 0, 0, 700, 700, so the outline runs 0,0 then 500,0 then 500,700 then
        // 0,700, in 34 bytes that are padded to 36.
        g.putShort((short) 0).putShort((short) 0).putShort((short) 700).putShort((short) 0);

        // A TreeMap writes the tables in ascending tag order: cmap, glyf, head, hhea, hmtx, loca,
        // maxp.
        final Map<String, byte[]> tables = new TreeMap<>();
        tables.put("glyf", g.array());
        // Short loca offsets are stored halved: 0, 0 and 18 make glyph 0 empty and give glyph 1
        // bytes 0 to 36 of glyf.
        tables.put("loca", ByteBuffer.allocate(6).putShort((short) 0).putShort((short) 0).putShort((short) 18).array());
        final ByteBuffer head = ByteBuffer.allocate(54);
        // Head: 1000 units per em, a box of 0 0 500 700, and the short loca format selected by the
        // 0 near the end; the table is 54 bytes.
        head.putInt(0x00010000).putInt(0x00010000).putInt(0).putInt(0x5F0F3CF5).putShort((short) 0)
                .putShort((short) 1000).putLong(0).putLong(0).putShort((short) 0).putShort((short) 0)
                .putShort((short) 500).putShort((short) 700).putShort((short) 0).putShort((short) 8)
                .putShort((short) 2).putShort((short) 0).putShort((short) 0);
        tables.put("head", head.array());
        final ByteBuffer hhea = ByteBuffer.allocate(36);
        // Hhea: ascender 800, descender -200, maximum advance 600, and two horizontal metrics at
        // the end.
        hhea.putInt(0x00010000).putShort((short) 800).putShort((short) -200).putShort((short) 0)
                .putShort((short) 600).putShort((short) 0).putShort((short) 0).putShort((short) 500)
                .putShort((short) 1).putShort((short) 0).putShort((short) 0).putLong(0).putShort((short) 0)
                .putShort((short) 2);
        tables.put("hhea", hhea.array());
        // Version 0.5 maxp carries only the glyph count, 2.
        tables.put("maxp", ByteBuffer.allocate(6).putInt(0x00005000).putShort((short) 2).array());
        tables.put("hmtx", ByteBuffer.allocate(8).putShort((short) 600).putShort((short) 0).putShort((short) 600)
                .putShort((short) 0).array());
        // Header and one encoding record, then a format 0 subtable of 262 bytes: format, length,
        // language and 256 one-byte glyph ids.
        final ByteBuffer cmap = ByteBuffer.allocate(4 + 8 + 262);
        // Platform 1, encoding 0, with the subtable at offset 12, right after the header and
        // record.
        cmap.putShort((short) 0).putShort((short) 1).putShort((short) 1).putShort((short) 0).putInt(12);
        cmap.putShort((short) 0).putShort((short) 262).putShort((short) 0);
        final byte[] ids = new byte[256];
        ids[65] = 1;
        cmap.put(ids);
        tables.put("cmap", cmap.array());

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 12-byte header plus 16 bytes for each of the seven tables gives 124, where the first
        // table begins.
        final ByteBuffer directory = ByteBuffer.allocate(12 + 16 * tables.size());
        directory.putInt(0x00010000).putShort((short) tables.size()).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0);
        int offset = directory.capacity();
        for (final Map.Entry<String, byte[]> table : tables.entrySet()) {
            directory.put(table.getKey().getBytes(StandardCharsets.ISO_8859_1)).putInt(0).putInt(offset)
                    .putInt(table.getValue().length);
            // Each offset advances by the length rounded up to a multiple of four, so head's 54
            // takes 56 and loca's 6 takes 8.
            offset += (table.getValue().length + 3) & ~3;
        }
        out.writeBytes(directory.array());
        for (final byte[] table : tables.values()) {
            out.writeBytes(table);
            // The zero padding written here matches the rounding used for the offsets.
            out.writeBytes(new byte[((table.length + 3) & ~3) - table.length]);
        }
        return out.toByteArray();
    }
}
