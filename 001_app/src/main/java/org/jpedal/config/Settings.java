package org.jpedal.config;

/**
 * Settings of the image pipeline shared by every decoder, read once from the system properties.
 */
public final class Settings {

    /** images are shown over white, so transparent samples blend to white when they are reduced */
    public static boolean onWhite = true;

    /** the viewer's display mode; 5 and 6 show images as they were decoded */
    public static int viewerMode;

    /** the weights averaged when an image is reduced: a 3 x 3 smoothing kernel */
    private static final double[][] KERNEL = {{1 / 16d, 2 / 16d, 1 / 16d}, {2 / 16d, 4 / 16d, 2 / 16d}, {1 / 16d, 2 / 16d, 1 / 16d}};

    private Settings() {
    }

    public static double[][] getKernel() {
        return KERNEL;
    }

    /**
     * Reads org.jpedal.viewerMode (an int; any other value throws NumberFormatException) and
     * org.jpedal.onWhite from the given java.util.Properties, or from the system properties for null.
     */
    public static void configure(final Object config) {
        final java.util.Properties values = config instanceof java.util.Properties ? (java.util.Properties) config : System.getProperties();
        final String mode = values.getProperty("org.jpedal.viewerMode");
        if (mode != null) {
            viewerMode = Integer.parseInt(mode.trim());
        }
        final String white = values.getProperty("org.jpedal.onWhite");
        if (white != null) {
            onWhite = Boolean.parseBoolean(white.trim());
        }
    }
}
