/*
 * Builds PDF functions of types 0, 2, 3 and 4 from dictionaries under a page's /Properties
 * resources through AbstractImageWriter.createFunction and checks what map returns. Each function
 * is either inline or an object from 4 onward, reached as /F0, /F1 and so on; one source is
 * reused, and each read reopens the document into it.
 */
package org.jpedal.g;

import static org.jpedal.color.TestPdf.key;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import app.image.AbstractImageWriter;
import org.jpedal.codec.FontSource;
import org.jpedal.color.ColorMapping;
import org.jpedal.color.TestPdf;
import org.jpedal.pdf.objects.PdfObject;
import org.junit.jupiter.api.Test;

class FunctionTest {

    private final FontSource source = new FontSource();

    /** the functions /F0, /F1 ... of the page's /Properties resources, built by createFunction */
    private ColorMapping[] functions(final TestPdf pdf, final int count) {
        final PdfObject properties = pdf.resources(source).getDictionary(key("Properties"));
        final ColorMapping[] result = new ColorMapping[count];
        for (int i = 0; i < count; i++) {
            result[i] = AbstractImageWriter.createFunction(properties.getDictionary(key("F" + i)), source);
        }
        return result;
    }

    private static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void sampledExponentialAndStitchingFunctions() {
        final ColorMapping[] f = functions(new TestPdf("<< /Properties << /F0 4 0 R /F1 5 0 R"
                + " /F2 << /FunctionType 2 /Domain [0 1] /C0 [0 1] /C1 [1 0] /N 2 >>"
                + " /F3 << /FunctionType 3 /Domain [0 2] /Bounds [1] /Encode [0 1 1 0]"
                + " /Functions [<< /FunctionType 2 /Domain [0 1] /N 1 >> 6 0 R] >> >> >>")
                // one input, 3 samples of two 8-bit outputs
                .stream("/FunctionType 0 /Domain [0 1] /Range [0 1 0 1] /Size [3] /BitsPerSample 8",
                        new byte[]{0, (byte) 255, (byte) 255, 0, 0, (byte) 255})
                // two inputs on a 2x2 grid of 4-bit samples, one output decoded to 0..10
                .stream("/FunctionType 0 /Domain [0 1 0 1] /Range [0 10] /Size [2 2] /BitsPerSample 4", new byte[]{0x0F, (byte) 0xF0})
                .object("<< /FunctionType 2 /Domain [0 1] /C0 [10] /C1 [20] /N 1 >>"), 4);

        // The samples (0,255), (255,0) and (0,255) span the domain 0..1, so input 0 gives the
        // first sample divided by 255.
        assertArrayEquals(new float[]{0, 1}, f[0].map(new float[]{0}), 1e-4f);
        // 0.75 falls at sample position 1.5, halfway between (1,0) and (0,1).
        assertArrayEquals(new float[]{0.5f, 0.5f}, f[0].map(new float[]{0.75f}), 1e-4f);
        // inputs beyond the domain are clipped
        assertArrayEquals(new float[]{0, 1}, f[0].map(new float[]{1.5f}), 1e-4f);

        // The nibbles 0, 15, 15, 0 are read with the first input varying fastest, so (1,0) is
        // sample 1, 15, scaled onto 0..10 as 10.
        assertArrayEquals(new float[]{10}, f[1].map(new float[]{1, 0}), 1e-4f);
        // The midpoint averages 0, 15, 15 and 0 to 7.5, which is 5 on the 0..10 range.
        assertArrayEquals(new float[]{5}, f[1].map(new float[]{0.5f, 0.5f}), 1e-4f);

        // With N 2, 0.5 squared is 0.25, which sits a quarter of the way from C0 to C1 in each
        // output.
        assertArrayEquals(new float[]{0.25f, 0.75f}, f[2].map(new float[]{0.5f}), 1e-4f);

        // 0.5 lies in the first part, whose sub-function with default C0 0 and C1 1 returns it
        // unchanged.
        assertArrayEquals(new float[]{0.5f}, f[3].map(new float[]{0.5f}), 1e-4f);
        // second part, encoded backwards onto the sub-function's domain
        assertArrayEquals(new float[]{17.5f}, f[3].map(new float[]{1.25f}), 1e-4f);
    }

    @Test
    void postScriptCalculator() {
        final ColorMapping[] f = functions(new TestPdf("<< /Properties << /F0 4 0 R /F1 5 0 R >> >>")
                .stream("/FunctionType 4 /Domain [0 1 0 1] /Range [0 1 0 1 0 1]",
                        bytes("{ % a b\n 2 copy gt { exch } if dup sqrt 3 -1 roll }"))
                .stream("/FunctionType 4 /Domain [-10 10] /Range [-100 5 -100 100 -100 100 -100 100]",
                        bytes("{ dup 0 lt { abs 1 } { 2 idiv 0 } ifelse 90 sin 2 index 4 add 2 mod } ")), 2);

        // The stack goes a b, then smaller then larger after the compare and exch, then sqrt of
        // the larger pushed, then rolled so the larger comes first; so both orders of input give
        // 0.9, sqrt 0.9, 0.25.
        assertArrayEquals(new float[]{0.9f, 0.948683f, 0.25f}, f[0].map(new float[]{0.9f, 0.25f}), 1e-4f);
        assertArrayEquals(new float[]{0.9f, 0.948683f, 0.25f}, f[0].map(new float[]{0.25f, 0.9f}), 1e-4f);
        // -7 takes the first branch, its 7 clipped by the range to 5; 7 takes the second
        assertArrayEquals(new float[]{5, 1, 1, 1}, f[1].map(new float[]{-7}), 1e-4f);
        // 7 idiv 2 gives 3 and the flag 0; 90 sin gives 1; then 3 + 4 = 7, and 7 mod 2 gives 1.
        assertArrayEquals(new float[]{3, 0, 1, 1}, f[1].map(new float[]{7}), 1e-4f);
    }
}
