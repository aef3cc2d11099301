/*
 * Resolution units, each paired with an integer code.
 */
package image.tiff.options;

public enum ResolutionUnit {

    NONE(1),
    INCH(2),
    CENTIMETER(3);

    public final int code;

    ResolutionUnit(final int code) {
        this.code = code;
    }

    /**
     * Codes 2 and 3 map to INCH and CENTIMETER; every other code, including 1 and unknown values,
     * gives NONE.
     */
    public static ResolutionUnit fromCode(final int code) {
        switch (code) {
            case 2:
                return INCH;
            case 3:
                return CENTIMETER;
        }
        return NONE;
    }
}
