package org.jpedal.color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.IntStream;

import org.jpedal.codec.FontSource;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.pdf.objects.PdfObject;

/** the tests' PDF writer: a file written as it is built, with the offsets of its objects, and its xref tables */
public final class TestPdf {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Objects are indexed by number, so numbers must stay below 30. An offset of 0 means the
     * object was never written.
     */
    private final long[] offsets = new long[30];
    /**
     * This is the highest object number written; object() and stream() without a number use the
     * next one.
     */
    private int count;

    public TestPdf() {
        // Every file starts with this header, so no object can sit at offset 0.
        add("%PDF-1.7\n");
    }

    /** a one-page PDF: objects 1 and 2 are the catalog and pages, 3 the page, then extra objects */
    public TestPdf(final String resources) {
        this();
        obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
        obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        // This constructor leaves the page without /Contents. The first object() added after it is
        // number 4.
        obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Resources " + resources + " >>");
    }

    /** a one-page PDF of the size given: objects 1 to 3 are the catalog, pages and page, 4 its content, then extra objects */
    public static TestPdf page(final int width, final int height, final String resources, final String content) {
        return new TestPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
                .obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 " + width + " " + height + "] >>")
                .obj(3, "<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources " + resources + " >>")
                .stream(4, "", content.getBytes(StandardCharsets.ISO_8859_1));
    }

    public TestPdf add(final String text) {
        return add(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public TestPdf add(final byte[] data) {
        out.writeBytes(data);
        return this;
    }

    public TestPdf obj(final int number, final String body) {
        // The offset is taken before the "n 0 obj" line is written, since the xref must point at
        // its start.
        offsets[number] = out.size();
        // The max keeps count right when objects are written out of order.
        count = Math.max(count, number);
        return add(number + " 0 obj\n" + body + "\nendobj\n");
    }

    /** a stream object with the dictionary entries given */
    public TestPdf stream(final int number, final String dict, final byte[] data) {
        // ISO-8859-1 maps each byte to one character, so /Length matches the bytes written. The
        // newline before endstream is not counted.
        return obj(number, "<< " + dict + " /Length " + data.length + " >>\nstream\n"
                + new String(data, StandardCharsets.ISO_8859_1) + "\nendstream");
    }

    /** adds the object after the last one */
    public TestPdf object(final String body) {
        return obj(count + 1, body);
    }

    public TestPdf stream(final String dict, final byte[] data) {
        return stream(count + 1, dict, data);
    }

    public long offset(final int number) {
        return offsets[number];
    }

    /** a classic table of the given objects, one subsection each, its trailer and startxref */
    public TestPdf table(final String trailer, final int... numbers) {
        // This is the offset of the xref keyword, which startxref must give.
        final long start = out.size();
        // Entry 0 heads the free list with generation 65535.
        add("xref\n0 1\n0000000000 65535 f \n");
        for (final int n : numbers) {
            // Each entry is 20 bytes: a 10-digit offset, a 5-digit generation, n, and a space and
            // a newline.
            add(n + " 1\n" + String.format("%010d 00000 n \n", offsets[n]));
        }
        return add("trailer\n" + trailer + "\nstartxref\n" + start + "\n%%EOF\n");
    }

    public byte[] bytes() {
        return out.toByteArray();
    }

    /** the file with a table of all the objects written */
    public byte[] file() {
        // /Size counts object 0 too. Numbers never written are left out of the table.
        table("<< /Size " + (count + 1) + " /Root 1 0 R >>",
                IntStream.rangeClosed(1, count).filter(n -> offsets[n] > 0).toArray());
        return bytes();
    }

    /** the document opened from the file */
    public FontSource open() {
        final FontSource source = new FontSource();
        source.openPdfFile(file());
        return source;
    }

    /** the page's resources, with the document opened into the source given */
    public PdfObject resources(final FontSource source) {
        // The file is opened into the caller's source, so the resources can be resolved through
        // it.
        source.openPdfFile(file());
        final PdfObject page = new PageObject(source.getPageReference(1));
        source.readObject(page);
        return page.getDictionary(PdfTypes.keyId("Resources"));
    }

    public static int key(final String name) {
        return PdfTypes.keyId(name);
    }
}
