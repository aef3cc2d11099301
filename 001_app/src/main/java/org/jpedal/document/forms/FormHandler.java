/*
 * Reads form field references from a document-level list and from per-page lists, then builds each
 * page's widgets into a form cache and passes them to a renderer and writer. initializeFields and
 * addPageStream record where the references come from, and both reset the cache through refresh.
 * buildPageForms then makes two passes, over the document-level list and over the page's list.
 * Each pass reads the referenced fields, expands their kids recursively and fills the xfaWidgets
 * and pageWidgets arrays. collectFields and addField then give each widget a render mode, store it
 * in the cache and order it into component lists. A cache from initCache must exist before
 * initializeFields or addPageStream runs, and getField and getObjectsOfType build pages on demand
 * when a lookup misses.
 */
package org.jpedal.document.forms;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jpedal.builder.FieldBuilder;
import org.jpedal.builder.FormDecoder;
import org.jpedal.objects.TextMatrix;
import org.jpedal.builder.XfaDecoder;
import org.jpedal.diagnostics.Diagnostics;
import org.jpedal.document.FormDrawer;
import org.jpedal.model.filter.DecodeFilter;
import org.jpedal.parser.PageDecoder;
import org.jpedal.document.forms.rendering.FormRenderer;
import org.jpedal.document.forms.rendering.FormRendererFactory;
import org.jpedal.document.forms.writer.FormWriter;
import org.jpedal.document.objects.FieldProcessor;
import org.jpedal.document.objects.FormField;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.pdf.PageOffsets;
import org.jpedal.errors.PdfException;
import org.jpedal.utils.ErrorLog;
import org.jpedal.utils.ExceptionFormatter;
import org.jpedal.codec.FontSource;

public final class FormHandler {

    /**
     * Read once when the class loads; when true, buildPageForms sets the cache's flatten flag, so
     * addField builds each field into the page decoder instead of classifying and storing it.
     */
    private static final boolean flattenForms = "true".equalsIgnoreCase(System.getProperty("org.jpedal.flattenForm"));

    /**
     * When true, buildPageForms returns before doing any work and isFormsIgnored reports true.
     */
    private static final boolean ignoreAllForms = "true".equalsIgnoreCase(System.getProperty("org.jpedal.ignoreAllForms"));

    /**
     * Rebuilt on each page build: xfaWidgets holds pass 0 (document-level list) and pageWidgets
     * holds pass 1 (page list); addKidFields and generated popups grow them, and flushForms sets
     * both to null.
     */
    private FormField[] xfaWidgets;
    private FormField[] pageWidgets;

    /**
     * Template and objects are handed out together by getXfaObjects as a two-element array,
     * template first.
     */
    private PdfObject xfaTemplate;
    private Object[] xfaObjects;

    /**
     * Document-level reference list; xfaFieldCount mirrors its size, or is 0 when it is null.
     */
    private PdfArray xfaFieldStream;
    /**
     * One reference list per page index; pageStreamLengths holds each list's size at the same
     * index.
     */
    private PdfArray[] pageStreams;

    private FormRenderer formRenderer;
    private FormCache formCache;

    /**
     * Created lazily in addField for subtype 2308407 fields and set to null again by
     * initializeFields; seenFieldNames keys by object ref, so seenFields gets one field per ref.
     */
    private Set seenFields;
    private Map seenFieldNames;

    private PageOffsets pageInfo;

    private int[] pageStreamLengths;

    /**
     * Incremented by every page list added and reset to 0 only when addPageStream gets null data;
     * refresh adds xfaFieldCount to it to size the cache.
     */
    private int totalStreamLength;
    private int xfaFieldCount;

    /**
     * Counts popups generated in buildPageForms; each one gets the negated count as its object
     * ref, for example "-1 0 X" and then "-2 0 X".
     */
    private int generatedCount;
    /**
     * Set when a generated popup is appended to pageWidgets and cleared by addPageStream; while
     * true, pass 1 stops reading once the page list has no more entries.
     */
    private boolean modified;

    /**
     * Upper bound for the page loops in getObjectsOfType and getField, which run over pages 1 to
     * pageCount inclusive.
     */
    private int pageCount;

    /**
     * Reader used for every field read and resolve; initializeFields and addPageStream replace it.
     */
    private FontSource objectStore;

    private FieldProcessor fieldProcessor;

    private FormWriter renderer;
    private FormDrawer drawer;

    private boolean hasXfa;
    /**
     * Copied from hasXfa; when true, collectFields sorts pageWidgets by position before adding its
     * fields.
     */
    private boolean xfaSortNeeded;
    /**
     * Used when the cache sets up each page; stays at 72 until setRenderer supplies another value.
     */
    private float dpi = 72;

    private boolean xfaOnly;

    private FormMode formMode;

    /**
     * When true and the document has XFA, initializeFields throws a RuntimeException after reading
     * the XFA entries.
     */
    public void setXfaOnly(boolean val) {
        xfaOnly = val;
    }

    /**
     * Stores the writer, dpi and drawer that buildPageForms uses. If a renderer already exists, it
     * is set up again so that it sees the new writer; otherwise refresh sets it up when it is
     * first created.
     */
    public void setRenderer(final FormWriter formRenderer, final float dpi, final FormDrawer drawer) {
        this.renderer = formRenderer;
        this.dpi = dpi;
        this.drawer = drawer;

        if (this.formRenderer != null) {
            this.formRenderer.setup(getXfaObjects(), renderer, pageInfo, objectStore);
        }
    }

    /**
     * Records the document-level form data and resets the cache for a new document; pageCount is
     * returned unchanged. A null formData clears only the document-level list and leaves the XFA
     * flag and template as they were.
     */
    public int initializeFields(final int pageCount, final int pageNumber, final int type, final PageOffsets pageInfo,
                                final FontSource objectStore, final PdfObject formData) {

        this.pageCount = pageCount;
        this.objectStore = objectStore;
        this.pageInfo = pageInfo;

        // The cache is reset before its page values are set, so no components from a previous
        // document remain.
        formCache.reset();
        formCache.setPageValues(pageInfo, pageNumber, type);

        // Signature tracking restarts for each document; addField creates the collections again on
        // first use.
        seenFields = null;
        seenFieldNames = null;

        if (formData == null) {
            xfaFieldCount = 0;
            xfaFieldStream = null;
        } else {

            // detect XFA
            PdfObject xfaType = null;
            PdfArray xfaTypes = null;
            // Key 2627089 is tried as a dictionary first and then as an array; an empty array
            // counts as absent, and XFA is flagged when either form is present.
            if ((xfaType = formData.getDictionary(2627089)) == null) {
                xfaTypes = formData.getArray(2627089);
                if (xfaTypes != null && xfaTypes.size() == 0) {
                    xfaTypes = null;
                }
            }
            hasXfa = xfaType != null || xfaTypes != null;
            xfaSortNeeded = hasXfa;

            if (hasXfa){
                ErrorLog.log("[Warning] This document uses XFA which has been deprecated.");
            }

            // A size is kept only when the list exists; without the list, the template is also
            // cleared, so getXfaObjects returns a null template.
            xfaFieldStream = formData.getArray(893143676);
            xfaObjects = formData.getObjectArray(4895);
            if (xfaFieldStream != null) {
                xfaFieldCount = xfaFieldStream.size();
                xfaTemplate = formData.getDictionary(5154);
                if (xfaTemplate != null) {
                    // Resolved here so that the template's content is available when getXfaObjects
                    // hands it to the renderer and to FieldBuilder.
                    objectStore.resolveObject(xfaTemplate);
                }
            } else {
                xfaFieldCount = 0;
                xfaTemplate = null;
            }
            if (hasXfa && xfaOnly) {
                throw new RuntimeException("This code (processXFAFields) should never be called");
            }

            // The single-entry chain is flattened only when there is no XFA.
            if (!hasXfa) {
                expandXfaFields(false);
            }
        }

        // refresh(true) sizes the cache without batching, because no page list was added here.
        refresh(true);

        return pageCount;
    }

    /**
     * While the list holds exactly one reference, it is replaced by that field's kids, walking
     * down a chain of single wrappers. The loop ends when the field yields no kids, when there are
     * several kids, or when a lone kid was already visited. For example, with A having kid B and B
     * having kid A: [A] becomes [B], then B's only kid A is in visited, so the list is cleared.
     */
    private void expandXfaFields(final boolean decode) {
        final Set visited = new HashSet();
        while (xfaFieldCount == 1) {
            xfaFieldStream.resetToStart();
            final String id = xfaFieldStream.nextString(false);
            visited.add(id);
            final FormField field = new FormField(id);
            objectStore.readObject(field);
            final byte[][] kids;
            if ((kids = getAppearanceStreams(field, false)) == null) {
                break;
            }

            xfaFieldStream = new PdfArray(kids);
            xfaFieldCount = xfaFieldStream.size();
            // A lone kid that was already visited would loop forever, so the list is dropped and
            // the count set to 0.
            if (xfaFieldCount == 1 && visited.contains(xfaFieldStream.nextString(false))) {
                //duplicate
                xfaFieldCount = 0;
                xfaFieldStream = null;
            }
        }
    }

    /**
     * Stores one page's reference list at index pageNumber, growing the arrays when needed. Null
     * formData instead drops every page list, not only this page's.
     */
    public void addPageStream(final int pageCount, final int type, final PageOffsets pageInfo,
                              final int pageNumber, final FontSource objectStore, final byte[][] formData) {

        this.objectStore = objectStore;

        this.pageInfo = pageInfo;

        boolean noStreams = true;
        modified = false;

        formCache.setPageValues(pageInfo, pageCount, type);

        if (formData == null) {
            pageStreamLengths = null;
            totalStreamLength = 0;

            if (pageStreams != null) {
                // Clears this page's slot before the whole array is dropped on the next line.
                pageStreams[pageNumber] = null;
            }

            pageStreams = null;

        } else {

            // Sized to the page count plus one, because pages are indexed from 1. For example, 3
            // pages give length 4; a pageNumber of 5 raises this to 6 so the index fits.
            int pageCnt = pageInfo.getPageCount() + 1;

            //ensure size currently big enough for number passed
            if (pageCnt <= pageNumber) {
                pageCnt = pageNumber + 1;
            }

            //create or resize arrays
            if (pageStreams == null) {
                pageStreams = new PdfArray[pageCnt];
                pageStreamLengths = new int[pageCnt];
            } else if (pageNumber >= pageStreams.length) {

                //preserve old values
                final PdfArray[] oldStreams = pageStreams;
                final int[] oldLengths = this.pageStreamLengths;

                //make room for new values
                this.pageStreamLengths = new int[pageCnt];
                pageStreams = new PdfArray[pageCnt];

                //copy back
                for (int i = 0; i < oldStreams.length; i++) {
                    this.pageStreamLengths[i] = oldLengths[i];
                    pageStreams[i] = oldStreams[i];
                }
            } else if (this.pageStreamLengths == null) {
                this.pageStreamLengths = new int[pageCnt];
            }

            //put in new values
            pageStreams[pageNumber] = new PdfArray(formData);
            final int length = pageStreams[pageNumber].size();
            pageStreamLengths[pageNumber] = length;
            // The running total feeds refresh, which uses it to size the cache.
            totalStreamLength += length;
            noStreams = false;

            //init decoder (assume AcroForms as no XFA)
            if (fieldProcessor == null) {
                formMode = FormMode.NON_XFA;
                fieldProcessor = new FieldProcessor();
            }
        }

        // Passing false after a list was stored makes refresh size the cache with batching on.
        refresh(noStreams);
    }

    /**
     * Sizes the cache for all known references (page totals plus document-level count), creates
     * the renderer on first use, and sets it up again with the current objects, writer, page data
     * and reader.
     */
    private void refresh(final boolean noStreams) {
        final boolean batching = !noStreams;
        formCache.resetComponents(totalStreamLength + xfaFieldCount, pageCount, batching);

        if (formRenderer == null) {
            formRenderer = FormRendererFactory.createRenderer();
        }
        formRenderer.setup(getXfaObjects(), renderer, pageInfo, objectStore);
    }

    /**
     * decode the form widgets of a page
     */
    public void buildPageForms(final int pageIndex, final PageDecoder formDecoder) {
        //don't make components but add to creator
        if (flattenForms) {
            formCache.flatten = true;
        }

        if (ignoreAllForms) {
            return;
        }

        // A page that is already decoded is built again only when flattening with a decoder, so
        // that its fields are drawn into that decoder.
        if (formCache.isPageDecoded(pageIndex)) {
            if (!formCache.flatten || formDecoder == null) {
                return;
            }
        }

        formCache.initPage(pageInfo, pageIndex, formRenderer, dpi);

        // Option 1485011327 is set on the reader's decoder context before any field on the page is
        // read.
        objectStore.getDecoderContext().getOptions().setOption(1485011327);

        // A local map, separate from the seenFields field; addWidget puts each added ref here, so
        // a ref listed again is skipped for the rest of this build.
        final Map seenFields = new HashMap();

        int streamCount = 0;
        if (pageStreamLengths != null && pageStreamLengths.length > pageIndex) {
            streamCount = pageStreamLengths[pageIndex];
        }
        // Sized to the reference counts; kids and generated popups grow them later.
        xfaWidgets = new FormField[xfaFieldCount];
        pageWidgets = new FormField[streamCount];

        // Pass 0 reads the document-level list into xfaWidgets; pass 1 reads this page's list into
        // pageWidgets.
        for (int j = 0; j < 2; j++) {

            int count = 0;
            int ref;

            if (j == 0) {
                ref = 0;
                if (xfaFieldStream != null) {
                    xfaFieldStream.resetToStart();
                    // The loop below runs size times; i only counts, and each turn reads the next
                    // entry from the front, so entries are taken in list order.
                    ref = xfaFieldStream.size() - 1;
                }
            } else {
                if (pageStreams != null && pageStreams.length > pageIndex && pageStreams[pageIndex] != null) {

                    FormMode m2;
                    m2 = FormMode.NON_XFA;

                    //reset to start
                    pageStreams[pageIndex].resetToStart();
                }
                // With no page list, this is -1 and the loop below does not run.
                ref = streamCount - 1;
            }

            /**lookup any widgets on the page and set into object (important so knows where
             * to draw &amp; applies rotation etc)
             */
            for (int i = ref; i >= 0; i--) {

                String refId = null;
                if (j == 0) {
                    final PdfArray r = xfaFieldStream;
                    if (r != null) {
                        refId = r.nextString(true);
                    }
                } else {
                    final boolean m = modified;
                    final PdfArray[] pages = pageStreams;
                    // Before any popup is generated, each turn reads the next entry; after one has
                    // been generated, reading stops once the page list is exhausted.
                    if ((!m || pages[pageIndex].hasMore()) && pages.length > pageIndex && pages[pageIndex] != null) {
                        refId = pages[pageIndex].nextString(true);
                    }
                }

                //if object exists, get details
                final String id = refId;

                // Null refs, empty refs and refs already added in this build are skipped.
                if (refId != null && seenFields.get(id) == null && !id.isEmpty()) {

                    FormField widgetParent;
                    boolean isWidget;

                    try {

                        // Uses the cached field when one exists; otherwise the field is read and
                        // cached.
                        widgetParent = getFormField(pageIndex, refId);

                        // A field whose constant 608780341 equals 1044266837 always counts as a
                        // widget; any other field counts only when its 1147962727 subtype is one
                        // of the listed values.
                        if (widgetParent.getConstant(608780341) != 1044266837) {
                            switch (widgetParent.getConstant(1147962727)) {
                                case -2089577293:
                                case -1113876231:
                                case 788:
                                case 1654331:
                                case 473513525:
                                case 473513531:
                                case 607471684:
                                case 826422615:
                                case 876043389:
                                case 980909433:
                                case 1014528638:
                                case 1061176672:
                                case 1061502534:
                                case 1061566802:
                                case 1078097781:
                                case 1110658926:
                                case 1110792305:
                                case 1144077667:
                                case 1160865142:
                                case 1230470778:
                                case 1517846914:
                                case 1536539062:
                                case 1852273008:
                                case 1853192100:
                                case 1919840408:
                                case 2036432546:
                                case 2053993372:
                                    isWidget = true;
                                    break;
                                default:
                                    isWidget = false;
                                    break;
                            }
                        } else {
                            isWidget = true;
                        }
                    } catch (final Exception e) {

                        // A field that fails to read or classify is logged and skipped, and the
                        // rest of the page still builds.
                        ErrorLog.log("Exception " + e + " with " + id);
                        continue;
                    }

                    // Pass 0 widgets with rotation -1 are left out; getFormField sets the rotation
                    // from the page when it first reads a field.
                    if (isWidget && (j != 0 || widgetParent.getRotation() != -1)) {

                        // Widgets whose boolean 1065904753 is true are not added.
                        if (widgetParent.getBoolean(1065904753)) {
                            continue;
                        }

                        final int subtype = widgetParent.getConstant(1147962727);

                        final FormField highlightAnnotation;

                        // Only these subtypes may get a generated popup companion.
                        switch (subtype) {
                            case 607471684:
                            case 1144077667:
                            case 1160865142:
                            case 1919840408:
                            case 2036432546:
                            case 2053993372:
                                highlightAnnotation = widgetParent;
                                break;
                            default:
                                highlightAnnotation = null;
                                break;
                        }

                        if (highlightAnnotation != null && highlightAnnotation.getDictionary(1061176672) == null) {
                            final float[] popup = highlightAnnotation.getFloatArray(573911876);
                            if (popup != null) {
                                final FormField[] oldHighlightAnnots;
                                final FormField newHighlightAnnot = new FormField(1044266837);
                                this.generatedCount += 1;
                                newHighlightAnnot.setObjectRef(-this.generatedCount + " 0 X");
                                newHighlightAnnot.setInt(22, 24);
                                newHighlightAnnot.setBoolean(524301630, highlightAnnotation.getBoolean(524301630));
                                newHighlightAnnot.setConstant(1147962727, 1061176672);

                                final float[] highlightRect = highlightAnnotation.getFloatArray(573911876);
                                // On pages rotated by 90 or 270 the 160-by-100 box sits at the
                                // page top, starting at the annotation's right x. On other pages
                                // it sits past the page's right edge, with its top level with the
                                // annotation's top; for example, width 612 and rect top 700 give
                                // [612, 600, 772, 700].
                                if ((pageInfo.getRotation(pageIndex) % 180)!=0) {
                                    newHighlightAnnot.setFloatArray(573911876, new float[]{highlightRect[2], pageInfo.getPageHeight(pageIndex) -100, highlightRect[2] + 160, pageInfo.getPageHeight(pageIndex)});
                                }else{
                                    newHighlightAnnot.setFloatArray(573911876, new float[]{pageInfo.getPageWidth(pageIndex), highlightRect[3] -100, pageInfo.getPageWidth(pageIndex) + 160, highlightRect[3]});
                                }

                                // Links the popup back to its annotation through the annotation's
                                // object ref and as its parent object.
                                newHighlightAnnot.setStringValue(1110793845, highlightAnnotation.getObjectRef().getBytes());
                                newHighlightAnnot.setParentObject((PdfObject) highlightAnnotation);
                                newHighlightAnnot.setPageNumber(pageIndex);
                                highlightAnnotation.setDictionary(1061176672, newHighlightAnnot);

                                oldHighlightAnnots = pageWidgets;
                                pageWidgets = new FormField[oldHighlightAnnots.length + 1];
                                System.arraycopy(oldHighlightAnnots, 0, pageWidgets, 0, oldHighlightAnnots.length);
                                pageWidgets[oldHighlightAnnots.length] = newHighlightAnnot;
                                modified = true;
                            }
                        }

                        byte[][] kids;
                        //if has kids
                        if ((kids = widgetParent.getKeyArray(456733763)) != null) {
                            count = addKidFields(pageIndex, seenFields, widgetParent, count, j, kids);

                        } else {
                            //get normal details
                            count = addWidget(pageIndex, seenFields, widgetParent, id, count, j);
                        }
                    }
                }
            }
        }

        //holds the widgets as we scan
        final List comp = new ArrayList();
        final List altComp = new ArrayList();

        /*
         * Collects the gathered widgets into the component lists
         */
        final Map decoded = collectFields(formDecoder, comp, altComp, pageIndex, null);

        /*
         * Stores the component lists for the page
         */
        formCache.setPageComponents(pageIndex, comp, false);
        formCache.setPageComponents(pageIndex, altComp, true);

        //only when forms are not flattened
        if (!formCache.flatten) {

            try {
                // Reads the page object to pass to the writer; a page number of -1 is replaced by
                // the index being built.
                final String type = objectStore.getPageReference(pageIndex);
                final PageObject ref = new PageObject(type);

                objectStore.readObject(ref);

                if (ref.getPageNumber() == -1) {
                    ref.setPageNumber(pageIndex);
                }

                // Both groups, 4369 and 17, are prepared before either is written.
                if (this.drawer != null && this.renderer != null) {
                    this.renderer.prepareFields(ref, 4369);
                    this.renderer.prepareFields(ref, 17);
                    this.renderer.writeFields(ref, 4369);
                    this.renderer.writeFields(ref, 17);
                }

                decorateFields(decoded);

            } catch (final Exception e) {

                // Failures here are logged only; the page components were already stored above.
                ErrorLog.log("Exception: " + e.getMessage());
            }
        }
    }

    // find a Field in the formCache or read it and add to form cache
    private FormField getFormField(final int pageIndex, final String ref) {
        FormField field = formCache.getFieldMap().get(ref);
        if (field == null) {
            field = new FormField(ref);
            if (pageIndex != -1) {
                field.setRotation(pageInfo.getRotation(pageIndex));
            }
            // indirect reference
            if (ref.charAt(ref.length() - 1) == 'R') {
                objectStore.readObject(field);
            } else {
                field.setUnresolvedData(ExceptionFormatter.toBytes(ref), -1);
                objectStore.resolveObject(field);
            }
            formCache.storeField(field);
        }
        return field;
    }


    /**
     * collect field list from built widgets
     */
    private Map collectFields(final PageDecoder creator, final List comp, final List altComp, final int page, final FormField[] xfaFields) {

        boolean firstHighlight = true;

        final Map decoded = new HashMap();

        for (int j = 0; j < 3; j++) {

            int count = 0;

            final List compToUse;

            switch (j) {
                case 0: {
                    compToUse = null;
                    break;
                }

                case 1: {
                    compToUse = comp;
                    if (this.xfaWidgets == null) {
                        count = 0;
                    } else {
                        for (final FormField formField : this.xfaWidgets) {
                            if (formField != null) {
                                compToUse.add(formField);
                            }
                        }
                        count = this.xfaWidgets.length;
                    }
                    break;
                }

                default: {

                    // Reset for the page pass, so the first popup on the page is appended at the
                    // end of altComp.
                    firstHighlight = true;

                    compToUse = comp;
                    for (final FormField formField : this.pageWidgets) {
                        if (formField != null) {
                            compToUse.add(formField);
                        }
                    }

                    // comp already holds the array's earlier order; only the addField loop below
                    // uses the sorted array.
                    if (this.xfaSortNeeded) {
                        sortWidgets();
                    }

                    // Sorting puts nulls last without dropping them, so the length, and with it
                    // this count, stays the same.
                    count = this.pageWidgets.length;
                    break;
                }
            }

            for (int i1 = 0; i1 < count; i1++) {

                final FormField component;

                switch (j) {
                    case 0: {
                        component = null;
                        break;
                    }

                    case 1: {
                        component = this.xfaWidgets[i1];
                        break;
                    }

                    default: {
                        component = this.pageWidgets[i1];
                        break;
                    }
                }

                if (component != null) {
                    final String name = component.getObjectRef();
                    // The decoded map stops a widget that appears in both arrays from being added
                    // twice; widgets assigned to another page are skipped.
                    if ((decoded.get(name) == null) && page == component.getPageNumber()) {

                        if (creator != null) {
                            // The decoder's graphics state is saved before addField and restored
                            // after it, so building one field does not change the state for the
                            // next.
                            final TextMatrix savedState = creator.getGraphicsState();

                            creator.setGraphicsState(savedState);
                            firstHighlight = addField(creator, altComp, decoded, component, firstHighlight);
                            creator.restoreGraphicsState(savedState);
                        } else {
                            firstHighlight = addField(creator, altComp, decoded, component, firstHighlight);
                        }
                    }
                }
            }
        }
        return decoded;
    }

    /**
     * When flattening with a decoder, builds the field into the decoder using the template from
     * getXfaObjects. Otherwise it gives the field a render mode, stores it in the cache, marks it
     * decoded and places it in altComp. Returns the updated first-popup flag.
     */
    private boolean addField(final PageDecoder creator, final List altComp, final Map decoded,
                             final FormField component, final boolean firstHighlight) {
        boolean highlightFound = firstHighlight;
        if (formCache.flatten && creator != null) {
            try {
                final FieldBuilder fieldBuilder = new FieldBuilder();
                fieldBuilder.build(creator, component, false, (PdfObject) getXfaObjects()[0]);
            } catch (final PdfException e) {

                ErrorLog.log("Exception: " + e.getMessage());
            }
        } else {
            final FormField field = component;

            Diagnostics.check();
            //Check not already seen
            final int subtype = field.getConstant(5668);
            // Subtype 2308407 fields are tracked by object ref; a second field with the same ref
            // is not added to seenFields.
            if (subtype == 2308407) {
                if (seenFields == null) {
                    seenFields = new HashSet();
                    seenFieldNames = new HashMap();
                }

                final String name = field.getObjectRef();
                if (!seenFieldNames.containsKey(name)) {
                    seenFields.add(field);
                    seenFieldNames.put(name, "x");
                }
            }

            // Fields that hold a 1061176672 dictionary get popup state 1.
            if (field.getDictionary(1061176672) != null) {
                field.setPopupState(1);
            }

            final boolean[] flags = field.getFieldFlags();
            final int renderMode;
            // Flag 17 takes precedence over flag 16, so a field with both set renders as
            // PUSH_BUTTON; null flags give CHECK_BOX.
            if (subtype == 1197118) {
                int buttonMode = FormRenderer.CHECK_BOX;
                if (flags != null) {
                    if (flags[17]) {
                        buttonMode = FormRenderer.PUSH_BUTTON;
                    } else if (flags[16]) {
                        buttonMode = FormRenderer.RADIO_BUTTON;
                    }
                }
                renderMode = buttonMode;
            } else if (subtype == 4920) {
                // Null flags, or flag 18 unset, give LIST.
                if (flags != null && flags[18]) {
                    renderMode = FormRenderer.COMBO_BOX;
                } else {
                    renderMode = FormRenderer.LIST;
                }
            } else if (subtype == 2308407) {
                renderMode = FormRenderer.SIGNATURE;
            } else if (subtype == 9288) {
                boolean radio = false;
                boolean pushbutton = false;
                if (flags != null) {
                    // flags[13] selects multi-line and flags[14] selects password; for example,
                    // both true give MULTI_LINE_PASSWORD, and null flags give SINGLE_LINE_TEXT.
                    radio = flags[13];
                    pushbutton = flags[14];
                }
                renderMode = radio ? (pushbutton ? FormRenderer.MULTI_LINE_PASSWORD.intValue() : FormRenderer.MULTI_LINE_TEXT.intValue()) : (pushbutton ? FormRenderer.SINGLE_LINE_PASSWORD.intValue() : FormRenderer.SINGLE_LINE_TEXT.intValue());
            } else {
                // Any other subtype is rendered as ANNOTATION.
                renderMode = FormRenderer.ANNOTATION;
            }

            field.setFormType(renderMode);

            this.formCache.storeField(component);

            decoded.put(component.getObjectRef(), "x");

            // Non-popup widgets are inserted at the front, so they end up in reverse order. The
            // first popup is appended, and each later popup goes just before the last element. For
            // example, W1, P1, W2, P2 give [W1], then [W1,P1], then [W2,W1,P1], then
            // [W2,W1,P2,P1].
            final int widgetType = component.getConstant(1147962727);
            if (widgetType == 1061176672) {
                if (highlightFound) {
                    altComp.add(component);
                    highlightFound = false;
                } else {
                    altComp.add(altComp.size() - 1, component);
                }
            } else {
                altComp.add(0, component);
            }
        }
        return highlightFound;
    }

    /**
     * Sorts by bounds Y from highest to lowest, then by rectangle X ascending. Null widget slots
     * are placed last.
     */
    private void sortWidgets() {
        // For example, a widget with Y 500 comes before one with Y 300, and two widgets with equal
        // Y are ordered by their rectangle x.
        this.pageWidgets = Arrays.stream(this.pageWidgets).sorted(
                Comparator.nullsLast(Comparator.
                        comparingDouble((FormField formField) -> formField.getBounds().getY()).
                        reversed().
                        thenComparingDouble(formField -> formField.getBoundingRectangle().x))
        ).toArray(FormField[]::new);
    }

    /**
     * Starts the path with the parent's ref, so a kid that points back to its parent is skipped.
     */
    private int addKidFields(final int pageIndex, final Map seenFields, final FormField widgetParent, int count, final int j, final byte[][] kids) {
        final Set path = new HashSet();
        if (widgetParent.getObjectRef() != null) {
            path.add(widgetParent.getObjectRef());
        }
        return addKidFields(pageIndex, seenFields, widgetParent, count, j, kids, path);
    }

    /**
     * Recursive worker. The path holds only the refs on the current chain of descent and each ref
     * is removed after its subtree, so only cycles are cut and a field reached through another
     * branch is still added.
     */
    private int addKidFields(final int pageIndex, final Map seenFields, final FormField widgetParent, int count, final int j, final byte[][] kids, final Set path) {

        //size up list as using temp to hold
        final int factor = kids.length;

        // Grows by kids.length minus one, because the parent's one slot is replaced by its kids;
        // for example, 3 refs where one has 4 kids give 6 slots. Nested kids grow the array again
        // at each level.
        if (j == 0) {
            final int len = this.xfaWidgets.length;
            final FormField[] tmpComponents = this.xfaWidgets;
            this.xfaWidgets = new FormField[len + factor - 1];
            System.arraycopy(tmpComponents, 0, this.xfaWidgets, 0, len);
        } else {
            final int len = this.pageWidgets.length;
            final FormField[] tmpComponents = this.pageWidgets;
            this.pageWidgets = new FormField[len + factor - 1];
            System.arraycopy(tmpComponents, 0, this.pageWidgets, 0, len);
        }

        for (final byte[] nextKid : kids) {

            final byte[] kid = nextKid;

            final String id = new String(kid);

            if (path.contains(id)) {
                continue;
            }

            final FormField acrobatFieldNotUsed = new FormField(id);

            // The parent's values are copied onto the kid before the kid's own object is read.
            acrobatFieldNotUsed.copyInheritedValues(widgetParent); //add in parent values

            objectStore.readObject(acrobatFieldNotUsed);
            // The ref is set again after the read, so the kid keeps the ref it was listed under.
            acrobatFieldNotUsed.setObjectRef(id);

            final byte[][] kids2 = acrobatFieldNotUsed.getKeyArray(456733763);

            // A leaf kid that is not yet decoded goes through a new FieldProcessor before it is
            // added.
            if (kids2 == null) {
                if (!acrobatFieldNotUsed.isDecoded()) {
                    new FieldProcessor().process(acrobatFieldNotUsed, objectStore);
                }
                count = addWidget(pageIndex, seenFields, acrobatFieldNotUsed, id, count, j);
            } else { // kids of kids
                path.add(id);
                count = addKidFields(pageIndex, seenFields, acrobatFieldNotUsed, count, j, kids2, path);
                path.remove(id);
            }
        }

        return count;
    }

    /**
     * Pass 1 always adds the widget; pass 0 adds it only when isOnPage matches. It links the
     * widget to its 1110793845 parent, processes it if needed, and stores it only when its subtype
     * is not -1. In pass 1 a widget also needs subtype 1061176672 or a bounding rectangle. Returns
     * the next free slot.
     */
    private int addWidget(final int pageIndex, final Map seenFields, final FormField acrobatFieldNotUsed, final String id, int count, final int j) {

        boolean used = false;

        if (j == 0 && isOnPage(acrobatFieldNotUsed, pageIndex)) {
            used = true;
        }

        if ((j == 1) || used) {

            acrobatFieldNotUsed.setPageNumber(pageIndex);

            String apKey = acrobatFieldNotUsed.getStringValue(1110793845);
            if (apKey != null) {
                final FormField apField = findOrCreateField(apKey, acrobatFieldNotUsed);

                final int apSub = acrobatFieldNotUsed.getConstant(1147962727);
                // A popup widget registers itself on its parent under key 1061176672.
                if (apSub == 1061176672) {
                    apField.setDictionary(1061176672, acrobatFieldNotUsed);
                }

                if (apField != null) {
                    acrobatFieldNotUsed.setParent(apKey, apField, true);
                }
            }

            if (!acrobatFieldNotUsed.isDecoded()) {
                fieldProcessor.process(acrobatFieldNotUsed, objectStore);
            }

            //ignore if no subtype
            final int subType = acrobatFieldNotUsed.getConstant(1147962727);
            if (subType != -1) {

                if (apKey != null) {
                    acrobatFieldNotUsed.setParentKey(apKey);
                }
                if (j == 0) {
                    this.xfaWidgets[count] = acrobatFieldNotUsed;
                    count++;
                } else {

                    if ((subType == 1061176672)) {
                        this.pageWidgets[count] = acrobatFieldNotUsed;
                        count++;
                    } else if (acrobatFieldNotUsed.getBoundingRectangle() != null) {
                        this.pageWidgets[count] = acrobatFieldNotUsed;
                        count++;
                    }
                }

                // Recording the id stops buildPageForms from adding the same ref again later in
                // this build.
                if (id != null) {
                    seenFields.put(id, "x");
                }
            }
        }

        return count;
    }


    /**
     * Looks for a key 32 ref on the field itself, then on its 1110793845 parent, then on the first
     * kid that has one, and maps that ref to a page number. With no ref found the number stays -1,
     * so the result is true only for page -1.
     */
    private boolean isOnPage(final FormField field, final int pageNumber) {

        final PdfObject N = field.getDictionary(32);
        byte[] object = null;
        if (N != null) {
            object = N.getRefBytes();
        }

        String apKey;
        // if no specific refs, check main entry
        if (object == null && ((apKey = field.getStringValue(1110793845)) != null)) {
            final FormField apField = findOrCreateField(apKey, null);
            final PdfObject N2 = apField.getDictionary(32);
            if (N2 != null) {
                object = N2.getRefBytes();
            }
        }

        // check for objects based on the refs found in the /Kids array
        byte[][] kids;
        if (object == null && (kids = getAppearanceStreams(field, false)) != null && kids.length > 0) {
            for (final byte[] appearanceState : kids) {
                final String kid = new String(appearanceState);
                FormField fieldAtI = formCache.getFieldMap().get(kid);
                if (fieldAtI == null) {
                    fieldAtI = new FormField(kid);
                    objectStore.readObject(fieldAtI);
                    formCache.storeField(fieldAtI);
                }

                final PdfObject N1 = fieldAtI.getDictionary(32);
                if (N1 != null) {
                    object = N1.getRefBytes();
                    break;
                }
            }
        }

        //get page number from ref if found
        int pgNo = -1;
        if (object != null) {
            pgNo = objectStore.getPageNumber(new String(object));
        }

        return pgNo == pageNumber;
    }


    // find a Field in the formCache or create it and add to form cache
    private FormField findOrCreateField(final String apKey, final FormField acrobatFieldNotUsed) {

        FormField apField = formCache.getFieldMap().get(apKey);

        if (apField == null && apKey != null) {
            apField = new FormField(apKey);

            objectStore.readObject(apField);

            apField.setKeyArray(456733763, (byte[][]) null);
            formCache.storeField(apField);
        }

        if (apField != null && acrobatFieldNotUsed != null) {
            acrobatFieldNotUsed.setInheritedValues(apField.getInheritedValues());
        }

        return apField;
    }

    // returns the Kids refs of a field, or null if its parent also has Kids
    private byte[][] getAppearanceStreams(final FormField field, final boolean decrypted) {

        // Subtypes 9288 and 1197118 always return null. When decrypted is true, the parent check
        // is skipped and the field's own kids are returned.
        final int fieldType = field.getConstant(5668);
        if (fieldType == 9288 || fieldType == 1197118) {
            return null;
        } else {
            byte[][] kids = field.getKeyArray(456733763);
            if (kids != null && !decrypted) {
                final String nameRef = field.getStringValue(1110793845);
                FormField parentRef;
                // getField may build pages when the parent is not yet cached.
                parentRef = getField(nameRef);
                if (parentRef != null && parentRef.getKeyArray(456733763) != null) {
                    kids = null;
                }
            }
            return kids;
        }
    }


    public void setPageOffset(final int currentPage, final int displacement) {
        if (formCache != null) {
            // The cache stores the displacement plus one.
            formCache.setOffset(currentPage, displacement + 1);
        }
    }

    /**
     * Looks up each decoded ref through getField, which builds pages when a ref is not cached, and
     * passes every field to the drawer with the same fixed arguments.
     */
    private void decorateFields(final Map decoded) {

        final Iterator allForms = decoded.keySet().iterator();
        FormField component;
        String name;

        while (allForms.hasNext()) {
            name = (String) allForms.next();
            component = getField(name);
            this.drawer.decorate(component, 27, 6, ' ');
        }
    }

    /**
     * retrieve AcroForms or XFA field and sub objects
     */
    public Object[] getObjectsOfType(final String value, final ObjectType type, final int page) {

        if (type == ObjectType.EMBEDDED_FILES) {
            if (objectStore.getEmbeddedFiles() == null) {
                return new Object[0];
            } else {
                return objectStore.getEmbeddedFiles().getFiles();
            }
        } else {

            // With page -1, every page from 1 to pageCount is built; a page that is already
            // decoded returns early unless flattening with a decoder.
            if (page == -1) { //scan all pages
                for (int i = 1; i < pageCount + 1; i++) {
                    buildPageForms(i, null);
                }
            } else {
                buildPageForms(page, null);
            }

            return formCache.getObjects(value, type, page).toArray();
        }
    }

    /**
     * set renderer at runtime
     */
    public void setFormRenderer(final FormRenderer formRenderer) {
        // The cache is dropped with the old renderer, so initCache must run before the handler is
        // used again.
        this.formRenderer = formRenderer;

        formCache = null;
    }

    /**
     * return the form cache
     */
    public FormCache getFormCache() {
        return formCache;
    }

    /**
     * return renderer
     */
    public FormRenderer getFormRenderer() {
        return formRenderer;
    }

    /**
     * flag to tell renderer to ignore forms
     */
    public boolean isFormsIgnored() {
        if (ignoreAllForms) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasXfa() {
        return hasXfa;
    }

    public boolean isXfaOnly() {
        return xfaOnly;
    }

    /**
     * Makes a new array on each call, with the template at index 0 and the objects at index 1;
     * addField passes index 0 to FieldBuilder.
     */
    public Object[] getXfaObjects() {
        return new Object[]{xfaTemplate, xfaObjects};
    }

    /**
     * On a cache miss, builds pages from 1 upward and stops at the first page whose build puts the
     * key into the cache; returns null when no page does.
     */
    public FormField getField(final String key) {
        FormField component = formCache.getFieldMap().get(key);

        if (component == null) {

            for (int i = 1; i < pageCount + 1; i++) {

                buildPageForms(i, null);

                component = formCache.getFieldMap().get(key);
                if (component != null) {
                    return component;
                }
            }
        }
        return component;
    }

    /**
     * Marks every page for building again, so that the page being decoded gets its forms anew.
     */
    public void resetForms() {
        if (formCache != null) {
            formCache.resetPages();
        }
    }

    /**
     * Lets go of the widgets gathered while building a page, once the cache holds them.
     */
    public void flushForms() {
        xfaWidgets = null;
        pageWidgets = null;
    }

    public void initCache() {
        // Must run before initializeFields or addPageStream, because both use the cache without a
        // null check.
        formCache = FormRendererFactory.createCache();
    }

    public static PageDecoder createBuilder(final FontSource pdfDocumentLike, final DecodeFilter formCache, final boolean renderRichText) {
        return new PageDecoder(pdfDocumentLike, formCache);
    }

    /**
     * Returns true and logs a warning when the document has XFA. Otherwise it returns true, with a
     * different warning, when this page has a reference list or a document-level list exists.
     */
    public boolean hasUnsupportedForms(final int pageIndex) {
        boolean includesInteractiveContent = false;
        if (hasXfa) {
            includesInteractiveContent = true;
            ErrorLog.warn(null, "[WARNING] This file contains XFA forms that are not supported by BuildVu. " +
                    "To convert into functional HTML forms, FormVu must be used.");
        } else {
            final boolean hasAcroForms = (pageStreams != null && pageStreams.length > pageIndex && pageStreams[pageIndex] != null)
                    || xfaFieldStream != null;
            if (hasAcroForms) {
                includesInteractiveContent = true;
                ErrorLog.warn(null, "[WARNING] This file contains form components that have been rasterized. " +
                        "To convert into functional HTML forms, FormVu must be used.");
            }
        }

        return includesInteractiveContent;
    }

    public static FormDecoder createFormDecoder(final FontSource objectStore, final DecodeFilter formCache) {
        return new XfaDecoder(objectStore, formCache);
    }

    public static BufferedImage decodeImage(final PdfObject imageXObj, final FontSource objectReader, final PdfObject dictToBeMappedFrom,
                                            final int left, final int top, final int cliipWidth, final int clipHeight, final float xyScaling) {
        ErrorLog.log("called decode(" + imageXObj + ", " + objectReader + ", " + dictToBeMappedFrom + ", " + left + ", " + top + ", " + cliipWidth + ", " + clipHeight + ", " + xyScaling);
        return null;
    }

}
