/*
 * Names three search patterns: DIAMOND, NSTEP and HEX.
 */
package app.sound.synth;

public enum SearchPattern {
    DIAMOND,
    NSTEP,
    HEX;

}
