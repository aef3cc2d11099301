/*
 * Builds an object-number table in the constructor and serves object bytes from it afterwards. The
 * constructor first follows the cross-reference chain from the last startxref, filling entries
 * newest first with putIfAbsent so older sections cannot overwrite them, then checks each in-file
 * offset. If any step fails or throws, the table is cleared, the whole file is scanned for object
 * headers and a trailer is searched for backwards. Lookups then go through entries: type 1 objects
 * are cut from data up to endobj, and type 2 objects come from decoded object streams cached in
 * objectStreams.
 */
package org.jpedal.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jpedal.codec.DecoderBase;
import org.jpedal.decode.PdfStreamScanner;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.util.ByteUtils;

/**
 * The file reader: reads the cross-reference data of a PDF file (tables, streams, hybrid files and
 * incremental updates along /Prev, or a scan of the file when they are broken) and gives each object's
 * bytes by its reference, objects inside object streams included.
 */
public class ObjectList {

    /**
     * Keywords as ISO-8859-1 bytes, so each character is one byte and they can be matched directly
     * against the file data.
     */
    private static final byte[] ENDOBJ = bytes("endobj");
    private static final byte[] STARTXREF = bytes("startxref");
    private static final byte[] XREF = bytes("xref");
    private static final byte[] TRAILER = bytes("trailer");

    /**
     * Keys passed to the PdfObject getters for the trailer entries their names give.
     */
    private static final int ROOT = 574570308;
    private static final int INFO = 423507519;
    private static final int PREV = 541209926;
    private static final int XREFSTM = 910911090;
    private static final int SIZE = 590957109;

    /**
     * The whole file; every in-file offset in entries indexes into this array, and this class only
     * reads it.
     */
    private final byte[] data;

    /** object number to {type (1 in the file, 2 in an object stream), offset or stream number, generation or index} */
    private final Map<Integer, long[]> entries = new HashMap<>();

    /**
     * Filled only by readXrefStream, in the order the streams are read, so the newest comes first.
     */
    private final List<PdfObject> xrefObjects = new ArrayList<>();

    /** the decoded objects of each object stream, by object number */
    private final Map<Integer, Map<Integer, byte[]>> objectStreams = new HashMap<>();

    /**
     * After the constructor returns it is never null: the chain only succeeds with a trailer, and
     * findTrailer always sets one.
     */
    private PdfObject trailer;
    /**
     * The largest SIZE seen across the sections, or after a scan the highest object number plus
     * one; getObjectCount also takes the largest key in entries.
     */
    private int size;

    public ObjectList(final byte[] data) {
        this.data = data;
        boolean valid;
        // A runtime error anywhere in the chain, for example an index past the end of a truncated
        // file, is treated like a broken table and leads to the scan.
        try {
            valid = readXrefChain();
        } catch (final RuntimeException e) {
            valid = false;
        }
        if (!valid) {
            // Entries from a partly read chain are dropped, so only the scan decides the offsets.
            entries.clear();
            scanObjects();
            findTrailer();
        }
    }

    private static byte[] bytes(final String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- cross-reference

    /** reads the sections from startxref along /Prev, newest first; false when they cannot be trusted */
    private boolean readXrefChain() {
        // The position of %PDF- within the first 1024 bytes becomes the shift tried when an offset
        // misses by the bytes before the header; not found (-1) becomes 0.
        final int header = ByteUtils.indexOf(data, bytes("%PDF-"), 0, Math.min(data.length, 1024));
        final int shift = Math.max(0, header);
        // startxref is searched for only in the last 2048 bytes, and the occurrence nearest the
        // end wins.
        int start = lastIndexOf(STARTXREF, Math.max(0, data.length - 2048));
        if (start < 0) {
            return false;
        }
        // The offset is parsed from at most 24 bytes after the keyword.
        long offset = (long) DecoderBase.parseNumber(Arrays.copyOfRange(data, start + STARTXREF.length,
                Math.min(data.length, start + STARTXREF.length + 24)));
        final Set<Long> visited = new HashSet<>();
        // The walk ends on a negative offset or on one already read, so a /Prev loop cannot repeat
        // forever.
        while (offset >= 0 && visited.add(offset)) {
            int pos = (int) offset;
            // The shift is applied only when the plain offset lands on neither a table nor a
            // number but the shifted one does, e.g. with 3 bytes before the header an offset of
            // 100 is retried as 103.
            if (!atToken(pos) && atToken(pos + shift)) {
                pos += shift;
            }
            final PdfObject section;
            if (ByteUtils.startsWith(data, PdfStreamScanner.skipSpaces(data, pos), XREF)) {
                section = readTable(PdfStreamScanner.skipSpaces(data, pos) + XREF.length);
                // In a hybrid file the stream named by XREFSTM is read right after its table, so
                // its entries fill only the numbers the table left out, and they rank ahead of
                // older sections.
                final long stm = section.getLong(XREFSTM);
                if (stm > 0) {
                    readXrefStream((int) stm);
                }
            } else {
                section = readXrefStream(pos);
            }
            if (section == null) {
                return false;
            }
            // The first section read becomes the trailer; an older one replaces it only if it has
            // ROOT and the current trailer lacks it.
            if (trailer == null || trailer.getRawValue(ROOT) == null && section.getRawValue(ROOT) != null) {
                trailer = section;
            }
            size = Math.max(size, section.getInt(SIZE));
            offset = section.getLong(PREV);
        }
        // A chain whose chosen trailer has no ROOT counts as broken.
        if (trailer == null || trailer.getRawValue(ROOT) == null) {
            return false;
        }
        // every object in the file must start where its entry says
        for (final Map.Entry<Integer, long[]> e : entries.entrySet()) {
            // Only in-file entries (type 1) are checked, and a single wrong offset sends the whole
            // file to the scan.
            if (e.getValue()[0] == 1 && !isObjectAt((int) e.getValue()[1], e.getKey())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when, after spaces, pos holds xref or a digit; pos is clamped into the array first, so
     * out-of-range offsets are safe to test.
     */
    private boolean atToken(final int pos) {
        final int p = PdfStreamScanner.skipSpaces(data, Math.max(0, Math.min(pos, data.length)));
        return ByteUtils.startsWith(data, p, XREF) || (p < data.length && data[p] >= '0' && data[p] <= '9');
    }

    private boolean isObjectAt(final int offset, final int number) {
        if (offset < 0 || offset >= data.length) {
            return false;
        }
        // Only the first number after the offset is compared with the object number; the
        // generation and the obj keyword are not checked.
        final int start = PdfStreamScanner.skipSpaces(data, offset);
        return PdfStreamScanner.isNumber(data, start) && PdfStreamScanner.readIntegers(data, start)[0] == number;
    }

    /** a classic table from pos (after "xref") with its trailer dictionary */
    private PdfObject readTable(int pos) {
        // Reads subsection headers of the form first and count until the trailer keyword; anything
        // else where a header should start returns null, which fails the chain.
        while (true) {
            pos = PdfStreamScanner.skipSpaces(data, pos);
            if (ByteUtils.startsWith(data, pos, TRAILER)) {
                break;
            }
            if (pos >= data.length || data[pos] < '0' || data[pos] > '9') {
                return null;
            }
            final int[] range = PdfStreamScanner.readIntegers(data, pos);
            // Steps past both header numbers: a token, spaces, then the second token.
            pos = PdfStreamScanner.skipToken(data, PdfStreamScanner.skipSpaces(data, PdfStreamScanner.skipToken(data, pos)));
            for (int i = 0; i < range[1]; i++) {
                pos = PdfStreamScanner.skipSpaces(data, pos);
                final int lineStart = pos;
                // Each entry is offset, generation and kind letter; the offset is read from at
                // most 10 bytes and the generation from at most 5.
                final long offset = (long) DecoderBase.parseNumber(Arrays.copyOfRange(data, pos, Math.min(data.length, pos + 10)));
                pos = PdfStreamScanner.skipSpaces(data, PdfStreamScanner.skipToken(data, pos));
                final int generation = (int) DecoderBase.parseNumber(Arrays.copyOfRange(data, pos, Math.min(data.length, pos + 5)));
                pos = PdfStreamScanner.skipSpaces(data, PdfStreamScanner.skipToken(data, pos));
                // More than 20 bytes from the entry start to its kind letter means the table is
                // misaligned, so the whole table is rejected rather than read out of step.
                if (pos >= data.length || pos - lineStart > 20) {
                    return null;
                }
                final byte kind = data[pos++];
                // Only kind n with a positive offset is an in-file object; f entries and n at
                // offset 0 become type 0, for which lookups return null. putIfAbsent keeps any
                // entry a newer section already gave.
                if (kind == 'n' && offset > 0) {
                    entries.putIfAbsent(range[0] + i, new long[]{1, offset, generation});
                } else {
                    entries.putIfAbsent(range[0] + i, new long[]{0, 0, generation});
                }
            }
        }
        // The trailer dictionary is parsed from just after the keyword into a direct object.
        final PdfObject section = new PdfObject("0 0 R");
        new DecoderBase(this).readDictionaryAsObject(section, pos + TRAILER.length, data);
        section.setDirect(true);
        return section;
    }

    /** the cross-reference stream object at pos; its entries are added under the ones already read */
    private PdfObject readXrefStream(final int pos) {
        if (pos < 0 || pos >= data.length) {
            return null;
        }
        final int start = PdfStreamScanner.skipSpaces(data, pos);
        final int[] numbers = PdfStreamScanner.readIntegers(data, start);
        final PdfObject xref = new PdfObject(numbers[0], numbers[1]);
        // The object's bytes end at the next endobj, or at the end of the file when there is none.
        final int end = ByteUtils.indexOf(data, ENDOBJ, start, data.length);
        final byte[] objectData = Arrays.copyOfRange(data, start, end < 0 ? data.length : end);
        new DecoderBase(this).readDictionaryAsObject(xref, DecoderBase.valueStart(objectData), objectData);
        xref.setResolved(true);
        // The section is refused unless the type constant matches the expected value and a stream
        // is present; null here fails the chain.
        if (xref.getConstant(608780341) != 673330486 || xref.stream == null) {
            return null;
        }
        xrefObjects.add(xref);
        final int[] widths = xref.getIntArray(39);
        final int count = xref.getInt(SIZE);
        int[] index = xref.getIntArray(1043608929);
        if (index == null) {
            // Without an index array the stream covers objects 0 to count-1.
            index = new int[]{0, count};
        }
        final byte[] rows = xref.getDecodedStream();
        if (widths == null || widths.length < 3 || rows == null) {
            return null;
        }
        // Rows have a fixed length, the sum of the three widths, e.g. widths 1, 2, 1 give 4-byte
        // rows.
        final int rowLength = widths[0] + widths[1] + widths[2];
        int row = 0;
        for (int i = 0; i + 1 < index.length; i += 2) {
            // The row counter runs on across index pairs, and reading stops quietly when the
            // decoded data runs out.
            for (int n = 0; n < index[i + 1] && (row + 1) * rowLength <= rows.length; n++, row++) {
                final int p = row * rowLength;
                // A zero first width means every row is type 1.
                final long type = widths[0] == 0 ? 1 : field(rows, p, widths[0]);
                final long second = field(rows, p + widths[0], widths[1]);
                final long third = field(rows, p + widths[0] + widths[1], widths[2]);
                // Types other than 1 and 2 are stored as free (type 0), keeping only the third
                // field.
                entries.putIfAbsent(index[i] + n, type == 1 || type == 2 ? new long[]{type, second, third} : new long[]{0, 0, third});
            }
        }
        return xref;
    }

    /**
     * Reads a big-endian unsigned field: bytes 0x01 0x2C with width 2 give 300, and width 0 gives
     * 0.
     */
    private static long field(final byte[] rows, final int pos, final int width) {
        long value = 0;
        for (int i = 0; i < width; i++) {
            value = value << 8 | (rows[pos + i] & 0xff);
        }
        return value;
    }

    // ---------------------------------------------------------------- repair

    /** finds every "n g obj" in the file; a later definition of a number wins */
    private void scanObjects() {
        final int len = data.length;
        // Each "obj" followed by whitespace, a delimiter or the end of the file is a candidate;
        // the loop then walks backwards twice, first over the generation and then over the object
        // number.
        for (int i = 0; i + 3 <= len; i++) {
            if (data[i] != 'o' || data[i + 1] != 'b' || data[i + 2] != 'j'
                    || (i + 3 < len && !PdfStreamScanner.isWhitespace(data[i + 3]) && !PdfStreamScanner.isDelimiter(data[i + 3]))) {
                continue;
            }
            int pos = i - 1;
            final long[] numbers = new long[2];
            boolean found = true;
            for (int n = 1; n >= 0 && found; n--) {
                final int spaceEnd = pos;
                while (pos >= 0 && PdfStreamScanner.isWhitespace(data[pos])) {
                    pos--;
                }
                final int digitsEnd = pos;
                long value = 0;
                long scale = 1;
                while (pos >= 0 && data[pos] >= '0' && data[pos] <= '9') {
                    value += (data[pos--] - '0') * scale;
                    scale *= 10;
                }
                // Each number needs at least one digit and at least one whitespace byte after it,
                // so "12 0 obj" yields 12 and 0 while "12 0obj" is skipped.
                found = pos < digitsEnd && digitsEnd < spaceEnd;
                numbers[n] = value;
            }
            // The object number must itself start a token; the offset is pos+1, its first digit,
            // and put lets a later header for the same number replace the earlier one.
            if (found && (pos < 0 || PdfStreamScanner.isWhitespace(data[pos]) || PdfStreamScanner.isDelimiter(data[pos]))) {
                entries.put((int) numbers[0], new long[]{1, pos + 1, numbers[1]});
                size = Math.max(size, (int) numbers[0] + 1);
            }
        }
    }

    /** the last trailer dictionary with /Root, or else a trailer made from the object of type /Catalog */
    private void findTrailer() {
        // Trailer keywords are tried from the end of the file backwards, and the first dictionary
        // with ROOT is taken.
        trailer = null;
        int from = data.length;
        int pos;
        while ((pos = lastIndexOfBefore(TRAILER, from)) >= 0) {
            final PdfObject candidate = new PdfObject("0 0 R");
            new DecoderBase(this).readDictionaryAsObject(candidate, pos + TRAILER.length, data);
            if (candidate.getRawValue(ROOT) != null) {
                candidate.setDirect(true);
                trailer = candidate;
                return;
            }
            from = pos;
        }
        // When no trailer has ROOT, every scanned object is read and Root points at one whose type
        // constant matches; with several matches HashMap iteration order decides which is kept.
        final PdfObject made = new PdfObject("0 0 R");
        made.setDirect(true);
        for (final Integer number : entries.keySet()) {
            final PdfObject obj = new PdfObject(number, (int) entries.get(number)[2]);
            readObject(obj);
            if (obj.getConstant(608780341) == 827289723) {
                made.setEntry(bytes("Root"), bytes(obj.getObjectRef()));
            }
        }
        made.setObjectReader(this);
        trailer = made;
    }

    // ---------------------------------------------------------------- objects

    /** the raw bytes of the object from "n g obj" through "endobj" (made up for an object in an object stream), or null */
    public byte[] readObjectBytes(final String ref) {
        // Only the object number in ref is used; its generation is ignored.
        final byte[] refBytes = bytes(ref);
        final int start = PdfStreamScanner.skipSpaces(refBytes, 0);
        if (start >= refBytes.length || refBytes[start] < '0' || refBytes[start] > '9') {
            return null;
        }
        final int number = PdfStreamScanner.readIntegers(refBytes, start)[0];
        final long[] entry = entries.get(number);
        if (entry == null || entry[0] == 0) {
            return null;
        }
        // A stored object gets a header with generation 0 and a trailing endobj, so callers see
        // the same shape as an in-file object.
        if (entry[0] == 2) {
            final byte[] value = readCompressed(number, (int) entry[1]);
            if (value == null) {
                return null;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 24);
            out.writeBytes(bytes(number + " 0 obj\n"));
            out.writeBytes(value);
            out.writeBytes(bytes("\nendobj"));
            return out.toByteArray();
        }
        final int offset = (int) entry[1];
        if (offset >= data.length) {
            return null;
        }
        // The copy runs from the entry's offset through the next endobj, or to the end of the file
        // when none follows.
        int end = ByteUtils.indexOf(data, ENDOBJ, offset, data.length);
        end = end < 0 ? data.length : end + ENDOBJ.length;
        return Arrays.copyOfRange(data, offset, end);
    }

    /** the value of an object held in an object stream (the inspector reads objects from several threads at once) */
    private synchronized byte[] readCompressed(final int number, final int streamNumber) {
        // Each object stream is decoded once per reader; the map is stored before decoding, so a
        // stream that fails is cached empty and not decoded again.
        Map<Integer, byte[]> objects = objectStreams.get(streamNumber);
        if (objects == null) {
            objects = new HashMap<>();
            objectStreams.put(streamNumber, objects);
            final PdfObject stream = new PdfObject(streamNumber, 0);
            readObject(stream);
            final byte[] decoded = stream.getDecodedStream();
            // A missing or zero first offset, or a stream that does not decode, leaves this
            // stream's map empty.
            final int first = stream.getInt(960643930);
            final int count = stream.getInt(30);
            if (decoded != null && first > 0) {
                final int[][] header = readHeader(decoded, first, count);
                for (int i = 0; i < header.length; i++) {
                    // Offsets in the header are relative to first; each value runs to the next
                    // object's offset, and the last runs to the end of the decoded data.
                    final int from = first + header[i][1];
                    final int to = i + 1 < header.length ? first + header[i + 1][1] : decoded.length;
                    if (from <= to && to <= decoded.length) {
                        objects.put(header[i][0], Arrays.copyOfRange(decoded, from, to));
                    }
                }
            }
        }
        return objects.get(number);
    }

    private static int[][] readHeader(final byte[] decoded, final int first, final int count) {
        final List<int[]> pairs = new ArrayList<>();
        int pos = 0;
        // Pairs of object number and offset are read only from the bytes before first, stopping
        // after count pairs; a short header simply gives fewer pairs.
        while (pairs.size() < count && pos < first) {
            pos = PdfStreamScanner.skipSpaces(decoded, pos);
            if (pos >= first) {
                break;
            }
            final int[] pair = PdfStreamScanner.readIntegers(decoded, pos);
            pairs.add(pair);
            pos = PdfStreamScanner.skipToken(decoded, PdfStreamScanner.skipSpaces(decoded, PdfStreamScanner.skipToken(decoded, pos)));
        }
        return pairs.toArray(new int[0][]);
    }

    /** reads the object its reference names into it */
    public void readObject(final PdfObject obj) {
        new DecoderBase(this).readObject(obj);
    }

    /** whether the object is held in an object stream */
    public boolean isStored(final int objectNumber) {
        final long[] entry = entries.get(objectNumber);
        return entry != null && entry[0] == 2;
    }

    /** the object's bytes: with its header when it is in the file, the value alone when stored in an object stream */
    public byte[] readObjectData(final PdfObject obj, final boolean stored, final int number, final int generation) {
        // A stored object returns its bare value without header, unlike the in-file path through
        // readObjectBytes.
        if (stored) {
            final long[] entry = entries.get(number);
            return entry == null || entry[0] != 2 ? null : readCompressed(number, (int) entry[1]);
        }
        return readObjectBytes(number + " " + generation + " R");
    }

    /** the stream of the object with its filters applied, the object read first if it has not been */
    public byte[] readStream(final PdfObject obj, final boolean cache, final boolean decompress, final boolean keepRaw,
                             final boolean isMetadata, final boolean compressed, final Object cacheName) {
        // The object is read only when it has no stream and is not yet resolved, so an object read
        // earlier is not parsed again.
        if (obj.stream == null && !obj.isResolved()) {
            readObject(obj);
        }
        return decompress ? obj.getDecodedStream() : obj.stream;
    }

    /** the content streams of a page decoded and joined by line ends */
    public byte[] readContent(final PdfObject page) {
        // Each referenced content stream is decoded and appended with a newline between parts; a
        // stream that fails to decode is skipped.
        final byte[][] contents = page.getKeyArray(1216184967);
        if (contents == null) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final byte[] ref : contents) {
            final PdfObject content = new PdfObject(new String(ref, StandardCharsets.ISO_8859_1));
            readObject(content);
            final byte[] decoded = content.getDecodedStream();
            if (decoded != null) {
                if (out.size() > 0) {
                    out.write('\n');
                }
                out.writeBytes(decoded);
            }
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- table

    public int getObjectCount() {
        // The highest known object number plus one, which can be larger than the declared SIZE
        // after a scan or when the table lists extra objects.
        int max = size;
        for (final Integer number : entries.keySet()) {
            max = Math.max(max, number + 1);
        }
        return max;
    }

    /** the file offset of an object in the file, 0 for free and compressed objects */
    public long getOffset(final int number) {
        final long[] entry = entries.get(number);
        return entry == null || entry[0] != 1 ? 0 : entry[1];
    }

    /** bytes from the object's offset through its "endobj", 0 for free and compressed objects */
    public int getObjectLength(final int number) {
        final long[] entry = entries.get(number);
        if (entry == null || entry[0] != 1 || entry[1] >= data.length) {
            return 0;
        }
        final int end = ByteUtils.indexOf(data, ENDOBJ, (int) entry[1], data.length);
        // For example, an object at offset 100 whose endobj starts at 150 has length 156 - 100 =
        // 56.
        return (end < 0 ? data.length : end + ENDOBJ.length) - (int) entry[1];
    }

    public byte[] readBytes(final long offset, final int length) {
        // Offset and length are clamped, so the copy never runs past the array and a negative
        // length gives an empty array.
        final int start = (int) Math.max(0, Math.min(offset, data.length));
        return Arrays.copyOfRange(data, start, Math.min(data.length, start + Math.max(0, length)));
    }

    /** the number of the index-th object of an object stream */
    public int getCompressedObjectNumber(final int streamNumber, final int index) {
        final PdfObject stream = new PdfObject(streamNumber, 0);
        readObject(stream);
        final byte[] decoded = stream.getDecodedStream();
        if (decoded == null) {
            return -1;
        }
        // Unlike readCompressed, this decodes the stream again on every call instead of using the
        // cache.
        final int[][] header = readHeader(decoded, stream.getInt(960643930), stream.getInt(30));
        return index < header.length ? header[index][0] : -1;
    }

    /** the /Type name of the referenced object with its '/', or null */
    public byte[] readRef(final String ref) {
        final PdfObject obj = new PdfObject(ref);
        readObject(obj);
        final String type = obj.getName(608780341);
        return type == null ? null : bytes('/' + type);
    }

    /** every cross-reference stream dictionary of the file */
    public List<PdfObject> getXRefObjects() {
        return xrefObjects;
    }

    public PdfObject getTrailer() {
        return trailer;
    }

    public PdfObject getRoot() {
        // Reads the object at the trailer's ROOT reference; null when the trailer holds no valid
        // reference or the object does not resolve.
        return trailerObject(ROOT, new org.jpedal.n.d.a_2(refOf(ROOT)));
    }

    public PdfObject getInfo() {
        return trailerObject(INFO, new org.jpedal.n.d.o(refOf(INFO)));
    }

    private String refOf(final int key) {
        final String ref = trailer == null ? null : trailer.getStringValue(key);
        // An absent entry yields "0 0 R", so callers always get a string back.
        return ref == null ? "0 0 R" : ref;
    }

    private PdfObject trailerObject(final int key, final PdfObject obj) {
        if (trailer == null || !PdfStreamScanner.isReference(bytes(refOf(key)), 0)) {
            return null;
        }
        readObject(obj);
        return obj.isResolved() ? obj : null;
    }

    // ---------------------------------------------------------------- bytes

    private int lastIndexOf(final byte[] word, final int from) {
        // Searches from the end of the file down to from, inclusive.
        for (int i = data.length - word.length; i >= from; i--) {
            if (ByteUtils.startsWith(data, i, word)) {
                return i;
            }
        }
        return -1;
    }

    private int lastIndexOfBefore(final byte[] word, final int before) {
        // Only matches lying wholly before the limit count, so searching again from a found
        // position always moves strictly backwards.
        for (int i = Math.min(before, data.length) - word.length; i >= 0; i--) {
            if (ByteUtils.startsWith(data, i, word)) {
                return i;
            }
        }
        return -1;
    }
}
