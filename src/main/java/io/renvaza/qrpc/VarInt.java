/*
 * Non-negative int in base-128 form: seven bits per byte, lowest group first, with the high bit
 * set on every byte except the last. One constructor measures a value for writing, another parses
 * bytes, and dump writes the encoding.
 */
package io.renvaza.qrpc;

public class VarInt {

    private final int mValue;
    private final int mLength;

    public final int intValue() {
        return mValue;
    }

    public final int length() {
        return mLength;
    }

    public VarInt(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("value < 0");
        }

        mValue = value;

        int length = 1;
        // Counts the 7-bit groups; for example, 300 needs 2 bytes (0xAC 0x02).
        while (value > 0x7F) {
            ++length;
            value >>>= 7;
        }

        mLength = length;
    }

    public VarInt(byte[] buf) {
        this(buf, 0, buf.length);
    }

    public VarInt(byte[] buf, int off, int len) {
        int value = 0;
        int length = 1;
        // Reads at most 5 bytes, which is enough for 32 bits.
        int last = off + (len > 5 ? 5 : len);
        for (int i = off, shift = 0; i < last; ++i, ++length, shift += 7) {
            value = value + ((buf[i] & 0x7F) << shift);
            if (buf[i] >= 0) {
                // A fifth byte whose high bits overflow int makes the value negative, and it is
                // rejected.
                if (value < 0) {
                    break;
                }
                mValue = value;
                mLength = length;
                return;
            }
        }

        // Reached when the input ends before a byte with a clear high bit, or on overflow.
        throw new NumberFormatException();
    }

    public final void dump(byte[] buffer, int offset, int length) {
        if (length < mLength) {
            throw new IllegalArgumentException();
        }

        int value = mValue;
        for (int i = 0; i < mLength - 1; ++i, ++offset) {
            buffer[offset] = (byte) ((value & 0x7F) | 0x80);
            value >>>= 7;
        }

        buffer[offset] = (byte) (value & 0x7F);
    }

}
