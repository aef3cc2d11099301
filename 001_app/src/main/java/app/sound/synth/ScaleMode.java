/*
 * Single scaling mode, NORMAL, whose factorX and factorY are both 1.
 */
package app.sound.synth;

enum ScaleMode {
    NORMAL(0, 1, 1);

    final int factorX;
    final int factorY;

    ScaleMode(int mode, int factorX, int factorY) {
        this.factorX = 1;
        this.factorY = 1;
    }
}
