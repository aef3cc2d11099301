package org.jpedal.color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jpedal.codec.FontSource;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.pdf.objects.PdfObject;

/** a one-page PDF made in the test: objects 1 and 2 are the catalog and pages, 3 the page, then extra objects */
public final class TestPdf {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final long[] offsets = new long[30];
    private int count = 3;

    public TestPdf(final String resources) {
        add("%PDF-1.7\n");
        obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
        obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Resources " + resources + " >>");
    }

    private void add(final String text) {
        out.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void obj(final int number, final String body) {
        offsets[number] = out.size();
        add(number + " 0 obj\n" + body + "\nendobj\n");
    }

    /** adds object n (numbered from 4 in order) */
    public TestPdf object(final String body) {
        obj(++count, body);
        return this;
    }

    /** adds a stream object with the dictionary entries given */
    public TestPdf stream(final String dict, final byte[] data) {
        offsets[++count] = out.size();
        add(count + " 0 obj\n<< " + dict + " /Length " + data.length + " >>\nstream\n");
        out.writeBytes(data);
        add("\nendstream\nendobj\n");
        return this;
    }

    /** the document opened, with the page's resources */
    public PdfObject resources(final FontSource source) {
        final long start = out.size();
        add("xref\n0 " + (count + 1) + "\n0000000000 65535 f \n");
        for (int i = 1; i <= count; i++) {
            add(String.format("%010d 00000 n \n", offsets[i]));
        }
        add("trailer\n<< /Size " + (count + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        source.openPdfFile(out.toByteArray());
        final PdfObject page = new PageObject(source.getPageReference(1));
        source.readObject(page);
        return page.getDictionary(PdfTypes.keyId("Resources"));
    }

    public static int key(final String name) {
        return PdfTypes.keyId(name);
    }
}
