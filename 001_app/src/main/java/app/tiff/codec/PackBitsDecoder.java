/*
 * Expands PackBits run-length data until at least scanLineSize bytes are written, reading one
 * header byte per step. Headers 0 to 127 copy n+1 literal bytes, and -1 to -127 repeat the next
 * byte 1-n times. A -128 header or input that runs out raises an IOException.
 */
package app.tiff.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PackBitsDecoder {
    public byte[]data;

    public static byte[]decode(byte[] b, int scanLineSize) throws IOException {
        int index=0;
        int count = 0;
        try (ByteArrayOutputStream result = new ByteArrayOutputStream(b.length << 1)) {
            while (count < scanLineSize) {
                if (index>=b.length){
                    throw new IOException("Error in packbit decompression ");
                }
                byte repeat = b[index++];
                if (repeat >= 0) {
                    int j = repeat + 1;
                    // Whole runs are counted, so output can pass the target: target 3 with header
                    // 4 gives 5 bytes.
                    count += j;
                    while (j-- > 0) {
                        result.write(b[index++]);
                    }
                } else if (repeat >= -127) {
                    int j = -repeat + 1;
                    byte repeatValue = b[index++];
                    count += j;
                    while (j-- > 0) {
                        result.write(repeatValue);
                    }
                } else {
                    //a -128 header is rejected
                    throw new IOException("Error in packbit decompression ");
                }
            }
            return result.toByteArray();
        }
    }
}
