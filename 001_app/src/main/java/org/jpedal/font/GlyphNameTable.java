package org.jpedal.font;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.fontbox.encoding.Encoding;
import org.apache.fontbox.encoding.MacRomanEncoding;
import org.apache.fontbox.encoding.StandardEncoding;

/**
 * Glyph names and the simple-font encodings: glyph name to unicode (the names of the standard encodings,
 * uniXXXX and uXXXX[XX] forms), unicode to glyph name in names, and the StandardEncoding, WinAnsiEncoding
 * and MacRomanEncoding code to glyph name tables.
 */
public final class GlyphNameTable {

    /** StandardEncoding, WinAnsiEncoding, MacRomanEncoding: the types of init(int) and getEncoding */
    public static final int STANDARD = 0, WIN_ANSI = 1, MAC_ROMAN = 2;

    /** glyph name of each unicode value, null where none is known */
    public static String[] names;

    private static final Map<String, Character> UNICODES = new HashMap<>();

    /**
     * Indexed by STANDARD, WIN_ANSI and MAC_ROMAN, and filled on first use by init(int).
     */
    private static final String[][] ENCODINGS = new String[3][];

    /** names of 0x20 to 0x7e, then of 0xa0 to 0xff, in order; "-" for the letters and digits */
    private static final String SEQUENCE = "space exclam quotedbl numbersign dollar percent ampersand quotesingle "
            + "parenleft parenright asterisk plus comma hyphen period slash zero one two three four five six seven "
            + "eight nine colon semicolon less equal greater question at - - - - - - - - - - - - - - - - - - - - - "
            + "- - - - - bracketleft backslash bracketright asciicircum underscore grave - - - - - - - - - - - - - - "
            + "- - - - - - - - - - - - braceleft bar braceright asciitilde "
            + "space exclamdown cent sterling currency yen brokenbar section dieresis copyright ordfeminine "
            + "guillemotleft logicalnot hyphen registered macron degree plusminus twosuperior threesuperior acute mu "
            + "paragraph periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf "
            + "threequarters questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute "
            + "Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex Otilde "
            + "Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn germandbls agrave aacute "
            + "acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex edieresis igrave iacute "
            + "icircumflex idieresis eth ntilde ograve oacute ocircumflex otilde odieresis divide oslash ugrave uacute "
            + "ucircumflex udieresis yacute thorn ydieresis";

    /** the other names of the standard encodings, with their unicode values */
    private static final String OTHERS = "Euro 20AC quotesinglbase 201A florin 0192 quotedblbase 201E ellipsis 2026 "
            + "dagger 2020 daggerdbl 2021 circumflex 02C6 perthousand 2030 Scaron 0160 guilsinglleft 2039 OE 0152 "
            + "Zcaron 017D quoteleft 2018 quoteright 2019 quotedblleft 201C quotedblright 201D bullet 2022 "
            + "endash 2013 emdash 2014 tilde 02DC trademark 2122 scaron 0161 guilsinglright 203A oe 0153 "
            + "zcaron 017E Ydieresis 0178 fi FB01 fl FB02 fraction 2044 dotlessi 0131 Lslash 0141 lslash 0142 "
            + "breve 02D8 dotaccent 02D9 ring 02DA hungarumlaut 02DD ogonek 02DB caron 02C7 minus 2212 "
            + "notequal 2260 infinity 221E lessequal 2264 greaterequal 2265 partialdiff 2202 summation 2211 "
            + "product 220F pi 03C0 integral 222B Omega 2126 radical 221A approxequal 2248 Delta 2206 lozenge 25CA "
            + "apple F8FF nbspace 00A0 sfthyphen 00AD middot 00B7 ff FB00 ffi FB03 ffl FB04 dotlessj 0237 "
            + "Dcroat 0110 dcroat 0111 nonbreakingspace 00A0";

    /** the standard 14 fonts */
    private static final String[] STANDARD_FONTS = {"courier", "courier-bold", "courier-oblique",
            "courier-boldoblique", "helvetica", "helvetica-bold", "helvetica-oblique", "helvetica-boldoblique",
            "times-roman", "times-bold", "times-italic", "times-bolditalic", "symbol", "zapfdingbats"};

    private GlyphNameTable() {
    }

    /**
     * Fills the glyph name tables once.
     */
    public static synchronized void init() {
        if (names != null) {
            return;
        }
        final String[] table = new String[65536];
        final String[] sequence = SEQUENCE.split(" ");
        for (int i = 0; i < sequence.length; i++) {
            // The first 95 names cover 0x20 to 0x7e and the rest start at 0xa0. So index 95 is
            // 0xa0 (space) and index 96 is 0xa1 (exclamdown).
            final int unicode = i < 95 ? 0x20 + i : 0xa0 + i - 95;
            // "-" stands for a letter or digit, whose glyph name is the character itself: at 0x41
            // the name is "A".
            final String name = "-".equals(sequence[i]) ? String.valueOf((char) unicode) : sequence[i];
            table[unicode] = name;
            // The first code of a repeated name wins, so "space" and "hyphen" give 0x20 and 0x2d,
            // not 0xa0 and 0xad.
            UNICODES.putIfAbsent(name, (char) unicode);
        }
        final String[] others = OTHERS.split(" ");
        for (int i = 0; i < others.length; i += 2) {
            final char unicode = (char) Integer.parseInt(others[i + 1], 16);
            // A slot already named by SEQUENCE keeps its name, so names[0xa0] stays "space"
            // although "nbspace" also maps there.
            if (table[unicode] == null) {
                table[unicode] = others[i];
            }
            UNICODES.putIfAbsent(others[i], unicode);
        }
        // names is set only after UNICODES is full, so a non-null names means both tables are
        // ready.
        names = table;
    }

    /**
     * Builds the code to glyph name table of an encoding.
     *
     * @param type STANDARD, WIN_ANSI or MAC_ROMAN
     */
    public static synchronized void init(final int type) {
        init();
        if (ENCODINGS[type] != null) {
            return;
        }
        final String[] encoding = new String[256];
        if (type == WIN_ANSI) {
            final Charset cp1252 = Charset.forName("windows-1252");
            // Codes below 32 stay null.
            for (int code = 32; code < 256; code++) {
                // Bytes that windows-1252 does not define decode to U+FFFD and are skipped, as is
                // 0x7f.
                final char unicode = cp1252.decode(ByteBuffer.wrap(new byte[]{(byte) code})).charAt(0);
                if (unicode != 0xfffd && unicode != 0x7f) {
                    // names[unicode] may itself be null, which leaves the code null until the
                    // bullet pass below.
                    encoding[code] = names[unicode];
                }
            }
            // undefined codes above 127 show a bullet
            for (int code = 128; code < 256; code++) {
                if (encoding[code] == null) {
                    encoding[code] = "bullet";
                }
            }
        } else {
            // Codes the FontBox table does not define stay null.
            final Encoding source = type == STANDARD ? StandardEncoding.INSTANCE : MacRomanEncoding.INSTANCE;
            for (final Map.Entry<Integer, String> entry : source.getCodeToNameMap().entrySet()) {
                encoding[entry.getKey()] = entry.getValue();
            }
        }
        // The table is stored only when complete, so a non-null entry is never partly filled.
        ENCODINGS[type] = encoding;
    }

    /**
     * @return the code to glyph name table of an encoding (STANDARD, WIN_ANSI or MAC_ROMAN)
     */
    public static String[] getEncoding(final int type) {
        init(type);
        return ENCODINGS[type];
    }

    /**
     * @return the unicode text of a glyph name, or null when the name tells none
     */
    public static String toUnicode(final String glyphName) {
        if (glyphName == null || glyphName.isEmpty()) {
            return null;
        }
        init();
        // Known names are tried first, so "Euro" gives U+20AC before any hex form is read.
        final Character known = UNICODES.get(glyphName);
        if (known != null) {
            return String.valueOf(known);
        }
        // The catch takes both the NumberFormatException of parseInt and the
        // IllegalArgumentException that Character.toChars throws above 0x10FFFF.
        try {
            // "uni" followed by groups of four hex digits, each one UTF-16 unit: "uni00410042"
            // gives "AB". A trailing group shorter than four digits is dropped.
            if (glyphName.startsWith("uni") && glyphName.length() >= 7) {
                final StringBuilder text = new StringBuilder();
                for (int i = 3; i + 4 <= glyphName.length(); i += 4) {
                    text.append((char) Integer.parseInt(glyphName.substring(i, i + 4), 16));
                }
                return text.toString();
            }
            // "u" followed by four to six hex digits is one code point: "u1F600" gives a surrogate
            // pair.
            if (glyphName.charAt(0) == 'u' && glyphName.length() >= 5 && glyphName.length() <= 7) {
                return new String(Character.toChars(Integer.parseInt(glyphName.substring(1), 16)));
            }
        } catch (final IllegalArgumentException e) {
            // not a unicode name: fall through to the other rules
        }
        // A suffix after a dot is dropped and the base is looked up, so "A.sc" gives "A". A name
        // that starts with a dot is not split.
        final int dot = glyphName.indexOf('.');
        if (dot > 0) {
            return toUnicode(glyphName.substring(0, dot));
        }
        // A single-character name stands for itself.
        return glyphName.length() == 1 ? glyphName : null;
    }

    /**
     * @return the substitute Java font (as Font.decode takes it) for the name of a font that is not embedded
     */
    public static String getMapping(final String fontName) {
        // null is read as "", which matches no key and falls to the guess below, giving
        // "SansSerif-PLAIN".
        final String key = normalizeName(fontName == null ? "" : fontName).toLowerCase(Locale.ROOT);
        String mapped = FontMappings.fontSubstitutionTable.get(key);
        if (mapped == null && FontMappings.fontAliasTable != null) {
            final String alias = FontMappings.fontAliasTable.get(key);
            mapped = alias == null ? null : FontMappings.fontSubstitutionTable.get(alias);
        }
        if (mapped == null) {
            // "courier" or "mono" wins over "serif", and "sans" cancels "serif". So
            // "abcserif-blackitalic" gives "Serif-BOLDITALIC", while "abcsansserif" gives
            // "SansSerif-PLAIN".
            final String family = key.contains("courier") || key.contains("mono") ? "Monospaced"
                    : key.contains("times") || key.contains("serif") && !key.contains("sans") ? "Serif" : "SansSerif";
            final boolean bold = key.contains("bold") || key.contains("black") || key.contains("heavy");
            final boolean italic = key.contains("italic") || key.contains("oblique");
            mapped = family + '-' + (bold && italic ? "BOLDITALIC" : bold ? "BOLD" : italic ? "ITALIC" : "PLAIN");
        }
        return mapped;
    }

    /**
     * @param exact the whole name must be one of the standard 14 fonts; otherwise it may start with one
     */
    public static boolean matchesFont(final String fontName, final boolean exact) {
        if (fontName == null) {
            return false;
        }
        // Normalized first, so "/ABCDEF+Helvetica-Bold" matches "helvetica-bold" exactly.
        final String key = normalizeName(fontName).toLowerCase(Locale.ROOT);
        for (final String standard : STANDARD_FONTS) {
            // Without exact, "helvetica-narrow" counts as a match because it starts with
            // "helvetica".
            if (exact ? key.equals(standard) : key.startsWith(standard)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A font name without the subset prefix (ABCDEF+), the leading slash and spaces.
     */
    public static String normalizeName(final String fontName) {
        // Only one leading slash is removed.
        String name = fontName.startsWith("/") ? fontName.substring(1) : fontName;
        final int plus = name.indexOf('+');
        // The prefix is removed only when '+' is the seventh character; "AB+Font" is kept whole.
        // The six characters before it are not checked.
        if (plus == 6) {
            name = name.substring(7);
        }
        // Only spaces are dropped; other whitespace stays.
        return name.replace(" ", "");
    }
}
