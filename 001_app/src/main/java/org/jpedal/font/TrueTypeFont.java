/*
 * Loads a TrueType font for a PDF, either from bytes embedded in the font descriptor or from a
 * font file path, and parses it into a TrueTypeFontState. loadFont reads the dictionary,
 * descriptor and encoding first, then hands the font data to initFontBytes, which calls
 * parseFontData and then attaches encoding data to the state. Parsed state can be stored in and
 * reused from a map keyed by file name and font id. getBounds uses the font's own bounds only for
 * a loaded font that did not come from a file.
 */
package org.jpedal.font;

import java.awt.Rectangle;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.font.glyph.FontState;
import org.jpedal.font.io.FontFileData;
import org.jpedal.font.truetype.TrueTypeFontState;
import org.jpedal.font.util.FontDataReader;
import org.jpedal.utils.ErrorLog;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.codec.FontSource;

public class TrueTypeFont extends FontBase {
    /**
     * lookup map for Font Data if reused
     */
    private final Map cache;
    
    /**
     * Set in loadFont when the cache already holds an entry for this file name and font id; it
     * makes parseFontData take the stored state instead of reading new data.
     */
    private boolean fromCache;

    public TrueTypeFont() {
        cache = new HashMap();

        setFontSource(null);
    }

    private void parseFontData(final byte[] fontFile2, final FontFileData fileData) {
        // reuse cached state for this font
        if (fromCache) {
            state = (FontState) cache.get(fileName + '_' + state.fontId + ' ' + fontFile2.length);
                loadStatus = state.getStatus();

        } else {
            // The state is stored before readFontData fills it, so the entry is the same object
            // that gets loaded. Null data is never stored.
            if (!noCache && fontFile2 !=null) {
                cache.put(fileName + '_' + state.fontId + ' ' + fontFile2.length, state);
            }

            loadStatus = state.readFontData(fontSource, fontFile2, fileData);

            // font opened
            if (loadStatus == FontState.LOADED) {
                // The state's result is copied only when the status is LOADED.
                result = state.getResult();
            }
        }
    }

    final void loadFontFile(final String fontFilePath) {
        parseFontData(FontDataReader.read(fontFilePath), null);

        // Encoding is built after parsing and attached to the state before the font is marked
        // loaded.
        state.setEncodingData(buildEncoding(false));

        loaded = true;
    }

    public TrueTypeFont(final FontSource _glyphs, final String _name, final Map cachedFontData, final boolean isXFA) {
        state = new TrueTypeFontState(isXFA);
        cache = cachedFontData;
        setFontSource(_glyphs);

        fileName = _name;
    }

    /**
     * setup any parameters and load in basic data
     */
    @Override
    public void loadFont(final PdfObject pdfObject, final String substituteFontUsed, final boolean renderPage) {
        //read details from Dictionary

        // not loaded yet
        loadStatus = 1217103210;

        // init the basic properties
        initFont(substituteFontUsed, renderPage);

        // font descriptor
        final PdfObject fontObj = pdfObject.getDictionary(-1044665361);

        readDescriptor(fontObj);

        //get xobject resources for this form
        setResources(pdfObject);
        
        readEncoding(pdfObject, fontObj);

        if (renderPage) {

            //load embedded font or match to font on system
            if ((fontObj != null) && (fileName == null)) {
                final PdfObject embeddedFontObj = findFontFile(fontObj);

                if (embeddedFontObj != null) {
                    final byte[] fontFile2 = pdfFile.readStream(embeddedFontObj, true, true, false, false, false, embeddedFontObj.getCacheName(pdfFile.getObjectReader()));

                    if (fontFile2 != null)
                        initFontBytes(fontFile2, null);
                }
            }

            // This file-path branch runs only if no embedded font was loaded and a file name is
            // set.
            if ((!loaded) && (fileName != null)) { // load font from file path
                fromCache = !noCache && cache.containsKey(fileName + '_' + state.fontId);

                int fileLength = 0;
                if (!fromCache) {
                    //Get file size
                    final File file = new File(fileName);
                    // File.length gives 0 for a missing file. The long value is cast to int.
                    fileLength = (int) file.length();
                }
                // A negative maxSize turns the size limit off. For example, with a maxSize of
                // 1000000, a 3000000-byte file is passed as a FontFileData for the path instead of
                // as a byte array. When fromCache is true, fileLength stays 0, so the else branch
                // is taken.
                if ((FontFileData.maxSize >= 0) && (fileLength > FontFileData.maxSize)) {
                    FontFileData temp=null;
                    if (!fromCache) {
                        temp = new FontFileData(fileName);
                    }
                    initFontBytes(null, temp);

                } else {
                    if (fromCache) {
                        initFontBytes((byte[]) null, (FontFileData) null);
                    } else {
                        initFontBytes(FontDataReader.read(fileName), null);
                    }
                }


                // Makes getBounds fall back to the superclass bounds.
                fromFile = true;
            }

        }

        //add custom bounds to set size of space
        readBounds(pdfObject, true);

        // create definition from glyphs Areas
        if (renderPage) {
            applyGlyphs(state.glyphs, 1);
        }

    }

    final void initFontBytes(final byte[] fontFile, final FontFileData fileData) {

        try {
            // Any exception during parsing or encoding leaves loaded false and is logged, not
            // thrown.
            parseFontData(fontFile, fileData);

            loaded = true;

            state.setLoaded(true);

            state.setEncodingData(buildEncoding(false));

        } catch (final Exception e) {

            loaded = false;

            ErrorLog.writeLog("Exception " + e + " processing TrueType font");

        }
    }
    
    @Override
    public final Rectangle getBounds() {

        if ((!loaded) || (fromFile)) {
            return super.getBounds();
        } else {

            // Reads bounds as corner coordinates. For example, {-100, -200, 900, 800} gives
            // Rectangle(-100, -200, 1000, 1000).
            return new Rectangle((int) bounds[0], (int) bounds[1], (int) (bounds[2] - bounds[0]), (int) (bounds[3] - bounds[1]));
        }
        

    }
}
