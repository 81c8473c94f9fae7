package io.renvaza.qrpc;

public class VarInt64 {
	private final long mValue;
	private final int mLength;

	public final long longValue() { return mValue; }
	public final int length() { return mLength; }

	public VarInt64(final long value) {
		mValue = value;
		
		int len = 1;
		// -(value+1) maps negatives onto 0 and up without overflow, even for Long.MIN_VALUE; -1
		// becomes 0 with the sign bit 0x40 set.
		long v = value < 0 ? -(value+1) : value;
		// The first byte holds 6 magnitude bits and each later byte holds 7.
		v >>>= 6;
		while (v != 0) {
			len++;
			v >>>= 7;
		}
		mLength = len;
	}

	public VarInt64(byte[] buf) {
		this(buf, 0, buf.length);
	}

	/**
	 * Parses a signed varint
	 * @param buf the byte array to parse
	 * @param off offset at which to start parsing
	 * @param len maximum number of bytes to parse
	 */
	public VarInt64(byte[] buf, int off, int len){
		int len0 = 1;
		int shift = 0;
		long v = 0;
		boolean s = false;

 		// At most 10 bytes are read (6+9*7 bits). If none ends the value, NumberFormatException is
 		// thrown.
 		for (int i = off, p = Math.min(buf.length, off + Math.min(len, 10)); i < p; i++) {
			// The cast comes before the shift so shifts of 32 or more keep their bits.
			v += (long)(buf[i] & (shift == 0 ? 0x3f : 0x7f)) << shift;
			// only the first byte carries the sign bit
			if (shift == 0) s = (buf[i] & 0x40) != 0;
			if (buf[i] >= 0) {
				mValue = s ? -(v+1) : v;
				mLength = len0;
				return;
			}
			len0++;
			shift += shift == 0 ? 6 : 7;
		}
		throw new NumberFormatException();
	}

	/**
	 * Encodes the integer in a byte array
	 * @param buf The array in which to save the encoded int
	 * @param off The offset in the array at which to start encoding the int
	 */
	public final void dump(byte[] buf, final int off) {
		long v = mValue;
		if (mValue < 0) {
			v = -(v+1);
			buf[off] = (byte)((v & 0x3f) | 0x40);
		} else {
			buf[off] = (byte)(v & 0x3f);
		}
		// buf must have mLength bytes free from off.
		if (mLength > 1) {
			v >>>= 6;
			buf[off] |= 0x80;
			int i;
			for (i = 1; i < mLength-1; i++) {
				buf[off+i] = (byte)((v & 0x7f) | 0x80);
				v >>>= 7;
			}
			buf[off+i] = (byte)(v & 0x7f);
		}
	}
}
