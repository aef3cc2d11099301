package app.core.common.render.model;

/** The type of FontLoader's public field style; nothing in the code sets or reads one. */
public final class RenderStyle {
}
