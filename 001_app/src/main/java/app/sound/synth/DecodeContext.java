package app.sound.synth;

/**
 * The encoder's frame-wide state.
 */
final class DecodeContext {

    /**
     * Null until assigned, and nothing here gives it a default.
     */
    EncoderConfig config;
}
