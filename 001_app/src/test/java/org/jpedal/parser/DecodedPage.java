package org.jpedal.parser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.jpedal.clip.RenderContext;
import org.jpedal.codec.FontSource;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.pdf.objects.PdfObject;

/** Test fixture: page 1 of an open document decoded as the page driver does onto a white page. */
public final class DecodedPage {

    public final PageDecoder decoder;
    public final PdfObject page;
    private final RenderContext target;
    private final int width, height;

    public DecodedPage(final FontSource source, final int width, final int height) {
        this.width = width;
        this.height = height;
        // The decoded page is kept as a display list in this context and is only drawn when paint
        // is called.
        target = new RenderContext(1, true, 20, source.getImageCache());
        decoder = new PageDecoder(source);
        decoder.setRenderFlags(true, false, 0, 7, false);
        decoder.setProperty(-8, source.getImageCache());
        decoder.setProperty(-18, source.getPageData());
        // The page is filled white at its full size before decoding, so the content is laid over
        // white.
        target.setColorAt(width, height, Color.WHITE);
        decoder.setRenderer(target);
        page = new PageObject(source.getPageReference(1));
        source.readObject(page);
        page.setPageNumber(1);
        // Decoding happens once, here. Every paint call redraws the same display list.
        decoder.decodePageContent(page);
    }

    /** the display list painted onto an image of the page's size, page y 0 at the bottom row */
    public BufferedImage paint() {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2 = image.createGraphics();
        // The graphics object must be set before paint and is disposed only after paint returns.
        target.setGraphics(g2);
        target.paint(null, null);
        g2.dispose();
        return image;
    }
}
