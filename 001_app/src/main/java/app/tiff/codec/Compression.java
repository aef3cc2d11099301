/*
 * Maps numeric TIFF compression codes to enum constants through a static table filled when the
 * class loads. Any code without a constant resolves to JDELI_UNSUPPORTED.
 */
package app.tiff.codec;

import java.util.HashMap;

/**
 * tiff compression type
 */
public enum Compression {
    Uncompressed(1), CCITT_ID(2), Group_3_Fax(3), Group_4_Fax(4), LZW(5), JPEG(6),
    JPEG_TechNote(7), ADOBEDEFLATE(8), PackBits(32773), Deflate(32946), Thunderscan(32809),JDELI_UNSUPPORTED(-1);

    final int code;

    Compression(int code) {
        this.code = code;
    }

    public static Compression fromCode(int code) {
        // The int is boxed for the lookup: 32773 gives PackBits, while an absent code such as 9
        // gives null.
        Compression result = codeMap.get(code);
        if (null ==result){
            return JDELI_UNSUPPORTED;//unsupported
        }
        return result;
    }

    public static Compression[] copyValues() {
        return values().clone();
    }

    private static final HashMap<Integer, Compression> codeMap = new HashMap<>();

    static {
        // The unsupported constant is registered too, so fromCode(-1) returns it directly.
        for (Compression type : Compression.copyValues()) {
            codeMap.put(type.code, type);
        }
    }
}
