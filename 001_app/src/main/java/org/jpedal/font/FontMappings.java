/*
 * Fills two static lookup tables once, when the class loads. The first maps lower-case font names
 * to Java logical fonts in the form Font.decode takes. The second maps look-alike names to keys of
 * the first, so a lookup can go through an alias to reach a substitute.
 */
package org.jpedal.font;

import java.util.HashMap;
import java.util.Map;

/**
 * Substitutes for fonts that are not embedded: the standard 14 fonts and the usual names of their look-alikes
 * mapped to the Java logical fonts.
 */
public final class FontMappings {

    /** lower-case font name to a Java font as Font.decode takes it */
    public static final Map<String, String> fontSubstitutionTable = new HashMap<>();

    /** lower-case font name to the lower-case name of a font in fontSubstitutionTable */
    public static final Map<String, String> fontAliasTable = new HashMap<>();

    static {
        // Pairs of base name and Java family. Each base name is at an even index, and its family
        // follows it.
        final String[] families = {"helvetica", "SansSerif", "times", "Serif", "courier", "Monospaced"};
        for (int i = 0; i < families.length; i += 2) {
            // Times uses "italic" where the others use "oblique". Its plain key is "times-roman",
            // not "times". For example, i=2 gives times-roman→Serif-PLAIN and
            // times-bolditalic→Serif-BOLDITALIC.
            final boolean times = "times".equals(families[i]);
            final String italic = times ? "italic" : "oblique";
            fontSubstitutionTable.put(times ? "times-roman" : families[i], families[i + 1] + "-PLAIN");
            fontSubstitutionTable.put(families[i] + "-bold", families[i + 1] + "-BOLD");
            fontSubstitutionTable.put(families[i] + '-' + italic, families[i + 1] + "-ITALIC");
            fontSubstitutionTable.put(families[i] + "-bold" + italic, families[i + 1] + "-BOLDITALIC");
        }
        // These two get only a plain entry and have no bold or italic keys.
        fontSubstitutionTable.put("symbol", "Serif-PLAIN");
        fontSubstitutionTable.put("zapfdingbats", "Dialog-PLAIN");

        // Flat name/target pairs. Each target is a key put in fontSubstitutionTable above.
        final String[] aliases = {"arial", "helvetica", "arial-bold", "helvetica-bold", "arial-italic",
                "helvetica-oblique", "arial-bolditalic", "helvetica-boldoblique", "arialmt", "helvetica",
                "arial-boldmt", "helvetica-bold", "arial-italicmt", "helvetica-oblique", "arial-bolditalicmt",
                "helvetica-boldoblique", "timesnewroman", "times-roman", "timesnewromanpsmt", "times-roman",
                "timesnewroman-bold", "times-bold", "timesnewromanps-boldmt", "times-bold", "timesnewroman-italic",
                "times-italic", "timesnewromanps-italicmt", "times-italic", "timesnewroman-bolditalic",
                "times-bolditalic", "timesnewromanps-bolditalicmt", "times-bolditalic", "couriernew", "courier",
                "couriernewpsmt", "courier", "couriernew-bold", "courier-bold", "couriernewps-boldmt",
                "courier-bold", "couriernew-italic", "courier-oblique", "couriernew-bolditalic",
                "courier-boldoblique", "times", "times-roman", "helvetica-italic", "helvetica-oblique",
                "helvetica-bolditalic", "helvetica-boldoblique"};
        // Stepping by two needs an even array length. An odd length would throw during class
        // initialisation.
        for (int i = 0; i < aliases.length; i += 2) {
            fontAliasTable.put(aliases[i], aliases[i + 1]);
        }
    }

    /**
     * Only the static tables are used.
     */
    private FontMappings() {
    }
}
