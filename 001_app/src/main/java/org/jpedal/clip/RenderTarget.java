package org.jpedal.clip;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import app.image.format.option.EncoderParams;
import org.jpedal.font.pattern.PatternType;
import org.jpedal.model.PathData;
import org.jpedal.objects.TextMatrix;

/**
 * Receiver of the drawing commands produced while parsing a content stream.
 */
public interface RenderTarget {

    // --- Graphics context ---

    void setGraphics(Graphics2D g2d);

    // --- Clipping ---

    void setTransformClip(AffineTransform defaultClip, Rectangle cropBox);

    /**
     * Takes the clip of the graphics state, or defaultClip in its place when that is not null.
     *
     * @param always send it even when it has not changed
     */
    void updateGraphicsState(TextMatrix gs, Shape defaultClip, boolean always);

    // --- Drawing ---
    void drawText(float[][] glyphOutline, String rawString, TextMatrix trm,
                  float nonstroking, float stroking, Font displayFont);

    void setColorAt(final int x, final int y, final Color col);

    /**
     * Takes an int id and returns an int. The interface leaves the meaning of both to
     * implementations.
     */
    int addImage(int xClipped, BufferedImage image, TextMatrix transformation, boolean isGlyph,
                 String altText, int id);

    // --- Properties ---

    void applyPath(final PathData currentPath, final TextMatrix transformation,
                   final int linewidth);

    void setStrokeParam(int stroke, float width, int linecap);

    void setRenderMode(int operatorCounter);

    /**
     * evenOdd selects the even-odd winding rule instead of non-zero.
     */
    void fillShape(TextMatrix transformation, Shape shape, boolean evenOdd);

    void drawMatrixPath(float[][] matrix, int paintType, PatternType tilingType, Object data,
                        int r, TextMatrix g, double[] linePoints);

    void setOpacity(float opacity);

    /**
     * @param type 1 stroke, 2 fill
     * @param blendMode the hashed /BM name
     */
    void setAlpha(int type, float alpha, int blendMode);

    /**
     * Replays what was drawn onto the Graphics2D given to setGraphics.
     *
     * @param highlights areas in page space filled over the page in highlightColor; may be null
     */
    void paint(Rectangle[] highlights, Color highlightColor);

    /**
     * Object values go through setProperty. Plain ints have setIntParam, which avoids boxing.
     */
    void setProperty(int key, Object value);

    void setIntParam(int key, int value);

    /**
     * Apply encoder options to this render target. Does nothing by default.
     *
     * @param params the encoder parameters to apply
     */
    default void applyOptions(EncoderParams params) {
    }
}
