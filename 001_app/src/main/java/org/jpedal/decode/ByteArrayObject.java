/*
 * Collects an array of byte-string entries parsed by ArrayObject and stores it on a PdfObject as a
 * key array, after changing each newline byte in every entry to a space.
 */
package org.jpedal.decode;

import org.jpedal.io.ObjectList;
import org.jpedal.pdf.objects.PdfObject;

public final class ByteArrayObject extends ArrayObject {

    public ByteArrayObject(ObjectList objects, int level, final byte[] stream) {

        super(objects, level, 14, stream);
    }

    @Override
    final boolean isStreamed() {

        return PdfStreamScanner.isStreamValue(data, pos);
    }

    @Override
    final void writeArray(final int count, final PdfObject XObject) {

        final byte[][] values = new byte[count][];

        byte[] entry;
        for (int ii = 0; ii < count; ii++) {
            // Entries are edited in place, so the byte arrays held in items see the same change;
            // null entries are kept as null.
            entry = values[ii] = items.get(ii);

            //newlines become spaces
            if (entry != null) {
                final int len = entry.length;
                for (int jj = 0; jj < len; jj++) {
                    if (entry[jj] == '\n') {
                        entry[jj] = ' ';
                    }
                }
            }
            values[ii] = entry;
        }

        XObject.setKeyArray(key, values);
    }
}
