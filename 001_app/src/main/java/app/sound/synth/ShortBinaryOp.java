/*
 * A function taking two shorts and returning a short.
 */
package app.sound.synth;

interface ShortBinaryOp {
	short call(short a, short b);
}
