package org.jpedal.document.objects;

import java.awt.Rectangle;

import org.jpedal.model.objects.FormObject;
import org.jpedal.pdf.objects.KeyIterator;
import org.jpedal.pdf.objects.PdfObject;

/**
 * An annotation dictionary: its /F flags, /Rect, the parent it hangs from and the states of its
 * normal appearance.
 */
public class AnnotationObject extends FormObject {

    private static final int F = 22;
    private static final int RECT = 573911876;
    private static final int AP = 4384;
    private static final int N = 30;
    private static final int CA = 4881;

    private PdfObject parentObject;

    public AnnotationObject(final String ref) {
        super(ref);
    }

    /** the /F flags by bit position from 0: [1] Hidden, [5] NoView ... */
    public boolean[] getFlagArray() {
        // A negative value reads as no flags. /F 34 sets [1] and [5].
        final int flags = Math.max(0, getInt(F));
        final boolean[] result = new boolean[32];
        for (int i = 0; i < result.length; i++) {
            result[i] = (flags & (1 << i)) != 0;
        }
        return result;
    }

    /** /Rect as x, y, width, height with the corners put in order, or null */
    public Rectangle getBoundingRectangle() {
        final float[] rect = getFloatArray(RECT);
        if (rect == null || rect.length < 4) {
            return null;
        }
        // Corners may come in either order: [100 50 20 10] gives x 20, y 10, width 80, height 40.
        final float x = Math.min(rect[0], rect[2]);
        final float y = Math.min(rect[1], rect[3]);
        // The int casts drop fractions, so 10.7 becomes 10.
        return new Rectangle((int) x, (int) y, (int) (Math.max(rect[0], rect[2]) - x), (int) (Math.max(rect[1], rect[3]) - y));
    }

    public PdfObject getParentObject() {
        return parentObject;
    }

    public void setParentObject(final PdfObject parent) {
        parentObject = parent;
    }

    /** the name of the state of /AP /N that is not Off, or null when /N is one stream */
    public String getOnState() {
        final PdfObject ap = getDictionary(AP);
        final PdfObject n = ap == null ? null : ap.getDictionary(N);
        // A stream under /N is one appearance, without states.
        if (n == null || n.stream != null) {
            return null;
        }
        for (final KeyIterator keys = n.getKeys(); keys.hasNext(); keys.moveNext()) {
            // The first key that is not Off in iteration order. With several on states, only that
            // one is returned.
            if (!"Off".equals(keys.getKey())) {
                return keys.getKey();
            }
        }
        return null;
    }

    /** whether /CA makes the annotation see-through */
    public boolean hasTransparency() {
        final float alpha = getFloatNumber(CA);
        // A missing /CA (negative) and 1 both count as opaque.
        return alpha >= 0 && alpha < 1;
    }
}
