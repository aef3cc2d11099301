package org.jpedal.model;

/**
 * The text state: text matrix Tm, text line matrix Tlm, leading, character and word spacing,
 * horizontal scaling, rise, and the font name and size set by Tf.
 */
public final class TransformState {

    /** text matrix Tm, in row-vector form (translation in the third row) */
    public float[][] matrix = identity();

    /**
     * Tlm: changed only by updateMatrix, reset and the copy constructor.
     */
    private float[][] baseMatrix = identity();

    private float leading;
    private float characterSpacing;
    private float wordSpacing;
    private float horizontalScaling = 1.0F;
    private float rise;

    private float fontSize;
    private String fontName;
    private boolean fontChanged;

    public TransformState() {
    }

    /**
     * Copy for q, so Q gives back the text state as it was.
     */
    public TransformState(final TransformState state) {
        // Rows are cloned, so later changes to one state's matrices never reach the other.
        matrix = copy(state.matrix);
        baseMatrix = copy(state.baseMatrix);
        leading = state.leading;
        characterSpacing = state.characterSpacing;
        wordSpacing = state.wordSpacing;
        horizontalScaling = state.horizontalScaling;
        rise = state.rise;
        fontSize = state.fontSize;
        fontName = state.fontName;
        fontChanged = state.fontChanged;
    }

    private static float[][] identity() {
        return new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    }

    private static float[][] copy(final float[][] m) {
        // Takes exactly three rows: fewer throw ArrayIndexOutOfBoundsException, more are dropped.
        return new float[][]{m[0].clone(), m[1].clone(), m[2].clone()};
    }

    /**
     * The text line matrix Tlm (a copy, so the caller may replace rows freely).
     */
    public float[][] getBaseMatrix() {
        return copy(baseMatrix);
    }

    /**
     * Makes the current text matrix the start of a new line: Tlm = Tm (after Tm, Td, TD, T*).
     */
    public void updateMatrix() {
        // A copy, so later changes to the rows of Tm do not move the start of the line.
        baseMatrix = copy(matrix);
    }

    /**
     * BT: Tm and Tlm back to the identity.
     */
    public void reset() {
        // Only the matrices reset; leading, spacing, scaling, rise and font carry over from
        // earlier text objects.
        matrix = identity();
        baseMatrix = identity();
    }

    public float getLeading() {
        return leading;
    }

    public void setLeading(final float leading) {
        this.leading = leading;
    }

    public float getCharacterSpacing() {
        return characterSpacing;
    }

    public float getWordSpacing() {
        return wordSpacing;
    }

    public float getHorizontalScaling() {
        return horizontalScaling;
    }

    public float getRise() {
        return rise;
    }

    public void setCharacterSpacing(final float characterSpacing) {
        this.characterSpacing = characterSpacing;
    }

    public void setWordSpacing(final float wordSpacing) {
        this.wordSpacing = wordSpacing;
    }

    /**
     * @param horizontalScaling a factor: Tz 100 gives 1.0
     */
    public void setHorizontalScaling(final float horizontalScaling) {
        this.horizontalScaling = horizontalScaling;
    }

    public void setRise(final float rise) {
        this.rise = rise;
    }

    /**
     * Tf: a new name or size marks the font as changed, so the interpreter reloads it.
     */
    public void setFont(final float size, final String name) {
        // A null name always counts as a change, and an equal size and name leave the flag as it
        // was; only setFontChanged clears it.
        if (size != fontSize || name == null || !name.equals(fontName)) {
            fontChanged = true;
        }
        fontSize = size;
        fontName = name;
    }

    public float getFontSize() {
        return fontSize;
    }

    public String getFontName() {
        return fontName;
    }

    public boolean hasFontChanged() {
        return fontChanged;
    }

    public void setFontChanged(final boolean fontChanged) {
        this.fontChanged = fontChanged;
    }
}
