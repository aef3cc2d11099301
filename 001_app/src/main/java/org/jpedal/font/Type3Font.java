package org.jpedal.font;

import java.util.Set;

import org.jpedal.display.GlyphRecorder;
import org.jpedal.font.glyph.GlyphMetrics;
import org.jpedal.font.glyph.Type3Glyph;
import org.jpedal.font.glyph.Type3State;
import org.jpedal.utils.ErrorLog;
import org.jpedal.objects.TextMatrix;
import org.jpedal.model.objects.PdfKeyPairIterator;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.objects.dictionary.RefObject;
import org.jpedal.parser.PageDecoder;
import org.jpedal.render.GlyphListener;
import org.jpedal.codec.FontSource;
import org.jpedal.codec.FontResources;

import app.image.AbstractImageWriter;

/**
 * handles Type3 embedded fonts
 */
final public class Type3Font extends FontBase {

    private final FontResources fontResources;

    /**
     * used to pass info back to calling code
     */
    private final GlyphListener glyphListener; // pass info back if needed

    private final TextMatrix textMatrix = new TextMatrix();

    public Type3Font(final FontSource _glyphs, final FontResources _resources, final GlyphListener _glyphListener) {

        state = new Type3State();

        fontResources = _resources;

        glyphListener = _glyphListener;

        setFontSource(_glyphs);

    }

    //create a single glyph and save
    private void renderGlyph(final byte[] s, final FontResources _resources,
            final String key, final PageDecoder currentDisplay, final PdfObject pdfObject) {

        final PdfObject Resource = AbstractImageWriter.readObject(new RefObject("1 0 R"), pdfFile.getObjectReader(), s, 2054190454);

        final GlyphRecorder glyphs = new GlyphRecorder(0, false, 20, _resources);
        glyphs.setKey(key);

        try {
            currentDisplay.setRenderer(glyphs);

            currentDisplay.setColorSources(textMatrix.fillColor.getColor(), textMatrix.fillColor.getColor());

            //get scaling
            int scaling = 1;

            // scale character itself if font matrix is unit sized
            final double[] FontMatrix = pdfObject.getDoubleArray(-2105119560);

            // A unit font matrix (1 0 0 ±1) means the glyph is drawn in text-space units, so it is
            // drawn ten times larger and scaled back by 1/10 below to keep detail.
            if ((FontMatrix != null) && (FontMatrix[0] == 1.0) && ((FontMatrix[3] == 1.0) || (FontMatrix[3] == -1.0))) {
                scaling = 10;
            }

            final TextMatrix af = new TextMatrix(0,0);
            af.ctm=new float[][]{ {(float)scaling,0,0},{0,(float)scaling,0},{0,0,1}};

            // render glyph and get its size
            currentDisplay.setTextMatrix(af);
            final GlyphMetrics size = currentDisplay.decodePage(Resource);

            int width = size.width;
            int height = size.height;

            //swap if not defined
            if ((width == 0) && (height != 0)) {
                width = size.height;
                height = size.width;
            }

            final Type3Glyph glyph = new Type3Glyph(glyphs, width, height, currentDisplay.renderScale);

            //add in scaling if needed
            glyph.setScaling(1 / (float) scaling);

            //add in the glyph
            final Set glyphAlreadyMapped = (Set) glyphSets.get(key);
           
            // The largest glyph height seen is tracked, not its width.
            maxAdvance=Math.max(maxAdvance,size.height);
           
            state.addGlyph(glyphAlreadyMapped, glyph);

        } catch (final Exception e) {
            // A failing glyph is logged and skipped, so the other glyphs in the font still render.
            ErrorLog.writeLog("Exception " + e + " in Type3 font code");
        }
    }

    //load the font
    /**
     * setup any parameters and load in basic data
     */
    @Override
    public final void loadFont(final PdfObject pdfObject, final String substituteFontUsed, final boolean renderPage) {
        // not loaded yet
        loadStatus = 1228944679;

        // init the basic properties
        initFont(substituteFontUsed, renderPage);

        // font descriptor
        final PdfObject FontDescriptor = pdfObject.getDictionary(-1044665361);

        // The font dictionary itself is passed here, unlike TrueTypeFont, which passes the
        // descriptor object.
        readDescriptor(pdfObject);

        //get xobject resources for this form
        setResources(pdfObject);
        
        readEncoding(pdfObject, FontDescriptor);

        //add in values for First/Last CharCodes, Widths etc
        readBounds(pdfObject, false);

        //read contents
        final FontResources resources = fontResources;
        final PdfObject font = pdfObject;
        final Type3Font ts = this;

        // character procedures
        final PdfObject charProcs = font.getDictionary(2054190454);

        if (charProcs != null) {
            //set display to record values
            final PageDecoder currentDisplay = new PageDecoder(ts.pdfFile);
            currentDisplay.setRenderFlags(false, true, 7, 0, false);

            currentDisplay.setProperty(-8, new FontResources());

            //use fonts Matrix data
            final PdfObject FontMatrixObj = font.getDictionary(2004251818);
            if (FontMatrixObj != null) {
                currentDisplay.readResources(FontMatrixObj, false);
            }

            //read each character and get location
            final PdfKeyPairIterator iterator = charProcs.getKeyPairs();
            String key;
            while (iterator.hasMore()) {
                key = iterator.getKey();

                final byte[] s = iterator.getValue();

                // Empty procedures, the .notdef and "." entries are skipped, and nothing at all is
                // drawn when renderGlyphs is off.
                if ((s != null) && (ts.renderGlyphs) && (!".notdef".equals(key))&& (!".".equals(key))) {
                    renderGlyph(s, resources, key, currentDisplay, pdfObject);
                }

                // The iterator moves on only here, so every path through the loop body must reach
                // this line or the loop never ends.
                iterator.next();
            }

            // Status, scaling and offset are read from the shared display after every glyph has
            // been decoded, so they show its final state.
            if (ts.glyphListener != null) { //pass back status
                ts.glyphListener.setStatus((String) currentDisplay.getProperty(373243460));
                ts.glyphListener.setScaling(currentDisplay.getValue(-1));
                ts.glyphListener.setOffset(currentDisplay.getValue(-12));
            }

            // The font is marked loaded only when CharProcs exists, even if every glyph failed or
            // was skipped.
            ts.loaded = true;
        }

        if (renderPage) {
            applyGlyphs(getDictionary(), 1);
        }
    }

}
