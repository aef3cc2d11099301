/*
 * Writes a BufferedImage as a tree of boxes and offers small integer helpers for clamping and
 * base-2 logarithms. It also sets the fill or stroke colour of a TextMatrix from a ContentParser's
 * operands. Float operands are reversed before use, and the resulting colour-space id is recorded
 * on the StreamViewer. None of the static methods share state; the state field belongs only to the
 * EncoderParams getter.
 */
package app.image.codec2;

import image.decode.ByteStore;
import app.image.format.option.EncoderParams;
import app.tiff.TiffFile;
import org.jpedal.color.DeviceCMYKColorSpace;
import org.jpedal.objects.TextMatrix;
import org.jpedal.parser.ContentParser;
import org.jpedal.parser.StreamViewer;

import java.awt.image.BufferedImage;

public class BmpSettings implements EncoderParams {

	/**
	 * No method of this class assigns state, so getState returns the initial -1.
	 */
	private int state = -1;

	public static void encodeImage(final BufferedImage image, final ByteStore out, final TiffFile tiffFile) {
		// auxData is set before addImage, and the box tree is written to out only after the image
		// has been added.
		final ImageItemWriter writer = new ImageItemWriter();
		writer.auxData = tiffFile;
		writer.addImage(image);
		writer.boxTree.writeTo(out);
	}

	public int getState() {
		return state;
	}

	static int clampRange(final int lo, final int hi, final int v) {
		// If v is below lo the result is lo, otherwise it is capped at hi; with lo=0 and hi=255,
		// -5 gives 0 and 300 gives 255.
		return (v < lo) ? lo : Math.min(v, hi);
	}

	static int clampBits(final int value, final int bits) {
		// Clamps into 0..2^bits-1; with bits=8, 300 gives 255 and -3 gives 0.
		return Math.max(0, Math.min(value, (1 << bits) - 1));
	}

	static int floorLog2(int v) {
		// Narrows the remaining bits by 16, 8, 4 and 2, adding each shift to the result. For
		// v=1000 the 8-bit step leaves 3 (result 8), and the final 3>>>1 adds 1, giving 9. Both 0
		// and 1 return 0.
		int result = 0;
		// A mask test instead of a comparison lets negative values take the 16-bit step too, so
		// any negative input returns 31.
		if ((v & 0xFFFF0000) != 0) {
			v >>>= 16;
			result = 16;
		}
		if (v > 0xFF) {
			v >>>= 8;
			result += 8;
		}
		if (v > 0x0f) {
			v >>>= 4;
			result += 4;
		}
		if (v > 0x03) {
			v >>>= 2;
			result += 2;
		}
		result += v >>> 1;
		return result;
	}

	// Stores the parser's values into the f or e data of the matrix; float values are stored in reverse order
	public static void applyReversedValues(final boolean useF, final TextMatrix matrix, final ContentParser parser, final StreamViewer out) {
		if (useF) {
			final int coordKindF = matrix.fillColor.getId();
			// When the fill colour-space id equals this constant, the operands are read as strings
			// and passed unchanged; any other id takes the float path.
			if (coordKindF == 1146450818) {
				final String[] coordloadF = parser.getStrings();
				matrix.fillColor.setColor(coordloadF);
			} else {
				final float[] coordloadF = parser.getFloatArray();
				final int sizeF = coordloadF.length;

				// copy array from end to start
				final float[] readerF = new float[sizeF];
				for (int ii = 0; ii < sizeF; ii++) {
					// Operands [a, b, c] become [c, b, a].
					readerF[sizeF - ii - 1] = coordloadF[ii];
				}
				matrix.fillColor.setColor(readerF);
			}
			// The id is read again after setColor, so the recorded value reflects the colour space
			// as it stands after the update.
			out.storeValue(1, matrix.fillColor.getId(), "x");
		} else {
			final int coordKind = matrix.strokeColor.getId();
			// Same split as the fill branch: the constant id takes string operands, others take
			// reversed floats.
			if (coordKind == 1146450818) {
				final String[] coordload = parser.getStrings();
				matrix.strokeColor.setColor(coordload);
			} else {
				final float[] coordload = parser.getFloatArray();
				final int size = coordload.length;
				// copy array from end to start
				final float[] reader = new float[size];
				for (int i = 0; i < size; i++) {
					reader[size - i - 1] = coordload[i];
				}
				matrix.strokeColor.setColor(reader);
			}
			out.storeValue(1, matrix.strokeColor.getId(), "x");
		}

	}

	// k and K: a DeviceCMYK colour from the operands, which the parser holds last first
	public static void setCMYK(final boolean isFill, final TextMatrix matrix, final ContentParser parser, final StreamViewer out) {
		final float[] operands = parser.getFloatArray();
		final int size = operands.length;
		final float[] values = new float[size];
		for (int i = 0; i < size; i++) {
			// Reverses the operands, so parser values [k, y, m, c] are passed as [c, m, y, k].
			values[size - i - 1] = operands[i];
		}
		// A new colour space is built on every call and replaces the matrix's fill or stroke space
		// instead of updating the existing one.
		final DeviceCMYKColorSpace colorSpace = new DeviceCMYKColorSpace();
		colorSpace.setColor(values);
		out.storeValue(1, colorSpace.getId(), "x");
		if (isFill) {
			matrix.fillColor = colorSpace;
		} else {
			matrix.strokeColor = colorSpace;
		}
	}
}
