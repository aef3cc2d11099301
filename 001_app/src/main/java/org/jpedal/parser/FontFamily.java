/*
 * Lists the font families the parser can use. Each one carries a CJK flag, a resource file stem
 * and an extended flag. The third and fourth constructor values are not stored.
 */
package org.jpedal.parser;

/**
 * Identifies a font family.
 */
public enum FontFamily {

    LiberationSerif(false, "liberationserif", 2048, "lf", false),
    LiberationSans(false, "liberationsans", 2048, "ls", false),
    NotoSansCondensed(false, "notosanscondensed", 1000, "n", false),
    NotoSansJP(true, "notosansjp", 1000, "nj", true),
    NotoSansSymbols2(false, "notosanssymbols2", 1000, "s", true),
    NotoSansSymbats(false, "notosanssymbats", 1000, "d", true),
    Texgyrecursor(false, "texgyrecursor", 1000, "t", false),
    Unifont(true, "unifont", 1024, "u", true),
    Anton(true, "anton", 2048, "a", true);

    final boolean cjk;
    final String fileName;
    private final boolean extended;

    FontFamily(boolean useBigBuffer, String fileName, int refSize, String cmapName, boolean extended){
        // The first constructor argument becomes the cjk flag that FontVariant.isCjk returns.
        this.cjk = useBigBuffer;
        this.fileName = fileName;
        this.extended = extended;
    }

    final boolean isExtended() {
        return extended;
    }
};
