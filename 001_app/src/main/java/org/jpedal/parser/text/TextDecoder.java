/*
 * Turns the operands of the text-showing operators into drawn glyphs and extracted text.
 * decodeText scans the operand bytes up to the operator: each string goes to showString, which
 * splits it into char codes, finds each code's unicode and width, draws it and advances ts.matrix,
 * while TJ numbers shift ts.matrix directly. The joined text, or a pending /ActualText used once,
 * then goes to record. record appends it to whichever of the string, bounds, colour, label, markup
 * and observer stores were given. gs, replaced through setGraphicsState, supplies the CTM, render
 * mode and colours, so it should hold the current state before decoding.
 */
package org.jpedal.parser.text;

import java.awt.Rectangle;

import org.jpedal.clip.RenderTarget;
import org.jpedal.codec.DecoderBase;
import org.jpedal.debug.TraceSink;
import org.jpedal.decode.PdfStreamScanner;
import org.jpedal.font.EncodingTable;
import org.jpedal.font.FontBase;
import org.jpedal.font.glyph.FontCacheEntry;
import org.jpedal.font.glyph.Type3Glyph;
import org.jpedal.font.glyph.Type3State;
import org.jpedal.model.MarkupConstants;
import org.jpedal.model.TransformState;
import org.jpedal.objects.TextMatrix;
import org.jpedal.parser.RenderState;
import org.jpedal.store.DecodeObserver;
import org.jpedal.util.store.DisplayBounds;
import org.jpedal.util.store.StringTable;
import org.jpedal.util.store.values.ColorTable;
import org.jpedal.utils.MatrixUtils;

/**
 * Shows text for Tj, TJ, ' and ": reads the string operands (literal, hex and TJ arrays) into char codes of
 * the current font, draws each glyph through TextState.renderGlyph at the text rendering matrix
 * (font size, horizontal scaling and rise, then Tm, then the CTM), moves Tm on by the glyph widths with the
 * character and word spacing and the TJ adjustments, and gives back the unicode text shown.
 */
public class TextDecoder {

    /** trace the text shown */
    public static boolean debug;

    /** where the text shown is traced when set */
    public static TraceSink debugLog;

    /**
     * Compared with getFontType in showString to choose Type 3 glyph programs over renderGlyph.
     */
    private static final int TYPE3 = 1228944679;

    private final RenderState renderState;

    private final MarkupConstants markup;

    /**
     * With force set, record keeps the text even when showText is off and the render state is not
     * text-only.
     */
    private final boolean force;

    /**
     * Each recorded text adds one RGB value to each table, 0 when the colour has none.
     */
    private final ColorTable fillColors, strokeColors;

    /**
     * Each recorded text adds two ints: the x, then the y, of its start point.
     */
    private final DisplayBounds displayBounds;

    /**
     * stringTable gets the text and labels gets the font name, one entry per recorded text.
     */
    private final StringTable stringTable, labels;

    private final RenderTarget renderTarget;

    private final DecodeObserver decodeObserver;

    /**
     * One instance, refilled for every glyph just before renderGlyph reads it.
     */
    private final TextState textState = new TextState();

    /**
     * setGraphicsState stores the caller's object itself, so changes the caller makes later are
     * seen here.
     */
    private TextMatrix gs = new TextMatrix();

    private int pageMode;

    /**
     * False by default, so record drops text unless force is set or the render state is text-only.
     */
    private boolean showText;

    /**
     * Used by the next decodeText only, then cleared.
     */
    private String actualText;

    public TextDecoder(final RenderState renderState, final ColorTable fillColors, final DisplayBounds displayBounds,
                       final StringTable stringTable, final ColorTable strokeColors, final StringTable labels,
                       final RenderTarget renderTarget, final DecodeObserver decodeObserver) {
        this(renderState, null, false, fillColors, displayBounds, stringTable, strokeColors, labels, renderTarget,
                decodeObserver);
    }

    /**
     * @param markup the text blocks of the page are also kept here, with their areas, colours and fonts
     * @param force  keep the text blocks even when the text is not shown
     */
    public TextDecoder(final RenderState renderState, final MarkupConstants markup, final boolean force,
                       final ColorTable fillColors, final DisplayBounds displayBounds, final StringTable stringTable,
                       final ColorTable strokeColors, final StringTable labels, final RenderTarget renderTarget,
                       final DecodeObserver decodeObserver) {
        this.renderState = renderState;
        this.markup = markup;
        this.force = force;
        this.fillColors = fillColors;
        this.displayBounds = displayBounds;
        this.stringTable = stringTable;
        this.strokeColors = strokeColors;
        this.labels = labels;
        this.renderTarget = renderTarget;
        this.decodeObserver = decodeObserver;
    }

    public void setShowText(final boolean showText) {
        this.showText = showText;
    }

    public void setPageMode(final int pageMode) {
        this.pageMode = pageMode;
    }

    public void setGraphicsState(final TextMatrix gs) {
        this.gs = gs;
    }

    /**
     * @param actualText the /ActualText of the marked content being decoded, given in place of the glyphs' text
     */
    public void setActualText(final String actualText) {
        this.actualText = actualText;
    }

    /**
     * @return whether decoding should stop (the observer asked for it)
     */
    public boolean isFinished() {
        // Always false when no observer was given.
        return decodeObserver != null && decodeObserver.isStopRequested();
    }

    /**
     * Shows the string operands in stream from start to end.
     *
     * @param continuing the text continues the previous show on the same line
     * @return the unicode text shown
     */
    public String decodeText(final TransformState ts, final FontBase font, final byte[] stream, final int start,
                             final int end, final boolean continuing) {
        // With no font nothing is drawn or recorded and ts.matrix stays where it was.
        if (font == null) {
            return "";
        }
        final StringBuilder text = new StringBuilder();
        // Taken before showString moves ts.matrix, so the recorded position is where the text
        // begins, at the rise above the baseline.
        final float[] origin = MatrixUtils.transformPoint(MatrixUtils.multiply(ts.matrix, gs.ctm), 0, ts.getRise());
        int pos = start;
        boolean inArray = false;
        while (pos < end && pos < stream.length) {
            final byte b = stream[pos];
            if (PdfStreamScanner.isWhitespace(b)) {
                pos++;
            } else if (b == '(' || b == '<' && pos + 1 < stream.length && stream[pos + 1] != '<') {
                // The end is found before parsing so that pos jumps past the whole string.
                final int next = PdfStreamScanner.skipToken(stream, pos);
                showString(ts, font, DecoderBase.parseString(stream, pos), text);
                pos = next;
            } else if (b == '[') {
                inArray = true;
                pos++;
            } else if (b == ']') {
                inArray = false;
                pos++;
            } else if (inArray && (b == '-' || b == '+' || b == '.' || b >= '0' && b <= '9')) {
                // a TJ adjustment, in thousandths of text space: positive moves left
                final int next = PdfStreamScanner.skipToken(stream, pos);
                final float adjustment = (float) DecoderBase.parseNumber(java.util.Arrays.copyOfRange(stream, pos, next));
                // For example, adjustment 250, font size 10 and scaling 1 give tx = -2.5, and
                // adjustment -500 gives +5.
                final float tx = -adjustment / 1000 * ts.getFontSize() * ts.getHorizontalScaling();
                // A gap wider than 200 thousandths counts as a word break in the extracted text,
                // unless the text is empty or already ends in a space.
                if (adjustment < -200 && text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
                    text.append(' ');
                }
                ts.matrix = MatrixUtils.multiply(new float[][]{{1, 0, 0}, {0, 1, 0}, {tx, 0, 1}}, ts.matrix);
                // Math.max moves pos on by at least one byte, so the loop ends even when skipToken
                // does not advance.
                pos = Math.max(next, pos + 1);
            } else {
                // the operator
                break;
            }
        }

        String result = text.toString();
        // The glyphs are still drawn and advanced past; only the returned and recorded text is
        // replaced.
        if (actualText != null) {
            result = actualText;
            actualText = null;
        }
        record(result, font, origin);
        return result;
    }

    /** draws the glyphs of one string and moves the text matrix past them */
    private void showString(final TransformState ts, final FontBase font, final byte[] data, final StringBuilder text) {
        final float fontSize = ts.getFontSize();
        final float scaling = ts.getHorizontalScaling();
        final int renderMode = gs.getTextRenderMode();
        // When false, only unicode and widths are worked out, so text extraction still moves
        // ts.matrix correctly.
        final boolean draw = renderTarget != null && renderState.isRendering();
        final Type3State type3 = font.getFontType() == TYPE3 && font.state instanceof Type3State ? (Type3State) font.state : null;
        final EncodingTable cmap = font.isCIDFont() ? font.getEncodingTable() : null;
        final FontCacheEntry glyphData = font.getCacheEntry();

        int i = 0;
        while (i < data.length) {
            int length = 1;
            if (font.isCIDFont() && !font.isSingleByte()) {
                // A multi-byte CID font without an encoding table reads two bytes per code.
                length = cmap == null ? 2 : cmap.readLength(data, i);
            }
            int code = 0;
            for (int k = 0; k < length; k++) {
                // Bytes join big-endian, with missing trailing bytes taken as 0: 0x01 0x02 gives
                // 258, and a lone 0x01 at the end with length 2 gives 256.
                code = code << 8 | (i + k < data.length ? data[i + k] & 255 : 0);
            }
            i += length;
            final int glyph = cmap != null ? cmap.toCID(code, length) : code;

            // Unicode is looked up by the code, then by the CID for CID fonts, and last falls back
            // to the CID as a char or the font's mapped text.
            String unicode = font.getUnicodeValue(code);
            if (unicode == null && font.isCIDFont()) {
                unicode = font.getCIDText(glyph);
            }
            if (unicode == null) {
                unicode = font.isCIDFont() ? String.valueOf((char) glyph) : font.getMappedText(code);
            }
            // A negative width means none is known: outline fonts use the width of -1, others the
            // advance of the unicode text, and 0 if still negative.
            float width = font.getWidth(glyph);
            if (width < 0) {
                width = font.isOutlineFont() ? font.getWidth(-1) : glyphData.getJavaAdvance(unicode);
            }
            if (width < 0) {
                width = 0;
            }

            // trm applies font size, horizontal scaling and rise, then Tm, then the CTM; it is
            // null when nothing is drawn.
            final float[][] trm = draw ? MatrixUtils.multiply(MatrixUtils.multiply(
                    new float[][]{{fontSize * scaling, 0, 0}, {0, fontSize, 0}, {0, ts.getRise(), 1}}, ts.matrix), gs.ctm) : null;
            if (type3 != null) {
                final Type3Glyph glyphProgram = type3.getType3Glyph(code);
                if (draw && glyphProgram != null && (renderMode & 3) != 0) {
                    // The font matrix comes first, taking the glyph program's space into text
                    // space before trm.
                    glyphProgram.render(renderTarget, gs, MatrixUtils.multiply(font.getFontMatrix(), trm));
                }
            } else if (draw) {
                textState.setCharCode(glyph);
                textState.setCurrentText(unicode);
                textState.setLastAdvance(width);
                font.setGlyphDetails(glyph, null, unicode, null);
                TextState.renderGlyph(gs, renderTarget, renderMode, renderState, font, textState, renderMode, width,
                        renderMode == 1, glyphData, trm);
            }
            text.append(unicode);

            // Width 0.5, font size 12, character spacing 1 and scaling 1 give an advance of 7; a
            // space adds the word spacing before scaling.
            float tx = width * fontSize + ts.getCharacterSpacing();
            // Only a one-byte code 32 gets word spacing, so two-byte codes never do.
            if (code == 32 && length == 1) {
                tx += ts.getWordSpacing();
            }
            tx *= scaling;
            ts.matrix = MatrixUtils.multiply(new float[][]{{1, 0, 0}, {0, 1, 0}, {tx, 0, 1}}, ts.matrix);
        }
    }

    /** keeps the text shown for extraction */
    private void record(final String text, final FontBase font, final float[] origin) {
        // Empty text is neither traced nor stored.
        if (text.isEmpty()) {
            return;
        }
        if (debug && debugLog != null) {
            debugLog.log(text, 0);
        }
        if (!showText && !force && !renderState.isTextOnly()) {
            return;
        }
        final int rgb = gs.fillColor.getColor() == null ? 0 : gs.fillColor.getColor().getRGB();
        if (stringTable != null) {
            stringTable.add(text);
        }
        if (displayBounds != null) {
            displayBounds.add((int) origin[0]);
            displayBounds.add((int) origin[1]);
        }
        if (fillColors != null) {
            fillColors.add(new int[]{rgb});
        }
        if (strokeColors != null) {
            strokeColors.add(new int[]{gs.strokeColor.getColor() == null ? 0 : gs.strokeColor.getColor().getRGB()});
        }
        if (labels != null) {
            labels.add(font.getFontName());
        }
        if (markup != null) {
            // A zero-size rectangle at the start point; the text's extent is not measured here.
            markup.areas.add(new Rectangle((int) origin[0], (int) origin[1], 0, 0));
            markup.colors.add(rgb);
            markup.fonts.add(font.getFontName());
            markup.names.add(text);
        }
        if (decodeObserver != null) {
            decodeObserver.appendLine(text);
        }
    }
}
