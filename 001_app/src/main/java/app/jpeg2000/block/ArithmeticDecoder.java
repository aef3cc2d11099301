package app.jpeg2000.block;

/**
 * 二進制算術編碼的解碼器 (MQ 解碼器)
 * <p>
 * Decoder of binary arithmetic coding (MQ decoder)
 */
public final class ArithmeticDecoder {

    /** 存儲要解碼的數據的陣列 / Array to store data to be decoded */
    private final byte[] dataArray;

    /** 編碼數據的結束位置 / End position of the encoded data */
    private final int runLength;

    /** 陣列長度 / Length of the data array */
    private final int dataEnd;

    /** 讀取位置 / Current read position */
    private int cnt;

    /** 處理作爲 16-1 的高階位 / High 16 bits of the code register */
    private int chigh;

    /** 處理作爲 16-1 的下部位 / Low 16 bits of the code register */
    private int clow;

    /** 區間寄存器 / Interval register */
    private int range;

    /** 讀取下一個字節前剩餘的位數 / Bits left before the next byte is read */
    private int ctBits;

    /**
     * @param dataToDecode 待解碼的陣列
     * @param dataStart    not used, decoding starts at index 0
     * @param runLength    存儲存在於dataToDecode 的編碼數據的長度
     */
    public ArithmeticDecoder(final byte[] dataToDecode, final int dataStart, final int runLength) {
        // dataStart is ignored, and reading always begins at index 0. An empty array throws at
        // dataToDecode[0].
        this.dataArray = dataToDecode;
        this.dataEnd   = dataToDecode.length;

        this.cnt       = 0;
        this.runLength = runLength;
        // The first byte goes into chigh and byteIn adds the second to clow. Both halves then
        // shift left 7 bits, with the top of clow carried into chigh, and ctBits drops by the same
        // 7.
        this.chigh     = dataToDecode[0] & 0xff;
        this.clow      = 0;
        byteIn();

        this.chigh <<= 7;
        this.chigh  &= 0xffff;
        this.chigh  |= (this.clow >> 9) & 0x7f;

        this.clow <<= 7;
        this.clow  &= 0xffff;
        this.ctBits -= 7;
        this.range = 0x8000;
    }

    //==============================================================================================

    /**
     * This method will get the next byte from the input, and put it in the c register
     * 此方法將從輸入獲取下一個字節，並將它放入c寄存器
     * <p>
     * After a 0xff byte, a following byte above 0x8f is a marker and 0xff00 is fed in instead;
     * otherwise the following byte is read with only 7 bits.
     */
    private void byteIn() {
        final int runLength = this.runLength;

        // The cnt+1 bound stops a 0xff at the end of the array from being checked against a byte
        // that is not there.
        if (((this.cnt + 1) >= this.dataEnd) || ((this.dataArray[this.cnt] & 0xff) != 0xff)) {
            this.cnt++;

            // Past the end of the encoded data 0xff is fed in / 超出編碼數據後填入 0xff
            if (this.cnt < runLength) {
                final int result = (this.dataArray[this.cnt] & 0xff) << 8;
                this.clow += result;
            } else {
                this.clow += 0xff00;
            }

            this.ctBits = 8;

        } else {

            // A following byte above 0x8f is not consumed and cnt stays put. Every later call
            // therefore sees the same 0xff and feeds 0xff00 again.
            if ((this.dataArray[this.cnt + 1] & 0xff) > 0x8f) {
                this.clow += 0xff00;
                this.ctBits = 8;

            } else {
                this.cnt++;
                // After 0xff only 7 bits are read, so the byte is shifted by 9 instead of 8.
                this.clow     += (this.dataArray[this.cnt] & 0xff) << 9;
                this.ctBits = 7;
            }
        }

        // This carries any overflow into chigh so that clow stays within 16 bits.
        if (this.clow > 0xffff) {
            this.chigh += this.clow >> 16;
            this.clow  &= 0xffff;
        }
    }

    //==============================================================================================

    /**
     * 二進制算術解碼器
     *
     * @param contexts 上下文狀態陣列
     * @param cx 上下文
     * @return 解碼之後的1bit
     */
    public final int decodeBit(final byte[] contexts, final int cx) {
        // state index and MPS of the context / 上下文的狀態索引和 MPS
        int iCX_I = contexts[cx] >> 1;
        // A context byte packs the state index above bit 0 and the MPS in bit 0. For example, 5
        // gives index 2 with MPS 1.
        int iCX_MPS = contexts[cx] & 1;

        final int qeval_iCX_I = MqStateTable.qeValues[iCX_I];
        int d;

        this.range -= qeval_iCX_I;
        // When chigh is below qe, the value is in the lower subinterval, and the result depends on
        // how range compares with qe.
        if (this.chigh < qeval_iCX_I) {
            if (this.range >= qeval_iCX_I) {
                this.range = qeval_iCX_I;
                d = 1 ^ iCX_MPS;
                if (MqStateTable.switchMps[iCX_I] == 1) {
                    iCX_MPS = d;
                }
                iCX_I = MqStateTable.nextLps[iCX_I];
            } else {
                this.range = qeval_iCX_I;
                d = iCX_MPS;
                iCX_I = MqStateTable.nextMps[iCX_I];
            }
        } else {
            this.chigh         -= qeval_iCX_I;
            // When range keeps its top bit, no renormalization is needed and the context state is
            // not rewritten.
            if ((this.range & 0x8000) != 0) {
                return iCX_MPS;
            } else if (this.range < qeval_iCX_I) {
                d = 1 ^ iCX_MPS;
                if (MqStateTable.switchMps[iCX_I] == 1) {
                    iCX_MPS = d;
                }
                iCX_I = MqStateTable.nextLps[iCX_I];
            } else {
                d = iCX_MPS;
                iCX_I = MqStateTable.nextMps[iCX_I];
            }
        }

        // After updating the current state, a renormalization 更新當前狀態後，重整化

        do {
            // A new byte is pulled in only once all buffered bits have been shifted out.
            if (this.ctBits == 0) {
                byteIn();
            }

            this.range <<= 1;
            this.chigh <<= 1;
            this.chigh &= 0xffff;
            this.chigh |= (this.clow >> 15) & 1;

            this.clow <<= 1;
            this.clow &= 0xffff;

            this.ctBits--;
        } while ((this.range & 0x8000) == 0);

        // Store the new context state

        contexts[cx] = (byte) ((iCX_I << 1) | iCX_MPS);

        return d;
    }

}
