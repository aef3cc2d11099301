package org.jpedal.diagnostics;

import org.jpedal.utils.ErrorLog;

/**
 * Checks made while large structures are built: warns once when the heap runs low.
 */
public final class Diagnostics {

    private static boolean warned;

    private Diagnostics() {
    }

    public static void check() {
        final Runtime runtime = Runtime.getRuntime();
        // Heap not yet reserved plus the free part of what is reserved.
        final long free = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        // Below a twentieth of the maximum. warned is never cleared, so this warns once per run.
        if (!warned && free < runtime.maxMemory() / 20) {
            warned = true;
            // Bytes to megabytes: 52428800 >> 20 is 50.
            ErrorLog.warn("[PDF] Memory is running low: " + (free >> 20) + " MB free");
        }
    }
}
