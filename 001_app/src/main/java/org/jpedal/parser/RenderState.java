package org.jpedal.parser;

import app.sound.synth.ClipPath;

import java.util.HashSet;
import java.util.Set;

import org.jpedal.model.filter.DecodeFilter;
import org.jpedal.tagged.TagBuilder;

/**
 * Per-page rendering flags. Several access flags start true and change only through setRenderFlags.
 */
public final class RenderState {

    /**
     * Before setRenderFlags, hidden, printable, visible, readOnly, enabled and opaque are all true.
     */
    private boolean hidden = true;
    private boolean printable = true;
    private boolean visible = true;
    private boolean locked;
    private boolean readOnly = true;
    public boolean active;
    private boolean enabled = true;
    private boolean dirty;
    private int count;
    /**
     * Raw set. getPending returns it directly, so callers share and can change it.
     */
    private final Set pending = new HashSet(50);
    public org.jpedal.document.color.ColorState colorState;
    private boolean marked;
    private boolean nested;
    private boolean resolved;
    private boolean printed;
    private TagBuilder paint;
    private int alpha;
    private boolean clipped;
    private boolean opaque = true;
    private boolean filled;
    private boolean inverted;
    private int flags;
    private int offset;
    private int permissions;
    private ClipPath codec;
    private boolean complete;
    private ClipPath mask;
    /**
     * Empty until setSourcePath receives a non-null value.
     */
    private String baseName = "";
    boolean strict;

    /** chooses the forms and images decoded; null accepts all */
    public DecodeFilter decodeFilter;

    public boolean decodeStarted;

    /** set when a page has more shapes than org.jpedal.maxShapeCount allows */
    public boolean limitExceeded;

    private int renderMode;

    private int extractionMode;



    /**
     * Keeps only the lower-cased file name without folders or extension. "C:\Docs/Report.PDF"
     * gives "report" and "a.b.c" gives "a.b". Null leaves the previous value.
     */
    public final void setSourcePath(final String value) {
        if (value != null) {
            baseName = value.toLowerCase();

            int ptr = baseName.lastIndexOf('/');
            if (ptr != -1) {
                baseName = baseName.substring(ptr + 1);
            }
            ptr = baseName.lastIndexOf('\\');
            if (ptr != -1) {
                baseName = baseName.substring(ptr + 1);
            }
            ptr = baseName.lastIndexOf('.');
            if (ptr != -1) {
                baseName = baseName.substring(0, ptr);
            }
        }
    }

    public final ClipPath getCodec() {
        return codec;
    }

    public final void setCodec(final ClipPath codec) {
        this.codec = codec;
    }

    /**
     * @return the marked flag
     */
    public final boolean isMarked() {
        return marked;
    }

    public final boolean isNested() {
        return nested;
    }

    /**
     * Set all flags in a single coupled call.
     *
     * @param marked whether marked/tagged
     * @param nested whether nested
     * @param flags decoded flag bits
     * @param permissions raw permissions bitmask
     * @param printed printed flag
     */
    public final void setRenderFlags(final boolean marked, final boolean nested, final int flags, final int permissions, final boolean printed) {
        this.marked = marked;
        this.nested = nested;
        this.flags = flags;
        this.permissions = permissions;
        this.printed = printed;

        // Permission bits: 1 opaque, 2 readOnly, 4 printable, 32 hidden, 64 inverted. Permissions
        // 37 set opaque, printable and hidden. Flag bits 1 and 2 count only when nested.
        opaque = (permissions & 1) == 1;
        filled = nested && (flags & 1) == 1;
        inverted = (permissions & 64) == 64;
        locked = nested && (flags & 2) == 2;

        printable = (permissions & 4) == 4;
        hidden = (permissions & 32) == 32;
        readOnly = (permissions & 2) == 2;
        // visible is derived only here. setPrinted and later calls do not update it.
        visible = printable || locked;
    }

    public final boolean isFilled() {
        return filled;
    }

    public final void setPrinted(final boolean printed) {
        this.printed = printed;
    }

    /**
     * @return the printed flag
     */
    public final boolean isPrinted() {
        return printed;
    }

    /**
     * @return true if permission bit 64 is set
     */
    public final boolean isInverted() {
        return inverted;
    }

    /**
     * @return true if permission bit 1 is set
     */
    public final boolean isOpaque() {
        return opaque;
    }

    public final int getFlags() {
        return flags;
    }

    public final int getPermissions() {
        return permissions;
    }

    public final boolean isClipped() {
        return clipped;
    }

    public final int getAlpha() {
        return alpha;
    }

    public final void setAlpha(final int alpha) {
        this.alpha = alpha;
    }

    public final TagBuilder getPaint() {
        return paint;
    }

    public final void setPaint(final TagBuilder paint) {
        this.paint = paint;
    }

    public final boolean isComplete() {
        return complete;
    }

    final void markComplete() {
        complete = true;
    }

    public final String getBaseName() {
        return baseName;
    }

    public final int getOffset() {
        return offset;
    }

    public final void setOffset(final int offset) {
        this.offset = offset;
    }

    /**
     * Set the mask path.
     *
     * @param mask the clip path to use as mask
     */
    public final void setMask(final ClipPath mask) {
        this.mask = mask;
    }

    public final ClipPath getMask() {
        return mask;
    }

    /**
     * The argument is ignored. This always sets true, and nothing in this class clears it.
     */
    public final void markResolved(final boolean resolved) {
        this.resolved = true;
    }

    public final boolean isResolved() {
        return resolved;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * @return true if a paint tag is set
     */
    final boolean hasPaint() {
        return paint != null;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(final int count) {
        this.count = count;
    }

    public final Set getPending() {
        return pending;
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Mark as dirty; the argument is ignored.
     */
    public final void markDirty(final boolean updater) {
        dirty = true;
    }

    /**
     * @return true if dirty
     */
    public final boolean isDirty() {
        return dirty;
    }

    /**
     * Whether the printable flag is set in the permissions bitmask.
     *
     * @return true if printable
     */
    public final boolean isPrintableFlag() {
        return printable;
    }

    /**
     * @return true if permission bit 2 is set
     */
    public final boolean isReadOnly() {
        return readOnly;
    }

    /**
     * @return true if nested and flag bit 2 is set
     */
    public final boolean isLocked() {
        return locked;
    }

    /**
     * @return true if permission bit 32 is set
     */
    public final boolean isHidden() {
        return hidden;
    }

    /**
     * @return true if printable or locked
     */
    public final boolean isVisible() {
        return visible;
    }

    /**
     * Whether any of locked, printable, hidden or readOnly is set.
     *
     * @return true if any access flag is set
     */
    public final boolean hasAnyAccess() {
        return locked || printable || hidden || readOnly;
    }

    /**
     * Whether paths, images and text are drawn: permission bit 1, or flag bit 1 of a nested stream, while
     * the optional content being decoded is visible.
     */
    public final boolean isRendering() {
        return (opaque || filled) && enabled;
    }

    /** whether text, images, forms and marked content are decoded: permission bit 2, or flag bit 2 when nested */
    public final boolean isFullDecode() {
        return readOnly || locked;
    }

    /** marked for text and not drawn */
    public final boolean isTextOnly() {
        return marked && !isRendering();
    }

    /** whether the raw resources of the page are kept after decoding: permission bit 64 */
    public final boolean isStoringStreams() {
        return inverted;
    }

    public final void setRenderMode(final int renderMode) {
        this.renderMode = renderMode;
    }

    public final void setExtractionMode(final int extractionMode) {
        this.extractionMode = extractionMode;
    }

    /** ready for the next page: no marked content open, visible, not started */
    public final void reset() {
        count = 0;
        pending.clear();
        enabled = true;
        decodeStarted = false;
        limitExceeded = false;
    }

}
