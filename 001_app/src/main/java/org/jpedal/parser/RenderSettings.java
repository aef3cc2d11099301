/*
 * Holds rendering options in two groups: static fields shared by the whole process, such as OS
 * flags, colours and switches, and per-instance display settings read through getters. The static
 * initialiser runs once, when the class loads, and sets isMac or isWindows from the os.name
 * property. The constructor sets only the FontSourceMode. Among the instance fields only flag has
 * a setter, so the others keep their initial values.
 */
package org.jpedal.parser;

import java.awt.Color;

import org.jpedal.store.ColorValue;
import org.jpedal.utils.ErrorLog;

public final class RenderSettings {

    public static float strokeWidth;
    public static float alpha = 0.35f;
    public static boolean useCache;
    public static boolean useAntialias;
    public static boolean isMac, isWindows;
    public static boolean useHinting;
    private boolean enabled = true;
    /** whether the page is drawn again when it is decoded; set by the decoder's setEnabled */
    public boolean redrawEnabled = true;
    public static boolean useNative;
    private int lineThickness = 1;
    public static boolean useDoubleBuffer;
    public static ColorValue config;
    private boolean selectable = true;
    private boolean showOutline = true;
    private boolean flag;
    private int scale = 1;

    public static Color defaultColor = new Color(10, 100, 170); //bluish

    private Color highlight = new Color(0.1607f, 0.4784f, 0.8f, 0.2f);

    private FontSourceMode mode = FontSourceMode.MIXED;
    private Color background = Color.white;
    private int opacity = 255;

    static {
        // isMac needs an exact "Mac OS X" match while isWindows needs only the prefix; the AIX and
        // Linux branches set nothing. If os.name is null, startsWith throws, and the exception is
        // logged rather than stopping class loading.
        try {
            final String os = System.getProperty("os.name");

            if ("Mac OS X".equals(os)) {
                isMac = true;
            } else if (os.startsWith("Windows")) {
                isWindows = true;
            } else if (os.startsWith("AIX")) {
            } else if ("Linux".equals(os)) {
            }
        } catch (final Exception e) {
            ErrorLog.log("Exception: " + e.getMessage());
        }
    }

    public RenderSettings(final FontSourceMode mode) {
        this.mode = mode;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final Color getBackground() {
        return background;
    }

    public final boolean isSelectable() {
        return selectable;
    }

    public final boolean isShowOutline() {
        return showOutline;
    }

    /**
     * Always returns null, so callers receive no dash array.
     */
    public static int[] getDashPattern() {
        return null;
    }

    public final boolean isFlag() {
        return flag;
    }

    public final void setFlag(final boolean flag) {
        this.flag = flag;
    }

    public final int getScale() {
        return scale;
    }

    public final int getLineThickness() {
        return lineThickness;
    }

    public final FontSourceMode getMode() {
        return mode;
    }
}
