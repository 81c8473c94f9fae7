/*
 * Reads and writes big-endian short, int and long values at an offset in a plain byte array, most
 * significant byte first. Each read combines single bytes with shifts and masks, and each write
 * stores single bytes cut out by shifts. No method checks bounds, so an offset too close to the
 * end throws ArrayIndexOutOfBoundsException.
 */
package io.renvaza.qrpc;

public class ByteBufUtils {

    public static short getShort(byte[] buf, int off) {
        // The first byte is left unmasked, so its sign carries into the result; bytes 0xFF, 0xFE
        // give (short) -2.
        return (short) (buf[off] << 8
                | (buf[off + 1] & 0xFF));
    }

    public static int getInt(byte[] buf, int off) {
        return buf[off] << 24
                | (buf[off + 1] & 0xFF) << 16
                | (buf[off + 2] & 0xFF) << 8
                | (buf[off + 3] & 0xFF);
    }

    public static long getLong(byte[] buf, int off) {
        // Every byte is masked before the shift, because an unmasked negative byte would
        // sign-extend and set all higher bits of the long.
        return ((long) buf[off] & 0xFFL) << 56
                | ((long) buf[off + 1] & 0xFFL) << 48
                | ((long) buf[off + 2] & 0xFFL) << 40
                | ((long) buf[off + 3] & 0xFFL) << 32
                | ((long) buf[off + 4] & 0xFFL) << 24
                | ((long) buf[off + 5] & 0xFFL) << 16
                | ((long) buf[off + 6] & 0xFFL) << 8
                | ((long) buf[off + 7] & 0xFFL);
    }

    public static void putShort(byte[] buf, int off, short v) {
        // The byte cast keeps only the low 8 bits, so the sign of the shift doesn't matter.
        buf[off] = (byte) (v >> 8);
        buf[off + 1] = (byte) v;
    }

    public static void putInt(byte[] buf, int off, int v) {
        buf[off] = (byte) (v >> 24);
        buf[off + 1] = (byte) (v >> 16);
        buf[off + 2] = (byte) (v >> 8);
        buf[off + 3] = (byte) v;
    }

    public static void putLong(byte[] buf, int off, long v) {
        buf[off] = (byte) (v >> 56);
        buf[off + 1] = (byte) (v >> 48);
        buf[off + 2] = (byte) (v >> 40);
        buf[off + 3] = (byte) (v >> 32);
        buf[off + 4] = (byte) (v >> 24);
        buf[off + 5] = (byte) (v >> 16);
        buf[off + 6] = (byte) (v >> 8);
        buf[off + 7] = (byte) v;
    }
}
