package org.jpedal.pdf.objects;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jpedal.codec.DecoderBase;
import org.jpedal.decode.PdfStreamScanner;
import org.jpedal.io.ObjectList;
import org.jpedal.model.objects.PdfKeyPairIterator;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.objects.pdf.PdfArray;

/**
 * A PDF dictionary, or a stream with its dictionary. Every entry is held as its key id with the key's
 * name and the raw bytes of its value; the getters read the raw value, resolving indirect references
 * through the reader that loaded the object. A subclass declares a field named after each key whose
 * value it shows as a structure: a getter that reads such a key also sets the field.
 */
public class PdfObject {

    /** the raw (still encoded) bytes of a stream object, or null */
    public byte[] stream;

    /**
     * "n g R" when built from numbers, otherwise as given to setObjectRef.
     */
    private String objectRef;
    /**
     * Stays -1 when built from a ref that does not start with a digit.
     */
    private int objectNumber = -1;
    private int generation;

    /** key id to {name, raw value} in the order read */
    private final Map<Integer, byte[][]> entries = new LinkedHashMap<>();

    /** values set or resolved as objects, by key id */
    private final Map<Integer, Object> values = new HashMap<>();

    private ObjectList objectReader;
    private byte[] unresolvedData;
    /**
     * -1 until setUnresolvedData gives the key this object was found under.
     */
    private int parentKey = -1;
    private boolean isDirect;
    private boolean isResolved;
    private int pageNumber = -1;
    private byte[] decodedStream;
    private int id = -1;

    /** fields named after keys, by key id, for each class */
    private static final ClassValue<Map<Integer, Field>> FIELDS = new ClassValue<>() {
        @Override
        protected Map<Integer, Field> computeValue(final Class<?> type) {
            final Map<Integer, Field> fields = new HashMap<>();
            // Walks from the class up to, but not including, PdfObject, so PdfObject's own fields
            // are never set by key.
            for (Class<?> c = type; c != PdfObject.class && c != null; c = c.getSuperclass()) {
                for (final Field f : c.getDeclaredFields()) {
                    // Static fields, and names PdfTypes reports as hidden, are left out.
                    if (!PdfTypes.isHidden(f.getName()) && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        // Needed so that package-private and private fields of subclasses can be
                        // set through reflection.
                        f.setAccessible(true);
                        // Subclasses are visited first, so their field wins when a superclass
                        // declares one with the same key id.
                        fields.putIfAbsent(PdfTypes.keyId(f.getName()), f);
                    }
                }
            }
            return fields;
        }
    };

    public PdfObject(final String ref) {
        setObjectRef(ref);
    }

    public PdfObject(final int objectNumber, final int generation) {
        this.objectNumber = objectNumber;
        this.generation = generation;
        // Object 12 generation 0 gives "12 0 R".
        this.objectRef = objectNumber + " " + generation + " R";
    }

    public String getObjectRef() {
        return objectRef;
    }

    public byte[] getRefBytes() {
        return objectRef == null ? null : objectRef.getBytes(StandardCharsets.ISO_8859_1);
    }

    public void setObjectRef(final String ref) {
        objectRef = ref;
        // Only a ref that starts with a digit after any spaces sets the number and generation, and
        // "12 0 R" gives 12 and 0; any other ref keeps the previous values.
        if (ref != null) {
            final byte[] data = ref.getBytes(StandardCharsets.ISO_8859_1);
            final int start = PdfStreamScanner.skipSpaces(data, 0);
            if (start < data.length && data[start] >= '0' && data[start] <= '9') {
                final int[] numbers = PdfStreamScanner.readIntegers(data, start);
                objectNumber = numbers[0];
                generation = numbers[1];
            }
        }
    }

    /** the object number, -1 for a dictionary written directly inside another object */
    public int getObjectNumber() {
        // A direct object reports -1 even when a number was set.
        return isDirect ? -1 : objectNumber;
    }

    public int getGeneration() {
        return generation;
    }

    /** the kind of object as a key id (Page, Form, Font ...), -1 for a plain dictionary */
    public int getObjectType() {
        return -1;
    }

    public ObjectList getObjectReader() {
        return objectReader;
    }

    public void setObjectReader(final ObjectList reader) {
        objectReader = reader;
    }

    // ---------------------------------------------------------------- entries

    /** stores a raw entry as read by the decoder */
    public void setEntry(final byte[] name, final byte[] raw) {
        // The key id is taken over all the bytes of the name.
        final int key = PdfTypes.keyId(0, name.length, name);
        // Replacing an existing key keeps its place in the read order.
        entries.put(key, new byte[][]{name, raw});
        // Drops any value read before, so the next getter reads the new bytes. The field keeps its
        // old value until that getter runs.
        values.remove(key);
    }

    private void put(final int key, final byte[] raw, final Object value) {
        final byte[][] old = entries.get(key);
        // An existing key keeps the name bytes it was read with; a new key takes the name of its
        // id.
        final byte[] name = old != null ? old[0] : PdfTypes.typeName(key).getBytes(StandardCharsets.ISO_8859_1);
        entries.put(key, new byte[][]{name, raw});
        // A null value drops the held value, so getters read the raw bytes again, and clears the
        // field.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        mirror(key, value);
    }

    /** the raw value of a key with an indirect reference read through the reader, or null */
    private byte[] value(final int key) {
        final byte[][] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // An indirect reference is read through objectReader. A PDF null counts as absent.
        final byte[] raw = DecoderBase.resolveValue(objectReader, entry[1]);
        return raw == null || DecoderBase.isNull(raw) ? null : raw;
    }

    private Object mirror(final int key, final Object value) {
        final Field field = FIELDS.get(getClass()).get(key);
        // A field is set only when the value fits its type, so a Long never goes into an Integer
        // field. Null clears the field.
        if (field != null && (value == null || field.getType().isInstance(value))) {
            try {
                field.set(this, value);
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }

    public int size() {
        return entries.size();
    }

    /** entries with no field of their own in this class: key name without '/' to raw value */
    public Map<byte[], byte[]> getExtraEntries() {
        // The map is keyed by byte arrays, which compare by identity, so find entries by iterating
        // rather than with get.
        final Map<Integer, Field> fields = FIELDS.get(getClass());
        final Map<byte[], byte[]> extra = new LinkedHashMap<>();
        for (final Map.Entry<Integer, byte[][]> e : entries.entrySet()) {
            if (!fields.containsKey(e.getKey())) {
                extra.put(e.getValue()[0], e.getValue()[1]);
            }
        }
        return extra;
    }

    public PdfKeyPairIterator getKeyPairs() {
        // The pairs are a snapshot of the raw values in read order, with references not resolved.
        final List<byte[]> keys = new ArrayList<>();
        final List<byte[]> raws = new ArrayList<>();
        for (final byte[][] e : entries.values()) {
            keys.add(e[0]);
            raws.add(e[1]);
        }
        return new PdfKeyPairIterator(keys, raws);
    }

    public KeyIterator getKeys() {
        return new KeyIterator(getKeyPairs());
    }

    // ---------------------------------------------------------------- numbers and names

    public int getInt(final int key) {
        final byte[] raw = value(key);
        // A missing or non-numeric value gives -1, the same as a -1 written in the file. Any
        // fraction is cut, so 2.7 gives 2.
        final Integer v = raw == null || !PdfStreamScanner.isNumber(raw, 0) ? null : (int) DecoderBase.parseNumber(raw);
        return v == null ? -1 : (Integer) mirror(key, v);
    }

    public void setInt(final int key, final int value) {
        put(key, Integer.toString(value).getBytes(StandardCharsets.ISO_8859_1), value);
    }

    public long getLong(final int key) {
        final byte[] raw = value(key);
        // As with getInt, an absent value and -1 read the same.
        return raw == null || !PdfStreamScanner.isNumber(raw, 0) ? -1 : (Long) mirror(key, (long) DecoderBase.parseNumber(raw));
    }

    public float getFloatNumber(final int key) {
        final byte[] raw = value(key);
        return raw == null || !PdfStreamScanner.isNumber(raw, 0) ? -1 : (Float) mirror(key, (float) DecoderBase.parseNumber(raw));
    }

    public boolean getBoolean(final int key) {
        final byte[] raw = value(key);
        // Only the four bytes of true give true. An absent key gives false.
        return raw != null && (Boolean) mirror(key, raw.length == 4 && raw[0] == 't');
    }

    public void setBoolean(final int key, final boolean value) {
        put(key, Boolean.toString(value).getBytes(StandardCharsets.ISO_8859_1), value);
    }

    /** a name value as its key id (/Image gives 1026635598), -1 if absent */
    public int getConstant(final int key) {
        // A value held as an Integer, from setConstant or setInt, is returned without reading the
        // bytes again.
        final Object set = values.get(key);
        if (set instanceof Integer) {
            return (Integer) set;
        }
        final byte[] raw = value(key);
        // A value that is not a name gives -1.
        if (raw == null || raw[0] != '/') {
            return -1;
        }
        final byte[] name = DecoderBase.parseName(raw, 0).getBytes(StandardCharsets.ISO_8859_1);
        return (Integer) mirror(key, PdfTypes.keyId(0, name.length, name));
    }

    public void setConstant(final int key, final int value) {
        // Written as '/' followed by the name of the id, and held as the id.
        put(key, ('/' + PdfTypes.typeName(value)).getBytes(StandardCharsets.ISO_8859_1), value);
    }

    /** a name value without its '/', with #xx escapes decoded */
    public String getName(final int key) {
        final byte[] raw = value(key);
        return raw == null || raw[0] != '/' ? null : (String) mirror(key, DecoderBase.parseName(raw, 0));
    }

    // ---------------------------------------------------------------- strings

    /** a string value as its bytes in ISO-8859-1, a reference as "n g R", any other value as written */
    public String getStringValue(final int key) {
        final byte[][] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // Read without resolving, so a reference gives its "n g R" text.
        final byte[] raw = entry[1];
        // '(' opens a literal string and '<' a hex string. "<<" opens a dictionary and is kept as
        // written.
        final byte[] bytes = raw.length > 0 && (raw[0] == '(' || raw[0] == '<' && (raw.length == 1 || raw[1] != '<'))
                ? DecoderBase.parseString(raw, 0) : raw;
        return (String) mirror(key, new String(bytes, StandardCharsets.ISO_8859_1));
    }

    public void setStringValue(final int key, final byte[] value) {
        // Held as a literal. The held value and the field are cleared, so the next getter decodes
        // the literal.
        put(key, DecoderBase.toLiteral(value), null);
    }

    /** the bytes of a string value */
    public byte[] getByteArray(final int key) {
        final byte[] raw = value(key);
        return raw == null ? null : DecoderBase.parseString(raw, 0);
    }

    /** a text string decoded: UTF-16BE or UTF-8 after their byte order marks, PDFDocEncoding otherwise */
    public String getTextValue(final int key) {
        final byte[] raw = value(key);
        if (raw == null) {
            return null;
        }
        final byte[] bytes = raw[0] == '(' || raw[0] == '<' ? DecoderBase.parseString(raw, 0) : raw;
        return (String) mirror(key, org.jpedal.utils.ExceptionFormatter.toText(bytes, true));
    }

    public void setTextValue(final int key, final byte[] value) {
        // The bytes are stored as given, with no text encoding applied.
        setStringValue(key, value);
    }

    // ---------------------------------------------------------------- arrays

    /** the elements of an array value; any other value (a reference to a stream, say) is the one element */
    private List<byte[]> items(final int key) {
        final byte[][] entry = entries.get(key);
        // An absent key or a PDF null gives null, not an empty list.
        if (entry == null || DecoderBase.isNull(entry[1])) {
            return null;
        }
        final byte[] raw = DecoderBase.resolveValue(objectReader, entry[1]);
        if (raw == null || raw.length == 0 || raw[0] != '[') {
            // A value that is not an array is one element. A reference is kept as "n g R" rather
            // than the object it points to.
            return Collections.singletonList(PdfStreamScanner.isReference(entry[1], 0) ? entry[1] : raw);
        }
        return DecoderBase.readArray(raw, 0);
    }

    public float[] getFloatArray(final int key) {
        final Object set = values.get(key);
        // The held array itself is returned, so writing into it changes this object's value.
        if (set instanceof float[]) {
            return (float[]) set;
        }
        final List<byte[]> items = items(key);
        if (items == null) {
            return null;
        }
        final float[] result = new float[items.size()];
        for (int i = 0; i < result.length; i++) {
            // Each element is resolved, so an element may be a reference to a number.
            result[i] = (float) DecoderBase.parseNumber(DecoderBase.resolveValue(objectReader, items.get(i)));
        }
        return (float[]) mirror(key, result);
    }

    public void setFloatArray(final int key, final float[] value) {
        final StringBuilder text = new StringBuilder("[");
        for (final float v : value) {
            // Floats are written in Java's form, so 612 becomes "612.0".
            text.append(' ').append(v);
        }
        put(key, text.append(" ]").toString().getBytes(StandardCharsets.ISO_8859_1), value);
    }

    public double[] getDoubleArray(final int key) {
        final float[] floats = getFloatArray(key);
        if (floats == null) {
            return null;
        }
        // Widened from floats, so the values carry float precision only: 0.1 does not come back as
        // exactly 0.1.
        final double[] result = new double[floats.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = floats[i];
        }
        return result;
    }

    public int[] getIntArray(final int key) {
        final Object set = values.get(key);
        if (set instanceof int[]) {
            return (int[]) set;
        }
        final List<byte[]> items = items(key);
        if (items == null) {
            return null;
        }
        final int[] result = new int[items.size()];
        for (int i = 0; i < result.length; i++) {
            // Each element is resolved and any fraction is cut: 2.7 gives 2.
            result[i] = (int) DecoderBase.parseNumber(DecoderBase.resolveValue(objectReader, items.get(i)));
        }
        return (int[]) mirror(key, result);
    }

    public void setIntArray(final int key, final int[] value) {
        final StringBuilder text = new StringBuilder("[");
        for (final int v : value) {
            text.append(' ').append(v);
        }
        put(key, text.append(" ]").toString().getBytes(StandardCharsets.ISO_8859_1), value);
    }

    public boolean[] getBooleanArray(final int key) {
        final List<byte[]> items = items(key);
        if (items == null) {
            return null;
        }
        final boolean[] result = new boolean[items.size()];
        for (int i = 0; i < result.length; i++) {
            // Elements are not resolved, and only a value starting with 't' is true.
            result[i] = items.get(i)[0] == 't';
        }
        return (boolean[]) mirror(key, result);
    }

    /** the elements of an array (or the one value) as raw bytes: references as "n g R" */
    public byte[][] getKeyArray(final int key) {
        // An array set by setKeyArray or read before is returned as held, so changes to it show in
        // this object.
        final Object set = values.get(key);
        if (set instanceof byte[][]) {
            return (byte[][]) set;
        }
        final List<byte[]> items = items(key);
        return items == null ? null : (byte[][]) mirror(key, items.toArray(new byte[0][]));
    }

    public void setKeyArray(final int key, final byte[][] value) {
        final StringBuilder text = new StringBuilder("[");
        for (final byte[] v : value) {
            text.append(' ').append(new String(v, StandardCharsets.ISO_8859_1));
        }
        put(key, text.append(" ]").toString().getBytes(StandardCharsets.ISO_8859_1), value);
    }

    /** the elements of an array of strings, each decoded to its bytes */
    public byte[][] getRefStringArray(final int key) {
        final List<byte[]> items = items(key);
        if (items == null) {
            return null;
        }
        final byte[][] result = new byte[items.size()][];
        for (int i = 0; i < result.length; i++) {
            final byte[] item = items.get(i);
            // Elements are not resolved. String elements are decoded; anything else is kept as
            // written.
            result[i] = item[0] == '(' || item[0] == '<' && (item.length == 1 || item[1] != '<')
                    ? DecoderBase.parseString(item, 0) : item;
        }
        return result;
    }

    public PdfArray getArray(final int key) {
        final List<byte[]> items = items(key);
        return items == null ? null : (PdfArray) mirror(key, new PdfArray(items.toArray(new byte[0][])));
    }

    /** the elements of an array with dictionaries and references read as objects */
    public Object[] getObjectArray(final int key) {
        final List<byte[]> items = items(key);
        if (items == null) {
            return null;
        }
        final Object[] result = new Object[items.size()];
        for (int i = 0; i < result.length; i++) {
            final byte[] item = DecoderBase.resolveValue(objectReader, items.get(i));
            // The test looks at the element as written, so a reference always becomes a child
            // object, even one that points to a number or a string.
            if (PdfStreamScanner.isReference(items.get(i), 0) || PdfStreamScanner.isInlineObject(item, 0)) {
                result[i] = DecoderBase.createChild(this, key, items.get(i));
            } else if (item[0] == '(' || item[0] == '<') {
                result[i] = DecoderBase.parseString(item, 0);
            } else if (item[0] == '/') {
                result[i] = DecoderBase.parseName(item, 0);
            } else if (PdfStreamScanner.isNumber(item, 0)) {
                // Numbers come back as Float, not Integer.
                result[i] = (float) DecoderBase.parseNumber(item);
            } else {
                result[i] = new String(item, StandardCharsets.ISO_8859_1);
            }
        }
        return (Object[]) mirror(key, result);
    }

    // ---------------------------------------------------------------- dictionaries

    /** a dictionary or stream value, read through the reader when it is a reference */
    public PdfObject getDictionary(final int key) {
        final Object set = values.get(key);
        // Once read, the same child object is returned on every call until the key is set again.
        if (set instanceof PdfObject) {
            return (PdfObject) set;
        }
        final byte[][] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        byte[] raw = entry[1];
        // A direct array stands for its first element, and an empty one gives null.
        if (raw.length > 0 && raw[0] == '[') {
            // an array of one dictionary (DescendantFonts) stands for that dictionary
            final List<byte[]> items = DecoderBase.readArray(raw, 0);
            if (items.isEmpty()) {
                return null;
            }
            raw = items.get(0);
        }
        final PdfObject child = DecoderBase.createChild(this, key, raw);
        // Only a child that could be made is held, so a failed read is tried again on the next
        // call.
        if (child != null) {
            values.put(key, child);
        }
        return (PdfObject) mirror(key, child);
    }

    public void setDictionary(final int key, final PdfObject value) {
        final String ref = value == null ? null : value.getObjectRef();
        // A child with a reference of its own is written as its "n g R"; any other child is
        // written as an empty dictionary, and the object itself is held as the value.
        put(key, (ref != null && PdfStreamScanner.isReference(value.getRefBytes(), 0) ? ref : "<< >>")
                .getBytes(StandardCharsets.ISO_8859_1), value);
    }

    /** stores a value as written in the file under a key */
    public void setRawValue(final int key, final byte[] raw) {
        // Clears any held value and the field, so getters read these bytes.
        put(key, raw, null);
    }

    /** the value as it is held: a child object when one was read, else the raw bytes */
    public Object getRawValue(final int key) {
        final Object set = values.get(key);
        if (set != null) {
            return set;
        }
        final byte[][] entry = entries.get(key);
        return entry == null ? null : entry[1];
    }

    /** reads a key in the given mode (1 dictionary, 2 array, else a number) so that its field is set */
    public Object probe(final int key, final int mode) {
        switch (mode) {
            case 1:
                return getDictionary(key);
            case 2:
                return getKeyArray(key);
            default:
                return getFloatNumber(key);
        }
    }

    // ---------------------------------------------------------------- stream and state

    /** the stream with its filters applied */
    public byte[] getDecodedStream() {
        // Decoded once and kept. Setting stream later does not redo the decoding unless
        // setDecodedStream(null) is called first.
        if (decodedStream == null && stream != null) {
            decodedStream = DecoderBase.decodeStream(this, stream);
        }
        return decodedStream;
    }

    public void setDecodedStream(final byte[] data) {
        decodedStream = data;
    }

    /** gives the object the bytes to read it from (a reference or a direct value) and the key it was found under */
    public void setUnresolvedData(final byte[] raw, final int parentKey) {
        unresolvedData = raw;
        this.parentKey = parentKey;
    }

    public byte[] getUnresolvedData() {
        return unresolvedData;
    }

    public int getParentKey() {
        return parentKey;
    }

    public void setDirect(final boolean direct) {
        isDirect = direct;
    }

    public boolean isDirect() {
        return isDirect;
    }

    public void setResolved(final boolean resolved) {
        isResolved = resolved;
    }

    public boolean isResolved() {
        return isResolved;
    }

    /** whether a fault in this object's content may be passed over */
    public boolean isRecoverable() {
        // An object is recoverable until it is resolved, and always when it is direct.
        return !isResolved || isDirect;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(final int page) {
        pageNumber = page;
    }

    public void setID(final int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    /** null: readStream keeps a decoded stream on the object itself (getDecodedStream), in no cache by name */
    public String getCacheName(final Object reader) {
        return null;
    }

    /** whether the object is held in an object stream */
    public boolean isCompressed() {
        // An object with number 0 or less, or with no reader, is never reported as compressed.
        return objectReader != null && objectNumber > 0 && objectReader.isStored(objectNumber);
    }

    @Override
    public String toString() {
        return objectRef;
    }
}
