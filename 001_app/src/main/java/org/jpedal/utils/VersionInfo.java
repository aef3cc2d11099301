package org.jpedal.utils;

/**
 * The version of this build: numbers only, separated by dots, as the update check compares it
 * part by part.
 */
public final class VersionInfo {

    /**
     * Keep this to digits and dots, such as 1.0 or 2.10.3.
     */
    public static final String VERSION = "1.0";

    private VersionInfo() {
    }
}
