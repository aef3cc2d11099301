package org.jpedal.decode;

import org.jpedal.codec.DecoderBase;
import org.jpedal.io.ObjectList;
import org.jpedal.pdf.objects.PdfObject;

/** Reads an array of numbers (colour values such as /C and /IC) as floats. */
public final class FloatArrayObject extends ArrayObject {

    public FloatArrayObject(final ObjectList objects, final int start, final byte[] data) {
        super(objects, start, 10, data);
    }

    @Override
    void writeArray(final int count, final PdfObject obj) {
        final float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            // Each element may be a reference and is resolved before parsing; count equals
            // items.size().
            values[i] = (float) DecoderBase.parseNumber(DecoderBase.resolveValue(objects, items.get(i)));
        }
        obj.setFloatArray(key, values);
    }
}
