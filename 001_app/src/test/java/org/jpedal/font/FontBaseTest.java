/*
 * Checks font loading on files made by FontTestFiles, where objects 1 and 2 are a catalog and an
 * empty page tree and the fonts are read directly by number. It covers a simple Type1 font with no
 * program, a Type0 Identity-H font over an embedded TrueType, and a simple TrueType found through
 * its cmap. It also covers CIDs of an Adobe collection, glyph-name rules and CMap byte lengths.
 * Each font is built from its source and then loaded from the read dictionary before any width,
 * text or glyph is asked for.
 */
package org.jpedal.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.jpedal.codec.FontSource;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class FontBaseTest {

    /**
     * The least a file needs in order to open, so every font object can start at 5.
     */
    private static final String CATALOG = "<< /Type /Catalog /Pages 2 0 R >>";
    private static final String PAGES = "<< /Type /Pages /Kids [] /Count 0 >>";

    @Test
    void simpleFontWithoutProgramTakesDifferencesWidthsAndAJavaSubstitute() {
        final FontSource source = FontTestFiles.open(Map.of(1, CATALOG, 2, PAGES,
                5, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /FirstChar 65 /LastChar 66 /Widths [500 600]"
                        + " /Encoding << /BaseEncoding /WinAnsiEncoding /Differences [65 /Aring /germandbls] >> >>"));
        final FontBase font = new FontBase(source);
        font.loadFont(FontTestFiles.read(source, 5), "Helvetica-Bold", true);

        // Widths are in thousandths of text space, so 500 becomes 0.5; code 67 lies past /LastChar
        // 66 and gives -1.
        assertEquals(0.5f, font.getWidth(65));
        assertEquals(0.6f, font.getWidth(66));
        assertEquals(-1f, font.getWidth(67));
        // /Differences puts Aring at 65 and germandbls at 66 over the WinAnsi base.
        assertEquals("\u00c5", font.getMappedText(65));
        assertEquals("\u00df", font.getMappedText(66));
        // WinAnsi below and above the Differences
        assertEquals("C", font.getMappedText(67));
        assertEquals("\u20ac", font.getMappedText(0x80));
        // WinAnsi has Aring at 197 too
        assertEquals(Set.of(65, 197), font.glyphSets.get("Aring"));

        // There is no FontFile, so a Java logical font stands in, with the bold style taken from
        // the name.
        assertTrue(font.getCacheEntry().useJavaFont);
        assertEquals("SansSerif-BOLD", font.getCacheEntry().fontMapping);
        final Area glyph = font.getCacheEntry().getGlyphShape("\u00c5", 0.5f);
        // text space units, y down, scaled to the width the PDF gives
        assertTrue(glyph.getBounds2D().getHeight() > 0.5 && glyph.getBounds2D().getMaxY() < 0.1);
        assertTrue(glyph.getBounds2D().getMaxX() <= 0.5);
        // A space has no outline, so it gives no shape.
        assertNull(font.getCacheEntry().getGlyphShape(" ", 0.3f));

        // a font known only by name, as the font loader asks for it
        final PdfObject placeholder = new PdfObject("0 0 R");
        // The placeholder carries only a subtype, so the mapping comes from the name alone:
        // CourierNew-Bold gives Monospaced-BOLD.
        placeholder.setConstant(FontBase.SUBTYPE, FontBase.TRUETYPE);
        final TrueTypeFont named = new TrueTypeFont(source, null, new java.util.HashMap(), false);
        named.loadFont(placeholder, "CourierNew-Bold", true);
        assertEquals("Monospaced-BOLD", named.getCacheEntry().fontMapping);
    }

    @Test
    void type0IdentityHFontReadsWidthsUnicodeAndItsEmbeddedTrueTypeGlyphs() {
        // A two-byte codespace in which code 0001 maps to A and 0003 to é; 0002 has no entry.
        final String toUnicode = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
                + "1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
                + "2 beginbfchar <0001> <0041> <0003> <00E9> endbfchar\nendcmap end end";
        // /W [1 [600] 3 5 250] gives CID 1 a width of 600 and CIDs 3 to 5 a width of 250, so CID 2
        // falls back to /DW 700, which is 0.7.
        final FontSource source = FontTestFiles.open(Map.of(1, CATALOG, 2, PAGES,
                5, "<< /Type /Font /Subtype /Type0 /BaseFont /ABCDEF+Square /Encoding /Identity-H"
                        + " /DescendantFonts [6 0 R] /ToUnicode 8 0 R >>",
                6, "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /ABCDEF+Square /DW 700 /W [1 [600] 3 5 250]"
                        + " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >>"
                        + " /FontDescriptor 7 0 R /CIDToGIDMap /Identity >>",
                7, "<< /Type /FontDescriptor /FontName /ABCDEF+Square /Flags 4 /FontBBox [0 0 500 700] /FontFile2 9 0 R >>",
                8, toUnicode.getBytes(StandardCharsets.ISO_8859_1),
                9, FontTestFiles.trueType()));
        final EmbeddedTrueTypeFont font = new EmbeddedTrueTypeFont(source, null, true);
        font.loadFont(FontTestFiles.read(source, 5), "Square", true);

        assertTrue(font.isCIDFont());
        assertFalse(font.isSingleByte());
        // The six-letter subset tag and its plus sign are dropped from the name.
        assertEquals("Square", font.getFontName());
        // Identity-H codes are two bytes long, so a single byte 00 is not yet a whole code.
        assertTrue(font.getEncodingTable().isCodeComplete(0x0001, 2));
        assertFalse(font.getEncodingTable().isCodeComplete(0x00, 1));
        assertEquals(0.6f, font.getWidth(1));
        assertEquals(0.25f, font.getWidth(4));
        assertEquals(0.7f, font.getWidth(2));
        assertEquals("A", font.getUnicodeValue(1));
        assertEquals("\u00e9", font.getUnicodeValue(3));
        // CID 2 has no ToUnicode entry, so there is no text for it.
        assertNull(font.getUnicodeValue(2));
        assertEquals('A', font.getEncodingTable().unicodeValues[1]);

        assertTrue(font.isOutlineFont());
        // With /CIDToGIDMap /Identity, CID 1 is glyph 1, the 500 by 700 square, which is
        // registered before its shape is asked for.
        font.setGlyphDetails(1, null, "A", null);
        final Area glyph = font.getCacheEntry().getGlyphShape("A", 0.6f);
        assertNotNull(glyph);
        final Rectangle2D box = glyph.getBounds2D();
        // Units of 1000 per em scale 700 to 0.7, and y is flipped, so the top of the square sits
        // at -0.7.
        assertEquals(0, box.getX(), 1e-6);
        assertEquals(-0.7, box.getY(), 1e-6);
        assertEquals(0.5, box.getWidth(), 1e-6);
        assertEquals(0.7, box.getHeight(), 1e-6);
        font.setGlyphDetails(2, null, "", null);
        assertNull(font.getCacheEntry().getGlyphShape("", 0.7f));
        // The Identity ordering is no Adobe character collection, so CID 34 gives no text here,
        // unlike Japan1 below.
        assertNull(font.getCIDText(34));

        // without a ToUnicode map, the CIDs of an Adobe collection have the collection's unicode
        final FontSource japanese = FontTestFiles.open(Map.of(1, CATALOG, 2, PAGES,
                5, "<< /Type /Font /Subtype /Type0 /BaseFont /KozMinPr6N-Regular /Encoding /Identity-H"
                        + " /DescendantFonts [<< /Type /Font /Subtype /CIDFontType0 /BaseFont /KozMinPr6N-Regular"
                        + " /CIDSystemInfo << /Registry (Adobe) /Ordering (Japan1) /Supplement 6 >> >>] >>"));
        final OpenTypeFont cjk = new OpenTypeFont(japanese, null, true);
        cjk.loadFont(FontTestFiles.read(japanese, 5), "KozMinPr6N-Regular", true);
        // In Japan1, CID 34 is A; there is no FontFile, so a Java font is used.
        assertEquals("A", cjk.getCIDText(34));
        assertTrue(cjk.getCacheEntry().useJavaFont);
    }

    @Test
    void simpleTrueTypeFontFindsGlyphsThroughItsCmap() {
        final FontSource source = FontTestFiles.open(Map.of(1, CATALOG, 2, PAGES,
                5, "<< /Type /Font /Subtype /TrueType /BaseFont /Square /FirstChar 65 /LastChar 65 /Widths [600]"
                        + " /FontDescriptor 7 0 R >>",
                7, "<< /Type /FontDescriptor /FontName /Square /Flags 4 /FontBBox [0 0 500 700] /FontFile2 9 0 R >>",
                9, FontTestFiles.trueType()));
        final TrueTypeFont font = new TrueTypeFont(source, null, new java.util.HashMap(), false);
        font.loadFont(FontTestFiles.read(source, 5), "Square", true);

        assertTrue(font.isOutlineFont());
        // The bounds match /FontBBox 0 0 500 700, the same box as the program's head table.
        assertEquals(new Rectangle(0, 0, 500, 700), font.getBounds());
        // Code 65 maps through the Macintosh cmap to glyph 1, and code 66 maps to glyph 0, which
        // is empty and so gives no shape.
        font.setGlyphDetails(65, null, "A", null);
        assertNotNull(font.getCacheEntry().getGlyphShape("A", 0.6f));
        font.setGlyphDetails(66, null, "B", null);
        assertNull(font.getCacheEntry().getGlyphShape("B", 0.6f));
    }

    @Test
    void glyphNamesGiveUnicodeByTableUniFormsAndSuffixes() {
        // Names resolve by the table, by uni followed by groups of four hex digits, by u with up
        // to six hex digits (a surrogate pair above FFFF), by dropping a dot suffix, and by
        // ligature names; g123 matches none of these.
        assertEquals("\u00e9", GlyphNameTable.toUnicode("eacute"));
        assertEquals("\u00e9t", GlyphNameTable.toUnicode("uni00E90074"));
        assertEquals("\ud83d\ude00", GlyphNameTable.toUnicode("u1F600"));
        assertEquals("a", GlyphNameTable.toUnicode("a.sc"));
        assertEquals("\ufb01", GlyphNameTable.toUnicode("fi"));
        assertNull(GlyphNameTable.toUnicode("g123"));
        // The names are indexed by code, so 0x7e is the tilde and 0xff the last entry.
        assertEquals("asciitilde", GlyphNameTable.names[0x7e]);
        assertEquals("ydieresis", GlyphNameTable.names[0xff]);
        assertEquals("quoteright", GlyphNameTable.getEncoding(GlyphNameTable.STANDARD)[0x27]);
        assertEquals("Adieresis", GlyphNameTable.getEncoding(GlyphNameTable.MAC_ROMAN)[0x80]);
        assertEquals("Helvetica", GlyphNameTable.normalizeName("ABCDEF+Helvetica"));
        // The family and style in a PostScript name map to a Java logical font and style.
        assertEquals("Serif-BOLDITALIC", GlyphNameTable.getMapping("TimesNewRomanPS-BoldItalicMT"));
        assertEquals("Monospaced-PLAIN", GlyphNameTable.getMapping("CourierStd"));
    }

    @Test
    void cmapsReadCodesOfOneAndTwoBytes() throws Exception {
        // One-byte codes run from 00 to 80 and two-byte codes from 8140 to 9FFC; the range from
        // 0x20 starts at CID 1, so 0x41 gives 1 + 33 = 34.
        final String cmap = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
                + "2 begincodespacerange <00> <80> <8140> <9FFC> endcodespacerange\n"
                + "1 begincidrange <20> <7e> 1 endcidrange\n1 begincidchar <8140> 633 endcidchar\nendcmap end end";
        final EncodingTable table = new EncodingTable(null, cmap.getBytes(StandardCharsets.ISO_8859_1));
        // 0x41 is one byte, 0x81 0x40 is two bytes, and 0x20 is one byte, so codes start at
        // offsets 0, 1 and 3.
        final byte[] text = {0x41, (byte) 0x81, 0x40, 0x20};
        assertEquals(1, table.readLength(text, 0));
        assertEquals(2, table.readLength(text, 1));
        assertEquals(1, table.readLength(text, 3));
        assertTrue(table.isCodeComplete(0x41, 1));
        // 0x81 lies above the one-byte range 00..80, so it is only the first byte of a two-byte
        // code.
        assertFalse(table.isCodeComplete(0x81, 1));
        assertEquals(34, table.toCID(0x41, 1));
        assertEquals(633, table.toCID(0x8140, 2));
        assertFalse(table.vertical);

        // a predefined CMap of the same shape, read from FontBox
        final EncodingTable shiftJis = new EncodingTable("90ms-RKSJ-V", null);
        assertEquals(1, shiftJis.readLength(text, 0));
        assertEquals(2, shiftJis.readLength(text, 1));
        // The -V name gives a vertical CMap, unlike the file-read CMap above.
        assertTrue(shiftJis.vertical);
        assertEquals(633, shiftJis.toCID(0x8140, 2));
    }
}
