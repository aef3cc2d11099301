package org.jpedal.codec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.image.AbstractImageWriter;
import app.image.codec3.DefaultParams;
import app.image.codec3.ExtendedPixelParams;
import app.image.codec3.StoredParams;
import org.jpedal.decode.PdfStreamScanner;
import org.jpedal.model.objects.PdfTypes;
import org.jpedal.io.ObjectList;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.util.ByteUtils;

/**
 * The object decoder: reads a PDF object (a dictionary, or a stream with its dictionary) from its bytes
 * into a PdfObject, and parses the PDF values the object's getters ask for.
 */
public class DecoderBase {

    private static final byte[] OBJ = "obj".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] STREAM = "stream".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] ENDSTREAM = "endstream".getBytes(StandardCharsets.ISO_8859_1);

    private final ObjectList objectReader;

    /** set by subclasses that mark the objects they read */
    protected boolean flagged;

    private int endPoint = -1;

    public DecoderBase(final ObjectList objectReader) {
        this.objectReader = objectReader;
    }

    /** stops the parsing of the next object at this index of its data (-1: the end of the data) */
    public void setEndPoint(final int endPoint) {
        this.endPoint = endPoint;
    }

    /**
     * Fills the object from its unresolved data (a reference or a direct dictionary) or else from the object
     * its reference names. A missing object leaves it empty and unresolved.
     */
    public void readObject(final PdfObject obj) {
        obj.setObjectReader(objectReader);
        byte[] data = obj.getUnresolvedData();
        if (data != null) {
            final int start = PdfStreamScanner.skipSpaces(data, 0);
            if (!PdfStreamScanner.isReference(data, start)) {
                obj.setDirect(true);
                readDictionaryAsObject(obj, start, data);
                obj.setResolved(true);
                return;
            }
            final int[] ref = PdfStreamScanner.readRef(data, start);
            obj.setObjectRef(ref[0] + " " + ref[1] + " R");
        }
        data = objectReader == null || obj.getObjectRef() == null ? null : objectReader.readObjectBytes(obj.getObjectRef());
        if (data == null) {
            obj.setResolved(false);
            return;
        }
        readDictionaryAsObject(obj, valueStart(data), data);
        obj.setResolved(true);
    }

    /** reads the dictionary at start (and the stream after it, if any) into the object */
    public void readDictionaryAsObject(final PdfObject obj, final int start, final byte[] raw) {
        obj.setObjectReader(objectReader);
        // A limit of 0, or one at or past the end, keeps all the data. A limit inside the data
        // cuts a copy, so raw is left untouched.
        final byte[] data = endPoint > 0 && endPoint < raw.length ? Arrays.copyOf(raw, endPoint) : raw;
        // The limit applies to one object only, so the next parse reads its data whole.
        endPoint = -1;
        int pos = PdfStreamScanner.skipSpaces(data, start);
        if (!PdfStreamScanner.isInlineObject(data, pos)) {
            return;
        }
        // end is the index after the dictionary. Its two opening and two closing bytes are
        // skipped, so no key is read past end - 2.
        final int end = PdfStreamScanner.skipToken(data, pos);
        pos += 2;
        while (true) {
            pos = PdfStreamScanner.skipSpaces(data, pos);
            // Stops at the closing delimiter or at anything that is not a name key.
            if (pos >= end - 2 || data[pos] != '/') {
                break;
            }
            final int nameEnd = PdfStreamScanner.skipToken(data, pos);
            // parseName maps each byte to one char, so ISO-8859-1 gives back the name's bytes.
            final byte[] name = parseName(data, pos).getBytes(StandardCharsets.ISO_8859_1);
            final int valueStart = PdfStreamScanner.skipSpaces(data, nameEnd);
            if (valueStart >= end - 2) {
                break;
            }
            int valueEnd;
            // A reference "n g R" spans three tokens. It is taken whole when it ends inside the
            // dictionary, so it is not split into numbers.
            final int[] ref = PdfStreamScanner.readRef(data, valueStart);
            if (ref != null && ref[2] < end) {
                valueEnd = ref[2] + 1;
            } else {
                valueEnd = PdfStreamScanner.skipToken(data, valueStart);
            }
            // Clipped at the closing delimiter so that the last value never carries it.
            obj.setEntry(name, Arrays.copyOfRange(data, valueStart, Math.min(valueEnd, end - 2)));
            pos = valueEnd;
        }
        readStream(obj, data, end);
    }

    private void readStream(final PdfObject obj, final byte[] data, final int dictEnd) {
        int pos = PdfStreamScanner.skipSpaces(data, dictEnd);
        if (!ByteUtils.startsWith(data, pos, STREAM)) {
            return;
        }
        // The line end after "stream" (CR LF, LF or a lone CR) is not part of the data.
        pos += STREAM.length;
        if (pos < data.length && data[pos] == '\r') {
            pos++;
        }
        if (pos < data.length && data[pos] == '\n') {
            pos++;
        }
        final int length = obj.getInt(1043816557);
        int end = pos + length;
        // /Length is used only when it stays inside the data and "endstream" follows it. Otherwise
        // the first "endstream" after the start ends the data, or the end of the data does when
        // there is none.
        if (length < 0 || end > data.length
                || !ByteUtils.startsWith(data, PdfStreamScanner.skipSpaces(data, end), ENDSTREAM)) {
            end = ByteUtils.indexOf(data, ENDSTREAM, pos, data.length);
            if (end < 0) {
                end = data.length;
            }
            // the line end before endstream belongs to the keyword
            if (end > pos && data[end - 1] == '\n') {
                end--;
            }
            if (end > pos && data[end - 1] == '\r') {
                end--;
            }
        }
        obj.stream = Arrays.copyOfRange(data, pos, end);
    }

    // ---------------------------------------------------------------- values

    /** index of the value after an "n g obj" header, or of the first token when there is none */
    public static int valueStart(final byte[] data) {
        int pos = PdfStreamScanner.skipSpaces(data, 0);
        // For "12 0 obj <<..." this returns 9, the index of "<<". If no "obj" follows the two
        // tokens, the first number's index is returned.
        if (PdfStreamScanner.isNumber(data, pos)) {
            final int objPos = PdfStreamScanner.skipSpaces(data,
                    PdfStreamScanner.skipToken(data, PdfStreamScanner.skipSpaces(data, PdfStreamScanner.skipToken(data, pos))));
            if (ByteUtils.startsWith(data, objPos, OBJ)) {
                pos = PdfStreamScanner.skipSpaces(data, objPos + 3);
            }
        }
        return pos;
    }

    /** a value, or the value of the object it refers to when it is a reference and a reader is given */
    public static byte[] resolveValue(final ObjectList reader, final byte[] raw) {
        if (reader == null || raw == null || !PdfStreamScanner.isReference(raw, 0)) {
            return raw;
        }
        final int[] ref = PdfStreamScanner.readRef(raw, 0);
        // Only the first token of the referenced value is returned, and a reference found there is
        // not followed. A missing object gives null.
        final byte[] data = reader.readObjectBytes(ref[0] + " " + ref[1] + " R");
        if (data == null) {
            return null;
        }
        final int start = valueStart(data);
        final int end = PdfStreamScanner.skipToken(data, start);
        return Arrays.copyOfRange(data, start, end);
    }

    public static boolean isNull(final byte[] raw) {
        return raw.length == 4 && raw[0] == 'n' && raw[1] == 'u' && raw[2] == 'l' && raw[3] == 'l';
    }

    /** an integer or real such as 12, -3, +1, -.5 or 4. (0 when the bytes hold no number) */
    public static double parseNumber(final byte[] raw) {
        if (raw == null) {
            return 0;
        }
        int pos = PdfStreamScanner.skipSpaces(raw, 0);
        boolean negative = false;
        // Signs combine, so "--3" reads as 3.
        while (pos < raw.length && (raw[pos] == '-' || raw[pos] == '+')) {
            negative ^= raw[pos] == '-';
            pos++;
        }
        double value = 0;
        double scale = 0;
        // Digits after the first '.' add ever smaller fractions. A second '.', an exponent or any
        // other byte ends the number, so "1.2.3" gives 1.2.
        for (; pos < raw.length; pos++) {
            final byte b = raw[pos];
            if (b == '.' && scale == 0) {
                scale = 1;
            } else if (b >= '0' && b <= '9') {
                if (scale > 0) {
                    scale /= 10;
                    value += (b - '0') * scale;
                } else {
                    value = value * 10 + (b - '0');
                }
            } else {
                break;
            }
        }
        return negative ? -value : value;
    }

    /** the name at start (a '/' and its characters) without the '/', with #xx escapes decoded */
    public static String parseName(final byte[] data, final int start) {
        final int end = PdfStreamScanner.skipToken(data, start);
        final StringBuilder name = new StringBuilder(end - start);
        for (int i = start + 1; i < end; i++) {
            final int b = data[i] & 0xff;
            // Decoded only when two hex digits follow inside the name: "/A#20B" gives "A B".
            // Otherwise the '#' is kept as it is.
            if (b == '#' && i + 2 < end && hex(data[i + 1]) >= 0 && hex(data[i + 2]) >= 0) {
                name.append((char) (hex(data[i + 1]) << 4 | hex(data[i + 2])));
                i += 2;
            } else {
                name.append((char) b);
            }
        }
        return name.toString();
    }

    private static int hex(final byte b) {
        if (b >= '0' && b <= '9') {
            return b - '0';
        }
        if (b >= 'a' && b <= 'f') {
            return b - 'a' + 10;
        }
        if (b >= 'A' && b <= 'F') {
            return b - 'A' + 10;
        }
        return -1;
    }

    /** the bytes of the literal (...) or hex <...> string at start; any other value as it is */
    public static byte[] parseString(final byte[] data, final int start) {
        final int end = PdfStreamScanner.skipToken(data, start);
        if (data[start] != '(' && data[start] != '<') {
            return Arrays.copyOfRange(data, start, end);
        }
        // The closing delimiter is dropped only when it is there, so an unterminated string keeps
        // its last byte.
        final byte[] body = Arrays.copyOfRange(data, start + 1, Math.max(start + 1, data[end - 1] == (data[start] == '(' ? ')' : '>') ? end - 1 : end));
        return data[start] == '<' ? ByteUtils.decodeHexString(body) : ByteUtils.decodeLiteralString(body);
    }

    /** bytes written as a literal string, with the characters that need it escaped */
    public static byte[] toLiteral(final byte[] value) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 2);
        out.write('(');
        for (final byte b : value) {
            // Only parentheses and backslashes are escaped: "a(b" becomes "(a\(b)". Every other
            // byte is written as it is.
            if (b == '(' || b == ')' || b == '\\') {
                out.write('\\');
            }
            out.write(b);
        }
        out.write(')');
        return out.toByteArray();
    }

    /** the elements of the array at start as raw bytes, a reference "n g R" as one element */
    public static List<byte[]> readArray(final byte[] data, final int start) {
        final List<byte[]> items = new ArrayList<>();
        // end is the index of the closing bracket, so it never shows up in an element. An empty
        // array gives an empty list.
        final int end = PdfStreamScanner.skipToken(data, start) - 1;
        int pos = start + 1;
        while (true) {
            pos = PdfStreamScanner.skipSpaces(data, pos, end);
            if (pos >= end) {
                break;
            }
            final int[] ref = PdfStreamScanner.readRef(data, pos);
            final int next = ref != null && ref[2] < end ? ref[2] + 1 : PdfStreamScanner.skipToken(data, pos);
            items.add(Arrays.copyOfRange(data, pos, Math.min(next, end)));
            pos = next;
        }
        return items;
    }

    /**
     * The object a value stands for: a direct dictionary read into a new object, or a reference read
     * through the reader of the parent; null for any other value.
     */
    public static PdfObject createChild(final PdfObject parent, final int key, final byte[] raw) {
        final ObjectList reader = parent.getObjectReader();
        final boolean isRef = PdfStreamScanner.isReference(raw, 0);
        // Only a reference or a direct dictionary makes an object.
        if (!isRef && !PdfStreamScanner.isInlineObject(raw, PdfStreamScanner.skipSpaces(raw, 0))) {
            return null;
        }
        // a direct dictionary goes by the reference of the object it is written in; its class is the one
        // the factory picks for the key it is found under
        final PdfObject child = AbstractImageWriter.createObject(key, isRef ? new String(raw, StandardCharsets.ISO_8859_1).trim()
                : parent.getObjectRef(), parent.getObjectType(), parent.getParentKey());
        child.setUnresolvedData(raw, key);
        new DecoderBase(reader).readObject(child);
        // An object that could not be read gives null rather than an empty object.
        return child.isResolved() ? child : null;
    }

    /**
     * The stream data with the filters of /Filter applied in order, each with its entry of /DecodeParms.
     * Image filters (DCT, JPX, JBIG2, CCITT fax) stop the chain: the image decoders take the data from there.
     */
    public static byte[] decodeStream(final PdfObject obj, final byte[] raw) {
        final byte[][] filters = obj.getKeyArray(1011108731);
        if (filters == null) {
            return raw;
        }
        final Object[] parms;
        // /DecodeParms is either one dictionary, which goes with the first filter, or an array
        // matched to the filters by position. Missing entries and entries that are not
        // dictionaries mean no parameters.
        final PdfObject single = obj.getDictionary(1888135062);
        if (single != null) {
            parms = new Object[]{single};
        } else {
            final Object[] list = obj.getObjectArray(1888135062);
            parms = list == null ? new Object[0] : list;
        }
        byte[] data = raw;
        try {
            for (int i = 0; i < filters.length; i++) {
                final PdfObject decodeParms = i < parms.length && parms[i] instanceof PdfObject ? (PdfObject) parms[i] : null;
                // A filter name may itself be a reference, so it is resolved first.
                final String name = parseName(resolveValue(obj.getObjectReader(), filters[i]), 0);
                switch (name) {
                    case "FlateDecode", "Fl" -> data = new org.jpedal.dct.FlateFilter(pixelParams(decodeParms)).transformBytes(data);
                    case "LZWDecode", "LZW" -> data = new org.jpedal.dct.LzwFilter(pixelParams(decodeParms), 0, 0).transformBytes(data);
                    case "ASCIIHexDecode", "AHx" -> data = new org.jpedal.dct.AsciiHexFilter(new DefaultParams()).transformBytes(data);
                    case "ASCII85Decode", "A85" -> data = new org.jpedal.dct.Ascii85Filter(new DefaultParams()).transformBytes(data);
                    // The PackBits decoder takes the size of its output, so that size is worked
                    // out from the data first.
                    case "RunLengthDecode", "RL" -> data = app.tiff.codec.PackBitsDecoder.decode(data, runLength(data));
                    case "BrotliDecode" -> data = new org.jpedal.dct.BrotliFilter(new StoredParams()).transformBytes(data);
                    // Leaves the data unchanged and goes on with the next filter.
                    case "Crypt" -> {
                    }
                    // An unknown name returns what has been decoded so far, undecoded by that
                    // filter and any after it.
                    default -> {
                        return data;
                    }
                }
            }
        } catch (final Exception e) {
            // A failure in any filter gives null rather than partly decoded data.
            org.jpedal.utils.ErrorLog.log("Stream of " + obj.getObjectRef() + " not decoded: " + e);
            return null;
        }
        return data;
    }

    private static int param(final PdfObject decodeParms, final String key, final int defaultValue) {
        // A stored -1 counts as absent, so it also gets the default.
        final int value = decodeParms == null ? -1 : decodeParms.getInt(PdfTypes.keyId(key));
        return value == -1 ? defaultValue : value;
    }

    /** the predictor values of /DecodeParms as the Flate and LZW codecs take them (their type is /Predictor, their predictor /Columns) */
    private static ExtendedPixelParams pixelParams(final PdfObject decodeParms) {
        return new ExtendedPixelParams(param(decodeParms, "BitsPerComponent", 8), param(decodeParms, "Colors", 1),
                param(decodeParms, "Columns", 1), 1, param(decodeParms, "Predictor", 1), param(decodeParms, "EarlyChange", 1));
    }

    /** the length RunLengthDecode data decodes to: n below 128 copies n+1 bytes, above 128 repeats one 257-n times, 128 ends */
    static int runLength(final byte[] data) {
        int length = 0;
        // For bytes 2,a,b,c,-3,x,-128 this gives 3 + 4 = 7. -128 is the end byte. A copy run that
        // runs past the data is still counted in full.
        for (int i = 0; i < data.length && data[i] != -128; i += data[i] >= 0 ? data[i] + 2 : 2) {
            length += data[i] >= 0 ? data[i] + 1 : 1 - data[i];
        }
        return length;
    }
}
