/*
 * Holds one int value; BlockGrid keeps one instance per block.
 */
package app.image.codec2;

final class Block {
    int value;

    Block() {

    }
}
