/*
 * Adaptive binary arithmetic coder with a 9-bit range that also writes raw bit fields into the
 * same byte stream. Raw fields from encodeBits, encodeGamma and encodeSigned go straight to
 * pushBit. encodeContext, encodeBypass and encodeTree work on low and range, and reach pushBit
 * through emit. pushBit packs bits most significant first into bytes and inserts escape bytes.
 * setContexts must precede encodeContext, and reset or restart must set range before arithmetic
 * coding starts.
 */
package app.image.codec2;

import image.decode.ByteStore;

final class RangeEncoder
{
    private static final int RANGE_LPS[] = {
            128,176,208,240, 128,167,197,227, 128,158,187,216, 123,150,178,205,
            116,142,169,195, 111,135,160,185, 105,128,152,175, 100,122,144,166,
            95,116,137,158, 90,110,130,150, 85,104,123,142, 81,99,117,135,
            77,94,111,128, 73,89,105,122, 69,85,100,116, 66,80,95,110,
            62,76,90,104, 59,72,86,99, 56,69,81,94, 53,65,77,89,
            51,62,73,85, 48,59,69,80, 46,56,66,76, 43,53,63,72,
            41,50,59,69, 39,48,56,65, 37,45,54,62, 35,43,51,59,
            33,41,48,56, 32,39,46,53, 30,37,43,50, 29,35,41,48,
            27,33,39,45, 26,31,37,43, 24,30,35,41, 23,28,33,39,
            22,27,32,37, 21,26,30,35, 20,24,29,33, 19,23,27,31,
            18,22,26,30, 17,21,25,28, 16,20,23,27, 15,19,22,25,
            14,18,21,24, 14,17,20,23, 13,16,19,22, 12,15,18,21,
            12,14,17,20, 11,14,16,19, 11,13,15,18, 10,12,15,17,
            10,12,14,16, 9,11,13,15, 9,11,12,14, 8,10,12,14,
            8,9,11,13, 7,9,11,12, 7,9,10,12, 7,8,10,11,
            6,8,9,11, 6,7,9,10, 6,7,8,9, 2,2,2,2
    };

    private static final byte NEXT_MPS[] = {
            1,2,3,4,5,6,7,8,9,10,
            11,12,13,14,15,16,17,18,19,20,
            21,22,23,24,25,26,27,28,29,30,
            31,32,33,34,35,36,37,38,39,40,
            41,42,43,44,45,46,47,48,49,50,
            51,52,53,54,55,56,57,58,59,60,
            61,62,62,63
    };

    private static final byte NEXT_LPS[] = {
            0,0,1,2,2,4,4,5,6,7,
            8,9,9,11,11,12,13,13,15,15,
            16,16,18,18,19,19,21,21,22,22,
            23,24,24,25,26,26,27,27,28,29,
            29,30,30,30,31,32,32,33,33,33,
            34,34,35,35,35,36,36,36,37,37,
            37,38,38,63
    };

    /**
     * normalize keeps range at 256 or more, and encodeContext never raises it above the 510 set by
     * reset. pending counts bits already decided in position whose value depends on a later carry.
     */
    private int range;
    private int low;
    private int pending;
    private boolean started;
    private int currentByte;
    private int bitCount;
    private ByteStore out;
    private Parameters contexts[];
    private int last1;
    private int last2;

    RangeEncoder()
    {
        out = new ByteStore();
        last1 = last2 = -1;
    }

    final void reset()
    {
        range = 510;
        low = 0;
    }

    final void encodeGamma(int value)
    {
        int i = 0;
        int j = 0;
        int k = 1;
        // The loop finds the prefix length i such that value lies in 2^i - 1 .. 2^(i+1) - 2. For
        // example, value 3 ends with i = 2 and j = 3, so the 5 bits 00100 are written; value 0
        // writes the single bit 1.
        while (value >= j + k)
        {
            j += k;
            k <<= 1;
            i++;
        }
        encodeBits((1 << i) | (value - j), 2 * i + 1);
    }

    final void encodeBits(int value, int count)
    {
        while (count > 0)
        {
            count--;
            // Bits go out most significant first, and only the low count bits of value are used.
            pushBit((value >> count) & 1);
        }
    }

    final void encodeSigned(int value)
    {
        // Zero maps to the single bit 1, a positive v to 2v - 1 and a negative v to -2v. For
        // example, 2 becomes gamma(3) and -2 becomes gamma(4).
        if (value == 0)
        {
            encodeBits(1, 1);
            return;
        }
        if (value > 0)
            encodeGamma(2 * value - 1);
        else
            encodeGamma(value * -2);
    }

    final void flush()
    {
        // The stop bit counts toward the current byte. For example, with bitCount 5 the stop bit
        // makes 6, and two zeros then complete the byte.
        encodeBits(1, 1);
        if (bitCount != 0)
            encodeBits(0, 8 - bitCount);
    }

    /**
     * Zero bits up to the byte boundary, after the end-of-slice flush has written the stop bit.
     */
    final void alignZero()
    {
        if (bitCount != 0)
            encodeBits(0, 8 - bitCount);
    }

    final void encodeBit(int bit)
    {
        pushBit(bit & 1);
    }

    final void setContexts(ContextModel model)
    {
        contexts = model.contexts;
    }

    final void encodeContext(int ctx, int bit)
    {
        Parameters param = contexts[ctx];
        // For range 256..511, range >> 6 is 4..7, so the index selects one of the four entries in
        // row bits. For example, state 7 with range 510 reads index 28 + 7 - 4 = 31.
        int rangeLps = RANGE_LPS[(param.bits << 2) + (range >> 6) - 4];
        range -= rangeLps;
        if (bit != param.mode)
        {
            low += range;
            range = rangeLps;
            // Only in state 0 does a less probable bit swap which value is treated as more
            // probable.
            if (param.bits == 0)
                param.mode = 1 - param.mode;
            param.bits = NEXT_LPS[param.bits];
        } else
        {
            param.bits = NEXT_MPS[param.bits];
        }
        normalize();
    }

    final void encodeBypass(int bit)
    {
        low <<= 1;
        if (bit == 1)
            low += range;
        // low is doubled for each bypass bit. The top band emits 1, the middle band is deferred
        // through pending, and the bottom band emits 0.
        if (low >= 1024)
        {
            emit(1);
            low -= 1024;
        } else if (low >= 512)
        {
            low -= 512;
            pending++;
        } else
        {
            emit(0);
        }
    }

    final void encodeTree(int value)
    {
        // A zero value only shrinks range by 2 and keeps coding. A nonzero value sets range to 2,
        // renormalizes, then writes bit 9 of low and two further bits whose lowest bit is forced
        // to 1.
        range -= 2;
        if (value == 0)
        {
            normalize();
            return;
        }
        low += range;
        range = 2;
        normalize();
        emit((low >> 9) & 1);
        encodeBits(((low >> 7) & 3) | 1, 2);
    }

    private void normalize()
    {
        // Each pass doubles range and low. A low below 256 emits 0, a low in 256..511 is deferred
        // as pending, and a higher low emits 1.
        while (range < 256)
        {
            if (low < 256)
                emit(0);
            else if (low < 512)
            {
                low &= 255;
                pending++;
            } else
            {
                low &= 511;
                emit(1);
            }
            range <<= 1;
            low <<= 1;
        }
    }

    private void emit(int bit)
    {
        // The very first emitted bit is not written. Pending bits are written as the complement of
        // the bit that resolves them.
        if (started)
            pushBit(bit);
        int opposite = 1 - bit;
        while (pending > 0)
        {
            pushBit(opposite);
            pending--;
        }
        started = true;
    }

    private void pushBit(int bit)
    {
        currentByte = (currentByte << 1) | bit;
        bitCount++;
        if (bitCount == 8)
        {
            // insert an escape byte after two zero bytes when the next byte is 0..3
            if (last1 == 0 && last2 == 0 && (currentByte & 3) == currentByte)
            {
                // Recording 3 as the last byte restarts the zero run, so one escape cannot trigger
                // another. For example, 00 00 01 becomes 00 00 03 01.
                last2 = last1;
                last1 = 3;
                out.writeByte((byte) 3);
            }
            out.writeByte((byte) currentByte);
            last2 = last1;
            last1 = currentByte;
            currentByte = 0;
            bitCount = 0;
        }
    }

    final void encodeUnary(int value, int maxCount)
    {
        // This is truncated unary: value 2 with maxCount 3 writes 1 1 0, while value 3 with
        // maxCount 3 writes 1 1 1 with no closing zero.
        for (int i = 0; i < value; i++)
            encodeBypass(1);

        if (value < maxCount)
            encodeBypass(0);
    }

    final void encodeBitsBypass(int value, int count)
    {
        while (count > 0)
        {
            count--;
            encodeBypass((value >> count) & 1);
        }
    }

    final void encodeZeros(int count)
    {
        // Zeros are written in chunks of at most 8 so each call stays within encodeBits' shift
        // range.
        while (count >= 8)
        {
            encodeBits(0, 8);
            count -= 8;
        }
        if (count > 0)
            encodeBits(0, count);
    }

    final byte[] getBytes()
    {
        return out.toByteArray();
    }

    final void restart()
    {
        // Drops the bytes written so far and the first-bit state, then resets range and low, so
        // the next slice starts on a fresh buffer.
        out = new ByteStore();
        started = false;
        reset();
    }

}
