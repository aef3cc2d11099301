package org.jpedal.pdf;

import org.jpedal.codec.FontSource;
import org.jpedal.model.filter.DecodeFilter;
import org.jpedal.parser.PageDecoder;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Sets up the content-stream decoder for a page, and holds the filter that chooses the forms and images
 * the page decoder draws.
 */
public final class PageRenderer {

    private final DecodeFilter filter;

    /**
     * @param filter chooses the forms and images drawn; null draws all
     */
    public PageRenderer(final DecodeFilter filter) {
        this.filter = filter;
    }

    /** what the page's decoder is made with */
    public DecodeFilter getRenderContext() {
        return filter;
    }

    /**
     * Gives the decoder the page's resources, so that decodePageContent takes them instead of the
     * page's own (an XFA-only document replaces them).
     *
     * @param append add the resources to those the decoder holds instead of replacing them
     */
    public void setupPage(final PageDecoder decoder, final boolean append, final PdfObject resources, final int page,
                          final FontSource pdfFile) {
        // Null resources leave the decoder holding what it had.
        if (resources != null) {
            // Resources without a reader take the file's reader so their indirect references can
            // be read; pdfFile is used only here.
            if (resources.getObjectReader() == null) {
                resources.setObjectReader(pdfFile.getObjectReader());
            }
            // The flag is inverted: append false replaces the decoder's resources.
            decoder.readResources(resources, !append);
        }
    }
}
