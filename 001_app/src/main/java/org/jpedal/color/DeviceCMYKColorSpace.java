package org.jpedal.color;

/**
 * DeviceCMYK: four components, converted without a profile as (1 - c)(1 - k) and so on.
 */
public class DeviceCMYKColorSpace extends PdfColorSpace {

    public DeviceCMYKColorSpace() {
        setType(1498837125);
        componentCount = 4;
    }

    @Override
    int toRGB(final float[] values) {
        // Without a profile, c = 1 and k = 0 give cyan, 0, 255, 255.
        return cmyk(values);
    }
}
