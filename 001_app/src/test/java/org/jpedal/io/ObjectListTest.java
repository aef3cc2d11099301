/*
 * Checks how ObjectList reads cross-reference data built with TestPdf. The cases are a classic
 * table with an incremental update, a hybrid file whose xref stream uses a PNG predictor and
 * points into an object stream, a file whose startxref is wrong, and page attributes inherited
 * through the page tree. The first two tests use ObjectList directly on the bytes. The last two go
 * through FontSource.openPdfFile or TestPdf.open and check what the page data reports.
 */
package org.jpedal.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.jpedal.codec.FontSource;
import org.jpedal.color.TestPdf;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class ObjectListTest {

    /**
     * One deflate call fills a buffer of the input length plus 64 bytes, and the result is trimmed
     * to the count it returns.
     */
    static byte[] deflate(final byte[] data) {
        final Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        final byte[] buffer = new byte[data.length + 64];
        final int length = deflater.deflate(buffer);
        final byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }

    private static String text(final byte[] data) {
        // ISO-8859-1 maps each byte to one char, so positions in the text match byte offsets.
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /**
     * The catalog as raw text, for the test that writes its own broken trailer.
     */
    private static final String PAGES = "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n";

    @Test
    void classicTableAndAnIncrementalUpdateWhereTheNewerObjectWins() {
        final TestPdf pdf = new TestPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>").obj(2, "<< /Type /Pages /Kids [] /Count 0 >>")
                .obj(3, "(old)").table("<< /Size 4 /Root 1 0 R >>", 1, 2, 3);
        // Pulls the number after startxref out of the file so the update's trailer can name the
        // first table in /Prev.
        final long firstXref = Long.parseLong(text(pdf.bytes()).replaceAll("(?s).*startxref\n(\\d+).*", "$1"));
        // The update rewrites only object 3 and lists only it; objects 1 and 2 still come from the
        // older table.
        pdf.obj(3, "(new)").table("<< /Size 4 /Root 1 0 R /Prev " + firstXref + " >>", 3);

        final ObjectList reader = new ObjectList(pdf.bytes());
        assertEquals(4, reader.getObjectCount());
        // The newer table wins, so object 3 reads as (new) and not (old).
        assertTrue(text(reader.readObjectBytes("3 0 R")).contains("(new)"));
        assertEquals(pdf.offset(1), reader.getOffset(1));
        // Reading getObjectLength bytes from the object's offset covers the whole object, through
        // its endobj.
        assertTrue(text(reader.readBytes(reader.getOffset(2), reader.getObjectLength(2))).endsWith("endobj"));
        assertEquals("/Pages", text(reader.readRef("2 0 R")));
        assertEquals(827289723, reader.getRoot().getConstant(PdfTypes.keyId("Type")));
    }

    @Test
    void xrefStreamWithObjectStreamAndPngPredictorInAHybridFile() {
        final TestPdf pdf = new TestPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
        // objects 2 and 3 live in object stream 4
        final String objects = "<< /Type /Pages /Kids [3 0 R] /Count 1 >> << /Type /Page /Parent 2 0 R >>";
        // The object stream header pairs each object number with its offset from /First: object 2
        // at 0 and object 3 at 42, where the second dictionary starts after the first one and its
        // space.
        final String header = "2 0 3 42 ";
        final byte[] objStm = (header + objects).getBytes(StandardCharsets.ISO_8859_1);
        // /First is the header length, 9, so offsets count from the first dictionary.
        pdf.stream(4, "/Type /ObjStm /N 2 /First " + header.length(), objStm);
        // rows of W [1 2 1] for objects 2 and 3, PNG Up predictor
        final byte[][] rows = {{2, 0, 4, 0}, {2, 0, 4, 1}};
        final ByteArrayOutputStream predicted = new ByteArrayOutputStream();
        byte[] previous = new byte[4];
        for (final byte[] row : rows) {
            // PNG Up puts filter byte 2 before each row and stores each byte minus the byte above
            // it, with the first row taken against zeros. The first row stays 2, 2, 0, 4, 0 and
            // the second becomes 2, 0, 0, 0, 1.
            predicted.write(2);
            for (int i = 0; i < 4; i++) {
                predicted.write(row[i] - previous[i]);
            }
            previous = row;
        }
        final byte[] xrefData = deflate(predicted.toByteArray());
        // /Predictor 12 selects PNG Up, /Columns 4 is the row width, and /Index [2 2] makes the
        // two rows describe objects 2 and 3.
        pdf.stream(5, "/Type /XRef /Size 6 /W [1 2 1] /Index [2 2] /Filter /FlateDecode"
                + " /DecodeParms << /Predictor 12 /Columns 4 >>", xrefData);
        final long xrefStm = pdf.offset(5);
        // Hybrid file: the classic table lists objects 1 and 4, and its /XRefStm offset brings in
        // objects 2 and 3 from stream 5.
        pdf.table("<< /Size 6 /Root 1 0 R /XRefStm " + xrefStm + " >>", 1, 4);

        final ObjectList reader = new ObjectList(pdf.bytes());
        assertEquals(1, reader.getXRefObjects().size());
        assertTrue(reader.isStored(3));
        // Index 1 in object stream 4 is object 3, the second entry of the header.
        assertEquals(3, reader.getCompressedObjectNumber(4, 1));
        // A compressed object comes back wrapped with its own obj header, like an object stored
        // directly in the file.
        assertTrue(text(reader.readObjectBytes("3 0 R")).startsWith("3 0 obj\n<< /Type /Page"));

        final FontSource source = new FontSource();
        source.openPdfFile(pdf.bytes());
        assertEquals(1, source.getPageCount());
        assertEquals("3 0 R", source.getPageReference(1));
    }

    @Test
    void brokenStartxrefIsRepairedByScanningTheObjects() {
        final byte[] pdf = new TestPdf().add(PAGES).obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
                .obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>")
                .add("trailer\n<< /Root 1 0 R >>\nstartxref\n99999\n%%EOF\n").bytes();
        final FontSource source = new FontSource();
        source.openPdfFile(pdf);
        assertEquals(1, source.getPageCount());
        assertEquals(200, source.getPageData().getPageWidth(1));
    }

    @Test
    void pagesInheritMediaBoxRotationAndResources() {
        final FontSource source = new TestPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
                .obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 300 400] /Rotate 90"
                        + " /Resources << /Font << /F1 6 0 R >> >> >>")
                .obj(3, "<< /Type /Page /Parent 2 0 R /Contents [5 0 R 5 0 R] >>")
                .obj(4, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 50] /CropBox [10 10 500 40] /Rotate 0 >>")
                .obj(5, "<< /Length 5 >>\nstream\nBT ET\nendstream").open();

        assertEquals(2, source.getPageNumber("4 0 R"));
        // Page 1 has no MediaBox or Rotate of its own, so 300 and 90 come from the Pages node.
        assertEquals(300, source.getPageData().getPageWidth(1));
        assertEquals(90, source.getPageData().getRotation(1));
        // the crop box is clipped to the media box
        assertEquals(90, source.getPageData().getCropBoxWidth(2));
        // The crop box runs from y 10 to 40, inside the media box height of 50, so the height is
        // 30; in x, 10 to 500 is cut at 100, giving the width of 90.
        assertEquals(30, source.getPageData().getPageHeight(2));

        final PdfObject page = new org.jpedal.pdf.objects.PageObject(source.getPageReference(1));
        source.readObject(page);
        // Contents names stream 5 twice, so its text appears twice, joined by a newline.
        assertEquals("BT ET\nBT ET", text(source.readStream(page, true, true, false, false, false, null)));
        // The inherited MediaBox can still be read on the Pages dictionary reached from the root.
        assertArrayEquals(new float[]{0, 0, 300, 400}, source.getObjectReader().getRoot()
                .getDictionary(PdfTypes.keyId("Pages")).getFloatArray(PdfTypes.keyId("MediaBox")));
    }
}
