package org.jpedal.parser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jpedal.codec.FontSource;
import org.jpedal.errors.PdfException;
import org.jpedal.font.EmbeddedTrueTypeFont;
import org.jpedal.font.FontBase;
import org.jpedal.font.OpenTypeFont;
import org.jpedal.font.TrueTypeFont;
import org.jpedal.font.Type3Font;
import org.jpedal.pdf.objects.PdfObject;

/**
 * The fonts of a page: builds each font from its dictionary by /Subtype (Type1 and MMType1, TrueType,
 * Type3, Type0 by its descendant) and keeps them by resource name.
 */
public final class ResourceHandler {

    private static final int SUBTYPE = 1147962727;
    private static final int TYPE0 = 1228944676;
    private static final int TYPE3 = 1228944679;
    private static final int TRUETYPE = 1217103210;
    private static final int CID_TYPE2 = -1684566724;
    private static final int DESCENDANT_FONTS = -1547306032;

    private final FontSource fontSource;

    private final Map<String, FontBase> fonts = new LinkedHashMap<>();

    /** the TrueType programs read, which fonts of the page may share */
    private final Map<String, Object> fontData = new java.util.HashMap<>();

    private boolean changed;

    public ResourceHandler(final FontSource fontSource) {
        this.fontSource = fontSource;
    }

    /**
     * @param font    the font dictionary, or a placeholder with /Subtype TrueType for a font known by name
     * @param fontID  the resource name, or the name of the font to substitute
     * @param nested  the font is used inside a form or pattern
     * @param isXFA   the font serves an XFA form
     */
    public FontBase createFont(final PdfObject font, final String fontID, final Object fontSettings, final boolean nested,
                               final int fontMode, final boolean isXFA) throws PdfException {
        final FontBase created;
        switch (font.getConstant(SUBTYPE)) {
            case TYPE3:
                created = new Type3Font(fontSource, fontSource.getImageCache(), null);
                break;
            case TRUETYPE:
                created = new TrueTypeFont(fontSource, null, fontData, isXFA);
                break;
            case TYPE0: {
                final PdfObject descendant = descendant(font);
                if (descendant != null && descendant.getConstant(SUBTYPE) == CID_TYPE2) {
                    created = new EmbeddedTrueTypeFont(fontSource, true, true);
                } else {
                    created = new OpenTypeFont(fontSource, null, true);
                }
                break;
            }
            default:
                created = new FontBase(fontSource);
                break;
        }
        try {
            created.loadFont(font, fontID, true);
        } catch (final RuntimeException e) {
            throw new PdfException("Font " + fontID + " not read: " + e);
        }
        fonts.put(fontID, created);
        changed = true;
        return created;
    }

    private PdfObject descendant(final PdfObject font) {
        final Object[] fontsOf = font.getObjectArray(DESCENDANT_FONTS);
        return fontsOf != null && fontsOf.length > 0 && fontsOf[0] instanceof PdfObject ? (PdfObject) fontsOf[0] : null;
    }

    /** the fonts built, by name */
    public Map<String, FontBase> getResources() {
        return fonts;
    }

    /** the names of the fonts built, separated by spaces */
    public String getResourceNames() {
        return String.join(" ", fonts.keySet());
    }

    /** whether a font was built since the last call */
    public boolean hasChanged() {
        final boolean was = changed;
        changed = false;
        return was;
    }

    public boolean hasResources() {
        return !fonts.isEmpty();
    }

    public boolean isEmpty() {
        return fonts.isEmpty();
    }

    /** forgets the fonts built */
    public void reset() {
        fonts.clear();
        changed = false;
    }
}
