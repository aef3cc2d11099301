package org.jpedal.color;

/**
 * DeviceN: n colorants mapped together by the tint transform into the alternate space.
 */
public class DeviceNColorSpace extends SeparationColorSpace {

    DeviceNColorSpace(final ColorMapping func, final float[] domain, final PdfColorSpace alternate) {
        super(func, domain, alternate);
        componentCount = domain.length / 2;
        setType(960981604);
    }

    @Override
    public void setColorValues(float[] value) {
        // An Indexed DeviceN looks up the index first.
        if (getLookupTable() != null) {
            value = applyLookup(value);
        }
        // Only the alternate space's colour is set here, from the mapped values.
        alternate.setColorValues(tintFunction.map(value));
    }
}
