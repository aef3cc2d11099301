/*
 * Result of a mode trial: mode bits, distortion and rate-distortion cost.
 */
package app.sound.synth;

final class ModeCandidate {
	int mode, bits;
	long distortion, rdCost;
}
