package org.jpedal.g;

import org.jpedal.codec.DecoderBase;
import org.jpedal.codec.FontSource;
import org.jpedal.color.ColorMapping;
import org.jpedal.objects.pdf.PdfArray;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Base of the PDF functions: clips the inputs to /Domain and the outputs to /Range around the
 * evaluation of each function type.
 */
public abstract class d implements ColorMapping {

    final float[] domain;

    final float[] range;

    d(final float[] domain, final float[] range) {
        this.domain = domain;
        this.range = range;
    }

    /** outputs for inputs already clipped to the domain */
    abstract float[] evaluate(float[] values);

    @Override
    public final float[] map(final float[] values) {
        final float[] in = values.clone();
        if (domain != null) {
            for (int i = 0; i < in.length && 2 * i + 1 < domain.length; i++) {
                in[i] = clip(in[i], domain[2 * i], domain[2 * i + 1]);
            }
        }
        final float[] out = evaluate(in);
        if (range != null) {
            for (int i = 0; i < out.length && 2 * i + 1 < range.length; i++) {
                out[i] = clip(out[i], range[2 * i], range[2 * i + 1]);
            }
        }
        return out;
    }

    static float clip(final float value, final float min, final float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** linear map of x from [xMin, xMax] to [yMin, yMax] */
    static float interpolate(final float x, final float xMin, final float xMax, final float yMin, final float yMax) {
        return xMax == xMin ? yMin : yMin + (x - xMin) * (yMax - yMin) / (xMax - xMin);
    }

    // build the function object for the given dictionary, recursing into sub-functions
    public static ColorMapping createFunction(final PdfObject functionObj, final FontSource currentPdfFile) {

        final byte[] rawData = functionObj.getDecodedStream();
        final float[] domain = functionObj.getFloatArray(1026641277);
        final float[] range = functionObj.getFloatArray(826160983);
        final int functionType = functionObj.getInt(2127019430);
        final int bitsPerSample = functionObj.getInt(-1413045608);
        final float[] decode = functionObj.getFloatArray(859785322);
        final float[] c0 = functionObj.getFloatArray(4864);
        final float[] c1 = functionObj.getFloatArray(4865);
        final int[] size = functionObj.getIntArray(590957109);
        final float[] encode = functionObj.getFloatArray(859785587);
        final float[] bounds = functionObj.getFloatArray(1161709186);

        float n = 0;
        final float nValue = functionObj.getFloatNumber(30);
        if (nValue != -1) {
            n = nValue;
        }

        final PdfArray subFunctions = functionObj.getArray(2122150301);
        int count = 0;
        if (subFunctions != null) {
            count = subFunctions.size();
        }

        ColorMapping[] functions = null;

        if (subFunctions != null) {
            final PdfObject[] functionObjs = new PdfObject[count];
            for (int idx = 0; idx < count; idx++) {
                functionObjs[idx] = DecoderBase.createChild(functionObj, 2122150301, subFunctions.nextBytes(true));
            }

            functions = new ColorMapping[functionObjs.length];
            for (int idx = 0, length = functionObjs.length; idx < length; idx++) {
                functions[idx] = createFunction(functionObjs[idx], currentPdfFile);
            }
        }

        final ColorMapping function;
        switch (functionType) {
            case 0:
                function = new e(rawData, bitsPerSample, domain, range, encode, decode, size);
                break;

            case 2:
                function = new b(n, c0, c1, domain, range);
                break;

            case 3:
                function = new f(functions, encode, bounds, domain, range);
                break;

            case 4:
                function = new a_2(rawData, domain, range);
                break;

            default:
                function = null;
                break;
        }
        final d checked = (d) function;
        return function;
    }
}
