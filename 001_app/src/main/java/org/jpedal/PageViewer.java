package org.jpedal;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.IOException;

import javax.swing.JPanel;

import app.image.format.option.EncoderParams;
import org.jpedal.clip.RenderContext;
import org.jpedal.codec.FontResources;
import org.jpedal.codec.FontSource;
import org.jpedal.document.config.Configuration;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.parser.ContentConstants;
import org.jpedal.parser.FontSourceMode;
import org.jpedal.parser.RenderSettings;
import org.jpedal.pdf.PageOffsets;
import org.jpedal.pdf.PageRenderer;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.store.ObjectStore;

/**
 * Shows one page of a PDF: the page decoder draws the page into a display list, which is painted
 * at the scale set, turned by the page's /Rotate, from the top left corner of the component.
 */
public final class PageViewer extends JPanel {

    private static final int ACRO_FORM = PdfTypes.keyId("AcroForm");

    private static final int ANNOTS = PdfTypes.keyId("Annots");

    /** the objects given to the decoder by id (31: the command observer) and its form handler */
    private final ObjectStore store = new ObjectStore();

    private final RenderSettings options = new RenderSettings(FontSourceMode.MIXED);

    /** the reader of the open file; it holds no file while none is open */
    private final FontSource source = new FontSource();

    private RenderContext display;

    private PageDecoder decoder;

    private EncoderParams collector;

    private int pageNumber = 1;

    private float scale = 1;

    /**
     * @param showForms draw the form fields and annotations of the pages too
     */
    public PageViewer(final boolean showForms) {
        options.setFlag(showForms);
        store.initialize(new Configuration());
    }

    /** opens the file and reads its cross-reference data and page tree */
    public void openFile(final String fileName) throws IOException {
        source.openPdfFile(fileName);
        // Each file gets a new display list and decoder, so nothing drawn from the last file is
        // painted; the file state gets no form cache.
        display = new RenderContext(1, true, 100, source.getImageCache());
        decoder = new PageDecoder(store, options, new PdfFileState(source, display, null), new PageRenderer(null), new ContentConstants());
        // A collector set while no file was open is handed to each new decoder here.
        if (collector != null) {
            decoder.setListener(collector);
        }
        final PdfObject root = source.getObjectReader().getRoot();
        // A file without a root passes no AcroForm dictionary.
        store.getFormHandler().initializeFields(source.getPageCount(), 1, 0, source.getPageData(), source,
                root == null ? null : root.getDictionary(ACRO_FORM));
        // Every file opened starts at page 1, whatever page was shown before.
        pageNumber = 1;
    }

    public void closeFile() {
        // With the display list and decoder dropped, paintComponent draws nothing and decodePage
        // decodes nothing until another file is opened.
        source.closePdfFile();
        display = null;
        decoder = null;
        repaint();
    }

    public boolean isOpen() {
        return source.getObjectReader() != null;
    }

    public FontSource getSource() {
        return source;
    }

    public FontSource getObjectReader() {
        return source;
    }

    /** the name of the open file, or null */
    public String getDocumentData() {
        return source.getFileName();
    }

    public String getFileName() {
        return source.getFileName();
    }

    /** 0 while no file is open */
    public int getPageCount() {
        return source.getPageCount();
    }

    /** the page sizes; a page not known (or no file) is US Letter */
    public PageOffsets getPageData() {
        return source.getPageData();
    }

    /** the images decoded from the file, by the keys the collector is told */
    public FontResources getImageStore() {
        return source.getImageCache();
    }

    /** the page shown, or being decoded */
    public int getPageNumber() {
        return pageNumber;
    }

    /** the scale the page is painted at (1: a point to a pixel) and the page shown */
    public void setPageParameters(final float scale, final int pageNumber) {
        // A scale that is zero, negative, NaN or infinite falls back to 1; the page number is not
        // checked.
        this.scale = Float.isFinite(scale) && scale > 0 ? scale : 1;
        this.pageNumber = pageNumber;
    }

    /** decodes the page into the display list; without a file or a page nothing is done */
    public void decodePage(final int pageNumber) {
        // The number is kept even when nothing is decoded, because the preferred size and paint
        // read it.
        this.pageNumber = pageNumber;
        if (decoder != null && pageNumber > 0) {
            // the page's annotations go to the form handler, which draws them after the content
            final PdfObject page = new PageObject(source.getPageReference(pageNumber));
            // The page is read and its annotations are registered before decodePage, so the form
            // handler has them when the content is done.
            source.readObject(page);
            store.getFormHandler().addPageStream(source.getPageCount(), 0, source.getPageData(), pageNumber, source,
                    page.getKeyArray(ANNOTS));
            decoder.decodePage(pageNumber);
        }
        // Repaints even when nothing was decoded, so a changed page number takes effect.
        repaint();
    }

    /** the object registered under an id (31: the command observer) */
    public Object getExternalHandler(final int id) {
        return store.getValue(id);
    }

    /** registers an object for the decoder under an id (31: the command observer, told of each operator) */
    public void addCommandListener(final Object listener, final int id) {
        store.setValue(listener, id);
    }

    /** the collector told the names and image-store keys of the images of each page decoded */
    public void setCollector(final EncoderParams collector) {
        this.collector = collector;
        if (decoder != null) {
            decoder.setListener(collector);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (!isOpen()) {
            return super.getPreferredSize();
        }
        final PageOffsets pages = source.getPageData();
        // A 612 by 792 crop box at scale 1.5 gives 918 by 1188; the casts drop any fraction.
        final int w = (int) (pages.getCropBoxWidth(pageNumber) * scale);
        final int h = (int) (pages.getCropBoxHeight(pageNumber) * scale);
        // Any rotation not a multiple of 180 swaps the sides: 90 gives 1188 by 918.
        return pages.getRotation(pageNumber) % 180 != 0 ? new Dimension(h, w) : new Dimension(w, h);
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        // Nothing is painted before a file is opened or after it is closed.
        if (display == null || !isOpen()) {
            return;
        }
        final PageOffsets pages = source.getPageData();
        final Rectangle crop = new Rectangle(pages.getCropBoxX(pageNumber), pages.getCropBoxY(pageNumber),
                pages.getCropBoxWidth(pageNumber), pages.getCropBoxHeight(pageNumber));
        // The size in pixels of the unturned page.
        final double w = crop.width * scale, h = crop.height * scale;
        // default user space (y up) to the component, the crop box's top left corner at 0,0
        final AffineTransform at = new AffineTransform();
        // The transforms apply to points from last to first. For 90, rotating maps (x, y) to (-y,
        // x), so the page lies in x -h..0, and translate(h, 0) moves it to 0..h. Only 90, 180 and
        // 270 turn the page; any other value paints it unturned.
        switch (pages.getRotation(pageNumber)) {
            case 90:
                at.translate(h, 0);
                at.rotate(Math.PI / 2);
                break;
            case 180:
                at.translate(w, h);
                at.rotate(Math.PI);
                break;
            case 270:
                at.translate(0, w);
                at.rotate(-Math.PI / 2);
                break;
            default:
                break;
        }
        // The negative y scale turns y up into y down.
        at.scale(scale, -scale);
        // The crop box's top edge goes to 0: with y 0 and height 792, y 792 maps to 0 and y 0 maps
        // to 792 times the scale.
        at.translate(-crop.x, -(crop.y + crop.height));
        display.setTransformClip(at, crop);
        // The display list draws on a copy, so its transform and clip changes never reach the
        // graphics Swing passed in.
        final Graphics2D g2 = (Graphics2D) g.create();
        display.setGraphics(g2);
        display.paint(null, null);
        g2.dispose();
    }
}
