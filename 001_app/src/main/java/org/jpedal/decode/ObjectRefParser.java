package org.jpedal.decode;

import java.util.List;

import org.jpedal.io.ObjectList;
import org.jpedal.pdf.objects.PdfObject;

/** Reads an array of mixed values and keeps its raw elements; the object gets them as its key array. */
public final class ObjectRefParser extends ArrayObject {

    public ObjectRefParser(final ObjectList objects, final int start, final byte[] data) {
        super(objects, start, 18, data);
    }

    @Override
    void writeArray(final int count, final PdfObject obj) {
        obj.setKeyArray(key, items.toArray(new byte[0][]));
    }

    public List<byte[]> getValues() {
        return items;
    }
}
