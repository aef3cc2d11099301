/*
 * Turns the byte tokens collected by ArrayObject into ints and stores them on a PdfObject as an
 * int array under the key.
 */
package org.jpedal.decode;

import org.jpedal.io.ObjectList;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.utils.NumberParser;

public final class IntArrayObject extends ArrayObject {

    public IntArrayObject(ObjectList objects, int level, final byte[] stream) {

        super(objects, level, 9, stream);
    }

    @Override
    final void writeArray(final int count, final PdfObject XObject) {

        final int[] values = new int[count];

        for (int ii = 0; ii < count; ii++) {
            final byte[] entry = items.get(ii);
            // Each entry must be non-null, since its length is read, and the whole token is parsed
            // as one number.
            values[ii] = NumberParser.parseInt(0, entry.length, entry);
        }

        XObject.setIntArray(key, values);
    }
}
