/*
 * Turns a font ID from a content stream into a FontBase, checking in order the page's fontsInUse
 * map, the name substitution table, the FontSource's shared font cache and finally
 * ResourceHandler.createFont. Font data comes from the ID itself when it is an inline object, or
 * else from rawFontData. A plain name that neither mapping table knows falls back to an Arial
 * variant. The shared cache is only used while the render state is not resolved, which
 * AnnotationRenderer changes.
 */
package org.jpedal.parser;

import java.nio.charset.StandardCharsets;

import app.core.common.render.model.RenderPath;
import app.core.common.render.model.RenderStyle;
import org.jpedal.objects.TextMatrix;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.errors.PdfException;
import org.jpedal.font.FontMappings;
import org.jpedal.codec.DecoderBase;
import org.jpedal.codec.FontSource;
import org.jpedal.decode.PdfStreamScanner;
import org.jpedal.utils.ErrorLog;

public class FontLoader {

    public int x;
    public int y;
    public int width;
    public int height;
    public RenderPath path;
    public RenderStyle style;

    static public org.jpedal.font.FontBase loadFont(TextMatrix trm, PageDecoder __this,
                                                     String fontID, ResourceHandler glyphSupport, StreamViewer pageAccumulator) {

        final FontSource cacheSource = __this.fontSource;

        final boolean b91 = __this.renderState.isResolved();

        //allow for special cases
        String fontIDValue = fontID;

        // A "t-" marker, added at the end of this method, makes the key include the fill colour.
        // For example, F1 becomes "F1:-16777216", so such fonts get one entry per colour.
        if (trm != null && pageAccumulator.fontsInUse.get("t-" + fontID) != null) {
            int col = trm.fillColor.getColor().getRGB();
            fontIDValue = fontID + ':' + col;
        }

        org.jpedal.font.FontBase fontToUse = (org.jpedal.font.FontBase) pageAccumulator.fontsInUse.get(fontIDValue);

        // Caching is turned off once the render state is resolved.
        boolean caching = !b91;
        String fontIDLookup = null; //return key used in font Array (if different)
        boolean cache = false;
        if (fontToUse == null) {

            PdfObject xobj = null;

            //allow for font embedded into PDF
            final byte[] raw = fontID.getBytes(StandardCharsets.UTF_8);
            byte[] embeddedFont = null;
            // Inline bytes in the ID are used as they are. Otherwise the raw data registered for
            // this ID is looked up.
            embeddedFont = PdfStreamScanner.isInlineObject(raw, 0) ? raw : pageAccumulator.rawFontData.get(fontID);

            if (embeddedFont == null) {

                // With no data the ID is dropped from pendingFonts, and the name-table fallback
                // below is used.
                pageAccumulator.pendingFonts.remove(fontID);

            } else {

                // Data starting with '<' is parsed as an object. Anything else is treated as a
                // name.
                final boolean isName = embeddedFont[0] != '<';

                if (isName) {
                    final String fontName = new String(embeddedFont);

                    final String substituteID = pageAccumulator.substitutions.get(fontName);
                    // cache becomes true only when this name was mapped on an earlier call, so
                    // fontsInUse is filled on the second sighting of a name.
                    cache = substituteID != null;

                    fontToUse = (org.jpedal.font.FontBase) pageAccumulator.fontsInUse.get(substituteID);
                    // Fonts of this type are not reused through the substitution table.
                    if (fontToUse != null && fontToUse.getFontType() == 1228944679) {
                        fontToUse = null;
                    }

                    //check if we already have in page cache
                    if (fontToUse == null && caching) {
                        fontIDLookup = new String(embeddedFont);

                        fontToUse = (org.jpedal.font.FontBase) cacheSource.getFontCache().get(fontIDLookup);
                        if (fontToUse != null) {
                            // put returns the page the font was last mapped to. The glyph cache is
                            // flushed when that is null or a different page, for example when the
                            // font was cached on page 3 and is now used on page 5.
                            final Integer pageRef = (Integer) cacheSource.getFontPageMap().put(fontToUse, __this.renderState.getOffset());

                            //refresh cache
                            if (pageRef == null || pageRef != __this.renderState.getOffset()) {
                                fontToUse.glyphCache.flush();
                            }
                        }
                    }
                }

                if (fontToUse == null) {
                    // The raw bytes are parsed into an object that createFont can read.
                    final DecoderBase fontDecoder = new DecoderBase(cacheSource.getObjectReader());
                    final org.jpedal.objects.dictionary.RefObject embeddedFontObject = new org.jpedal.objects.dictionary.RefObject(new String(embeddedFont));
                    xobj = embeddedFontObject;
                    embeddedFontObject.setUnresolvedData(embeddedFont, 373243460);
                    fontDecoder.readObject(embeddedFontObject); //create stream objects

                    if (isName) {
                        //add to substitution table
                        pageAccumulator.substitutions.put(new String(embeddedFont), fontIDValue);
                    }
                }
            }

            //if no font found look up in table
            if (fontToUse == null) {

                // With no object, a placeholder reference carrying only the font name is built.
                if (xobj == null) {
                    //allow for font just being name not indirect value
                    xobj = new org.jpedal.objects.dictionary.RefObject("0 0 R");
                    
                    // Commas become hyphens before normalisation, so "Arial,Bold" is passed on as
                    // "Arial-Bold".
                    fontID = org.jpedal.font.GlyphNameTable.normalizeName(fontID.replace(',', '-'));

                    String key = fontID.toLowerCase();

                    xobj.setConstant(1147962727, 1217103210);

                    // The fallback applies only when the alias table exists and both tables miss
                    // the name. For example, "myfont-bold" becomes "Arial-Bold".
                    if (FontMappings.fontSubstitutionTable.get(key) == null && FontMappings.fontAliasTable != null && FontMappings.fontAliasTable.get(key) == null) {
                        //make sure we have a font to use or just use Arial if not found

                        if (key.contains("bold")) {
                            fontID = "Arial-Bold";
                        } else if (key.contains("italic")) {
                            fontID = "Arial-Italic";
                        } else {
                            fontID = "Arial";
                        }
                    }
                }

                //read stream and create font
                cacheSource.readObject(xobj);

                try {

                    fontToUse = glyphSupport.createFont(
                            xobj,
                            fontID,
                            __this.fontSettings,
                            __this.renderState.isNested(),
                            __this.fontMode,
                            false);

                    //save the font for future reference on page if OK
                    if (fontIDLookup != null && fontToUse != null && fontToUse.getFontType() != 1228944679) {
                        cacheSource.getFontCache().put(fontIDLookup, fontToUse);
                        cacheSource.getFontPageMap().put(fontToUse, __this.renderState.getOffset());
                    }

                } catch (final PdfException e) {
                    // On failure the exception is only logged, and the method may return null.
                    ErrorLog.logMessage("Exception: " + e.getMessage());
                }
            }

            //store in map
            if (cache && fontToUse != null && !__this.renderState.isResolved()) {

                pageAccumulator.fontsInUse.put(fontIDValue, fontToUse);

                // The empty marker font makes later lookups of this ID use colour-specific keys.
                if (fontToUse.getFontType() == 1228944679) {
                    pageAccumulator.fontsInUse.put("t-" + fontID, new org.jpedal.font.FontBase());
                }
            }
        }

        return fontToUse;
    }
}
