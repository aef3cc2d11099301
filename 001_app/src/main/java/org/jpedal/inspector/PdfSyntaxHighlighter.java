/*
 * Turns the bytes of a PDF object into colored text for a JTextPane. highlight shows a loading
 * message, cancels any unfinished earlier HighlightWorker and starts a new one with the content
 * and flags. tokenize scans the text with one regex whose groups each match a kind of token,
 * appends each token and records a StyleRange for styled ones, tracking whether the next name is a
 * dictionary key. render writes such a StyledText into a pane. hexifyStream rewrites stream data
 * as rows of hex bytes, using a length read through the ObjectList.
 */
package org.jpedal.inspector;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.jpedal.pdf.objects.PdfNamedObject;
import org.jpedal.pdf.objects.PdfObject;
import org.jpedal.io.ObjectList;
import org.jpedal.utils.BooleanPair;
import org.jpedal.util.ByteUtils;
import org.jpedal.utils.ErrorLog;
import org.jpedal.utils.ExceptionFormatter;

final class PdfSyntaxHighlighter {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final Color STRING_COLOR;
    private static final Color VALUE_COLOR;
    private static final Color REF_COLOR;
    private static final Color NUMBER_COLOR;
    private static final Color BOOLEAN_COLOR;
    private static final Color KEY_COLOR;
    private final ObjectList objectReader;
    private final Style keyStyle;
    private final Style valueStyle;
    private final Style refStyle;
    private final Style numberStyle;
    private final Style booleanStyle;
    private final Style stringStyle;
    /**
     * Last worker started by highlight, kept so the next call can cancel it while it still runs.
     */
    private SwingWorker worker;
    /**
     * Seventeen groups, tried left to right: 1 stream body, 2 <<, 3 >>, 4 comment, 5 literal
     * string without nested parentheses, 6 hex string, 7 name, 8 "n g R" or "n g obj", 9 endobj,
     * 10 stream, 11 endstream, 12 number, 13 [, 14 ], 15 true, 16 false, 17 line break. Each token
     * includes its leading whitespace, and group 8 comes before group 12 so "12 0 R" is one
     * reference.
     */
    private final Pattern tokenPattern = Pattern.compile("((?<=(?<!end)stream)[\\s\\S]+?(?=endstream))|(\\s*<<)|(\\s*>>)|(\\s*%.*)|(\\s*\\([^()]+\\))|(\\s*<[^<>]+>)|(\\s*/[^\\s\\[\\]/<>\\r\\n()]+)|(\\s*\\d+\\s\\d+\\s(?:R|obj))|(\\s*endobj)|(\\s*stream)|(\\s*endstream)|(\\s*[-+]?(?:\\d*[.])?\\d+)|(\\s*\\[)|(\\s*])|(\\s*true)|(\\s*false)|(\\r\\n|\\r|\\n)");

    PdfSyntaxHighlighter(ObjectList objectReader) {
        this.objectReader = objectReader;
        StyleContext sc = new StyleContext();
        this.keyStyle = sc.addStyle("dictionaryKey", null);
        StyleConstants.setForeground(this.keyStyle, KEY_COLOR);
        this.valueStyle = sc.addStyle("dictionaryValue", null);
        StyleConstants.setForeground(this.valueStyle, VALUE_COLOR);
        this.refStyle = sc.addStyle("objectRef", null);
        StyleConstants.setForeground(this.refStyle, REF_COLOR);
        this.numberStyle = sc.addStyle("number", null);
        StyleConstants.setForeground(this.numberStyle, NUMBER_COLOR);
        this.booleanStyle = sc.addStyle("boolean", null);
        StyleConstants.setForeground(this.booleanStyle, BOOLEAN_COLOR);
        this.stringStyle = sc.addStyle("string", null);
        StyleConstants.setForeground(this.stringStyle, STRING_COLOR);
    }

    final void highlight(byte[] content, JTextPane textPane, boolean raw, boolean hexifyStreams) {
        textPane.setText("Loading...");
        if (this.worker != null && !this.worker.isDone()) {
            this.worker.cancel(true);
        }

        this.worker = new HighlightWorker(this, content, raw, hexifyStreams, textPane);
        this.worker.execute();
    }

    /**
     * Removes any old content, inserts the whole text unstyled, then colors each range with
     * replace set to true so no earlier attributes remain. The ranges are offsets into that same
     * text.
     */
    static void render(StyledText styledText, JTextPane textPane) throws BadLocationException {
        StyledDocument document;
        if ((document = textPane.getStyledDocument()).getLength() > 0) {
            document.remove(0, document.getLength());
        }

        document.insertString(0, styledText.getText(), null);
        Iterator iterator = styledText.getRanges().iterator();

        while(iterator.hasNext()) {
            StyleRange range = (StyleRange)iterator.next();
            document.setCharacterAttributes(range.getStart(), range.getLength(), range.getStyle(), true);
        }

        textPane.setCaretPosition(0);
    }

    /**
     * raw selects the plain text, and otherwise the text comes from hexifyStream. Text between
     * matches is not copied, so anything no group matches is absent from the result. A cancelled
     * worker makes it return null.
     */
    StyledText tokenize(byte[] content, boolean raw, boolean hexifyStreams, SwingWorker worker) {
        String text = raw ? toText(content) : this.hexifyStream(content);
        StringBuilder rendered = new StringBuilder(text.length());
        List ranges = new ArrayList();
        Matcher matcher = this.tokenPattern.matcher(text);
        // dictionary entries alternate between key and value; array items are never keys
        boolean expectKey = true;
        boolean inArray = false;

        while(matcher.find()) {
            // Checked once per token, so a cancel stops a long scan early.
            if (worker.isCancelled()) {
                return null;
            }

            String token = null;
            Style style = null;

            // Only one alternative takes part in a match, so a single group is non-null and one
            // token is appended per find.
            for(int i = 1; i <= 17; ++i) {
                if ((token = matcher.group(i)) != null) {
                    switch (i) {
                    case 1:
                        style = this.stringStyle;
                        break;
                    case 2:
                        // << opens a dictionary, so the next name is a key. >> matches no case, is
                        // copied unstyled and leaves the state unchanged.
                        expectKey = true;
                        break;
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                    case 17:
                        style = null;
                        break;
                    case 5:
                    case 6:
                        boolean isHex = i == 6;
                        int groupStart = matcher.start(i);
                        if (hexifyStreams) {
                            BooleanPair stringIndexes;
                            int firstIndex = (Integer)(stringIndexes = findDelimiters(content, groupStart, matcher.end(i), isHex)).getFirst();
                            int lastIndex = (Integer)stringIndexes.getSecond();
                            // The string is decoded only when both delimiters are found in order;
                            // otherwise the matched text is appended as it is.
                            if (firstIndex != -1 && lastIndex != -1 && firstIndex < lastIndex) {
                                byte[] str = new byte[lastIndex - firstIndex];
                                System.arraycopy(content, firstIndex, str, 0, lastIndex - firstIndex);
                                // Whitespace before the delimiter becomes spaces, floored at 0.
                                // With ( right at groupStart, firstIndex is groupStart + 1 and no
                                // space is added.
                                String prefix = " ".repeat(Math.max(firstIndex - groupStart - 2, 0));
                                // 60 and 62 are < and >, and 40 and 41 are ( and ).
                                int startChar = isHex ? 60 : 40;
                                int endChar = isHex ? 62 : 41;
                                byte[] compressedData;
                                if (isHex) {
                                    compressedData = ByteUtils.decodeHexString(str);
                                } else {
                                    compressedData = ByteUtils.decodeLiteralString(str);
                                }

                                // bytesToText turns the decoded bytes into display text, which is
                                // then wrapped in the original delimiter characters.
                                String uncompressed = ExceptionFormatter.bytesToText(compressedData, true, true);
                                token = prefix + (char)startChar + uncompressed + (char)endChar;
                            }
                        }

                        style = this.stringStyle;
                        expectKey = !expectKey;
                        break;
                    case 7:
                        // For << /Type /Page /Count 3 >>: /Type is a key and clears expectKey,
                        // /Page is a value and sets it, /Count is a key again, and 3 flips it back
                        // to true.
                        if (expectKey && !inArray) {
                            style = this.keyStyle;
                            expectKey = false;
                        } else {
                            style = this.valueStyle;
                            expectKey = true;
                        }
                        break;
                    case 8:
                        style = this.refStyle;
                        expectKey = !expectKey;
                        break;
                    case 12:
                        style = this.numberStyle;
                        expectKey = !expectKey;
                        break;
                    case 13:
                        // Inside [ ] every name is a value. ] counts the whole array as one value,
                        // so a key is expected next.
                        inArray = true;
                        expectKey = false;
                        break;
                    case 14:
                        inArray = false;
                        expectKey = true;
                        break;
                    case 15:
                    case 16:
                        style = this.booleanStyle;
                        expectKey = !expectKey;
                        break;
                    default:
                        break;
                    }

                    // Ranges use positions in the rendered text, which differ from the input once
                    // a string has been rewritten.
                    int startPos = rendered.length();
                    rendered.append(token);
                    if (style != null) {
                        ranges.add(new StyleRange(startPos, token.length(), style));
                    }
                }
            }
        }

        if (worker.isCancelled()) {
            return null;
        } else {
            return new StyledText(rendered.toString(), ranges);
        }
    }

    /**
     * Shows the stream data as uppercase hex pairs, 32 per row, keeping the text before and after
     * it. The data length is an integer read from the object named by the first "n g obj" header.
     * Whenever a keyword, the end of line, the header or the length cannot be used, the whole
     * content is returned as plain text.
     */
    final String hexifyStream(byte[] content) {
        int stream = ByteUtils.indexOfStream(content, new byte[0]);
        int endStream = ByteUtils.indexOfEndStream(content, new byte[0]);
        // the stream keyword must be followed by CRLF or LF
        boolean eolAfterStream = false;
        boolean eolAfterStreamInvalid = false;
        // Offsets 6 and 7 are the bytes after the six letters of stream, where stream is the
        // keyword's first index; 13 and 10 are CR and LF.
        if (content[stream + 6] == 13 && content[stream + 7] == 10) {
            eolAfterStream = true;
        } else if (content[stream + 6] == 10) {
            eolAfterStream = false;
        } else {
            eolAfterStreamInvalid = true;
        }

        if (stream != -1 && endStream != -1 && !eolAfterStreamInvalid) {
            // Data begins 8 bytes after the keyword start with CRLF, or 7 with LF alone.
            int streamDataBegin = stream + (eolAfterStream ? 8 : 7);
            String preText = rangeToText(content, 0, streamDataBegin);
            // Group 1 keeps the numbers with a trailing space, e.g. "12 0 " from "12 0 obj", as
            // the name to read.
            Matcher lengthMatcher = Pattern.compile("(\\d+ \\d+ )obj").matcher(preText);
            String objectKey;
            if (lengthMatcher.find()) {
                objectKey = lengthMatcher.group(1);
            } else {
                ErrorLog.logMessage("Cannot parse stream");
                return rangeToText(content, 0, content.length);
            }

            int streamLength;
            try {
                PdfObject lengthPdfObject = new PdfNamedObject(objectKey + "");
                this.objectReader.readObject(lengthPdfObject);
                // An integer entry of the read object is taken as the stream length.
                streamLength = lengthPdfObject.getInt(1043816557);
            } catch (Exception e) {
                ErrorLog.logError("Failed to hexify stream");
                return rangeToText(content, 0, content.length);
            }

            // The length must fit after the data start: with 100 bytes and data at 40, it may be 0
            // to 60.
            if (streamLength < 0 || streamLength > content.length - streamDataBegin) {
                ErrorLog.logMessage("Cannot parse stream");
                return rangeToText(content, 0, content.length);
            } else {
                int streamEnd = streamDataBegin + streamLength;
                StringBuilder hex = new StringBuilder((streamEnd - streamDataBegin) * 3);
                int rowLength = 0;

                for(int i = streamDataBegin; i < streamEnd; ++i) {
                    // Masking with 255 gives 0 to 255, so each nibble indexes HEX_DIGITS; byte -1
                    // becomes 255, written FF.
                    int v = content[i] & 255;
                    hex.append(HEX_DIGITS[v >>> 4]).append(HEX_DIGITS[v & 15]);
                    ++rowLength;
                    // No separator follows the last byte, and every 32nd byte ends its row with a
                    // newline instead of a space.
                    if (i != streamEnd - 1) {
                        if (rowLength >= 32) {
                            hex.append('\n');
                            rowLength = 0;
                        } else {
                            hex.append(' ');
                        }
                    }
                }

                return preText + hex.toString() + rangeToText(content, streamEnd, content.length);
            }
        } else {
            ErrorLog.logMessage("Cannot parse stream");
            return rangeToText(content, 0, content.length);
        }
    }

    static String toText(byte[] content) {
        // Decodes with the platform default charset and turns every CR into LF, so a CRLF pair
        // becomes two line breaks.
        String text = new String(content);
        text = text.replaceAll("\r", "\n");
        return text;
    }

    private static String rangeToText(byte[] content, int startIndex, int endIndex) {
        String text = new String(Arrays.copyOfRange(content, startIndex, endIndex));
        text = text.replaceAll("\r", "\n");
        return text;
    }

    // finds the first byte after the opening delimiter and the closing delimiter, -1 where not found
    private static BooleanPair findDelimiters(byte[] byteContent, int minPosition, int maxPosition, boolean isHex) {
        int startByte = isHex ? 60 : 40;
        int endByte = isHex ? 62 : 41;
        int stringStart = -1;

        int stringEnd;
        // Forward scan from minPosition: the first opening delimiter sets stringStart to the next
        // index.
        for(stringEnd = minPosition; stringEnd < maxPosition; ++stringEnd) {
            if (byteContent[stringEnd] == startByte) {
                stringStart = stringEnd + 1;
                break;
            }
        }

        stringEnd = -1;
        // Skipped when the match ends at the last byte, because the backward scan starts at
        // maxPosition, which would then be past the array.
        if (byteContent.length != maxPosition) {
            // Backward scan from maxPosition down to minPosition, where the first closing
            // delimiter met is the end.
            for(int k = maxPosition; k >= minPosition; --k) {
                if (byteContent[k] == endByte) {
                    stringEnd = k;
                    break;
                }
            }
        }

        return BooleanPair.of(stringStart, stringEnd);
    }

    static {
        STRING_COLOR = new Color(12, 25, 207);
        VALUE_COLOR = new Color(31, 96, 105);
        REF_COLOR = new Color(230, 48, 64);
        NUMBER_COLOR = new Color(214, 0, 175);
        BOOLEAN_COLOR = new Color(19, 149, 0);
        KEY_COLOR = new Color(244, 124, 16);
    }
}
