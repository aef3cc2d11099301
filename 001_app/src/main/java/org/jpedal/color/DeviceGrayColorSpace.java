/*
 * DeviceGray sets one component and maps its value to equal red, green and blue.
 */
package org.jpedal.color;

/**
 * DeviceGray: one component, 0 black to 1 white.
 */
public class DeviceGrayColorSpace extends PdfColorSpace {

    public DeviceGrayColorSpace() {
        setType(1568372915);
        componentCount = 1;
    }

    @Override
    int toRGB(final float[] values) {
        return gray(values[0]);
    }
}
