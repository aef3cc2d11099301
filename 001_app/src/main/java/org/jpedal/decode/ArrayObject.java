package org.jpedal.decode;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.codec.DecoderBase;
import org.jpedal.io.ObjectList;
import org.jpedal.pdf.objects.PdfObject;

/**
 * Reads the array value at a position of an object's data into the object: collects the raw elements
 * (reading an array held in another object through the reader) and hands them to writeArray.
 */
public class ArrayObject {

    final ObjectList objects;
    final int start;
    final int typeCode;
    final byte[] data;
    int pos;
    final List<byte[]> items = new ArrayList<>();
    int key;

    public ArrayObject(final ObjectList objects, final int start, final int typeCode, final byte[] data) {
        this.objects = objects;
        this.start = start;
        this.typeCode = typeCode;
        this.data = data;
    }

    /** reads the array into the object under key and returns the position after it */
    public int readArray(final PdfObject obj, final int key) {
        this.key = key;
        // Skips white space and comments before the value.
        pos = PdfStreamScanner.skipSpaces(data, start);
        final int end;
        if (PdfStreamScanner.isReference(data, pos)) {
            final int[] ref = PdfStreamScanner.readRef(data, pos);
            // end is just after the R of the reference.
            end = ref[2] + 1;
            final byte[] refBytes = java.util.Arrays.copyOfRange(data, pos, end);
            final byte[] value = DecoderBase.resolveValue(objects, refBytes);
            // A reference to an array gives that array's elements.
            if (value != null && value.length > 0 && value[0] == '[') {
                items.addAll(DecoderBase.readArray(value, 0));
            } else if (isStreamed() || value == null) {
                items.add(refBytes);
            } else {
                items.add(value);
            }
        } else if (pos < data.length && data[pos] == '[') {
            end = PdfStreamScanner.skipToken(data, pos);
            items.addAll(DecoderBase.readArray(data, pos));
        } else {
            // a single value stands for an array of one
            end = PdfStreamScanner.skipToken(data, pos);
            items.add(java.util.Arrays.copyOfRange(data, pos, end));
        }
        writeArray(items.size(), obj);
        return end;
    }

    /** whether a reference in place of the array is itself the one element (a stream), not an array held elsewhere */
    boolean isStreamed() {
        // Overridden where a reference stands for a stream element.
        return false;
    }

    /** keeps the elements as written (18, mixed values); the object's getters read them as asked */
    void writeArray(final int count, final PdfObject obj) {
        obj.setKeyArray(key, items.toArray(new byte[0][]));
    }
}
