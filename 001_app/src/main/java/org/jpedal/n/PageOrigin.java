package org.jpedal.n;

/** Where the origin of a page's coordinates lies. */
public enum PageOrigin {
    /** PDF user space: y grows upwards from the bottom left corner */
    BOTTOM_LEFT
}
