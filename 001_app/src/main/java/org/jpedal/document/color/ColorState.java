package org.jpedal.document.color;

/** The type of RenderState's public field colorState; nothing in the code sets or reads one. */
public final class ColorState {
}
