/*
 * Codes binary decisions with the MQ arithmetic coder into a fixed byte buffer. reset must run
 * first; encodeBit is then called once per decision, and flush writes the last bytes and returns a
 * copy of the output. encodeBit narrows range and low, and renormalize doubles both until range is
 * back at or above 0x8000, calling byteOut each time bitCount reaches zero. byteOut holds one byte
 * back in bufferByte so that a carry out of low can still be added to it before it is written.
 */
package app.jpeg2000.block;

import java.util.Arrays;

/**
 * 二進制算術編碼的編碼器 (MQ 編碼器)
 * <p>
 * Encoder of binary arithmetic coding (MQ encoder)
 */
public final class ArithmeticEncoder {

    /**
     * State index per context, read straight into MqStateTable; the MPS symbol for the same
     * context is kept apart in mpsStates.
     */
    private final byte[] contexts = new byte[19];
    private final int[] mpsStates = new int[19];

    private final byte[] buffer = new byte[4096];
    private int bufferPos;

    private int low;
    private int range;

    private int bufferByte;
    private int bitCount;

    /**
     * Reset the arithmetic encoder / 重置算術編碼器
     */
    public final void reset() {
        // Before this runs, range and bitCount are 0.
        this.range = 0x8000;
        this.low = 0;
        this.bitCount = 12;
        this.bufferByte = 0;

        Arrays.fill(this.buffer, (byte) 0);
        this.bufferPos = 0;

        Arrays.fill(this.contexts, (byte) 0);  // Reset all context states / 重置所有上下文狀態
        Arrays.fill(this.mpsStates, 0);        // Reset MPS values / 重置 MPS 值

        // Initialize special context states
        // 初始化特殊上下文狀態
        this.contexts[0] = 4;
        this.contexts[18] = 46;
        this.contexts[17] = 3;
    }

    /**
     * 編碼1bit數據
     *
     * @param cx 上下文
     * @param d 要編碼的1bit
     */
    public final void encodeBit(final int cx, final int d) {
        final int i = contexts[cx];
        final int qe = MqStateTable.qeValues[i];

        // With a qe of 0x3000 and range 0x8000, an MPS leaves range 0x5000. That is below 0x8000
        // but not below qe, so low gains 0x3000, the state follows nextMps, and one renormalize
        // shift brings range to 0xA000.
        if (d == this.mpsStates[cx]) {
            this.range -= qe;
            if (this.range < 0x8000) {
                if (this.range < qe) {
                    this.range = qe;
                } else {
                    this.low += qe;
                }
                this.contexts[cx] = MqStateTable.nextMps[i];
                renormalize();
            } else {
                this.low += qe;
            }
        } else {
            this.range -= qe;
            if (this.range >= qe) {
                this.range = qe;
            } else {
                this.low += qe;
            }
            if (MqStateTable.switchMps[i] == 1) {
                this.mpsStates[cx] = 1 - this.mpsStates[cx];
            }
            this.contexts[cx] = MqStateTable.nextLps[i];
            renormalize();
        }
    }

    /**
     * 重正化
     */
    private void renormalize() {
        do {
            this.range <<= 1;
            this.low <<= 1;
            this.bitCount--;

            if (this.bitCount == 0) {
                byteOut();
            }
        } while (this.range < 0x8000);
    }

    /**
     * 寫出1個 byte
     */
    private void byteOut() {
        // After a 0xff byte only 7 bits are taken, so the next byte's top bit is 0 and no carry
        // can reach the 0xff.
        if (this.bufferByte == 0xff) {
            writeByte(this.bufferByte);
            this.bufferByte = (this.low >> 20) & 0xff;
            this.low &= 0xfffff;
            this.bitCount = 7;
        } else {
            // Bit 27 of low is a carry into the held byte. If that carry makes it 0xff, the carry
            // bit is cleared and the 7-bit case is used for the next byte.
            if (this.low >= 0x8000000) {
                this.bufferByte++;
                if (this.bufferByte == 0xff) {
                    this.low &= 0x7ffffff;
                    writeByte(this.bufferByte);
                    this.bufferByte = (this.low >> 20) & 0xff;
                    this.low &= 0xfffff;
                    this.bitCount = 7;
                    return;
                }
            }
            writeByte(this.bufferByte);
            this.bufferByte = (this.low >> 19) & 0xff;
            this.low &= 0x7ffff;
            this.bitCount = 8;
        }
    }

    /**
     * 寫入1個byte資料
     */
    private void writeByte(final int data) {
        this.buffer[this.bufferPos++] = (byte) data;
    }

    /**
     * 將緩沖區內容刷新到輸出並完成編碼
     */
    public final byte[] flush() {
        int tempLow = this.low + this.range;
        this.low |= 0xffff;
        if (this.low >= tempLow) {
            this.low -= 0x8000;
        }
        this.low <<= this.bitCount;
        byteOut();

        this.low <<= this.bitCount;
        byteOut();
        if (this.bufferByte != 0xff) {
            writeByte(this.bufferByte);
        }

        // buffer[0] holds the byte bufferByte started from, pushed out by the first byteOut before
        // any coded bits, so the copy skips it.
        final int length = this.bufferPos - 1;
        final byte[] result = new byte[length];
        System.arraycopy(this.buffer, 1, result, 0, length);
        return result;
    }

}
