/*
 * Links a PdfFileState to a FontSource and follows it through a file's life. The state gives out
 * the file only between openPdfFile and closePdfFile, and reads the page count and per-page widths
 * from the opened bytes. Its decodeStatus records which page of the open file was last decoded,
 * and drops that record when another page is chosen or the file is opened again.
 */
package org.jpedal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.jpedal.codec.FontSource;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class PdfFileStateTest {

    /**
     * Two pages: 3 0 R inherits the 300 by 400 MediaBox from its parent, while 4 0 R gives its own
     * 200 by 100, so page 2 is 200 wide.
     */
    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
            + "2 0 obj\n<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 300 400] >>\nendobj\n"
            + "3 0 obj\n<< /Type /Page /Parent 2 0 R >>\nendobj\n"
            + "4 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>\nendobj\n"
            + "trailer\n<< /Root 1 0 R >>\n%%EOF\n";

    @Test
    void fileIsOnlyGivenWhileOpenAndThePageDecodedIsRecorded() {
        final FontSource file = new FontSource();
        final PdfFileState state = new PdfFileState(file, null, null);
        assertNull(state.getPdfFile());

        file.openPdfFile(PDF.getBytes(StandardCharsets.ISO_8859_1));
        assertSame(file, state.getPdfFile());
        assertEquals(2, state.getPageCount());
        assertEquals(200, state.getPageOffsets().getPageWidth(2));

        // an object given for the next decode is taken once
        final PdfObject given = new PageObject("4 0 R");
        state.decodeStatus.setPageObject(given);
        assertSame(given, state.decodeStatus.getPageObject());
        // Choosing the page uses up the object given beforehand, so getPageObject returns null
        // afterwards.
        state.setDecodingPage(2);
        assertTrue(state.decodeStatus.hasPage(2, file));
        assertNull(state.decodeStatus.getPageObject());

        state.setDecodingPage(1);
        assertFalse(state.decodeStatus.hasPage(2, file));
        // Opening the same bytes again still clears the record: page 1 is no longer reported as
        // decoded.
        file.openPdfFile(PDF.getBytes(StandardCharsets.ISO_8859_1));
        assertFalse(state.decodeStatus.hasPage(1, file));
        file.closePdfFile();
        assertNull(state.getPdfFile());
    }
}
