package app.sound.synth;

/**
 * Speed the encoder runs at.
 */
enum EncodeSpeed {
    /**
     * Declaration order fixes ordinal(): BEST 0, GOOD 1, REALTIME 2.
     */
    BEST, GOOD, REALTIME
}
