/*
 * Checks the graphics state held in TextMatrix: saving and restoring it with GraphicsStateStack,
 * building clips from paths, and applying ExtGState dictionaries. It also checks TransformState's
 * font-change flag. Clips are added through clipToRect the way the interpreter handles re W n, so
 * they pass through the current ctm before they are intersected with the existing clip.
 */
package org.jpedal.objects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

import org.jpedal.clip.RenderContext;
import org.jpedal.model.PathData;
import org.jpedal.model.PathDataImpl;
import org.jpedal.model.TransformState;
import org.jpedal.model.pdf.GraphicsStateObject;
import org.jpedal.o.b.GraphicsStateStack;
import org.junit.jupiter.api.Test;

class TextMatrixTest {

    /** re W n as the interpreter runs it */
    private static void clipToRect(final TextMatrix gs, final float x, final float y, final float w, final float h) {
        final PathData path = new PathDataImpl();
        path.rect(x, y, w, h);
        path.setNonZeroClip();
        path.setClipPending(true);
        // getPath maps the path through the ctm, so the clip lands in output space and a later
        // change of matrix does not move it.
        final Shape clip = path.getPath(gs.ctm, 0, 'n');
        gs.updateClip(new Area(clip));
        // Clearing the path once the clip is taken matches n ending the path.
        path.resetPath();
    }

    @Test
    void qAndQRestoreMatrixClipColourAndTextState() {
        final GraphicsStateStack stack = new GraphicsStateStack();
        final RenderContext renderer = new RenderContext(1, false, 20, null);
        TextMatrix gs = new TextMatrix();
        clipToRect(gs, 0, 0, 100, 100);
        gs.fillColor.setRGB(0x00ff00);
        gs.getTransformState().setLeading(12);

        // push saves the state, and none of the edits below may show after pop.
        stack.push(gs, renderer);
        // Scale 2 with the translation 10, 10 in the third row maps the 0 to 10 square onto 10 to
        // 30, which gives the bounds checked below.
        gs.ctm = new float[][]{{2, 0, 0}, {0, 2, 0}, {10, 10, 1}};
        clipToRect(gs, 0, 0, 10, 10);
        gs.fillColor.setRGB(0xff0000);
        gs.getTransformState().setLeading(20);
        gs.setLineWidth(5);
        assertEquals(new Rectangle(10, 10, 20, 20), gs.getClip().getBounds(), "clip through the matrix");

        gs = stack.pop(renderer);
        // The identity matrix is back after pop.
        assertArrayEquals(new float[]{1, 0, 0}, gs.ctm[0]);
        assertArrayEquals(new float[]{0, 0, 1}, gs.ctm[2]);
        assertEquals(new Rectangle(0, 0, 100, 100), gs.getClip().getBounds());
        assertEquals(0xff00ff00, gs.fillColor.getColor().getRGB());
        assertEquals(12, gs.getTransformState().getLeading());
        assertEquals(1, gs.getLineWidth());
        // Popping an empty stack throws instead of handing back a default state.
        assertThrows(NoSuchElementException.class, () -> stack.pop(renderer), "unmatched Q");
    }

    @Test
    void clipsIntersectAndTextClipIsTheUnionOfGlyphs() {
        final TextMatrix gs = new TextMatrix();
        assertNull(gs.getClip());
        clipToRect(gs, 0, 0, 50, 50);
        // The clips intersect: 0 to 50 and 25 to 75 leave 25 to 50 on each axis.
        clipToRect(gs, 25, 25, 50, 50);
        assertEquals(new Rectangle(25, 25, 25, 25), gs.getClip().getBounds());

        // even-odd: a square with a hole
        final PathData ring = new PathDataImpl();
        ring.rect(0, 0, 40, 40);
        ring.rect(10, 10, 20, 20);
        // Under the even-odd rule the inner rectangle cuts a hole, so 20, 20 is outside the clip
        // and 5, 5 is inside.
        ring.setEvenOddClip();
        final TextMatrix ringState = new TextMatrix();
        ringState.updateClip(new Area(ring.getPath(ringState.ctm, 0, 'n')));
        assertFalse(ringState.getClip().contains(20, 20));
        assertTrue(ringState.getClip().contains(5, 5));

        // The glyph shapes join into a union, so points in either rectangle are inside but the gap
        // between them at 35, 35 is not.
        gs.addClipShape(new Area(new Rectangle(0, 0, 30, 30)));
        gs.addClipShape(new Area(new Rectangle(40, 40, 30, 30)));
        assertTrue(gs.getClip().contains(27, 27));
        assertTrue(gs.getClip().contains(45, 45));
        assertFalse(gs.getClip().contains(35, 35));

        // A null area stands for an empty clip path, which hides everything instead of removing
        // the clip.
        gs.updateClip(null);
        assertTrue(gs.getClip().isEmpty(), "empty clip path shows nothing");
    }

    private static GraphicsStateObject extGState(final String... entries) {
        // Entries come as key and value pairs in raw bytes, the form in which the parser stores
        // dictionary values.
        final GraphicsStateObject state = new GraphicsStateObject("5 0 R");
        for (int i = 0; i < entries.length; i += 2) {
            state.setEntry(entries[i].getBytes(StandardCharsets.ISO_8859_1), entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
        }
        return state;
    }

    @Test
    void extGStateSetsLineStyleDashAlphaBlendAndSoftMask() {
        final TextMatrix gs = new TextMatrix();
        // A soft mask is set first, so the /None entry has one to remove.
        gs.softMask = new GraphicsStateObject("9 0 R");
        gs.applyGraphicsState(extGState("LW", "3", "LC", "1", "LJ", "2", "ML", "4.5", "D", "[[4 2] 1]",
                "CA", "0.5", "ca", "0.25", "BM", "/Multiply", "SMask", "/None"));
        assertEquals(3, gs.getLineWidth());
        assertEquals(1, gs.getLineCap());
        assertEquals(2, gs.getLineJoin());
        assertEquals(4, gs.getMiterLimit());
        // D [[4 2] 1] splits into the dash array 4, 2 and the phase 1.
        assertArrayEquals(new float[]{4, 2}, gs.getDashArray());
        assertEquals(1, gs.getDashPhase());
        // Index 1 reads the stroke alpha set by CA, and index 2 the fill alpha set by ca.
        assertEquals(0.5f, gs.getAlpha(1));
        assertEquals(0.25f, gs.getAlpha(2));
        assertEquals(1451587725, gs.getBlendMode(), "/Multiply");
        assertNull(gs.softMask, "/None removes the soft mask");

        // a second state changes only what it holds
        gs.applyGraphicsState(extGState("ca", "1", "D", "[[] 0]"));
        // LW is absent from the second dictionary, so the width of 3 stays.
        assertEquals(3, gs.getLineWidth());
        assertEquals(1f, gs.getAlpha(2));
        assertEquals(0.5f, gs.getAlpha(1));
        // [[] 0] leaves an empty dash array, a solid line.
        assertEquals(0, gs.getDashArray().length);
    }

    @Test
    void tfMarksTheFontChangedOnlyForANewNameOrSize() {
        final TransformState ts = new TransformState();
        ts.setFont(12, "/F1");
        // A first setFont marks the font as changed.
        assertTrue(ts.hasFontChanged());
        ts.setFontChanged(false);
        ts.setFont(12, "/F1");
        // Once the flag is cleared, the same size and name leave it clear, while a new size sets
        // it again.
        assertFalse(ts.hasFontChanged());
        ts.setFont(10, "/F1");
        assertTrue(ts.hasFontChanged());
    }
}
