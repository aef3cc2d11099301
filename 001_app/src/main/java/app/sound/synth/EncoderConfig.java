package app.sound.synth;

/**
 * Settings the encoder was started with.
 */
final class EncoderConfig {

    /**
     * Null until assigned, and nothing here gives it a default.
     */
    EncodeSpeed speed;
}
