/*
 * Removes marker-delimited sequences from a string and keeps only the text that follows each
 * sequence.
 */
package org.jpedal.strings;

import java.util.StringTokenizer;

import org.jpedal.model.MarkupConstants;

public final class StringCleaner {
    private static final String separator = MarkupConstants.MARKER;
    static {
       // fails early if the marker is empty
       separator.charAt(0);
    }

    /**
     * Returns null for null input, and the same instance when the input contains no marker.
     */
    public static String unwrapMarkers(final String content) {

        if(content==null){
            return null;
        }else if (!content.contains(separator)) {
            return content;
        }

        // Delimiters are returned as tokens, so marker characters can be recognised in the token
        // stream.
        final StringTokenizer tokens = new StringTokenizer(content, separator,true);

        final StringBuilder ret = new StringBuilder();

        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();

            if (separator.equals(token)) {
                // skip the four marker tokens and keep the text that follows them
                tokens.nextToken();
                tokens.nextToken();
                tokens.nextToken();
                tokens.nextToken();
                token = tokens.nextToken();
                ret.append(token);
            } else {
                ret.append(token);
            }
        }


        return ret.toString();
    }
}
