package org.jpedal.document.forms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jpedal.document.forms.rendering.FormRenderer;
import org.jpedal.document.objects.FormField;
import org.jpedal.pdf.PageOffsets;

/**
 * The fields read so far, by reference, and the widgets built for each page.
 */
public final class FormCache {

    /**
     * Draw the widgets into the page instead of keeping them as components. Set from the start:
     * the program has no components for fields, so a page shows them only when they are drawn.
     */
    public boolean flatten = true;

    /**
     * Keyed by object reference. storeField drops fields without one.
     */
    private final Map<String, FormField> fields = new HashMap<>();
    private final Map<Integer, List<FormField>> pageComponents = new HashMap<>();
    private final Map<Integer, List<FormField>> popupComponents = new HashMap<>();
    /**
     * Pages passed to initPage since the last resetPages.
     */
    private final Set<Integer> decodedPages = new HashSet<>();
    /**
     * Neither reset nor resetPages clears this, so offsets survive a new document.
     */
    private final Map<Integer, Integer> offsets = new HashMap<>();

    private PageOffsets pageInfo;

    public Map<String, FormField> getFieldMap() {
        return fields;
    }

    public void storeField(final FormField field) {
        // A second field with the same reference replaces the first.
        if (field.getObjectRef() != null) {
            fields.put(field.getObjectRef(), field);
        }
    }

    /** forgets the fields and pages of the previous document */
    public void reset() {
        fields.clear();
        resetPages();
    }

    /** marks every page to be built again */
    public void resetPages() {
        pageComponents.clear();
        popupComponents.clear();
        decodedPages.clear();
    }

    public void setPageValues(final PageOffsets pageInfo, final int page, final int type) {
        this.pageInfo = pageInfo;
    }

    /**
     * Called when the widgets of the document change (count of them over pageCount pages); unless
     * batching, the pages built so far are built again.
     */
    public void resetComponents(final int count, final int pageCount, final boolean batching) {
        if (!batching) {
            // Clears widgets and popups with the decoded pages, so every page is built again when
            // next asked for.
            resetPages();
        }
    }

    public boolean isPageDecoded(final int page) {
        return decodedPages.contains(page);
    }

    public void initPage(final PageOffsets pageInfo, final int page, final FormRenderer renderer, final float dpi) {
        this.pageInfo = pageInfo;
        decodedPages.add(page);
    }

    /** stores the widgets of a page; alt holds the list with the popups */
    public void setPageComponents(final int page, final List components, final boolean alt) {
        (alt ? popupComponents : pageComponents).put(page, new ArrayList<FormField>(components));
    }

    public List<FormField> getPageComponents(final int page, final boolean alt) {
        final List<FormField> list = (alt ? popupComponents : pageComponents).get(page);
        // A page with none gets a fresh list that is not stored. A stored list is returned itself,
        // so changes to it change the cache.
        return list == null ? new ArrayList<>() : list;
    }

    /** the displacement of a page in a multi-page display */
    public void setOffset(final int page, final int displacement) {
        offsets.put(page, displacement);
    }

    public int getOffset(final int page) {
        // A page with no displacement set reads 0.
        return offsets.getOrDefault(page, 0);
    }

    public PageOffsets getPageInfo() {
        return pageInfo;
    }

    /**
     * The fields on a page (-1 for all pages) whose full name, or reference, is value (null for
     * all).
     */
    public List<FormField> getObjects(final String value, final ObjectType type, final int page) {
        final List<FormField> found = new ArrayList<>();
        // Results come in HashMap order, not page or file order.
        for (final FormField field : fields.values()) {
            // -1 lets every page through.
            if (page != -1 && field.getPageNumber() != page) {
                continue;
            }
            // A null value matches every field on the page.
            if (value == null || value.equals(field.getObjectRef()) || value.equals(field.getTextValue(36))) {
                found.add(field);
            }
        }
        return found;
    }
}
