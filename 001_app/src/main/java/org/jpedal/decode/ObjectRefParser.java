package org.jpedal.decode;

import java.util.List;

import org.jpedal.io.ObjectList;

/** Reads an array of mixed values and keeps its raw elements; the object gets them as its key array. */
public final class ObjectRefParser extends ArrayObject {

    public ObjectRefParser(final ObjectList objects, final int start, final byte[] data) {
        super(objects, start, 18, data);
    }

    /**
     * The live list, not a copy; it is filled only by readArray.
     */
    public List<byte[]> getValues() {
        return items;
    }
}
