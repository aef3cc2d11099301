package org.jpedal.config;

/**
 * Settings of the image pipeline shared by every decoder.
 */
public final class Settings {

    /** images are shown over white, so transparent samples blend to white when they are reduced */
    public static boolean onWhite = true;

    /** the viewer's display mode; 5 and 6 show images as they were decoded */
    public static int viewerMode;

    /** the weights averaged when an image is reduced: a 3 x 3 smoothing kernel */
    private static final double[][] KERNEL = {{1 / 16d, 2 / 16d, 1 / 16d}, {2 / 16d, 4 / 16d, 2 / 16d}, {1 / 16d, 2 / 16d, 1 / 16d}};

    /**
     * Only static members, so there are no instances.
     */
    private Settings() {
    }

    /**
     * Returns the shared array itself; writing into it changes the kernel for every decoder. The
     * weights sum to 16/16 = 1, so smoothing keeps brightness.
     */
    public static double[][] getKernel() {
        return KERNEL;
    }

    /** Called with null by the decoder: nothing is read, and the defaults above stand. */
    public static void configure(final Object config) {
    }
}
