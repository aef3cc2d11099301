package org.jpedal.parser;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import org.jpedal.clip.RenderTarget;
import org.jpedal.codec.FontSource;
import org.jpedal.objects.TextMatrix;
import org.jpedal.pdf.objects.PageObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.MatrixUtils;

/**
 * The state the content-stream interpreter runs on (graphics state, its q/Q stack, the render target and
 * flags), with the entry points around the operator loop: a page's /Resources and /Contents, and form
 * XObjects decoded nested inside the stream that draws them.
 */
public abstract class ContentBase {

    private static final int RESOURCES = 2004251818;
    private static final int MATRIX = 1145198201;
    private static final int BBOX = 303185736;

    RenderState renderState = new RenderState();

    RenderTarget renderTarget;

    /** the graphics state */
    TextMatrix textMatrix = new TextMatrix();

    /** states saved by q and by forms */
    final org.jpedal.o.b.GraphicsStateStack graphicsStack = new org.jpedal.o.b.GraphicsStateStack();

    /** the scaling images and shadings are decoded at */
    float imageSettings = 1;

    int pageMode;

    RenderSettings renderSettings = new RenderSettings(FontSourceMode.MIXED);

    /** marked content is also reported to the render target (TagWriter) */
    boolean taggedMode;

    /** handed to the fonts the page builds */
    Object fontSettings;

    int fontMode;

    /** the size forms and masks rendered to images are made at */
    int displaySize;

    /** the alpha of forms rendered to images */
    float transparency = 1;

    /** the scale of the glyphs of a Type3 font drawn through this decoder */
    public float renderScale = 1;

    /** set once a page's resources were read (with clear) for the page about to be decoded */
    private boolean resourcesRead;

    public abstract String decodeStream(byte[] streamData, boolean returnText, boolean isXML);

    public final void setRenderer(final RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
    }

    /** the graphics state decoding starts from (decodePage and decodeStream(TextMatrix, byte[])) */
    public final void setTextMatrix(final TextMatrix textMatrix) {
        this.textMatrix = textMatrix;
        ((PageDecoder) this).defaultMatrix = textMatrix;
    }

    /** decodes a stream from the given graphics state */
    public final void decodeStream(final TextMatrix textMatrix, final byte[] data) {
        this.textMatrix = textMatrix;
        decodeStream(data, false, false);
    }

    /**
     * Reads a /Resources dictionary: its fonts, images, forms, graphics states, colour spaces, patterns,
     * shadings and properties. With clear set, the resources read before are dropped.
     */
    public final void readResources(final PdfObject resources, final boolean clear) {
        final PageDecoder decoder = (PageDecoder) this;
        decoder.streamViewer.readResources(resources, clear, decoder.fontSource.getObjectReader());
        if (clear) {
            resourcesRead = true;
        }
    }

    /** the page object of a page of the document, counted from 1 */
    public final PdfObject getPageObject(final int page) {
        final FontSource source = ((PageDecoder) this).fontSource;
        final PdfObject pageObject = new PageObject(source.getPageReference(page));
        source.readObject(pageObject);
        return pageObject;
    }

    public final TextMatrix getGraphicsState() {
        return textMatrix;
    }

    /** saves the state (as q does) and goes on from the one given */
    public final void setGraphicsState(final TextMatrix gs) {
        graphicsStack.push(gs, renderTarget);
        textMatrix = gs;
    }

    /** goes back to the state saved by setGraphicsState (as Q does) */
    public final void restoreGraphicsState(final TextMatrix gs) {
        textMatrix = graphicsStack.pop(renderTarget);
    }

    /** -1: the scaling images and glyphs are decoded at; -12: the scale of Type3 glyphs; 0 for other keys */
    public final float getValue(final int key) {
        switch (key) {
            case -1:
                return imageSettings;
            case -12:
                return renderScale;
            default:
                return 0;
        }
    }

    public final void setEnabled(final boolean enabled) {
        renderSettings.redrawEnabled = enabled;
    }

    public final void setDisplaySize(final int displaySize) {
        this.displaySize = displaySize;
    }

    public final void setTransparency(final float transparency) {
        this.transparency = transparency;
    }

    /**
     * Decodes a page: its /Resources (unless read already for it, as PageRenderer.setupPage does) and
     * its /Contents, one stream or an array of streams joined.
     */
    public final void decodePageContent(final PdfObject page) {
        if (page.getPageNumber() != -1) {
            renderState.setOffset(page.getPageNumber());
        }
        if (!resourcesRead) {
            readResources(page.getDictionary(RESOURCES), true);
        }
        resourcesRead = false;
        ((PageDecoder) this).decodePage(page);
    }

    /**
     * Draws a form XObject: the state is saved, /Matrix is concatenated to the CTM, the clip is cut to
     * /BBox, the form's /Resources are added to the ones in use, and its stream is decoded nested. The
     * state and resources are put back afterwards.
     */
    static void drawForm(final PageDecoder decoder, final PdfObject form, final ContentParser parser) {
        final TextMatrix gs = decoder.textMatrix;
        decoder.graphicsStack.push(gs, decoder.renderTarget);

        final float[] matrix = form.getFloatArray(MATRIX);
        if (matrix != null && matrix.length == 6) {
            gs.ctm = MatrixUtils.multiply(new float[][]{{matrix[0], matrix[1], 0}, {matrix[2], matrix[3], 0}, {matrix[4], matrix[5], 1}}, gs.ctm);
        }
        final float[] box = form.getFloatArray(BBOX);
        if (box != null && box.length == 4) {
            final Rectangle2D rect = new Rectangle2D.Float(Math.min(box[0], box[2]), Math.min(box[1], box[3]),
                    Math.abs(box[2] - box[0]), Math.abs(box[3] - box[1]));
            final float[][] ctm = gs.ctm;
            gs.updateClip(new Area(new AffineTransform(ctm[0][0], ctm[0][1], ctm[1][0], ctm[1][1], ctm[2][0], ctm[2][1]).createTransformedShape(rect)));
        }
        if (decoder.renderTarget != null && decoder.renderState.isRendering()) {
            decoder.renderTarget.updateGraphicsState(gs, null, false);
        }

        final Map<String, byte[]>[] resources = decoder.streamViewer.saveResources();
        final PdfObject formResources = form.getDictionary(RESOURCES);
        if (formResources != null) {
            decoder.readResources(formResources, false);
        }
        try {
            final byte[] data = decoder.fontSource.readStream(form, true, true, false, false, false, null);
            if (data != null && data.length > 0) {
                decoder.decodeStream(data, false, false);
            }
        } finally {
            decoder.streamViewer.restoreResources(resources);
            decoder.textMatrix = decoder.graphicsStack.pop(decoder.renderTarget);
        }
    }
}
