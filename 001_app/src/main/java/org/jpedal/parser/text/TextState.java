/*
 * Holds the mutable state of one text-showing pass and the static routines that decode string
 * bytes into character codes, text and advance widths, draw the glyphs and apply kerning.
 * readStringLiteral fetches the next byte into currentChar and charCode. readStringChar,
 * readCharCode, readMappedCharCode, readSymbolCode, readHexString and readHexOperand then turn
 * those bytes into a final code, mapped and raw text, and lastAdvance. renderGlyph consumes
 * charCode, currentText, atStart and segmentIndex, and readKerning moves totalAdvance and
 * horizontalOffset by TJ numbers. Each reader returns the stream index of the last byte it
 * examined, so the caller resumes one past it.
 */
package org.jpedal.parser.text;

import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.StringTokenizer;

import org.jpedal.clip.CurveRenderer;
import org.jpedal.clip.RenderTarget;
import org.jpedal.codec.DctCoder;
import org.jpedal.decode.PdfStreamScanner;
import org.jpedal.font.EncodingTable;
import org.jpedal.font.FontBase;
import org.jpedal.font.GlyphNameTable;
import org.jpedal.font.glyph.CurveSegment;
import org.jpedal.font.glyph.FontCacheEntry;
import org.jpedal.font.glyph.PathPoint;
import org.jpedal.parser.RenderSettings;
import org.jpedal.parser.RenderState;
import org.jpedal.objects.TextMatrix;
import org.jpedal.utils.NumberParser;

/**
 * Holds the scanning state used while reading text strings and drawing their glyphs.
 */
public class TextState {

    /**
     * True until renderGlyph opens a clip path for the current text; reset() sets it back so the
     * next text starts a fresh path.
     */
    private boolean atStart=true;

    /**
     * Raised only by addGlyph and zeroed by reset().
     */
    private int glyphCount;

    /**
     * Both advance() and addGlyph() add to this, and readKerning compares a kerning shift against
     * its negation.
     */
    private float totalAdvance; //running total of text space width
    /**
     * Moved by advance() and retreatOffset(), unlike totalAdvance which only grows through
     * advance() and addGlyph().
     */
    private float horizontalOffset;
    /**
     * Glyph width reported by the font for the last decoded code; several readers only overwrite
     * it with a positive width, so an unknown width leaves the previous value.
     */
    private float lastAdvance;
    /**
     * previousChar is refreshed by advanceCharHistory and lookBehind is set from outside; both
     * start as a space after reset().
     */
    private char currentChar, previousChar, lookBehind;

    private boolean literalOpen,inString;
    /**
     * Depth of unescaped '(' inside an open literal; a ')' at depth zero closes the literal
     * instead of lowering the depth.
     */
    private int parenDepth;
    private int position;

    /**
     * 'x' is the neutral value, restored by reset().
     */
    private char pendingEscape = 'x';

    private float wordSpacing;
    /**
     * Number of hex digits per character code in a hex string: 2 for one byte, 4 for two bytes;
     * readHexString uses it as its loop bound.
     */
    private int charWidthMode=2;

    private boolean widthKnown = true;

    /**
     * Supplies glyphIndex, unicodeValues and isCodeComplete to readCharCode and readSymbolCode, so
     * it must be set before either runs.
     */
    private EncodingTable fontFile;
    /**
     * Starts at -1 but reset() sets it to 0.
     */
    private int charCode=-1;

    private String currentText="";
    private String rawText="";

    /**
     * Passed to the render target as the text type; renderGlyph negates it for stroked-only text.
     */
    private int segmentIndex;

    public int getCharCode() {
        return charCode;
    }
    public void setCharCode(int code) {
        this.charCode = code;
    }

    /**
     * The char cast keeps only the low 16 bits of the code.
     */
    public void setCharCodeAndChar(int code) {
        this.charCode = code;
        currentChar=(char)code;
    }

    public float getHorizontalOffset() {

        return horizontalOffset;
    }

    public void resetHorizontalOffset(float charWidth) {

        horizontalOffset = 0f;

    }

    public float getTotalAdvance() {
        return totalAdvance;
    }

    public String getCurrentText(){
        return currentText;
    }

    /**
     * A null argument is ignored, so the previous text survives a failed lookup.
     */
    public void setCurrentText(String text){

        if(text!=null) {
            currentText = text;
        }
    }

    public String getRawText(){
        return rawText;
    }

    /**
     * As with setCurrentText, null keeps the previous raw text.
     */
    public void setRawText(String text){

        if(text!=null) {
            rawText = text;
        }
    }

    /**
     * Clears per-string progress only; literalOpen, inString, wordSpacing, charWidthMode,
     * fontFile, position, segmentIndex and widthKnown keep their values.
     */
    public void reset(){
        atStart=true;
        glyphCount=0;
        currentChar=' ';
        currentText="";
        rawText="";
        horizontalOffset=0f;
        totalAdvance=0f;
        charCode=0;
        lastAdvance=0;
        previousChar=lookBehind=' ';
        parenDepth=0;
        pendingEscape='x';
    }

    /**
     * Sets both texts together, with no null check.
     */
    void setText(String text){
        currentText=text;
        rawText=text;
    }

    boolean isLiteralOpen() {
        return literalOpen;
    }

    public void setLiteralOpen(boolean literalOpen) {
        this.literalOpen = literalOpen;

    }

    boolean isInString() {
        return inString;
    }

    void setInString(boolean inString){
        this.inString=inString;

    }

    void setWidthKnown(boolean widthKnown) {
        this.widthKnown = widthKnown;
    }

    boolean isWidthKnown() {
        return widthKnown;
    }

    /**
     * Applies a kerning or spacing shift to both running totals and records the character that
     * produced it.
     */
    void advance(float shift, char currentChar) {
        totalAdvance+=shift;
        horizontalOffset+=shift;
        this.currentChar=currentChar;
    }
    /**
     * Undoes a shift on horizontalOffset only; totalAdvance keeps it.
     */
    void retreatOffset(float shift){
        horizontalOffset-=shift;
    }

    void addGlyph(float width){
        glyphCount++;
        totalAdvance+=width;
    }

    public char getCurrentChar() {
        return currentChar;
    }

    void setCurrentChar(char ch) {
        currentChar = ch;
    }

    public float getWordSpacing(){
        return wordSpacing;
    }

    public void setWordSpacing(float wordSpacing){
        this.wordSpacing=wordSpacing;
    }

    void setLastAdvance(float lastAdvance){
        this.lastAdvance=lastAdvance;
    }

    float getLastAdvance(){
        return lastAdvance;
    }

    /**
     * CID fonts that are not single-byte read two bytes (four hex digits) per code; all others
     * read one byte (two hex digits).
     */
    public void updateCharWidthMode(final FontBase currentFontData) {

        charWidthMode=2;

        if((currentFontData.isCIDFont())&&(!currentFontData.isSingleByte()))
            charWidthMode=4;
    }

    public int getCharWidthMode(){
        return charWidthMode;
    }

    public void resetCharWidthMode(int size){
        charWidthMode=2;
    }

    int getSegmentIndex() {
        return segmentIndex;
    }

    public void setSegmentIndex(int size) {
        segmentIndex=size;

    }

    void setPreviousChar(char previousChar) {
        this.previousChar=previousChar;
    }

    char getPreviousChar(){
        return this.previousChar;
    }

    char getLookBehind() {
        return lookBehind;
    }

    public void setLookBehind(char lookBehind) {
        this.lookBehind=lookBehind;
    }
    /**
     * For "(a(b)c)" after the literal is open: the inner '(' makes the depth 1, its ')' brings it
     * back to 0, and the final ')' clears literalOpen.
     */
    void trackParenthesis(char ch) {
        if (ch == '(') {
            parenDepth++;
        }else if (ch == ')') {
            if (parenDepth > 0) {
                parenDepth--;
            }else {
                literalOpen = false;
            }
        }
    }

    /**
     * When a backslash follows a backslash, the pair is an escaped backslash, so previousChar
     * becomes 'x' and the next character does not see a backslash before it.
     */
    void advanceCharHistory() {
        if (previousChar == '\\' && currentChar == '\\') {
            previousChar = 'x';
        }else {
            previousChar = currentChar;
        }
    }

    int getGlyphCount() {
        return glyphCount;
    }

    boolean isAtStart(){
        return atStart;
    }

    void clearAtStart() {
        atStart = false;
    }

    void setPosition(int i) {
        position=i;
    }

    int getPosition() {
        return position;
    }

    public void setPendingEscape(char c) {
        pendingEscape = c;
    }

    public char getPendingEscape(){
        return pendingEscape;
    }

    public EncodingTable getFontFile(){
        return fontFile;
    }

    public void setFontFile(EncodingTable fontFile) {
        this.fontFile=fontFile;

    }

    /**
     * working out unicode for embedded file
     */
    static final int readCharCode(final int start, final byte[] stream, final int streamSize, final TextState textState, final FontBase currentFontData) {
        // Reads bytes big-endian into code until the font's encoding table reports a complete
        // code, decoding backslash escapes on the way.
        int currentChar;
        boolean evenSizedObjects;
        float glyphWidth = -1f;

        final EncodingTable fontTable = textState.getFontFile();

        int j = start;
        int octalCode = 0;
        int length = 1;
        int code = 0;
        final StringBuilder stringBuilder = new StringBuilder(); //reuse

        // Bounded only by the array end, so if no prefix is ever complete the loop consumes the
        // rest of the stream.
        while (j + octalCode < stream.length) {
            currentChar = stream[j + octalCode] & 255;
            octalCode++;

            if (currentChar == '\\' && j + octalCode < stream.length) {
                currentChar = stream[j + octalCode] & 255;
                octalCode++;

                // An octal escape takes up to three digits: "\101" gives 65, while "\7a" gives 7
                // and leaves 'a' for the next byte.
                if (isOctalDigit(currentChar)) {
                    stringBuilder.setLength(0);
                    stringBuilder.append((char) currentChar);

                    if (j + octalCode < streamSize && isOctalDigit(stream[j + octalCode] & 255)) {
                        stringBuilder.append((char) (stream[j + octalCode] & 255));
                        octalCode++;

                        if (j + octalCode < streamSize && isOctalDigit(stream[j + octalCode] & 255)) {
                            stringBuilder.append((char) (stream[j + octalCode] & 255));
                            octalCode++;
                        }
                    }

                    currentChar = Integer.parseInt(stringBuilder.toString(), 8);
                } else {
                    // Any escaped character that is not a control letter stands for itself, so
                    // "\(" yields '('.
                    currentChar = unescapeChar(currentChar);
                }
            }

            // Each byte shifts earlier ones up: bytes 0x01 then 0x41 give 0x0141, checked with
            // length 2.
            code = code << 8 | currentChar;

            if (fontTable.isCodeComplete(code, length)) {
                break;
            }
            length++;
        }

        // Code to glyph index to unicode; an index outside either table falls back to 0 instead of
        // throwing.
        final int map = code >= 0 && code < fontTable.glyphIndex.length ? fontTable.glyphIndex[code] : 0;
        final int single = map >= 0 && map < fontTable.unicodeValues.length ? fontTable.unicodeValues[map] : 0;

        textState.setCharCode(code);
        textState.setCurrentChar((char) code);

        textState.setCurrentText(String.valueOf((char) single).intern());
        textState.setRawText(String.valueOf((char) single).intern());

        // Multi-byte codes take the glyph's width or the font default; single-byte codes get a
        // width only for the two font types tested, defaulting to half the font default.
        if (length > 1) { //fall back to default width if none set
            glyphWidth = currentFontData.getWidth(map);
            if (glyphWidth == -1) {
                glyphWidth = currentFontData.getWidth(-1);
            }

        } else {

            evenSizedObjects = true;

            if (evenSizedObjects && (currentFontData.getFontType() == -1684566726 || currentFontData.getFontType() == -1684566724)) {
                glyphWidth = currentFontData.getWidth(map);
                if (glyphWidth == -1) {
                    glyphWidth = currentFontData.getWidth(-1) / 2;
                }
            }
        }


        // A width of zero or -1 leaves lastAdvance from the previous glyph.
        if (glyphWidth > 0) {
            textState.setLastAdvance(glyphWidth);
        }

        // octalCode counts bytes consumed from start, so this is the index of the last byte read.
        return j + octalCode - 1;
    }

    /**
     * working out unicode for embedded file
     */
    static final int readMappedCharCode(final int start, final byte[] stream, final int streamSize, final TextState textState, final FontBase currentFontData) {
        // Same byte and escape decoding as readCharCode, but the font's unicode map decides where
        // a code ends.
        int currentChar;
        int j = start;
        int octalCode = 0;
        int length = 1;
        int code = 0;
        int single; //char value

        final StringBuilder buf = new StringBuilder();
        float glyphWidth;

        while (j + octalCode < stream.length) {

            currentChar = stream[j + octalCode] & 255;
            octalCode++;

            //allow for \\ or \d
            if (currentChar == '\\' && j + octalCode < stream.length) {

                currentChar = stream[j + octalCode] & 255;
                octalCode++;

                //See if 3 digits
                if (isOctalDigit(currentChar)) {
                    buf.setLength(0);
                    buf.append((char) currentChar);

                    if (j + octalCode < streamSize && isOctalDigit(stream[j + octalCode] & 255)) {
                        buf.append((char) (stream[j + octalCode] & 255));
                        octalCode++;

                        if (j + octalCode < streamSize && isOctalDigit(stream[j + octalCode] & 255)) {
                            buf.append((char) (stream[j + octalCode] & 255));
                            octalCode++;
                        }
                    }

                    currentChar = Integer.parseInt(buf.toString(), 8);

                } else {
                    currentChar = unescapeChar(currentChar);
                }
            }

            code = code << 8 | currentChar;

            // Stops as soon as the code has a unicode value, and never reads more than two bytes:
            // first byte 0x82 without a mapping plus 0x20 gives 0x8220 whatever the font says.
            if (currentFontData.getUnicodeValue(code) != null || length == 2) {
                break;
            }

            length++;
        }

        textState.setCharCode(code);
        textState.setCurrentChar((char) code);

        single = code;

        // If the font has no unicode value, the null is ignored by the setters and the texts from
        // the previous character remain.
        textState.setCurrentText(currentFontData.getUnicodeValue(single));
        textState.setRawText(currentFontData.getUnicodeValue(single));

        //fall back to default width if none set
        if (length > 1) {
            // Widths are looked up by the raw code here, not through a glyph index.
            glyphWidth = currentFontData.getWidth(single);
            if (glyphWidth == -1) {
                glyphWidth = currentFontData.getWidth(-1);
            }

        } else {

            glyphWidth = -1;
            if (currentFontData.getFontType() == -1684566726 || currentFontData.getFontType() == -1684566724) {
                glyphWidth = currentFontData.getWidth(single);
                if (glyphWidth == -1) {
                    glyphWidth = currentFontData.getWidth(-1) / 2;
                }
            }
        }

        if (glyphWidth > 0) {
            textState.setLastAdvance(glyphWidth);
        }

        return j + octalCode - 1;
    }

    private static boolean isOctalDigit(int currentChar) {
        return currentChar >= '0' && currentChar <= '7';
    }

    /**
     * Entered with charCode and currentChar already set by readStringLiteral to the current byte;
     * resolves an escape, then may join the next byte into a two-byte code.
     */
    static final int readStringChar(final int start, final byte[] stream, final int streamSize, final TextState textState, final FontBase currentFontData, final RenderState renderState){

        int j=start;

        float glyphWidth=0;
        String nonUnicodeVersion = null;

        boolean isBracketEscaped=false;

        int charValue;

        //stop Null pointer
        if (GlyphNameTable.names == null) {
            // The glyph name table is built lazily on first use.
            GlyphNameTable.init();
        }

        //allow for \\ or \d
        if (textState.getCharCode() == '\\') {

            // j moves from the backslash to the escaped character.
            j++;
            int i= stream[j] & 255;

            //may have \125 values if not utf
            if(streamSize >j+2 && Character.isDigit((char)stream[j])){

                int numDigits=countDigits(j,stream);

                int octalValue=ParseUtil.parseNumber(j, numDigits, 8, stream);
                j=j+numDigits-1;

                // Values above 255 wrap once: "\777" is 511, stored as 255.
                charValue = octalValue>255 ? octalValue-256 : octalValue;

            }else if (i == 'u') {

                charValue = ParseUtil.parseNumber(j + 1, 4, 16, stream);
                j += 4;

            }else {
                charValue = unescapeChar(i);

            }

            textState.setCharCodeAndChar(charValue);
        } else {
            charValue = textState.getCurrentChar();
        }

        // fontID is the glyph name the single-byte character has in the glyph name table, or null.
        final String fontID= GlyphNameTable.names[textState.getCurrentChar()];

        final boolean isEmbedded=currentFontData.isFontEmbedded;

        /**
         * Work out whether to use char code or unicode
         */
        boolean trueTypeEncodingExists=textState.getCharCode()>0 && currentFontData.encodingName !=null &&
                currentFontData.getFontType()== -1684566726 &&
                currentFontData.getGlyphSet().hasCharCode(String.valueOf(textState.getCharCode()));

        //nothing to look up for OneByteIdentityH
        if(!"OneByteIdentityH".equals(currentFontData.encodingName)) {

            // Tries a second byte when the font has an encoding, the byte has no table name, the
            // encoding type is non-zero, or the code is above 128 and not 233.
            if(!trueTypeEncodingExists && (currentFontData.hasEncoding || fontID==null ||
                    currentFontData.getEncodingType()!=0 || (textState.getCharCode()>128 && textState.getCharCode()!=233))) {

                /**
                 * try as CID either 2 bytes or and with any known encoding first and then as unicode if that fails
                 */
                final int charIndex = j;

                // charIndex remembers the first byte so the decision below can rewind to it.
                j++;
                int nextChar = stream[j] & 255;

                //allow for \\ or \d
                if (stream[j] == '\\') {

                    j++;
                    isBracketEscaped = true;

                    //ignore any \r
                    while (stream[j] == '\r' || (stream[j] == '\\' && stream[j - 1] == '\r')) {
                        j++;
                    }

                    nextChar = stream[j] & 255;

                    //may have \125 values if not utf
                    if (streamSize > j + 2 && Character.isDigit((char) stream[j])) {
                        int numDigits = countDigits(j, stream);
                        nextChar = ParseUtil.parseNumber(j, numDigits, 8, stream);
                        j = j + numDigits - 1;

                        if (nextChar > 255) {
                            nextChar = nextChar - 256;
                        }
                    } else if (nextChar == 'u') {

                        nextChar = ParseUtil.parseNumber(j + 1, 4, 16, stream);
                        j += 4;

                    } else {
                        nextChar = unescapeChar(nextChar);
                    }
                }

                // Joins the two bytes: first 0x30 and second 0x41 give 0x3041.
                final char tfValue = (char) (textState.getCurrentChar() * 256 + nextChar);

                nonUnicodeVersion = GlyphNameTable.names[tfValue];

                //-1 until known, then the result of the encoding check
                int encodingMatch = -1;

                // For CID fonts without table 2, a two-byte code with no width while either single
                // byte has one is read as two single-byte codes, and the font's encoding check is
                // skipped.
                if(currentFontData.isCIDFont() && currentFontData.getGlyphSet().getTable(2)==null){

                    //check we have width for one or both chars
                    final int charWidth = currentFontData.getRawWidth(charValue);
                    final int nextWidth = currentFontData.getRawWidth(nextChar);
                    if(currentFontData.getRawWidth(tfValue)<=0 && (charWidth>0 || nextWidth>0)){
                        nonUnicodeVersion=null;
                        encodingMatch = 0;
                    }
                }

                if(encodingMatch==-1){
                    encodingMatch = currentFontData.getEncodingMatch(charValue, nextChar, isBracketEscaped);
                }

                //decide if CID or unicode
                if((isEmbedded && (encodingMatch==1 || tfValue<256 || nonUnicodeVersion !=null)) ||
                        (!isEmbedded && (encodingMatch==1 && (nonUnicodeVersion !=null || tfValue<256 || (!isBracketEscaped  && nextChar!=')') || (isBracketEscaped && nextChar=='(')))) ||
                        (!isEmbedded && encodingMatch==0 && charValue>128 && nonUnicodeVersion!=null && fontID==null)

                        ){

                    // The pair is taken and j stays on the second byte.
                    textState.setCharCodeAndChar(tfValue);

                }else if(!isEmbedded && encodingMatch==0 && charValue>128 && nonUnicodeVersion==null && fontID!=null){
                    // Rewinds to the first byte and uses its own glyph name as the text.
                    j=charIndex;
                    nonUnicodeVersion=fontID; //revert to Bx
                }else{
                    //single byte after all
                    j=charIndex;
                }

                // Only non-embedded fonts get a width here; a missing width falls back to the font
                // default.
                if(!isEmbedded && (glyphWidth = currentFontData.getWidth(textState.getCharCode())) ==-1){
                        glyphWidth = currentFontData.getWidth(-1);
                }

            }else {

                // Without a second byte, the width is set only for non-embedded fonts of the two
                // tested types, using half the default as fallback.
                glyphWidth = -1;

                if(!isEmbedded && (currentFontData.getFontType()== -1684566726 || currentFontData.getFontType()== -1684566724)){
                    glyphWidth = currentFontData.getWidth(textState.getCharCode());

                    if(glyphWidth ==-1){
                        glyphWidth = currentFontData.getWidth(-1) / 2;
                    }
                }
            }
        }

        final boolean isDisplayOnscreen=renderState.isOpaque();

        // Unlike the other readers, this always overwrites lastAdvance, even with 0 or -1.
        textState.setLastAdvance(glyphWidth);

        // A glyph name found above wins over the character itself.
        textState.setCurrentText(nonUnicodeVersion!=null ? nonUnicodeVersion : String.valueOf(textState.getCurrentChar()).intern());

        if(isDisplayOnscreen){

            // Raw text is only computed when the render state is opaque; otherwise it keeps its
            // earlier value.
            textState.setRawText(currentFontData.getGlyphValue(textState.getCurrentText(), textState.getCurrentChar()));

            //pdf rule turn literal into glyph for non-embedded
            if (!currentFontData.isFontEmbedded) {
                textState.setCurrentText(String.valueOf(currentFontData.getGlyphValue(textState.getCurrentText(),
                        textState.getCurrentChar())));
            }
        }

        // A decoded backslash becomes 'x' so the next advanceCharHistory does not record it as an
        // escape before the following byte.
        if(textState.getCurrentChar()=='\\')
            textState.setCurrentChar('x');

        // Index of the last byte consumed, which is the second byte when a two-byte code was
        // taken.
        return j;
    }

    /**
     * Maps PDF escape letters to control codes (for example 'n' to 10); every other character,
     * such as '(', ')' or a backslash, is returned unchanged.
     */
    private static int unescapeChar(int currentChar) {
        switch (currentChar) {
            case 'b':
                currentChar = 8;
                break;
            case 't':
                currentChar = 9;
                break;
            case 'n':
                currentChar = 10;
                break;
            case 'f':
                currentChar = 12;
                break;
            case 'r':
                currentChar = 13;
                break;
        }
        return currentChar;
    }

    /**
     * Counts one to three consecutive digits starting at j; the caller must have checked that j is
     * a digit and that j+2 lies inside the array.
     */
    private static int countDigits(int j, final byte[] stream) {

        int numDigits=1;

        if(Character.isDigit((char)stream[j+1])){
            numDigits++;
            if(Character.isDigit((char)stream[j+2]))
                numDigits++;
        }

        return numDigits;
    }
    /**
     * Fetches the next meaningful byte of a string into currentChar and charCode, then updates
     * bracket nesting; returns the index of that byte.
     */
    public static int readStringLiteral(int bytePosition, final byte[] objectData, final TextState textState, final boolean addSpaceToTJwhenNumber) {

        int workingByte;
        do{

            // History moves before the new byte is stored, so previousChar holds the byte read on
            // the last step.
            textState.advanceCharHistory(); //keep char history

            workingByte = objectData[bytePosition];
            // Same as masking with 255: byte -62 becomes 194.
            if (workingByte < 0) {
                workingByte += 256;
            }

            textState.setCurrentChar((char) workingByte);

            // A backslash before a line end is a line continuation: both are skipped and the byte
            // after them is read instead.
            if (textState.getCurrentChar() == '\\' && PdfStreamScanner.isLineEnd(objectData[bytePosition + 1])) {

                bytePosition += 2;
                workingByte = objectData[bytePosition];

                if (workingByte < 0) {
                    workingByte += 256;
                }

                textState.setCurrentChar((char) workingByte);
            }
            textState.setCharCode(workingByte);

            // Carriage returns are always skipped; a newline is skipped unless
            // addSpaceToTJwhenNumber is set and the look-behind is not '<'.
            if(textState.getCurrentChar()=='\n' && (!addSpaceToTJwhenNumber || textState.getLookBehind()=='<') ||
                    textState.getCurrentChar()=='\r')
                bytePosition++;

        }while(textState.getCurrentChar()=='\n' && (!addSpaceToTJwhenNumber || textState.getLookBehind()=='<') ||
                    textState.getCurrentChar()=='\r');

        //track brackets unless in hex output string
        if(textState.isLiteralOpen()){

            // Only unescaped brackets change the nesting depth, so "\)" leaves it alone.
            if(textState.getCurrentChar()==')' || textState.getCurrentChar()=='('){

                if(!DctCoder.isEscaped(objectData,bytePosition)){

                    //track nesting if open bracket
                    textState.trackParenthesis(textState.getCurrentChar());

                }

            }else if (textState.getCurrentChar()=='>' && textState.getLookBehind() == '<') {
                // A '>' whose look-behind is '<' ends a hex string and closes the open state.
                textState.setLiteralOpen(false);
            }
        }

        return bytePosition;
    }

    /**
     * Reads hex digit pairs from a hex string into a code until the encoding table calls it
     * complete, a '>' appears or eight digit positions have been passed.
     */
    static final int readSymbolCode(final byte[] stream, final int start, final TextState textState, final FontBase currentFontData, final boolean checkCharVal) {

        final EncodingTable fontTable = textState.getFontFile();

        int j=0;
        int i=0;
        int octalCode=1;
        int code=0;

        int firstChar,secChar,currentChar;

        while(i<8){
            // Whitespace is skipped before each digit, so "0 1" reads the same as "01"; i and j
            // are offsets from start.
            j=PdfStreamScanner.skipSpaces(stream, i +start)-start;
            firstChar=stream[j+start]; //get the 2 bytes to process

            j++;
            i=PdfStreamScanner.skipSpaces(stream, j+start)-start;
            secChar=stream[i+start]; //get the 2 bytes to process
            i++; //round to next multiple

            if(secChar=='>' || firstChar=='>')
                break;

            //force lower case and allow for out of range
            firstChar |= 32;

            // Setting bit 5 folds upper case to lower, and modulo 39 minus 9 turns '0'..'9' into
            // 0..9 and 'a'..'f' into 10..15: 'A' becomes 97, 97 % 39 = 19, minus 9 is 10.
            currentChar = (firstChar % 39 - 9) << 4;

            secChar |= 32; //force lower case

            //add code to int
            currentChar |= (secChar % 39 - 9);

            code = code << 8 | currentChar;

            // i / 2 equals the bytes read so far when no whitespace lies between digits.
            if(fontTable.isCodeComplete(code, i / 2))
                break;

	       	// Counts the bytes taken, so a value above 1 means a multi-byte code.
	       	octalCode++;		
    	}

        final int map= code >= 0 && code < fontTable.glyphIndex.length ? fontTable.glyphIndex[code] : 0;
        final int single= map >= 0 && map < fontTable.unicodeValues.length ? fontTable.unicodeValues[map] : 0;

        // checkCharVal stores the unicode value as the char code instead of the raw code.
        textState.setCharCode( checkCharVal ? single: code);
        textState.setCurrentChar((char) code);

        //set to char as unicode
        textState.setCurrentText(String.valueOf((char) single).intern());
        textState.setRawText(String.valueOf((char) single).intern());


        float glyphWidth = -1;
        if(octalCode>1){
            glyphWidth = currentFontData.getWidth(map);
            if (glyphWidth == -1) {
                glyphWidth = currentFontData.getWidth(-1);
            }

        }else{
            if(currentFontData.getFontType()== -1684566726 || currentFontData.getFontType()== -1684566724){
                glyphWidth = currentFontData.getWidth(map);

                if (glyphWidth == -1) {
                    glyphWidth = currentFontData.getWidth(-1) / 2;
                }
            }
        }

        if(glyphWidth>0){
            textState.setLastAdvance(glyphWidth);
        }

        // Index of the last byte examined, counted from start.
        return start+i-1;
    }

    /**
     * read in text associated with hex output parameter, return updated value of
     * stream position
     */
    static final int readHexString(final byte[] stream, final int bt, final TextState textState, final FontBase currentFontData, final RenderState renderState) {
        // Variables to track and manage output
        int value = bt, tj = 0, byteRead;

        // loop through bytes until we detect end or have reached character length of font
        int charWidth = textState.getCharWidthMode();

        // Counts the non-terminator bytes after the first digit, up to the current code width; CR
        // and LF move the start and recheck the same offset.
        for (int i = 1; i < charWidth && value + i < stream.length; i++) {

            byteRead = stream[value + i];

            switch (byteRead) {
                case 62:// normal terminator
                    // Setting i to 4 ends the loop at either width, and a '>' also restores the
                    // one-byte width for later codes.
                    i = 4; // force an exit
                    charWidth = 2;
                    textState.resetCharWidthMode(2);
                    break;

                case 13:// carage return we need to ignore
                case '\n':// new line we need to ignore
                    value++; // increase start
                    i--; // recheck same offset from new start
                    break;

                default: //allow other chars
                    tj++;
                    break;
            }
        }

        // read and parse string as hex into new character to represent value
        value = parseHexDigits(tj, stream, bt, textState);
        // Steps back to the last byte read, which the mapping passes through as the return value.
        value--;

        return applyCharMapping(textState, textState.getPosition(), value, currentFontData, renderState);
    }

    /**
     * Reads a one-byte code from two hex digits and, if the font cannot map it, tries the four
     * digits as a two-byte code.
     */
    static final int readHexOperand(final byte[] stream, final int bt, final TextState textState, final FontBase currentFontData, final RenderState renderState) {
        // Variables to track and manage output
        int value, tj = 0;
        boolean isError = false;

        // read and parse string as hex into new character to represent value
        value = parseHexDigits(1, stream, bt, textState);

        // parseHexDigits passes its result back through position, not through its return value.
        int charCode=textState.getPosition();

        // Maps the one-byte code first so that the checks below see its char code and unicode
        // value.
        applyCharMapping(textState,charCode,bt,currentFontData,renderState);

        if(GlyphNameTable.names==null) //stop Null pointer
            GlyphNameTable.init();

        /**
         * Work out whether to use char code or unicode
         */
        boolean trueTypeEncodingExists=textState.getCharCode()>0 && currentFontData.encodingName !=null &&
                currentFontData.getFontType()== -1684566726 &&
                currentFontData.getGlyphSet().hasCharCode(String.valueOf(textState.getCharCode()));

        //try a two byte value if the single byte has no mapping
        if ((currentFontData.encodingName == null || currentFontData.getUnicodeValue(textState.getCharCode()) == null) &&
                stream[bt]!=62 && !trueTypeEncodingExists) {

            //switch to encoding
            tj = parseHexDigits(3, stream, bt, textState);
            final char twoByteCode=(char)textState.getPosition();

            // The two-byte code is kept if the font's encoding check matches or the font has a
            // glyph for it.
            if(currentFontData.getEncodingMatch(charCode,twoByteCode&255,false)==1 ||
                    currentFontData.glyphs.getGlyph(null,null,twoByteCode,"",-1f,null)!=null){

                charCode=twoByteCode;
                // isError marks that the two-byte code was taken, so the mapping is redone with it
                // and tj - 1 is returned.
                isError=true;
            }
        }

        if(isError){
            return applyCharMapping(textState, charCode, tj - 1, currentFontData, renderState);
        }

        // Index of the last of the two hex digits read.
        return value - 1;
    }

    /**
     * Stores the code, sets text from the font's mapped text and, for opaque rendering, the glyph
     * value as raw text; returns value unchanged so callers can return the call directly.
     */
    private static int applyCharMapping(final TextState textState, final int charCode, final int value, final FontBase currentFontData, final RenderState renderState) {
        textState.setCharCode(charCode);
        textState.setCurrentChar((char) textState.getCharCode());
        textState.setCurrentText(currentFontData.getMappedText(textState.getCharCode()));

        // For a CID font with a unicode map that lacks this code, the first character of the
        // mapped text replaces both code and character.
        if(currentFontData.isCIDFont() && currentFontData.getUnicodeMap()!=null){
            if(currentFontData.getUnicodeValue(textState.getCharCode())==null){

                textState.setCurrentChar(textState.getCurrentText().charAt(0));
                textState.setCharCode((int) textState.getCurrentChar());

            }
        }

        if(renderState.isOpaque()){
            textState.setRawText(currentFontData.getGlyphValue(textState.getCurrentText(), textState.getCharCode()));
        }

        return value;
    }

    /**
     * parse hex into new value (used for value or hex string)
     */
    private static final int parseHexDigits(int limit, final byte[] stream, int bt, final TextState textState) {

        int h,i = limit,btt;
        // Shift for digit slot i: slot 3 shifts by 12 and slot 0 by 0, so limit may be at most 10.
        final int[] iMap={0,4,8,12,16,20,24,28,32,36,40};

        //calculate numeric result in hex
        h = 0;

        // Non-hex bytes are skipped without using a slot: with limit 3, "0 1 4 1" gives 0x0141.
        while ((i >= 0) && (bt < stream.length)) {

            btt = stream[bt];

            if (btt >= 65 && btt <= 70)
                btt -= 55; //10=A=65
            else if (btt >= 97 && btt <= 102)
                btt -= 87; //10=a=97
            else if (btt >= 48 && btt <= 57)
                btt -= 48; //0=48
            else
                btt = -1;

            if (btt >= 0) {
                h = h + (btt << (iMap[i]));
                i--;
            }
            bt++;
        }

        textState.setPosition(h); //pass back value

        // Returns the index just after the last byte examined.
        return bt;
    }

    /**
     * Builds the shape or path point for the current glyph and hands it to the render target, or
     * adds it to the clip instead when the text mode asks for clipping.
     */
    static final void renderGlyph(final TextMatrix textMatrix, final RenderTarget renderTarget, final int renderMode, final RenderState renderState, final FontBase currentFontData, final TextState textState, final int x, final float endX, final boolean isStrokedOnly, final FontCacheEntry glyphData, final float[][] tfFormdiffTextMatrix) {

        final float lastAdvance=textState.getLastAdvance();

        //get glyph
        Area glyph=null;
        AffineTransform Trm = null;

        //shape or path point handed on to the render target
        Object glyphObject;

        int charCode=textState.getCharCode();

        //set orientation
        if (renderState.isClipped() && !renderState.isComplete()) { //Clip
            final CurveRenderer currentShape=(CurveRenderer) renderTarget;

            //get current shape path info
            if (textState.isAtStart()) {

                //uses tm matrix
                final CurveSegment firstPathSegment = new CurveSegment( tfFormdiffTextMatrix[0][0], tfFormdiffTextMatrix[0][1], tfFormdiffTextMatrix[1][0], tfFormdiffTextMatrix[1][1], currentFontData.getFontName());


                currentShape.startPath(firstPathSegment,currentFontData.getFontName(), currentFontData);

                textState.clearAtStart();
            }

            //pass in glyph details
            currentFontData.setGlyphDetails(charCode,null, textState.getCurrentText(),null);

            // The point sits at the matrix translation and carries the code and endX as its
            // length.
            glyphObject=new PathPoint(tfFormdiffTextMatrix[2][0], tfFormdiffTextMatrix[2][1],charCode, endX); //add length

        } else {

            // When isNotKnown is true, the shape comes from the cache entry's own glyph shapes
            // rather than from a glyph vector of its font.
            boolean isNotKnown = lastAdvance > 0 || RenderSettings.isMac || renderMode == 1 || GlyphNameTable.matchesFont(currentFontData.getFontName(), true)
                                         || currentFontData.isOutlineFont();

            //make more efficient by only checking top of TRM (bot is same unless rotated through 180)
            if (glyphData.matrix[0][0] != tfFormdiffTextMatrix[0][0] || glyphData.matrix[1][0] != tfFormdiffTextMatrix[1][0] ||
                    glyphData.matrix[0][1] != tfFormdiffTextMatrix[0][1] || glyphData.matrix[1][1] != tfFormdiffTextMatrix[1][1]) {
                glyphData.matrix = tfFormdiffTextMatrix;
                //reset max width of chars
                glyphData.resetWidths();
            }

            //check cache
            glyph =glyphData.getCachedGlyph(charCode);
            Trm=glyphData.getCachedTransform(charCode);

            // A cache miss builds the shape and its transform once per char code.
            if(glyph==null) {

                double xOffset = 0, yOffset = 0;
                double scaleFrac = 1.0;

                if (!isNotKnown && !glyphData.useJavaFont) {

                    String glyphID=textState.getCurrentText();

                    GlyphVector gv=null;
                    if(!glyphData.useJavaFont || glyphData.lookupUnscaled) //lookup in unscaled space for OpenType
                        gv = glyphData.getFont().createGlyphVector(FontCacheEntry.renderContext, glyphID);

                    if (gv != null) {
                        glyph = new Area(gv.getOutline());

                        double glyphX = gv.getOutline().getBounds2D().getX();

                        // A negative left bearing widens the glyph: bearing -1 with a matrix
                        // maximum of 12 gives an xOffset of 24.
                        if (glyphX < 0) {

                            //-ve makes font wider and shift to right
                            glyphX = -glyphX;
                            double extra = glyphX * 2;

                            xOffset = extra * Math.max(tfFormdiffTextMatrix[0][0], tfFormdiffTextMatrix[0][1]);
                        }

                        //set a size if too large
                        double fraction = gv.getVisualBounds().getWidth() + (glyphX * 2);

                        // Glyphs wider than endX are shrunk: endX 5 over a visual width of 8 plus
                        // 2 gives 0.5, and the offset scales the same way.
                        fraction = endX / fraction;

                        if (fraction < 1) {
                            scaleFrac = fraction * 1;
                        }

                        if(xOffset>0){
                            xOffset *= scaleFrac; //resize if required
                        }
                    }
                } else {

                    //get glyph shape
                    glyph = glyphData.getGlyphShape(textState.getCurrentText(), endX);
                    // Code 146 with adjustYOffset gets its shape shifted down by its height minus
                    // its y.
                    if((glyph!=null) && (charCode==(char)146) &&(glyphData.adjustYOffset)){

                        Rectangle gbounds=glyph.getBounds();
                        yOffset=-((gbounds.height)-gbounds.y); //adjust to curious Y value if not -ve and undercuts
                    }
                }

                // The y-column terms are negated to flip the glyph, and only the offsets are used
                // as translation.
                Trm = new AffineTransform(scaleFrac*tfFormdiffTextMatrix[0][0], scaleFrac*tfFormdiffTextMatrix[0][1], -1*tfFormdiffTextMatrix[1][0], -1*tfFormdiffTextMatrix[1][1], xOffset, yOffset);

                /**save affine transform in case required again*/
                glyphData.cacheGlyph(charCode,glyph,Trm);
            }

            //clip text modes add the shape to the clip instead
            if ((glyph != null) && ((x & 8) == 8)) {

                // A zero-width shape is not added to the clip and is drawn as usual.
                if(glyph.getBounds().width>0){

                    Area textShape= (Area) glyph.clone();

                    if (Trm != null) {
                        textShape.transform(Trm);
                    }

                    // to the glyph's place: Trm holds no translation
                    textShape.transform(AffineTransform.getTranslateInstance(tfFormdiffTextMatrix[2][0], tfFormdiffTextMatrix[2][1]));


                    textMatrix.addClipShape(textShape);
                    glyph = null;
                }
            }

            glyphObject = glyph;
        }

        //allow for no glyph (ie space)
        if (glyphObject != null) {

            // Stays all zeros when no transform exists, as in clip mode.
            double[] flatmatrix = new double[6];
            if (Trm != null) {
                Trm.getMatrix(flatmatrix);
            }

            final int textType = textState.getSegmentIndex();

            // Stroked-only text passes the negated text type; only the complete path also passes
            // the flattened transform.
            if (renderState.isComplete()) { //Shape
                textState.getRawText();
                renderTarget.drawMatrixPath(tfFormdiffTextMatrix, textType, null, glyphObject, 1, textMatrix, flatmatrix);
            } else if (isStrokedOnly) { // Reverse Shape
                textState.getRawText();
                renderTarget.drawMatrixPath(tfFormdiffTextMatrix, -textType, null, glyphObject, 1, textMatrix, null);
            } else {
                textState.getRawText();
                renderTarget.drawMatrixPath(tfFormdiffTextMatrix, textType, null, glyphObject, 1, textMatrix, null);
            }
        }


    }

    /**
     * Handles the item after a string in a TJ array: sums its kerning numbers, shifts the text
     * position and returns the index to resume from.
     */
    static int readKerning(final int start, final byte[] stream, final TextState textState) {

        int bt;
        float shift = 0;
        char previousChar = ' ';

        // bt lands on the first non-space byte after start.
        bt = start + 1;
        bt = PdfStreamScanner.skipSpaces(stream, bt);
        char ch = (char) stream[bt];


        // account for opening type including orphan delimiters
        if (ch == '(' || ch == '<') {
            bt--;
        } else if (ch != '\'' && ch != '\"' && ch != ']') {

            int s2, len = 0;
            boolean isNumeric = true, hasSpace = false, hasBracket = false;
            int numberStart = bt;

            // previousChar is set to ch before the test, so the carriage-return check only repeats
            // the current byte.
            do {
                previousChar = ch;
                if (ch != '\n' && previousChar != '\r') {
                    len++;
                }

                ch = (char) stream[bt + 1];

                if (ch == ' ') {
                    hasSpace = true;
                }

                if (ch == ']') {
                    hasBracket = true;
                }

                // A string opener, ']' or newline ends the number, leaving bt on its last byte.
                if (ch == '(' || ch == '<' || ch == ']' || ch == '\n') { //allow for standard
                    break;
                }

                isNumeric = (ch == '-' || ch == '.' || ch == ' ' || (ch >= '0' && ch <= '9'));

                bt++;
            } while (isNumeric);

            // Any other character means this was not a kerning number: bt goes back to where it
            // began and the shift stays 0.
            if (!isNumeric) {
                bt = numberStart; //flag as orphaned Tj
            } else if (hasSpace || len > 0) {


                s2 = PdfStreamScanner.skipSpaces(stream, numberStart);

                if (hasSpace) { //TJ value has spaces in it

                    // Several numbers are summed: "120 -30" gives 90 and a shift of -0.09.
                    StringTokenizer tk = new StringTokenizer(ParseUtil.collapseWhitespace(s2, s2 + len - 1, stream));

                    float total = 0;

                    float j;
                    while (tk.hasMoreTokens()) {
                        j = Float.parseFloat(tk.nextToken());
                        total = total + j;
                    }

                    shift = -total / 1000;
                } else {

                    // A single number is in thousandths of text space, and positive values move
                    // back: "-250" shifts by 0.25.
                    shift = -NumberParser.parseFloat(s2, s2 + len, stream) / 1000;
                }

            }
            // When the array closes and the shift exactly cancels totalAdvance, horizontalOffset
            // is pulled back by it before advance adds it again.
            if (hasBracket && shift == -textState.getTotalAdvance()) {
                textState.retreatOffset(shift); //remove space shift if brackets
            }
        }


        // Applies the shift, which is 0 for a quote, ']' or a following string.
        textState.advance(shift, previousChar);

        return bt;
    }
}
