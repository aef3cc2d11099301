package org.jpedal.font;

import org.jpedal.font.glyph.FontState;
import org.jpedal.pdf.objects.PdfObject;

/**
 * A composite font whose CIDFont is a CIDFontType0: its glyphs come from a CFF (FontFile3) or OpenType
 * program.
 */
public class CompositeFont extends FontBase {

    /**
     * Reads the Type0 dictionary, its descendant CIDFont and the CFF program of the CIDFont.
     */
    @Override
    public void readCIDFont(final PdfObject font, final PdfObject descendant) {
        super.readCIDFont(font, descendant);
        final PdfObject descriptor = descendant == null ? null : descendant.getDictionary(FONT_DESCRIPTOR);
        final PdfObject program = descriptor == null ? null : getFontData(descriptor);
        final byte[] bytes = program == null ? null : readStreamData(program);
        if (bytes != null) {
            loadStatus = state.readFontData(source, bytes, null);
            state.setLoaded(loadStatus == FontState.LOADED);
            isFontEmbedded = true;
            if (loadStatus == FontState.LOADED) {
                // the glyph cache is joined here: subclasses may hand out their own cache entry
                cacheEntry.setProgram(state);
            }
        }
    }
}
