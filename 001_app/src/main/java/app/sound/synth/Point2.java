/*
 * Mutable pair of integer coordinates x and y, both starting at 0.
 */
package app.sound.synth;

final class Point2 {
    int x;
    int y;
}
