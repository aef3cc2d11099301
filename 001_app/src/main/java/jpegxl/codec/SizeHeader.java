/*
 * Holds a size and divisor: a set leading bool reads the 32/16/24 selector set plus a divisor of 1
 * to 16, otherwise divisor stays 0.
 */
package jpegxl.codec;

import java.io.IOException;

final class SizeHeader {
    final int size;
    final int divisor;
    private boolean allDefault = false;

    SizeHeader() {
        size = 8;
        divisor = 0;
    }

    SizeHeader(ImageShower f) throws IOException {
        this.allDefault = f.readBool();
        if (this.allDefault) {
            size = f.readU32(32, 0, 16, 0, 24, 0, 1, 6);
            divisor = 1 + f.readBits(4);
            return;
        }
        size = f.readU32(8, 0, 10, 0, 12, 0, 1, 6);
        divisor = 0;
    }
}
