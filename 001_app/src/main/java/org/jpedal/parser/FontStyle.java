package org.jpedal.parser;

/** Describes the weight and slant of a font. */
public enum FontStyle {
    Regular("r"), Bold("b"), Italic("i"), BoldItalic("bi");
    
    /** Internal code for style (r/b/i/bi). */
    FontStyle(String tag){
    }
}
