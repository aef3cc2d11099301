package org.jpedal;

import org.jpedal.cache.PageFlushable;
import org.jpedal.clip.CurveRenderer;
import org.jpedal.clip.RenderTarget;
import org.jpedal.codec.FontResources;
import org.jpedal.codec.FontSource;
import org.jpedal.io.ObjectList;
import org.jpedal.pdf.PageOffsets;
import org.jpedal.pdf.objects.PdfObject;

/**
 * The state of the open file that the page decoder works on: the document reader, the page shown, whether a
 * page is being decoded, and the render target, form cache and curve renderer of the view.
 */
public final class PdfFileState {

    /** which page was decoded last, and from which file */
    public final PageStatus decodeStatus = new PageStatus();

    private final FontSource pdfFile;
    private final RenderTarget renderTarget;
    private final PageFlushable formCache;
    private CurveRenderer curveRenderer;
    /**
     * Pages count from 1.
     */
    private int currentPage = 1;
    /**
     * The flag only holds what callers set; nothing here changes it.
     */
    private boolean decoding;

    /** the form cache may be null when forms are not drawn */
    public PdfFileState(final FontSource pdfFile, final RenderTarget renderTarget, final PageFlushable formCache) {
        this.pdfFile = pdfFile;
        this.renderTarget = renderTarget;
        this.formCache = formCache;
    }

    /** the document reader, or null when no file is open */
    public FontSource getPdfFile() {
        // The FontSource object always exists, so null is how callers see that no file is open.
        return pdfFile.getObjectReader() == null ? null : pdfFile;
    }

    public int getPageCount() {
        return pdfFile.getPageCount();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void selectPage(final int page) {
        currentPage = page;
    }

    public boolean isDecoding() {
        return decoding;
    }

    public void setDecoding(final boolean decoding) {
        this.decoding = decoding;
    }

    /** a decode of the page starts: the status now names it, and the page object given for it has been taken */
    public void setDecodingPage(final int page) {
        // The page object is cleared first, so a page object given for an earlier decode is not
        // used again.
        decodeStatus.pageObject = null;
        decodeStatus.page = page;
        // The reader is recorded so that hasPage fails once another file has been opened through
        // the same FontSource.
        decodeStatus.file = pdfFile.getObjectReader();
    }

    /** the name of the open file, which the content decoder keeps (without folders and extension) */
    public Object getPageData() {
        // With no file open this gives "", never null.
        return pdfFile.getFileName() == null ? "" : pdfFile.getFileName();
    }

    /** the image cache of the file, where decoders keep the images they decoded */
    public FontResources getRenderOption() {
        return pdfFile.getImageCache();
    }

    /** the media and crop boxes and rotation of each page */
    public PageOffsets getPageOffsets() {
        return pdfFile.getPageData();
    }

    public RenderTarget getRenderTarget() {
        return renderTarget;
    }

    public PageFlushable getFormCache() {
        return formCache;
    }

    public void setCurveRenderer(final CurveRenderer curveRenderer) {
        this.curveRenderer = curveRenderer;
    }

    /** the page decoded last; a page object given for the next decode is used instead of the one its reference names */
    public static final class PageStatus {

        /** the reader of the file the page was decoded from, so that a file opened later is another file */
        private ObjectList file;
        /**
         * -1 matches no page, and hasPage also needs a recorded reader, so it stays false until
         * the first setDecodingPage.
         */
        private int page = -1;
        private PdfObject pageObject;

        /** whether the page was decoded (or is being decoded) from this file */
        public boolean hasPage(final int page, final FontSource file) {
            // The reader is compared by identity: only the reader recorded at setDecodingPage
            // matches.
            return file != null && this.file != null && file.getObjectReader() == this.file && page == this.page;
        }

        /** the page object to decode, or null to read the page by its reference */
        public PdfObject getPageObject() {
            return pageObject;
        }

        public void setPageObject(final PdfObject pageObject) {
            this.pageObject = pageObject;
        }
    }
}
