/*
 * Splits a byte buffer of PDF content into tokens: each nextToken call reads one token from a
 * given position. An operand's start and end offsets go into a 50-slot ring; a short recognised
 * operator instead records its packed code and returns the next position negated. When an operator
 * arrives, the stored offsets are copied so index 0 is the most recent operand, and getInt,
 * getFloat, getString, getFloatArray and getStrings read values by index from the shared data
 * array. nextToken never clears head or count, so reset() starts a fresh operand list.
 */
package org.jpedal.parser;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.decode.PdfStreamScanner;
import org.jpedal.store.DecodeObserver;
import org.jpedal.debug.TraceSink;
import org.jpedal.utils.NumberParser;

/**
 * Support class for codecs which parse streams
 */
public final class ContentParser {
    /**
     * Buffer that every stored start and end offset indexes into.
     */
    private final byte[] data;
    /**
     * Cached data.length, used as the end-of-input bound in nextToken.
     */
    private final int length;
    /**
     * Polled when an operator is read; a stop request makes nextToken return the buffer length.
     */
    private final DecodeObserver control;

    /**
     * start and end of each stored value
     */
    private int[] tokenStarts = new int[50];
    /**
     * Acts as a ring of 50 slots while operands arrive, then is replaced by a reversed 50-slot
     * copy when an operator is read.
     */
    private int[] tokenEnds = new int[50];

    /**
     * head is the next ring slot to write; count is the number of operands stored since reset()
     * and is not capped at 50.
     */
    private int head, count;
    /**
     * Packed code of the operator read by the latest nextToken call, or -1 when the token was not
     * an operator.
     */
    private int lastOperator = -1;

    /**
     * Static, so it is shared by every instance; when non-null, each operand and each operator
     * name is logged.
     */
    public static TraceSink debugLog;
    /**
     * Paired with CLOSE_DELIMITERS by index, so '<' matches '>' and '(' matches ')'.
     */
    private static final int[] OPEN_DELIMITERS = new int[]{'<', '('};

    private static final int[] CLOSE_DELIMITERS = new int[]{'>', ')'};

    /**
     * Row r holds d times 10^(5 - r) for digit d, so six rows cover integers up to six digits: row
     * 0 is the hundred-thousands place and row 5 the units.
     */
    private static final int[][] DIGIT_WEIGHTS = {{0, 100000, 200000, 300000, 400000, 500000, 600000, 700000, 800000, 900000},
            {0, 10000, 20000, 30000, 40000, 50000, 60000, 70000, 80000, 90000},
            {0, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000},
            {0, 100, 200, 300, 400, 500, 600, 700, 800, 900},
            {0, 10, 20, 30, 40, 50, 60, 70, 80, 90},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};

    /**
     * @param data    - stream to parse
     * @param control - object for user to control parsing
     */
    public ContentParser(final byte[] data, final DecodeObserver control) {
        this.data = data;
        this.control = control;
        this.length = data.length;
    }

    /**
     * @return position to continue from, negated if an operator was read
     */
    public final int nextToken(int startPosition, final int level) {
        // A fresh TokenState per call, so start, end and inDelimited never carry over from the
        // previous token.
        TokenState state = new TokenState(this);
        final int delimiterCount = OPEN_DELIMITERS.length;
        lastOperator = -1;
        final int length = data.length;

        // At the end of the buffer the position comes back unchanged and nothing is stored or
        // counted.
        startPosition = PdfStreamScanner.skipSpaces(data, startPosition, 0);
        if (startPosition == this.length) {
            return startPosition;
        }

        //skip any comment lines
        while (startPosition < this.length && data[startPosition] == '%') {
            startPosition = PdfStreamScanner.skipComment(data, startPosition);
        }

        if (startPosition >= this.length) {
            return startPosition;
        }

        state.current = data[startPosition];

        int type;

        // '<<' opens a dictionary (type 1), '[' an array (2), a letter or quote a possible
        // operator (3) and a space nothing (4). Anything else, such as a digit, '/', '(' or a
        // single '<', is type 0.
        if (state.current == '<' && data[startPosition + 1] == '<') {

            type = 1;

        } else if (state.current == 32) {
            type = 4; //nothing to read

        } else if (state.current == '[') {
            type = 2;

        } else if ((state.current >= 'a' && state.current <= 'z') ||
                (state.current >= 'A' && state.current <= 'Z') ||
                state.current == '\'' || state.current == '\"') {
            type = 3;
        } else
            type = 0;

        int k;
        if (type == 3) {

            state.start = startPosition;

            //move to end of operator
            state.end = startPosition;
            state.current = data[state.end];

            // Advances end until whitespace or a byte that starts another token, or until the end
            // of the buffer.
            while (true) {
                state.end++;

                if (state.end >= length) {
                    break;
                } else {
                    state.current = data[state.end];
                }

                if (state.current == 13 || state.current == 10 || state.current == 32 || state.current == '(' ||
                        state.current == '/' || state.current == '[' || state.current == 9 || state.current == '<') {
                    break;
                }

            }

            // end steps back onto the word's last byte. Resuming at the terminator keeps a
            // following '/', '(' or '[' available as the next token.
            state.end--;

            startPosition = state.end + 1;

            if (state.end >= data.length) {
                return state.end;
            }

            final byte nextCh = data[state.end];
            if (nextCh == '/' || nextCh == '[' || nextCh == '<' || nextCh == '%') {
                state.end--;
            }

            // end - start < 3 admits words of one to three bytes; longer words never get a code
            // and are stored as operands.
            if ((state.end - state.start) < 3) { //check not more than 3 chr

                final byte[] raw = data;
                final int from = state.start;
                final int to = state.end;

                int ptr = 0;
                k = 0;

                //pack bytes into an int
                for (int i = to; i > from - 1; i--) {
                    ptr += raw[i] << k;
                    k += 8;
                }

                // Only the codes listed here count as operators, and each has a name in
                // OperatorNames.toOperatorName; any other short word stays -1 and is stored below
                // as an operand.
                lastOperator = switch (ptr) {
                    case 34, 39, 66, 70, 71, 74, 75, 77, 81, 83, 87, 98, 99, 100, 102, 103, 104, 105, 106, 107,
                         108, 109, 110, 113, 115, 118, 119, 121,
                         16938, 16969, 16980, 16984, 17235, 17488, 17519, 17737, 17748, 17752, 17962, 18756, 19792,
                         21063, 21315, 21546, 21572, 21578, 21580, 21603, 21604, 21606, 21610, 21613, 21618, 21619,
                         21623, 21626, 22314, 25130, 25453, 25459, 25648, 25649, 26154, 26483, 29285, 29287, 29289,
                         29539, 29544, 4342851, 4345155, 4541763, 5456718, 7562094 -> ptr;
                    default -> -1;
                };
            }

            if (lastOperator != -1) {

                if (debugLog != null) {
                    debugLog.log(level + ": " + OperatorNames.toOperatorName(lastOperator), level);
                }

                // Returning the buffer length ends the caller's scan; the stored operands are left
                // as they are.
                if (control.isStopRequested()) {
                    return this.length;
                } else {

                    //copy stored values into new arrays, most recent first
                    if (count > 0) {
                        // The reversed copies put the latest operand at index 0, which is where
                        // getInt and getFloat(0) read. With head 3 and count 3, slots 2, 1, 0
                        // become indexes 0, 1, 2; the loop ends with defaultCount equal to count,
                        // so index 3 takes slot 49.
                        final int[] defaultStarts = new int[50];
                        final int[] defaultEnds = new int[50];

                        int defaultCount = 0;

                        for (k = head - 1; k >= 0; k--) {

                            defaultStarts[defaultCount] = tokenStarts[k];
                            defaultEnds[defaultCount] = tokenEnds[k];
                            if (defaultCount == count)
                                break;

                            defaultCount++;
                        }

                        if (defaultCount == count) {
                            defaultStarts[defaultCount] = tokenStarts[49];
                            defaultEnds[defaultCount] = tokenEnds[49];
                        }

                        tokenStarts = defaultStarts;
                        tokenEnds = defaultEnds;
                    }

                }

                // A negative return tells the caller that an operator was read; getLastOperator
                // gives its code.
                return -startPosition;
            } else {
                // A word not in the operator list is kept as an operand, using the same ring slot
                // and counter as other values.
                this.tokenStarts[head] = state.start;
                this.tokenEnds[head] = state.end;

                if (debugLog != null) {
                    debugLog.log(getString(head, false) + " (value) " + level, -1);
                }

                head++;

                if (head == 50) { //wrap round
                    head = 0;
                }
                count++;
            }
        } else {
            // Type 4 stores nothing and goes straight to the one-byte advance at the end.
            if (type != 4) {
                //track first character
                state.start = startPosition;

                boolean valueFound = false;

                //get dictionary object or array
                if (type == 1 || type == 2) { //check for dictionary/array of objects <<.....>> or [....]
                    // inDelimited marks the extent as found, so the string and plain-word scans
                    // below are skipped.
                    state.inDelimited = true;
                    int level2 = 0;
                    k = 32;

                    while (true) {
                        //track previous character before update
                        if (k == '\\' && state.current == '\\') {
                            k = 'x';
                        } else {
                            k = state.current;
                        }

                        // move pointer
                        startPosition++;

                        if (startPosition == length) { //treat as end
                            valueFound = true;

                            break;
                        }

                        state.current = data[startPosition];
                        //treat line breaks and tabs as spaces
                        if (state.current == 13 || state.current == 10) {
                            state.current = 32;
                        } else if (state.current == 9)
                            state.current = 32;

                        //check for end of dictionary
                        if (state.current == '>' && k == '>' && type == 1) {
                            // The dictionary ends at the first '>>' pair, without counting nested
                            // '<<'; if a third '>' follows, it is taken into the token.
                            if (data[startPosition + 1] == '>') {
                                startPosition++;
                            }
                            valueFound = true;
                        }

                        //end of array unless inside a string
                        if (type == 2) {

                            // level2 is a flag rather than a depth: it marks an open '(' string,
                            // so a ']' inside text such as (a]b) does not end the array.
                            if (state.current == '(' && (k != '\\')) {
                                level2 = 1;


                            } else if (state.current == ')' && (k != '\\')) {
                                level2 = 0;
                            }

                            if ((level2 == 0) && (state.current == ']') && (k != '\\')) {
                                valueFound = true;
                            }
                        }
                        if (valueFound) { //break loop
                            break;
                        }
                    }

                    state.end = startPosition;

                }

                // Only type 0 gets here. A token starting with '(' or '<' runs to its matching
                // close, counting nested openers of the same kind, so (a(b)c) ends at the last
                // ')'.
                if (!state.inDelimited) {
                    // check for delimited strings
                    k = 32;

                    for (int i = 0; i < delimiterCount; i++) {

                        if (state.current == OPEN_DELIMITERS[i]) {

                            int depth = 0;

                            state.inDelimited = true;
                            state.start = startPosition;

                            while (true) {
                                //track previous character before update
                                if (k == '\\' && state.current == '\\') {
                                    k = 'x';
                                } else {
                                    k = state.current;
                                }

                                // move pointer
                                startPosition++;

                                if (startPosition == length) { //treat as end
                                    valueFound = true;

                                    break;
                                }

                                //get next value
                                state.current = data[startPosition];

                                if (state.current == 13 || state.current == 10 || state.current == 9) {
                                    state.current = ' ';
                                }

                                // Escaped openers and closers, preceded by a single backslash,
                                // leave depth unchanged.
                                if (state.current == OPEN_DELIMITERS[i] && k != '\\') {
                                    depth++;
                                }

                                if (state.current == CLOSE_DELIMITERS[i] && k != '\\') {
                                    if (depth == 0) {
                                        valueFound = true;
                                        break;
                                    }

                                    depth--;

                                }
                            }

                            state.end = startPosition;

                            break;
                        }
                    }
                }

                //if f not found or early finish =>
                if (!state.inDelimited) {

                    // Numbers and /Names run up to whitespace, '(', '/' or '['; a name also stops
                    // at '<', so /F1<< splits. end is left on the terminator, so for "12.5 " end -
                    // start is 4, the token's own length.
                    final byte first = data[state.start];

                    while (true) {
                        // move pointer
                        startPosition++;

                        if (startPosition == length) { //treat as end
                            break;
                        }

                        //get next value
                        state.current = data[startPosition];

                        if (state.current == 13 || state.current == 10
                                || state.current == 32 || state.current == '(' || state.current == '/'
                                || state.current == '['
                                || state.current == 9
                                || (first == '/' && state.current == '<')) {
                            break;
                        }
                    }

                    state.end = startPosition;
                }

                // When the terminator starts the next token, end steps back onto the token's last
                // byte. A whitespace terminator stays in place and is trimmed later by getBytes.
                if (state.end < data.length) {
                    final byte nextChar = data[state.end];
                    if (nextChar == '/' || nextChar == '[' || nextChar == '<' || nextChar == '%') {
                        state.end--;
                    }
                }

                // Stores the operand in the ring slot at head, the same way as a non-operator
                // word.
                tokenStarts[head] = state.start;
                tokenEnds[head] = state.end;

                if (debugLog != null) {
                    debugLog.log(getString(head, false), -1);
                }

                head++;
                if (head == 50) //wrap round
                    head = 0;
                count++;

            }
        }
        //roll on to next value stops infinite loop
        if (startPosition < this.length && data[startPosition] != '/' && data[startPosition] != '(' && data[startPosition] != '[' && data[startPosition] != '<')
            startPosition++;

        // A non-negative result means an operand was stored, or nothing was; the caller passes it
        // back in as the next startPosition.
        return startPosition;
    }

    /**
     * @return value of last operator
     */
    public final int getLastOperator() {
        return lastOperator;
    }

    /**
     * extract String from id tag
     */
    public final String getString(final int offset, final boolean ignoreStart) {
        // Decodes the collapsed bytes from getBytes with the platform default charset.
        return new String(getBytes(offset, ignoreStart));
    }

    /**
     * extract byte[] from id tag
     */
    public final byte[] getBytes(final int offset, final boolean ignoreStart) {

        int i2;
        final byte[] bytes = data;
        // offset indexes the token arrays; after an operator, 0 is the most recent operand.
        int start = tokenStarts[offset];

        // ignoreStart drops a leading '/', so the name /F1 yields F1.
        if (ignoreStart && bytes[start] == '/') {
            start++;
        }

        int end = tokenEnds[offset];

        //cope with data which has trailing spaces or nulls on end
        while (PdfStreamScanner.isWhitespace(bytes[end])) {
            end--;
        }

        // Counts bytes from start up to and including the last non-whitespace byte.
        final int length = end - start + 1;

        int longLength = 0;
        //scan to see if spaces
        for (i2 = 0; i2 < length; i2++)
            if (i2 > 0 && (bytes[start + i2] == ' ' || bytes[start + i2] == '\n' || bytes[start + i2] == '\r') &&
                    (bytes[start + i2 - 1] == ' ' || bytes[start + i2 - 1] == '\n' || bytes[start + i2 - 1] == '\r'))
                longLength++;

        // The output size is reduced by one for each space, CR or LF that follows another, so a
        // run collapses to one byte: "a \r\nb" has 5 bytes and 2 repeats and becomes "a b".
        final byte[] keyBytes = new byte[length - longLength];

        int p = 0;

        boolean lastWasSpace = false;
        // Each kept whitespace byte is written as ' ', so a lone CR or LF also becomes a space.
        for (i2 = 0; i2 < length; i2++) {
            boolean nowSpace = bytes[start + i2] == ' ' || bytes[start + i2] == '\r' || bytes[start + i2] == '\n';
            //never allow 2 spaces

            if (!lastWasSpace || !nowSpace) {
                if (nowSpace) {
                    keyBytes[p] = ' ';
                } else {
                    keyBytes[p] = bytes[start + i2];
                }
                p++;

            }
            lastWasSpace = nowSpace;

        }

        return keyBytes;
    }

    /**
     * extract floating point value at position from id tag
     */
    public final float getFloat(final int offset) {

        final byte[] bytes = data;
        final int startDigit = tokenStarts[offset];

        // decimalPoint starts at the token length, so a number without '.' is read as all integer
        // digits; the loop finds the last '.'.
        int decimalPoint = tokenEnds[offset] - startDigit;
        final int length = decimalPoint;
        for (int i = length - 1; i >= 0; i--) {
            if (bytes[startDigit + i] == '.') {
                decimalPoint = i;
                break;
            }
        }

        int start = 0;
        boolean isMinus = false;

        int intLength = decimalPoint;

        if (bytes[startDigit] == '+') { //ignore + as messes value
            start++;

        } else if (bytes[startDigit] == '-') { //ignore - whilst reading any more
            isMinus = true;
            start++;

            while (bytes[startDigit + start] == '-') {
                start++;
            }

        }

        // intLength leaves out sign bytes, while fracLength runs from the '.' to the end and
        // includes the point. For "-1.25 ": decimalPoint is 2, start 1, intLength 1 and fracLength
        // 3.
        intLength -= start;
        final int fracLength = length - decimalPoint;

        float value;
        // Short numbers go to NumberParser.toFloat with the fraction width capped at 9; all others
        // go to Float.parseFloat.
        if (intLength <= 3 && fracLength <= 11) {

            if (fracLength > 9) {
                value = NumberParser.toFloat(bytes, start + startDigit, decimalPoint + startDigit, intLength, 9);
            } else {
                value = NumberParser.toFloat(bytes, start + startDigit, decimalPoint + startDigit, intLength, fracLength);
            }

        } else {
            // Float.parseFloat reads the whole token text, sign included, after getString has
            // trimmed trailing whitespace.
            value = Float.parseFloat(getString(offset, false));
            isMinus = false; //java parser handles it
        }

        return isMinus ? -value : value;
    }

    /**
     * extract array of float values from id tag
     */
    public final float[] getFloatArray() {
        float[] val;

        // A first operand starting with '[' is parsed as an array literal. Otherwise each stored
        // operand becomes one float in stored order, which after an operator is most recent first.
        if (data[tokenStarts[0]] != '[') {

            val = new float[count];
            int i;
            for (i = 0; i < count; i++) {
                val[i] = getFloat(i);
            }

        } else {

            // Scans from just after '[' up to tokenEnds[0]; each run of digits, '.' and '-'
            // becomes one value and other bytes are skipped, so "[1 -2.5]" gives {1, -2.5}.
            int nextOpenIndex = tokenStarts[0];

            final int stop = tokenEnds[0];

            char ch;
            int nextCloseIndex;

            final List<Float> vals = new ArrayList<>();

            nextOpenIndex++;
            while (nextOpenIndex < stop) {

                ch = (char) (data[nextOpenIndex]);

                //skip any spaces
                while (nextOpenIndex < stop && ch != '.' && ch != '-' && (ch < '0' || ch > '9')) {
                    nextOpenIndex++;
                    ch = (char) (data[nextOpenIndex]);
                }

                if (nextOpenIndex >= stop) {
                    break;
                }

                // The run ends at the first byte outside the number set, such as a space or the
                // closing ']'.
                nextCloseIndex = nextOpenIndex;

                while (ch == '.' || ch == '-' || (ch >= '0' && ch <= '9')) {
                    nextCloseIndex++;
                    ch = (char) (data[nextCloseIndex]);
                }

                //get value from stream
                vals.add(NumberParser.parseFloat(nextOpenIndex, nextCloseIndex, data));

                //move past the character after the value
                nextOpenIndex = nextCloseIndex + 1;
            }

            // Copies the boxed list into a primitive array; an array with no numbers gives length
            // 0.
            int finalCount = vals.size();
            val = new float[finalCount];
            for (int i = 0; i < finalCount; i++) {
                val[i] = vals.get(i);
            }

        }
        return val;
    }

    /**
     * extract array of String values from id tag
     */
    public final String[] getStrings() {

        // One string per stored operand, indexes 0 to count - 1, with any leading '/' removed.
        final String[] string = new String[this.count];

        int i;

        for (i = 0; i < this.count; i++) {

            string[i] = getString(i, true);
        }
        return string;
    }

    /**
     * extract int at position from id tag
     */
    public final int getInt() {

        // Reads only operand 0, which is the most recent one after an operator.
        final int startNumber = tokenStarts[0];
        int charCount = tokenEnds[0] - startNumber;
        int numstart = 0;
        boolean isMinus = false;

        int i;
        final byte[] bytes = data;

        int total = 0;

        //allow for sign
        if (bytes[startNumber] == '+') {
            numstart++;
        } else if (bytes[startNumber] == '-') {
            numstart++;
            isMinus = true;
        }

        // charCount now counts only digit bytes, because the end offset sits on the terminator.
        charCount -= numstart;

        // Integers of up to six digits are summed from DIGIT_WEIGHTS; longer ones go to
        // Integer.parseInt on the token text, which reads the sign itself.
        if (charCount > 6) { // allow for bigger if needed
            isMinus = false; //decoder handles sign
            total = Integer.parseInt(getString(0, false));
        } else {

            // i runs from 5 down to 0, and a digit is consumed whenever charCount > i, so the
            // first digit gets weight 10^(charCount - 1). For "-42 " the sum is 40 + 2, which is
            // then negated to -42.
            for (i = 5; i >= 0; i--) {
                if (charCount > i) {
                    final int digit = bytes[startNumber + numstart] - '0';
                    total += DIGIT_WEIGHTS[5 - i][digit];
                    numstart++;
                }
            }
        }
        return isMinus ? -total : total;
    }

    public final void reset() {
        // Starts a new operand list; old array contents remain until slots from 0 upward are
        // written again.
        this.head = 0;
        this.count = 0;
    }

    /**
     * Get the number of values read
     *
     * @return number of values
     */
    public final int getCount() {
        // Operands stored since the last reset; this can exceed the 50 ring slots.
        return count;
    }

    public final byte[] getData() {
        // Returns the parser's own array, so the token offsets index into it directly.
        return data;
    }
}
