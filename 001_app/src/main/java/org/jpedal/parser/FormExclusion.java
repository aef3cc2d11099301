/*
 * Selects which annotations AnnotationRenderer skips.
 */
package org.jpedal.parser;

enum FormExclusion {
    ExcludeNone, ExcludeForms, ExcludeAnnotations, ExcludeFormsAndAnnotations;

    public static FormExclusion fromName(final String s) {
        // Case-sensitive, and throws IllegalArgumentException for unknown names.
        return Enum.valueOf(FormExclusion.class, s);
    }

}
