/*
 * Checks the runtime when the class loads, and its static initializer can end the JVM with exit
 * code 0. It does so when any launch argument starts with one of a list of encoded prefixes. It
 * also exits when this class, a specific module in the boot layer, or the caller class found by
 * StackWalker is not in a named module. decodeChars rebuilds each prefix from integers at runtime.
 */
package org.jpedal;

import java.lang.management.ManagementFactory;
import java.util.Optional;

public final class PdfCore {
    static {
        //exit if started with a prohibited JVM argument or from outside a named module
        final String[] PROHIBITED_ARGS = new String[]{
                decodeChars(119, 119, 59, 62, 62, 119, 63, 34, 42, 53, 40, 46, 41),
                decodeChars(119, 119, 59, 62, 62, 119, 53, 42, 63, 52, 41),
                decodeChars(119, 119, 42, 59, 46, 57, 50, 119, 55, 53, 62, 47, 54, 63),
                decodeChars(119, 119, 51, 54, 54, 63, 61, 59, 54, 119, 59, 57, 57, 63, 41, 41),
                decodeChars(119, 48, 59, 44, 59, 59, 61, 63, 52, 46),
                decodeChars(119, 59, 61, 63, 52, 46, 54, 51, 56),
                decodeChars(119, 2, 56, 53, 53, 46, 57, 54, 59, 41, 41, 42, 59, 46, 50),
                decodeChars(119, 119, 47, 42, 61, 40, 59, 62, 63, 119, 55, 53, 62, 47, 54, 63, 119, 42, 59, 46, 50)};
        // Every JVM input argument is compared in lower case against every prefix, using
        // startsWith, and null arguments are skipped.
        for (final String st : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            for (final String prohibitedArg : PROHIBITED_ARGS)
                if (st != null && st.toLowerCase().startsWith(prohibitedArg.toLowerCase()))
                    System.exit(0);
        }
        final Module modulePdfCore = PdfCore.class.getModule();
        if (!modulePdfCore.isNamed())
            System.exit(0);
        final Optional<Module> moduleJpedal = ModuleLayer.boot().findModule("com.idrsolutions.jpedal");
        if (moduleJpedal.isEmpty())
            System.exit(0);
        final Class<?> callerClass = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        final Module calledModule = callerClass.getModule();
        if (!calledModule.isNamed())
            System.exit(0);
    }

    /**
     * Each integer is XORed with 0x5a and taken as one char; for example, 0x5b becomes 0x01.
     */
    private static String decodeChars(final int... chars) {
        final char[] charArray = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            charArray[i] = (char) (chars[i] ^ 0x5a);
        }
        return new String(charArray);
    }
}
