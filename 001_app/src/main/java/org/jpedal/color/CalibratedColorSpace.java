/*
 * Converts CalGray, CalRGB and Lab samples to packed sRGB. The constructor replaces each default
 * (D65 white point, unit gamma, identity matrix, Lab ranges) only when the dictionary supplies an
 * array of the right length. scaleSample turns a 0–255 sample into the component's value, and
 * toRGB turns those values into CIE XYZ, rescales it to D65, multiplies it into linear sRGB and
 * applies the sRGB curve.
 */
package org.jpedal.color;

import org.jpedal.pdf.objects.PdfObject;

/**
 * CalGray, CalRGB and Lab: the values go to CIE XYZ through /Gamma and /Matrix (Cal) or the Lab
 * formulas, relative to /WhitePoint, and from there to sRGB.
 */
public class CalibratedColorSpace extends PdfColorSpace {

    private static final int CAL_GRAY = 391471749, LAB = 1847602;

    private float[] whitePoint = {0.9505f, 1, 1.089f};

    private float[] gamma = {1, 1, 1};

    /**
     * Read by columns in toRGB: entries 0–2 are the XYZ of the first component, 3–5 of the second,
     * 6–8 of the third.
     */
    private float[] matrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    /** Lab: ranges of a* and b* */
    private float[] range = {-100, 100, -100, 100};

    /**
     * @param type CalGray, CalRGB or Lab id
     * @param dict the dictionary that follows the name, or null
     */
    public CalibratedColorSpace(final int type, final PdfObject dict) {
        setType(type);
        componentCount = type == CAL_GRAY ? 1 : 3;
        if (dict != null) {
            final float[] white = dict.getFloatArray(2021497500);
            if (white != null && white.length == 3) {
                whitePoint = white;
            }
            final float[] g = dict.getFloatArray(826096968);
            if (g != null) {
                // A single gamma is copied to all three components; an array of any other length
                // is kept as given.
                gamma = g.length == 1 ? new float[]{g[0], g[0], g[0]} : g;
            }
            final float[] m = dict.getFloatArray(1145198201);
            if (m != null && m.length == 9) {
                matrix = m;
            }
            final float[] r = dict.getFloatArray(826160983);
            if (r != null && r.length == 4) {
                range = r;
            }
        }
    }

    @Override
    float scaleSample(final int component, final int value) {
        if (getId() != LAB) {
            return value / 255f;
        }
        if (component == 0) {
            // L* spans 0 to 100, so a sample of 255 gives 100 and 128 gives about 50.2.
            return value * 100 / 255f;
        }
        // Component 1 (a*) uses range[0..1] and component 2 (b*) uses range[2..3]; with the
        // default −100..100, sample 0 gives −100 and 255 gives 100.
        final float min = range[2 * component - 2], max = range[2 * component - 1];
        return min + value * (max - min) / 255f;
    }

    @Override
    int toRGB(final float[] values) {
        final double x, y, z;
        if (getId() == LAB) {
            // For L*=100 and a*=b*=0, l, a and b are all 1, so XYZ equals the white point and the
            // result is white.
            final double l = (values[0] + 16) / 116.0;
            final double a = l + (values.length > 1 ? values[1] : 0) / 500.0;
            final double b = l - (values.length > 2 ? values[2] : 0) / 200.0;
            x = whitePoint[0] * labInverse(a);
            y = whitePoint[1] * labInverse(l);
            z = whitePoint[2] * labInverse(b);
        } else if (componentCount == 1) {
            // Negative values are clamped to 0 because Math.pow of a negative base with a
            // fractional gamma is NaN.
            final double v = Math.pow(Math.max(0, values[0]), gamma[0]);
            x = whitePoint[0] * v;
            y = whitePoint[1] * v;
            z = whitePoint[2] * v;
        } else {
            final double a = Math.pow(Math.max(0, values[0]), gamma[0]);
            final double b = Math.pow(Math.max(0, values[1]), gamma[1]);
            final double c = Math.pow(Math.max(0, values[2]), gamma[2]);
            x = matrix[0] * a + matrix[3] * b + matrix[6] * c;
            y = matrix[1] * a + matrix[4] * b + matrix[7] * c;
            z = matrix[2] * a + matrix[5] * b + matrix[8] * c;
        }
        // the white point is taken to D65 by scaling each axis, then linear sRGB
        final double xs = x * 0.9505 / whitePoint[0], ys = y / whitePoint[1], zs = z * 1.089 / whitePoint[2];
        final double r = 3.2406 * xs - 1.5372 * ys - 0.4986 * zs;
        final double g = -0.9689 * xs + 1.8758 * ys + 0.0415 * zs;
        final double b = 0.0557 * xs - 0.2040 * ys + 1.0570 * zs;
        return rgb(encode(r), encode(g), encode(b));
    }

    private static double labInverse(final double t) {
        // Below 6/29 a straight line replaces the cube, so very dark colours keep a finite slope.
        return t > 6 / 29.0 ? t * t * t : 3 * (6 / 29.0) * (6 / 29.0) * (t - 4 / 29.0);
    }

    /** sRGB transfer curve */
    private static float encode(final double linear) {
        // Not clamped: linear values above 1 give results above 1.
        final double v = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
        return (float) v;
    }
}
