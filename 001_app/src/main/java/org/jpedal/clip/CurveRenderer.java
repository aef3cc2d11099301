package org.jpedal.clip;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.codec.FontResources;
import org.jpedal.font.FontBase;
import org.jpedal.font.glyph.CurveSegment;
import org.jpedal.font.glyph.PathPoint;
import org.jpedal.font.pattern.PatternType;
import org.jpedal.objects.TextMatrix;

/**
 * A display list that also takes text as glyph positions (the mode in which text is kept as a path):
 * each run starts with the text matrix and font, and holds the code, place and advance of its glyphs.
 */
public final class CurveRenderer extends RenderContext {

    /** one run of text: where it starts and the glyphs placed along it */
    public static final class TextRun {
        public final CurveSegment segment;
        public final FontBase font;
        public final List<PathPoint> glyphs = new ArrayList<>();

        TextRun(final CurveSegment segment, final FontBase font) {
            this.segment = segment;
            this.font = font;
        }
    }

    private final List<TextRun> runs = new ArrayList<>();

    public CurveRenderer(final int page, final boolean addBackground, final int defaultSize, final FontResources imageCache) {
        super(page, addBackground, defaultSize, imageCache);
    }

    public CurveRenderer(final int page, final FontResources imageCache, final boolean addBackground) {
        // The display list starts with room for 20 commands.
        this(page, addBackground, 20, imageCache);
    }

    /** begins a run of text in the given font */
    public void startPath(final CurveSegment segment, final String fontName, final FontBase font) {
        // The font name is not kept. The run stays current, taking the glyphs, until the next
        // startPath.
        runs.add(new TextRun(segment, font));
    }

    /** glyph positions join the current run; outlines are drawn as in the display list */
    @Override
    public void drawMatrixPath(final float[][] trm, final int paintType, final PatternType tilingType, final Object glyph,
                               final int r, final TextMatrix gs, final double[] flatMatrix) {
        // A PathPoint that arrives before any run has started goes to the display list, which
        // drops it because it is not a Shape.
        if (glyph instanceof PathPoint && !runs.isEmpty()) {
            runs.get(runs.size() - 1).glyphs.add((PathPoint) glyph);
        } else {
            super.drawMatrixPath(trm, paintType, tilingType, glyph, r, gs, flatMatrix);
        }
    }

    public List<TextRun> getRuns() {
        // This is the live list, not a copy. Runs are never removed, not even when setProperty 43
        // empties the display list.
        return runs;
    }
}
