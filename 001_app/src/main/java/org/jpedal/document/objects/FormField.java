package org.jpedal.document.objects;

import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jpedal.model.objects.PdfKeyPairIterator;
import org.jpedal.model.objects.PdfTypes;

/**
 * A form field or widget annotation, with the values it takes from its /Parent fields and the
 * page rotation it is shown under.
 */
public class FormField extends AnnotationObject {

    /** the field values a kid takes from its parent when it has none of its own */
    private static final String[] INHERITABLE = {"FT", "Ff", "V", "DV", "DA", "Q"};

    private static final int FF = 5686;
    private static final int RECT = 573911876;

    /**
     * -1 means no rotation has been set.
     */
    private int rotation = -1;
    private int popupState;
    private boolean decoded;
    private String parentKey;

    public FormField(final String ref) {
        super(ref);
    }

    /** a field made by the program (no object in the file) of the given /Type */
    public FormField(final int type) {
        super(null);
        setConstant(608780341, type);
    }

    /** the /Ff flags by bit position as the PDF counts them from 1: [14] Password, [16] Radio, [17] Pushbutton ... */
    public boolean[] getFieldFlags() {
        final int flags = Math.max(0, getInt(FF));
        // Index 0 is never set, so [32] holds the highest bit. /Ff 65536 sets [17].
        final boolean[] result = new boolean[33];
        for (int i = 1; i < result.length; i++) {
            result[i] = (flags & (1 << (i - 1))) != 0;
        }
        return result;
    }

    /** /Rect as a rectangle in page space, or null */
    public Rectangle2D getBounds() {
        final float[] rect = getFloatArray(RECT);
        if (rect == null || rect.length < 4) {
            return null;
        }
        final float x = Math.min(rect[0], rect[2]);
        final float y = Math.min(rect[1], rect[3]);
        // The same corner ordering as getBoundingRectangle, but fractions are kept.
        return new Rectangle2D.Float(x, y, Math.max(rect[0], rect[2]) - x, Math.max(rect[1], rect[3]) - y);
    }

    /** a null array removes the key */
    @Override
    public void setKeyArray(final int key, final byte[][] value) {
        if (value == null) {
            // A null value in a PDF dictionary is the same as an absent entry.
            setEntry(PdfTypes.typeName(key).getBytes(StandardCharsets.ISO_8859_1), "null".getBytes(StandardCharsets.ISO_8859_1));
        } else {
            super.setKeyArray(key, value);
        }
    }

    /** the inheritable entries this field holds: key name to raw value */
    public Map<String, byte[]> getInheritedValues() {
        final Map<String, byte[]> values = new LinkedHashMap<>();
        // Only the six names in INHERITABLE are taken, in the order the pairs are read.
        for (final PdfKeyPairIterator pairs = getKeyPairs(); pairs.hasMore(); pairs.next()) {
            for (final String name : INHERITABLE) {
                if (name.equals(pairs.getKey())) {
                    values.put(name, pairs.getValue());
                }
            }
        }
        return values;
    }

    /** takes the inheritable entries this field does not set itself */
    public void setInheritedValues(final Map<String, byte[]> values) {
        if (values == null) {
            return;
        }
        for (final Map.Entry<String, byte[]> e : values.entrySet()) {
            // An entry already present is kept, so values set earlier win over those given later.
            if (getRawValue(PdfTypes.keyId(e.getKey())) == null) {
                setEntry(e.getKey().getBytes(StandardCharsets.ISO_8859_1), e.getValue());
            }
        }
    }

    /** gives this field its parent's inheritable values; entries read afterwards replace them */
    public void copyInheritedValues(final FormField parent) {
        setInheritedValues(parent.getInheritedValues());
    }

    /** hangs the field from its parent field, taking its values when inherit is set */
    public void setParent(final String ref, final FormField parent, final boolean inherit) {
        // Key and parent object are set even when nothing is inherited.
        setParentKey(ref);
        setParentObject(parent);
        if (inherit) {
            copyInheritedValues(parent);
        }
    }

    /** the reference of the field this one hangs from */
    public void setParentKey(final String ref) {
        parentKey = ref;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(final int rotation) {
        this.rotation = rotation;
    }

    public int getPopupState() {
        return popupState;
    }

    public void setPopupState(final int state) {
        popupState = state;
    }

    public boolean isDecoded() {
        return decoded;
    }

    public void setDecoded(final boolean decoded) {
        this.decoded = decoded;
    }
}
