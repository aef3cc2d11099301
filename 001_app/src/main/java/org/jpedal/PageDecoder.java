/*
 * Decodes one page of an open PDF into a render target and stores the page's text data. decodePage
 * turns -1 into the current page and claims the shared decoding flag on the file context. It then
 * reads the page object, borrowing resources from the parent when the page has none, and builds
 * and configures a parser-side page decoder. After the page content is decoded, applyPageResources
 * merges the colour and layer tables the parser collected into the TextBlockMerger, and forms are
 * built afterwards when enabled. Setters supply display parameters, the progress monitor and the
 * encoder listener before decodePage reads them, and a finally block clears the decoding flag
 * whenever this call set it.
 */
package org.jpedal;

import java.util.Collections;
import java.util.Objects;

import javax.swing.Timer;

import app.image.format.option.EncoderParams;
import org.jpedal.cache.PageFlushable;
import org.jpedal.clip.ClipUtils;
import org.jpedal.clip.CurveRenderer;
import org.jpedal.clip.RenderTarget;
import org.jpedal.codec.FontSource;
import org.jpedal.codec.ProgressValue;
import org.jpedal.errors.PdfException;
import org.jpedal.parser.ContentConstants;
import org.jpedal.parser.ContentParser;
import org.jpedal.parser.FontSourceMode;
import org.jpedal.parser.RenderSettings;
import org.jpedal.model.ObjectCache;
import org.jpedal.pdf.PageOffsets;
import org.jpedal.pdf.PageRenderer;
import org.jpedal.document.forms.FormHandler;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.store.DecodeObserver;
import org.jpedal.store.ObjectStore;
import org.jpedal.textmerge.TextBlockMerger;
import org.jpedal.utils.ErrorLog;
import org.jpedal.utils.PageDecodeListener;
import org.jpedal.util.store.DisplayBounds;
import org.jpedal.util.store.StringTable;
import org.jpedal.util.store.values.ColorTable;

public final class PageDecoder {
    private final ObjectStore properties;
    private final PageRenderer renderer;
    private final RenderSettings options;
    private final PdfFileState fileContext;
    private final ContentConstants outputSettings;
    private final TextBlockMerger pageState = new TextBlockMerger();
    /**
     * decodeFlags bit 0x20 turns off form building, renderFlags above zero turns on text merging,
     * and resolution decides whether the next page's forms are prepared; the constructor starts
     * both flag sets at 7, which has 0x20 clear.
     */
    private int viewMode, resolution, decodeFlags, renderFlags;
    private int rotation;
    private float zoom;
    ProgressValue progressMonitor;
    /**
     * Collects messages from any Error thrown while page content is decoded; it is emptied at the
     * start of each page.
     */
    private String decodeLog = "";
    private boolean pageRendered;
    /**
     * Handed to the parser decoder through setEncoderParams on every page decode, so a listener
     * set with setListener takes effect from the next decodePage call.
     */
    private EncoderParams listener = new DecodeCallbackAdapter(this);

    //set scaling values
    final void setDisplayParams(final int rotation, final float zoom, final int viewMode, final int resolution) {
        this.rotation = rotation;
        this.zoom = zoom;
        this.viewMode = viewMode;
        this.resolution = resolution;
    }

    //reset rendered flag
    final void clearPageRendered() {
        this.pageRendered = false;
    }

    public final void setListener(final EncoderParams listener) {
        this.listener = listener;
    }

    final TextBlockMerger getPageState() {
        return this.pageState;
    }

    /**
     * Zoom starts at 1 and both flag sets at 7, so forms are built and text is merged unless a
     * caller changes them.
     */
    PageDecoder(final ObjectStore properties, final RenderSettings options, final PdfFileState fileContext, final PageRenderer renderer, final ContentConstants outputSettings) {
        new ObjectCache();
        new ObjectCache();
        this.zoom = 1;
        this.decodeFlags = this.renderFlags = 7;
        this.properties = properties;
        this.options = options;
        this.fileContext = fileContext;
        this.renderer = renderer;
        this.outputSettings = outputSettings;

        // Server font mode installs a curve renderer built through the four-argument constructor;
        // every other mode uses the three-argument one. Both are built with the file context's
        // render option.
        if (options.getMode() == FontSourceMode.SERVER)
            fileContext.setCurveRenderer(new CurveRenderer(1, false, 1, fileContext.getRenderOption()));
        else
            fileContext.setCurveRenderer(new CurveRenderer(1, fileContext.getRenderOption(), false));
    }

    /**
     * check whether page has been decoded
     */
    synchronized final boolean hasPage(final int page) {
        return this.fileContext.decodeStatus.hasPage(page, this.fileContext.getPdfFile());
    }

    /**
     * decode a page
     */
    final void decodePage(int pageNumber) {

        // Resets the shared parser debug log so it only holds output for this page.
        if (ContentParser.debugLog != null)
            ContentParser.debugLog.reset();

        //notify that we are decoding
        final Object objectRequiringNotification = this.properties.getValue(31);
        if (objectRequiringNotification != null)
            ((DecodeObserver) objectRequiringNotification).decodeStarted(pageNumber);

        final RenderTarget dynamicVectorRenderer1 = (RenderTarget) this.properties.getValue(20);

        final PageOffsets mediaBoxHandler = this.fileContext.getPageOffsets();
        // An override target stored under property 20 is used when present; otherwise the file
        // context's own render target is used.
        final RenderTarget dynamicVectorRenderer = Objects.requireNonNullElseGet(dynamicVectorRenderer1, this.fileContext::getRenderTarget);

        boolean useCurrentPage = false;
        if (pageNumber == -1) {
            pageNumber = this.fileContext.getCurrentPage();
            useCurrentPage = true;
        }

        // Kept for the exception message, so the log names the page that was asked for.
        final int valueToRestore = pageNumber;

        final boolean alreadyDecoding;
        // Testing and setting the flag inside one block on the file context keeps two threads from
        // both starting a decode; the loser only logs a warning and still sends the finish
        // notifications.
        synchronized (this.fileContext) {
            alreadyDecoding = this.fileContext.isDecoding();
            if (!alreadyDecoding)
                this.fileContext.setDecoding(true);
        }
        if (alreadyDecoding)
            ErrorLog.log("[PDF]WARNING - this file is being decoded already - use  waitForDecodingToFinish() to check");
        else {
            // The decode status may already hold a page object; when it doesn't, the page is read
            // from the file below.
            PdfObject pageObj = this.fileContext.decodeStatus.getPageObject();

            final FormHandler formHandler = this.properties.getFormHandler();

            this.fileContext.setDecoding(true);
            Timer progTimer = null;
            try {
                this.fileContext.setDecoding(true);
                this.fileContext.setDecodingPage(pageNumber);

                //reset for next page
                this.decodeLog = "";

                //reset renderer before decoding
                dynamicVectorRenderer.setProperty(43, null);

                // Only pages 1 to getPageCount() are decoded; for example, 0 or pageCount + 1 logs
                // "Page out of bounds" and leaves the target reset but otherwise untouched.
                if (pageNumber <= this.fileContext.getPageCount() && pageNumber > 0) {

                    if (this.progressMonitor != null) {
                        // While content is decoded, this timer runs ProgressTimerListener every
                        // 150 ms on the Swing event thread. It is stopped after decoding and again
                        // in finally, so an exception cannot leave it running.
                        progTimer = new Timer(150, new ProgressTimerListener(this));

                        progTimer.start();
                    }

                    this.fileContext.selectPage(pageNumber);

                    // The page is selected first, and a closed file is reported as a PdfException,
                    // which is caught and logged below.
                    if (this.fileContext.getPdfFile() == null)
                        throw new PdfException("File not open - did you call closePdfFile() inside a loop and not reopen");

                    if (pageObj == null) {
                        final FontSource objectStoreRef = this.fileContext.getPdfFile();
                        pageObj = new PageObject(objectStoreRef.getPageReference(pageNumber));
                        objectStoreRef.readObject(pageObj);

                        //take resources from parent if page has none
                        if (pageObj.getDictionary(2004251818) == null) {
                            final String ref = pageObj.getStringValue(1110793845);
                            if (ref != null) {
                                final PdfObject parentRef = new PageObject(ref);
                                objectStoreRef.readObject(parentRef);

                                final PdfObject parentRes = parentRef.getDictionary(2004251818);
                                if (parentRes != null)
                                    pageObj.setDictionary(2004251818, parentRes);
                            }
                        }
                    }

                    // A page number of -1 marks a page object that was never numbered, so the
                    // requested number is stored.
                    if (pageObj.getPageNumber() == -1)
                        pageObj.setPageNumber(pageNumber);

                    PdfObject pdfResources = pageObj.getDictionary(2004251818);

                    final org.jpedal.parser.PageDecoder currentPdfFile;
                    // Both branches build the decoder the same way. In the XFA-only case the
                    // resources are replaced by the first XFA object, and pageRendered is left for
                    // the unsupported-forms check below to decide.
                    if (formHandler.hasXfa() && formHandler.isXfaOnly()) {
                        currentPdfFile = FormHandler.createBuilder(this.fileContext.getPdfFile(), this.renderer.getRenderContext(), false);
                        pdfResources = (PdfObject) formHandler.getXfaObjects()[0];
                    } else {
                        currentPdfFile = FormHandler.createBuilder(this.fileContext.getPdfFile(), this.renderer.getRenderContext(), false);
                        if (!this.pageRendered) this.pageRendered = true;
                    }

                    if (!this.pageRendered) this.pageRendered = formHandler.hasUnsupportedForms(pageNumber);

                    currentPdfFile.setEnabled(this.options.isEnabled());

                    dynamicVectorRenderer.setProperty(8, this.properties.getValue(19));

                    currentPdfFile.setRenderFlags(true, this.options.isFlag(), this.decodeFlags, this.renderFlags, false);

                    // The new decoder is registered in the object store so other code can reach
                    // the decoder that is currently running.
                    this.properties.setCurrentDecoder(currentPdfFile);

                    // Page data, page number, renderer, render option, progress monitor and page
                    // offsets are all given to the decoder before setupPage and decodePageContent
                    // run.
                    currentPdfFile.setProperty(-9, this.fileContext.getPageData());

                    currentPdfFile.setProperty(-10, pageNumber);

                    currentPdfFile.setRenderer(dynamicVectorRenderer);

                    currentPdfFile.setProperty(-8, this.fileContext.getRenderOption());
                    //tell user we are decoding
                    currentPdfFile.setProperty(-3, this.progressMonitor);

                    currentPdfFile.setProperty(-18, mediaBoxHandler);

                    this.renderer.setupPage(currentPdfFile, false, pdfResources, pageNumber, this.fileContext.getPdfFile());

                    // Sizes the target to this page's width and height with the configured
                    // background.
                    dynamicVectorRenderer.setColorAt(mediaBoxHandler.getPageWidth(pageNumber), mediaBoxHandler.getPageHeight(pageNumber), this.options.getBackground());

                    //general setup
                    ClipUtils.applyState(dynamicVectorRenderer, this.options);

                    // A custom monitor under property 41 that reports anything other than -1 for
                    // this page makes the decoder receive an empty map under property -5.
                    final ProgressValue customProgMonitor = (ProgressValue) this.properties.getValue(41);
                    if (customProgMonitor != null && customProgMonitor.getPageProgress(pageNumber) != -1)
                        currentPdfFile.setProperty(-5, Collections.emptyMap());

                    currentPdfFile.setEncoderParams(this.listener);

                    //decode page content
                    try {
                        // The merger is cleared before decoding so that blocks from the previous
                        // page do not mix with this one.
                        this.pageState.clearPending();

                        this.pageState.clearIndex(null, null);
                        currentPdfFile.decodePageContent(pageObj);
                    } catch (final Error error) {
                        this.decodeLog += "Error in decoding page " + error;
                    }

                    //store text data of the decoded page
                    this.applyPageResources(pageNumber, currentPdfFile, false);

                    if (progTimer != null) {
                        progTimer.stop();
                    }

                    /*
                     * render forms
                     */
                    if (this.options.isFlag() && !useCurrentPage && (this.decodeFlags & 0x20) != 32 && !formHandler.isFormsIgnored()) {
                        final PageFlushable formCache = this.fileContext.getFormCache();
                        if (formCache != null) {

                            // Forms are reset before the cache is cleared and flushed, so the
                            // page's forms are rebuilt from an empty cache.
                            formHandler.resetForms();

                            formCache.clear();
                            formCache.flush();

                        }

                        formHandler.buildPageForms(pageNumber, currentPdfFile);
                        formHandler.flushForms();
                        formHandler.isXfaOnly();

                        //add next page if in preparation
                        if (this.resolution != -1 && this.resolution != 1 && pageNumber != this.fileContext.getPageCount())
                            formHandler.buildPageForms(pageNumber + 1, currentPdfFile);
                    }
                } else {
                    ErrorLog.log("Page out of bounds");
                    // Also cleared in finally; this earlier reset applies to the out-of-range
                    // path.
                    this.fileContext.setDecoding(false);
                }
            } catch (final PdfException e) {
                ErrorLog.logException(e, "Exception thrown whilst decoding page " + valueToRestore);
            } finally {

                if (progTimer != null) {
                    progTimer.stop();
                }

                //flag finished
                synchronized (this.fileContext) {
                    this.fileContext.setDecoding(false);
                }

                if (this.progressMonitor != null) {
                    // Setting 100 at the end lets anything reading the monitor see that decoding
                    // has finished, whether it succeeded or not.
                    this.progressMonitor.percentage = 100;
                }
            }
        }

        if (objectRequiringNotification != null)
            ((DecodeObserver) objectRequiringNotification).decodeFinished(pageNumber);

        // An optional page listener stored under property 40 is told about every call, including
        // refused and out-of-range ones.
        final PageDecodeListener listener = (PageDecodeListener) this.properties.getValue(40);
        if (listener != null) {
            listener.pageDecoded(pageNumber);
        }

        // Clears property 19 on the file context's own render target, even when an override target
        // was used for decoding.
        this.fileContext.getRenderTarget().setProperty(19, null);
    }

    /**
     * store text data from the decoded page and reset decoder values
     */
    private void applyPageResources(final int pageNumber, final org.jpedal.parser.PageDecoder currentPdfFile, final boolean areaSelectionUsed) {

        //decode text
        if (this.renderFlags > 0 && !areaSelectionUsed) {
            final ColorTable renderColors = (ColorTable) currentPdfFile.getProperty(-21);
            renderColors.trim();
            final int[][] renderColorBytes = renderColors.getData();

            final DisplayBounds strokeWidthValues = (DisplayBounds) currentPdfFile.getProperty(22);
            strokeWidthValues.trim();
            final int[] strokeWidths = strokeWidthValues.getData();

            final StringTable layerToGroup = (StringTable) currentPdfFile.getProperty(26);
            layerToGroup.trim();
            final String[] layerGroups = layerToGroup.getData();

            // Render colours, stroke widths and layer groups are merged into the page state under
            // this page number.
            this.pageState.mergeBlocks(renderColorBytes, strokeWidths, layerGroups, pageNumber);

            final ColorTable textColorValues = (ColorTable) currentPdfFile.getProperty(24);
            textColorValues.trim();
            final int[][] textColorsNonInvertedLength = textColorValues.getData();

            final StringTable nonStrokeLayer = (StringTable) currentPdfFile.getProperty(25);
            nonStrokeLayer.trim();
            final String[] nonStrokeLayers = nonStrokeLayer.getData();

            // Each text colour row is paired with the non-stroke layer at the same index; for
            // example, three rows lead to three addBlock calls using layers 0 to 2, so the layer
            // array must be at least as long as the colour array.
            for (int i1 = 0; i1 != textColorsNonInvertedLength.length; i1++)
                this.pageState.addBlock(pageNumber, textColorsNonInvertedLength[i1], nonStrokeLayers[i1]);
        }

        currentPdfFile.getProperty(373243460);

        currentPdfFile.getProperty(1026635598);

        currentPdfFile.getProperty(-19);

        currentPdfFile.getProperty(-20);

        currentPdfFile.getProperty(1);

        currentPdfFile.getProperty(4);

        currentPdfFile.queryFlag(1);

        currentPdfFile.queryFlag(2);

        currentPdfFile.queryFlag(64);

        currentPdfFile.queryFlag(4);

        currentPdfFile.queryFlag(32);

        currentPdfFile.queryFlag(-1);

        currentPdfFile.queryFlag(-12);

    }

    final FontSource getPdfFile() {
        return this.fileContext.getPdfFile();
    }

    //set if we want to monitor progress
    final void setProgressMonitor(final ProgressValue monitor) {
        this.progressMonitor = monitor;
    }
}
