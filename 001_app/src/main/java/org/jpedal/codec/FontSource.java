package org.jpedal.codec;

import java.awt.Shape;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jpedal.io.ObjectList;
import org.jpedal.objects.TextMatrix;
import org.jpedal.pdf.PageOffsets;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.BooleanPair;

/**
 * The document reader: opens a PDF file, reads its objects and streams through the file reader, and walks
 * the page tree from /Root /Pages, with /Resources, /MediaBox, /CropBox and /Rotate inherited by the pages.
 */
public class FontSource {

    private static final int PAGES = 825701731;
    private static final int KIDS = 456733763;
    private static final int TYPE = 608780341;
    private static final int PAGE = 540096309;
    private static final int RESOURCES = 2004251818;
    private static final int MEDIABOX = 1313305473;
    private static final int CROPBOX = 1076199815;
    private static final int ROTATE = 1144088180;

    private ObjectList objectReader;
    private String fileName;
    private final List<String> pageRefs = new ArrayList<>();
    private PageOffsets pageData = new PageOffsets();

    /** the current transformation while text is drawn (the content decoder sets it), else null */
    public float[][] currentTransform;

    /** the matrix that places the page (or the pattern cell being drawn) on the device, or null */
    public float[][] baseMatrix;

    private final FontResources imageCache = new FontResources();
    private final Map<Object, Object> fontCache = new HashMap<>();
    private final Map<Object, Object> fontPageMap = new HashMap<>();

    private final DecoderContext decoderContext = new DecoderContext();

    /** marked content entries by page (or offset) and id: {position, matrix, clip, end} */
    private final Map<Long, Object[]> tagEntries = new HashMap<>();

    public void openPdfFile(final String fileName) throws IOException {
        // Set after the open, because opening bytes clears the name.
        openPdfFile(Files.readAllBytes(Paths.get(fileName)));
        this.fileName = fileName;
    }

    public void openPdfFile(final byte[] data) {
        // Drops the pages and caches of any file opened before.
        closePdfFile();
        objectReader = new ObjectList(data);
        final PdfObject root = objectReader.getRoot();
        final PdfObject pages = root == null ? null : root.getDictionary(PAGES);
        if (pages != null) {
            // Without /Root or /Pages the document has no pages.
            walkPages(pages, null, null, null, 0, new HashSet<>());
        }
    }

    public void closePdfFile() {
        objectReader = null;
        fileName = null;
        pageRefs.clear();
        pageData = new PageOffsets();
        imageCache.clear();
        fontCache.clear();
        fontPageMap.clear();
        tagEntries.clear();
        currentTransform = null;
        baseMatrix = null;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isEncrypted() {
        return objectReader != null && objectReader.getTrailer() != null && objectReader.getTrailer().getRawValue(1113489015) != null;
    }

    /** visits the /Kids of a node depth first, passing the inheritable values down */
    private void walkPages(final PdfObject node, PdfObject resources, float[] mediaBox, float[] cropBox, int rotate,
                           final Set<String> visited) {
        // A node reached twice, as through a loop in /Kids, is walked once, so its pages are not
        // counted again.
        if (!visited.add(node.getObjectRef() + node.getObjectNumber())) {
            return;
        }
        // A node's own entry replaces the inherited one. The parameters are local, so the change
        // reaches only this node's subtree.
        if (node.getRawValue(RESOURCES) != null) {
            resources = node.getDictionary(RESOURCES);
        }
        if (node.getRawValue(MEDIABOX) != null) {
            mediaBox = node.getFloatArray(MEDIABOX);
        }
        if (node.getRawValue(CROPBOX) != null) {
            cropBox = node.getFloatArray(CROPBOX);
        }
        if (node.getRawValue(ROTATE) != null) {
            rotate = node.getInt(ROTATE);
        }
        final byte[][] kids = node.getKeyArray(KIDS);
        // A node with no /Kids counts as a page even without /Type /Page, and one with /Type /Page
        // counts even with /Kids.
        if (kids == null || node.getConstant(TYPE) == PAGE) {
            pageRefs.add(node.getObjectRef());
            pageData.addPage(mediaBox, cropBox, rotate);
            return;
        }
        for (final byte[] kid : kids) {
            final PdfObject child = new PageObject(new String(kid, java.nio.charset.StandardCharsets.ISO_8859_1));
            objectReader.readObject(child);
            // Kids that cannot be read are skipped and are left out of the page count.
            if (child.isResolved()) {
                if (child.getRawValue(RESOURCES) == null && resources != null) {
                    // A kid without its own /Resources gets the inherited ones set on it, so it
                    // can be drawn on its own.
                    child.setDictionary(RESOURCES, resources);
                }
                walkPages(child, resources, mediaBox, cropBox, rotate, visited);
            }
        }
    }

    public ObjectList getObjectReader() {
        return objectReader;
    }

    public void readObject(final PdfObject obj) {
        if (objectReader != null) {
            objectReader.readObject(obj);
        }
    }

    /** reads the object if it has not been read */
    public void resolveObject(final PdfObject obj) {
        // An object that already holds entries counts as read even when it is not marked resolved.
        if (!obj.isResolved() && obj.size() == 0) {
            readObject(obj);
        }
    }

    /** the stream of an object with its filters applied; for a page, its /Contents joined */
    public byte[] readStream(final PdfObject obj, final boolean cache, final boolean decompress, final boolean keepRaw,
                             final boolean isMetadata, final boolean compressed, final Object cacheName) {
        if (objectReader == null) {
            return null;
        }
        resolveObject(obj);
        if (obj.getConstant(TYPE) == PAGE) {
            // A page's content comes from its /Contents, joined, rather than from a stream of its
            // own.
            return objectReader.readContent(obj);
        }
        return objectReader.readStream(obj, cache, decompress, keepRaw, isMetadata, compressed, cacheName);
    }

    public int getPageCount() {
        return pageRefs.size();
    }

    /** the reference of a page, counted from 1, or null */
    public String getPageReference(final int page) {
        // Numbers start at 1. Anything out of range gives null.
        return page >= 1 && page <= pageRefs.size() ? pageRefs.get(page - 1) : null;
    }

    /** the page number of a page's reference, -1 if it is no page */
    public int getPageNumber(final String ref) {
        final int index = pageRefs.indexOf(ref);
        return index < 0 ? -1 : index + 1;
    }

    public PageOffsets getPageData() {
        return pageData;
    }

    /** the images decoded for this file (masks, forms), kept for reuse */
    public FontResources getImageCache() {
        return imageCache;
    }

    /** the fonts decoded for this file, by their reference */
    public Map<Object, Object> getFontCache() {
        return fontCache;
    }

    /** the page each cached font was last used on */
    public Map<Object, Object> getFontPageMap() {
        return fontPageMap;
    }

    /** the key of the dictionary that holds a stream's decode parameters (/DecodeParms) */
    public int getStreamKey() {
        return 1888135062;
    }

    /** records where a marked content sequence (mcid) of a page starts, with its matrix and clip */
    public void addMarkedContentId(final int page, final int mcid, final Integer position, final TextMatrix matrix, final Shape clip) {
        // The end stays -1 until setTagEntry sets it.
        tagEntries.put(tagKey(page, mcid), new Object[]{position, matrix, clip, -1});
    }

    /** the start position and matrix of a marked content entry, or null */
    public BooleanPair getTagEntry(final int id, final int key) {
        final Object[] entry = tagEntries.get(tagKey(id, key));
        return entry == null ? null : BooleanPair.of(entry[0], entry[1]);
    }

    /** sets a marked content entry with the position its content ends at */
    public void setTagEntry(final int id, final int key, final Integer position, final int end, final TextMatrix matrix) {
        final Object[] old = tagEntries.get(tagKey(id, key));
        // Keeps the clip of the earlier entry, or null when there was none.
        tagEntries.put(tagKey(id, key), new Object[]{position, matrix, old == null ? null : old[2], end});
    }

    public DecoderContext getDecoderContext() {
        return decoderContext;
    }

    /** the files embedded in the document (/Root /Names /EmbeddedFiles), or null when it has none */
    public EmbeddedFiles getEmbeddedFiles() {
        final PdfObject root = objectReader == null ? null : objectReader.getRoot();
        final PdfObject names = root == null ? null : root.getDictionary(826094945);
        final PdfObject tree = names == null ? null : names.getDictionary(-1432117598);
        return tree == null ? null : new EmbeddedFiles(tree);
    }

    private static long tagKey(final int id, final int key) {
        // id fills the high 32 bits and key the low ones. The mask stops a negative key from
        // spreading its sign over id: id 1 with key -1 gives 0x1FFFFFFFF.
        return (long) id << 32 | key & 0xffffffffL;
    }
}
