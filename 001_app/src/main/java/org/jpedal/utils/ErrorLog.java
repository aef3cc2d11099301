package org.jpedal.utils;

/**
 * The one static logger of the library and the GUI: every message goes to standard error.
 */
public final class ErrorLog {

    private ErrorLog() {
    }

    public static void log(final String message) {
        System.err.println(message);
    }

    /**
     * With a null exception only the message is printed.
     */
    public static void log(final Throwable e, final String message) {
        System.err.println(message);
        if (e != null) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * This and the methods below print exactly as log does; only their names differ.
     */
    public static void logException(final Throwable e, final String message) {
        log(e, message);
    }

    public static void logError(final String message) {
        log(message);
    }

    public static void logMessage(final String message) {
        log(message);
    }

    public static void writeLog(final String message) {
        log(message);
    }

    public static void add(final String message) {
        log(message);
    }

    public static void warn(final String message) {
        log(message);
    }

    /** The source object names who warns; it is not printed. */
    public static void warn(final Object source, final String message) {
        log(message);
    }
}
