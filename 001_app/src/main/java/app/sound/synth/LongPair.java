/*
 * Mutable pair of long values, low and high, with no behaviour.
 */
package app.sound.synth;

final class LongPair {
	long low, high;
}
