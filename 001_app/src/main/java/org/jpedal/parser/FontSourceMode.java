/*
 * Lists the two font source modes, SERVER and MIXED.
 */
package org.jpedal.parser;

public enum FontSourceMode {

    SERVER,
    MIXED
}
