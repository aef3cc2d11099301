/*
 * Maps numeric TIFF photometric interpretation codes to enum constants through a static table
 * filled when the class loads. Codes without a constant, such as 1, resolve to JDELI_UNSUPPORTED.
 */
package app.tiff.codec;

import java.util.HashMap;

/**
 * Photometric interpretation
 */

public enum PhotometricInterpretation {
    WhiteIsZero(0), RGB(2), RGB_Palette(3), CMYK(5), YCbCr(6), JDELI_UNSUPPORTED(-1);

    final int code;

    PhotometricInterpretation(int code) {
        this.code = code;
    }

    public static PhotometricInterpretation fromCode(int code) {
        PhotometricInterpretation result = codeMap.get(code);
        if (null == result) {
            return JDELI_UNSUPPORTED;//unsupported
        }
        return result;
    }

    public static PhotometricInterpretation[] copyValues() {
        return values().clone();
    }

    /**
     * The static block below fills this map after every constant exists, and distinct codes mean
     * no entry overwrites another.
     */
    private static final HashMap<Integer, PhotometricInterpretation> codeMap = new HashMap<>();

    static {
        for (PhotometricInterpretation type : PhotometricInterpretation.copyValues()) {
            codeMap.put(type.code, type);
        }
    }
}
