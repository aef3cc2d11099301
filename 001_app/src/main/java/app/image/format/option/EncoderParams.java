/*
 * Option hooks for encoders whose defaults do nothing: setting is ignored, lookups give a fixed
 * string for any key or index, and isSupported reports false.
 */
package app.image.format.option;

public interface EncoderParams {
    default void setOption(String key, String value) {

    }

    default String getOption(String key) {
        return "";
    }

    default String getOptionByIndex(int optionIndex) {
        return "";
    }

    default boolean isSupported() {
        return false;
    }
}
