/*
 * Holds no state; the three constructor arguments are not stored.
 */
package app.image.codec2;

final class Settings {

    Settings(int paramA, int paramB, int paramC) {
    }

}
