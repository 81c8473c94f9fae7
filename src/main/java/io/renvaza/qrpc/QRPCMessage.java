/*
 * Lays out one protocol message in a byte array: a fixed part at known offsets, starting with a
 * one-byte type, followed by an area of keyed, variable-length fields. A message runs in one of
 * three modes: a sending message owns a fresh array and appends with sequential puts; a received
 * message wraps a caller's array and reads it with bounds-checked offset getters; a message
 * without an array holds its values until dumpToBuffer adopts a target slice and writes them.
 * FieldList assigns fixed offsets, while VarFieldList declares the variable area's schema with
 * keys built from a depth and an index. Variable fields sit in a TreeMap, so they are written in
 * ascending key order, and on receipt they are parsed lazily on the first getVar call by forking
 * each declared descriptor and loading it from the bytes.
 */
package io.renvaza.qrpc;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import io.renvaza.rpc.Message;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 内部协议消息在byte[]（buffer）缓存池上提供了基本操作
 * 它不是线程安全的类，如果多个线程需要同时访问它，必须通过基于消息integrity（完整性）的external synchronization（外部同步）方法来做同步
 */
public abstract class QRPCMessage implements Message {
    /**
     * Fixed slot size for the offset and sequential decimal methods: one scale byte, one length
     * byte and up to 14 bytes of two's-complement unscaled value.
     */
    public static final int DECIMAL_LENGTH = 16;
    /**
     * Size in bytes of a packed P8 decimal, which is stored as one int.
     */
    public static final int P8_LENGTH = 4;
    /**
     * Size in bytes of a packed P16 decimal, which is stored as one long.
     */
    public static final int P16_LENGTH = 8;

    /**
     * Immutable byte range of one fixed field, measured from the start of the message (mOffset),
     * with end one past its last byte.
     */
    protected static class Field {

        public final int offset;
        public final int end;
        public final int length;

        Field(int offset, int length) {
            this.offset = offset;
            this.end = offset + length;
            this.length = length;
        }
    }

    /**
     * Hands out consecutive Field ranges; a child list continues where its parent ended and sits
     * one depth deeper, so a further layout can append its fixed fields after an existing one.
     */
    protected static class FieldList {

        private final List<Field> mItems = new ArrayList<>();
        /**
         * Nesting level, 0 for the root; VarFieldList(FieldList) takes its own depth from this
         * value plus one.
         */
        private final int mDepth;

        /**
         * Offset just past the last field added, measured from the message start; a child list of
         * either kind starts here.
         */
        private int mEnd;
        private final int mOffset;
        /**
         * Bytes added to this list itself, not counting those of the parent.
         */
        private int mLength;

        public FieldList() {
            mDepth = 0;
            mEnd = 0;
            mOffset = 0;
            mLength = 0;
        }

        /**
         * The child begins at the parent's end at the moment of construction, so fields added to
         * the parent afterwards would share offsets with the child's; the parent list has to be
         * complete first. Depth is capped at 127.
         */
        public FieldList(FieldList parent) {
            mDepth = parent.mDepth + 1;
            checkDepth(mDepth);
            mOffset = mEnd = parent.mEnd;
            mLength = 0;
        }

        public final int offset() {
            return mOffset;
        }

        public final int end() {
            return mEnd;
        }

        public final int length() {
            return mLength;
        }

        /**
         * Each field starts where the previous one ended. Example: on the root list, add(1) gives
         * offset 0, and a following add(4) gives offset 1 and end 5, leaving the list length at 5.
         */
        public Field add(int length) {
            Field field = new Field(mOffset + mLength, length);
            mItems.add(field);
            mEnd += length;
            mLength += length;
            return field;
        }
    }

    /**
     * The root layout; a child FieldList or VarFieldList built from it starts after its single
     * type byte.
     */
    protected static final FieldList FIELDS = new FieldList();
    /**
     * Offset 0, one byte: the message type read by getType.
     */
    protected static final Field F_TYPE = FIELDS.add(1);

    /**
     * True when the message did not allocate its own array (wrapped or dump-only); remaining()
     * then reports 0, so any sequential put of non-zero size fails and expand throws.
     */
    protected final boolean mIsWrapper;

    // 数据缓存池
    protected byte[] mBuffer;

    // 可读/可写起始位置
    protected int mOffset;
    // 写入数据长度，mOffset + mLength <= mBuffer.length
    protected int mLength;

    /**
     * 发送消息时使用，写数据于byte[]
     */
    protected QRPCMessage(int type, int capacity) {
        mIsWrapper = false;

        // Reserves the root fixed part on top of the requested capacity; example: capacity 10
        // gives an 11-byte array.
        mBuffer = new byte[capacity + FIELDS.length()];
        mOffset = 0;
        mLength = 0;

        // The type is written first through the sequential writer, so mLength becomes 1 and later
        // sequential puts follow it. The cast keeps only the low 8 bits and getType sign-extends
        // them, so a type of 200 reads back as -56.
        putByte((byte) type);
    }

    /**
     * 接收消息时使用，从byte[]读取一条消息给外层使用
     */
    protected QRPCMessage(byte[] buffer, int offset, int length) {
        // Offset and length are stored without checking them against buffer.length; later reads
        // are checked only against this length.
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }

        mIsWrapper = true;
        mBuffer = buffer;
        mOffset = offset;
        mLength = length;
    }

    /**
     * 用于两次转换的对象（dump和load过程）
     */
    protected QRPCMessage() {
        // With no array, length() reports getRequiredLength(), and toByteBuffer or dumpToBuffer
        // supplies the bytes later.
        mIsWrapper = true;
        mBuffer = null;
        mOffset = 0;
        mLength = 0;
    }

    public byte[] buffer() {
        return mBuffer;
    }

    public int offset() {
        return mOffset;
    }

    public int length() {
        // 回到发包前的数据，mLength没赋值，则需要调用getRequiredLength()
        return mBuffer != null ? mLength : getRequiredLength();
    }

    /**
     * Free space for sequential writes. Subtracting mLength from the whole array length gives the
     * free bytes because a self-allocated message keeps mOffset at 0.
     */
    protected final int remaining() {
        return (mIsWrapper) ? 0 : (mBuffer.length - mLength);
    }

    /**
     * Grows a self-allocated array by increment bytes and keeps the mLength bytes already written;
     * copying from index 0 matches mOffset, which stays 0 for such messages. Added bytes are zero.
     */
    final void expand(int increment) {
        if (mIsWrapper) {
            throw new UnsupportedOperationException();
        }

        byte[] newBuffer = new byte[mBuffer.length + increment];
        System.arraycopy(mBuffer, 0, newBuffer, 0, mLength);
        mBuffer = newBuffer;
    }

    /**
     * Reads the byte at offset 0 and widens it with sign extension.
     */
    @Override
    public Integer getType() {
        return (int) getByte(F_TYPE);
    }

    /**
     * For a dump-only message, allocates exactly getRequiredLength() bytes; dumpToBuffer adopts
     * that array as mBuffer and sets mOffset and mLength, so the wrap below covers it. The
     * returned ByteBuffer shares the message's array rather than copying it.
     */
    public final ByteBuffer toByteBuffer() {
        if (mBuffer == null) {
            byte[] buffer = new byte[getRequiredLength()];
            dumpToBuffer(buffer, 0, buffer.length);
        }
        return ByteBuffer.wrap(mBuffer, mOffset, mLength);
    }

    /**
     * Offsets are relative to mOffset and must fall inside the mLength bytes already written (or,
     * during dump, the whole adopted slice), so offset-based puts overwrite existing bytes and
     * never append.
     */
    protected final void checkBounds(int offset, int length) {
        if (offset < 0 || offset + length > mLength) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Sequential writers fail with OutOfMemoryError instead of growing the array; expand has to be
     * called first to make room.
     */
    protected final void checkRemaining(int length) {
        if (length > remaining()) {
            throw new OutOfMemoryError();
        }
    }

    /**
     * Limits nesting to 0..127; the depth forms the high part of a variable-field key.
     */
    private static void checkDepth(int depth) {
        if (depth < 0) {
            throw new RuntimeException("depth < 0");
        } else if (depth > 127) {
            throw new RuntimeException("depth > 127");
        }
    }

    /**
     * Accepts 0..remaining inclusive; applied to lengths read from the bytes before they drive a
     * copy or a string decode.
     */
    private static void checkLength(int length, int remaining) {
        if (length < 0 || length > remaining) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Indexes stay within 0..127, below 256, so (depth << 8) + index never carries into the depth
     * part of a key.
     */
    private static void checkIndex(int index) {
        if (index < 0) {
            throw new RuntimeException("index < 0");
        } else if (index > 127) {
            throw new RuntimeException("index > 127");
        }
    }

    // Protected read primitive values by specified offset.

    protected final boolean getBoolean(Field field) {
        return getBoolean(field.offset);
    }

    protected final boolean getBoolean(int offset) {
        return (getByte(offset) != 0);
    }

    protected final byte getByte(Field field) {
        return getByte(field.offset);
    }

    /**
     * The single-byte read; the wider readers below check their whole width against mLength the
     * same way before ByteBufUtils decodes the bytes.
     */
    protected final byte getByte(int offset) {
        checkBounds(offset, 1);
        return mBuffer[mOffset + offset];
    }

    protected final short getShort(Field field) {
        return getShort(field.offset);
    }

    protected final short getShort(int offset) {
        checkBounds(offset, 2);
        return ByteBufUtils.getShort(mBuffer, mOffset + offset);
    }

    protected final int getInt(Field field) {
        return getInt(field.offset);
    }

    protected final int getInt(int offset) {
        checkBounds(offset, 4);
        return ByteBufUtils.getInt(mBuffer, mOffset + offset);
    }

    protected final long getLong(Field field) {
        return getLong(field.offset);
    }

    protected final long getLong(int offset) {
        checkBounds(offset, 8);
        return ByteBufUtils.getLong(mBuffer, mOffset + offset);
    }

    protected final double getDouble(Field field) {
        return getDouble(field.offset);
    }

    /**
     * Reads the 8 bytes with the same helper as getLong and reinterprets the bits as a double, so
     * it pairs with putDouble.
     */
    protected final double getDouble(int offset) {
        checkBounds(offset, 8);
        return Double.longBitsToDouble(ByteBufUtils.getLong(mBuffer, (mOffset + offset)));
    }

    protected final BigDecimal getDecimal(Field field) {
        return getDecimal(field.offset);
    }

    /**
     * Checks the whole 16-byte slot first, then reads scale and length as signed bytes; the length
     * must be 0..14. Example: slot bytes 02 02 04 D2 give unscaled 0x04D2 = 1234 with scale 2,
     * which is 12.34.
     */
    protected final BigDecimal getDecimal(int offset) {
        checkBounds(offset, DECIMAL_LENGTH);

        offset += mOffset;

        // The scale is one signed byte and the put methods cast scale to a byte, so only scales
        // from -128 to 127 round-trip unchanged.
        int scale = mBuffer[offset++];
        int unscaledLength = mBuffer[offset++];
        checkLength(unscaledLength, DECIMAL_LENGTH - 2);

        byte[] unscaledValue = new byte[unscaledLength];
        System.arraycopy(mBuffer, offset, unscaledValue, 0, unscaledValue.length);

        return new BigDecimal(new BigInteger(unscaledValue), scale);
    }

    protected final BigDecimal getP8(Field field) {
        return getP8(field.offset);
    }

    // scale:5位，(-16 - 15)，value:27位
    protected final BigDecimal getP8(int offset) {
        // The low 27 bits are an unsigned unscaled value, and the arithmetic shift sign-extends
        // the top 5 bits into a scale of -16..15. Example: 0x100004D2 gives unscaled 1234 and
        // scale 2, which is 12.34.
        int result = getInt(offset);

        long unscaledValue = result & 0x07ffffff;
        int scale = result >> 27;

        return BigDecimal.valueOf(unscaledValue, scale);
    }

    protected final BigDecimal getP16(Field field) {
        return getP16(field.offset);
    }

    // scale:8位，(-128 - 127)，value:56位
    protected final BigDecimal getP16(int offset) {
        long result = getLong(offset);

        // The low 56 bits hold a two's-complement unscaled value; when bit 55 is set the top byte
        // is filled with ones to restore the sign. Example: 0x02FFFFFFFFFFFB2E gives unscaled
        // -1234 and scale 2, which is -12.34.
        long unscaledValue = result & 0x00ffffffffffffffL;
        if ((unscaledValue & 0x0080000000000000L) > 0) {
            unscaledValue |= 0xff00000000000000L;
        }

        // The arithmetic shift yields the signed top byte as the scale, -128..127.
        int scale = (int) (result >> 56);

        return BigDecimal.valueOf(unscaledValue, scale);
    }

    protected final String getShortString(Field field) {
        return getShortString(field.offset, field.length);
    }

    /**
     * Slot layout: one length byte, then up to maxLength - 1 bytes of text. The byte is signed, so
     * a stored length read as negative fails checkLength. Decoding uses the platform default
     * charset, the same one getBytes() uses in the put methods.
     */
    protected final String getShortString(int offset, int maxLength) {
        checkBounds(offset, maxLength);

        int len = getByte(offset);
        checkLength(len, maxLength - 1);
        return new String(mBuffer, mOffset + offset + 1, len);
    }

    protected final String getString(Field field) {
        return getString(field.offset, field.length);
    }

    /**
     * Same slot rules as getShortString with a 2-byte length, leaving up to maxLength - 2 bytes of
     * text.
     */
    protected final String getString(int offset, int maxLength) {
        checkBounds(offset, maxLength);

        int len = getShort(offset);
        checkLength(len, maxLength - 2);
        return new String(mBuffer, mOffset + offset + 2, len);
    }

    /**
     * Reads a VarInt length prefix at offset and then that many bytes; both the prefix parse and
     * the length check are limited to the bytes between offset and the message end, not to a fixed
     * slot.
     */
    protected final String getString(int offset) {
        offset += mOffset;
        VarInt len = new VarInt(mBuffer, offset, (mOffset + mLength - offset));
        checkLength(len.intValue(), (mOffset + mLength - offset - len.length()));
        return new String(mBuffer, (offset + len.length()), len.intValue());
    }

    /**
     * Returns a view over the message's own array, so writes through it change the message; its
     * position starts at the field and its capacity is the whole array.
     */
    protected final ByteBuffer get(int offset, int length) {
        checkBounds(offset, length);

        return ByteBuffer.wrap(mBuffer, mOffset + offset, length);
    }

    // Protected write primitive values by specified offset.

    protected final void putBoolean(Field field, boolean value) {
        putBoolean(field.offset, value);
    }

    /**
     * Writes 0xff for true; getBoolean treats any non-zero byte as true.
     */
    protected final void putBoolean(int offset, boolean value) {
        putByte(offset, (byte) (value ? 0xff : 0));
    }

    protected final void putByte(Field field, byte value) {
        putByte(field.offset, value);
    }

    protected final void putByte(int offset, byte value) {
        checkBounds(offset, 1);
        mBuffer[mOffset + offset] = value;
    }

    protected final void putShort(Field field, short value) {
        putShort(field.offset, value);
    }

    protected final void putShort(int offset, short value) {
        checkBounds(offset, 2);
        ByteBufUtils.putShort(mBuffer, (mOffset + offset), value);
    }

    protected final void putInt(Field field, int value) {
        putInt(field.offset, value);
    }

    protected final void putInt(int offset, int value) {
        checkBounds(offset, 4);
        ByteBufUtils.putInt(mBuffer, (mOffset + offset), value);
    }

    protected final void putLong(Field field, long value) {
        putLong(field.offset, value);
    }

    protected final void putLong(int offset, long value) {
        checkBounds(offset, 8);
        ByteBufUtils.putLong(mBuffer, (mOffset + offset), value);
    }

    protected final void putDouble(Field field, double value) {
        putDouble(field.offset, value);
    }

    protected final void putDouble(int offset, double value) {
        checkBounds(offset, 8);
        ByteBufUtils.putLong(mBuffer, (mOffset + offset), Double.doubleToLongBits(value));
    }

    protected final void putDecimal(Field field, BigDecimal value) {
        putDecimal(field.offset, value);
    }

    /**
     * Writes the header and unscaled bytes in place without padding, so any bytes left in the
     * 16-byte slot keep their old contents; each inner put does its own bounds check. Values
     * needing more than 14 unscaled bytes are rejected before anything is written.
     */
    protected final void putDecimal(int offset, BigDecimal value) {
        byte[] bytes = value.unscaledValue().toByteArray();
        if (bytes.length <= DECIMAL_LENGTH - 2) {
            putByte(offset, (byte) value.scale());
            putByte((offset + 1), (byte) bytes.length);
            put((offset + 2), bytes);
        } else {
            throw new RuntimeException();
        }
    }

    protected final void putP8(Field field, BigDecimal value) {
        putP8(field.offset, value);
    }

    // scale:5位，(-16 - 15)，value:27位
    protected final void putP8(int offset, BigDecimal value) {
        // convertToP8 may drop digits beyond the eighth significant one and rejects negative
        // values.
        putInt(offset, convertToP8(value));
    }

    protected final void putP16(Field field, BigDecimal value) {
        putP16(field.offset, value);
    }

    // scale:8位，(-128 - 127)，value:56位
    protected final void putP16(int offset, BigDecimal value) {
        putLong(offset, convertToP16(value));
    }

    protected final void putShortString(Field field, String value) {
        putShortString(field.offset, value, field.length);
    }

    /**
     * The text is encoded with the platform default charset and cut to maxLength - 1 bytes; the
     * cut counts bytes, not characters. Slot bytes after the text are left as they were.
     */
    protected final void putShortString(int offset, String value, int maxLength) {
        checkBounds(offset, maxLength);

        byte[] data = value.getBytes();
        int len = Math.min(maxLength - 1, data.length);

        putByte(offset, (byte) len);
        put((offset + 1), data, 0, len);
    }

    protected final void putString(Field field, String value) {
        putString(field.offset, value, field.length);
    }

    /**
     * Same rules as putShortString with a 2-byte length prefix and room for maxLength - 2 bytes of
     * text.
     */
    protected final void putString(int offset, String value, int maxLength) {
        checkBounds(offset, maxLength);

        byte[] data = value.getBytes();
        int len = Math.min(maxLength - 2, data.length);

        putShort(offset, (short) len);
        put((offset + 2), data, 0, len);
    }

    /**
     * Writes a VarInt byte count followed by the text; the check covers prefix plus text inside
     * the written region before either is written.
     */
    protected final void putString(int offset, String value) {
        byte[] data = value.getBytes();
        VarInt len = new VarInt(data.length);
        checkBounds(offset, (len.length() + len.intValue()));
        len.dump(mBuffer, mOffset + offset, len.length());
        put((offset + len.length()), data);
    }

    protected final void put(int offset, byte[] data) {
        checkBounds(offset, data.length);

        System.arraycopy(data, 0, mBuffer, (mOffset + offset), data.length);
    }

    protected final void put(int offset, byte[] data, int off, int len) {
        checkBounds(offset, len);

        System.arraycopy(data, off, mBuffer, (mOffset + offset), len);
    }

    /**
     * Serializes the protobuf message into exactly getSerializedSize() bytes at offset; that size
     * is computed once and used for both the bounds check and the output window, and an
     * IOException from writeTo is rethrown unchecked.
     */
    protected final void put(int offset, MessageLite msg) {
        int len = msg.getSerializedSize();

        checkBounds(offset, len);
        try {
            msg.writeTo(CodedOutputStream.newInstance(mBuffer, (mOffset + offset), len));
        } catch (IOException e) {
            throw new RuntimeException("Cannot put data in the raw message", e);
        }
    }

    // Sequential put values.

    public final void putBoolean(boolean value) {
        putByte((byte) (value ? 0xff : 0));
    }

    /**
     * Appends at mOffset + mLength and advances mLength; the other sequential writers follow the
     * same pattern with their own widths.
     */
    public final void putByte(byte value) {
        checkRemaining(1);

        mBuffer[mOffset + mLength] = value;
        ++mLength;
    }

    public final void putShort(short value) {
        checkRemaining(2);

        ByteBufUtils.putShort(mBuffer, (mOffset + mLength), value);
        mLength += 2;
    }

    public final void putInt(int value) {
        checkRemaining(4);

        ByteBufUtils.putInt(mBuffer, (mOffset + mLength), value);
        mLength += 4;
    }

    public final void putLong(long value) {
        checkRemaining(8);

        ByteBufUtils.putLong(mBuffer, (mOffset + mLength), value);
        mLength += 8;
    }

    public final void putDecimal(BigDecimal value) {
        // BigDecimal.ZERO gives toByteArray() = {0}, so zero is written as 00 01 00 plus 13
        // padding bytes and never with length 0, which getDecimal could not turn into a
        // BigInteger. Room is checked piece by piece, so a failure partway leaves mLength past the
        // bytes already appended.
        byte[] bytes = value.unscaledValue().toByteArray();
        if (bytes.length <= DECIMAL_LENGTH - 2) {
            putByte((byte) value.scale());
            putByte((byte) bytes.length);
            put(bytes);
            // Padding makes the field take exactly DECIMAL_LENGTH bytes, the slot getDecimal reads.
            putEmpty(DECIMAL_LENGTH - 2 - bytes.length);
        } else {
            throw new RuntimeException();
        }
    }

    public final void putP8(BigDecimal value) {
        putInt(convertToP8(value));
    }

    public final void putP16(BigDecimal value) {
        putLong(convertToP16(value));
    }

    /**
     * Checks room for the whole maxLength slot up front, then appends length byte, text and
     * padding, so the field always takes exactly maxLength bytes, matching the slot getShortString
     * reads.
     */
    public final void putShortString(String value, int maxLength) {
        checkRemaining(maxLength);

        byte[] data = value.getBytes();
        int len = Math.min(maxLength - 1, data.length);

        putByte((byte) len);
        put(data, 0, len);
        // putEmpty only advances mLength; the skipped bytes keep whatever the array holds, which
        // is zero in a freshly allocated or expanded array.
        putEmpty(maxLength - 1 - len);
    }

    /**
     * Two-byte-prefix form of putShortString; the slot is again exactly maxLength bytes.
     */
    public final void putString(String value, int maxLength) {
        checkRemaining(maxLength);

        byte[] data = value.getBytes();
        int len = Math.min(maxLength - 2, data.length);

        putShort((short) len);
        put(data, 0, len);
        putEmpty(maxLength - 2 - len);
    }

    /**
     * Unlike the slot forms, this takes only the prefix plus the text bytes. Room for both is
     * checked before the prefix is written, so a failure leaves mLength unchanged.
     */
    public final void putString(String value) {
        byte[] data = value.getBytes();
        VarInt len = new VarInt(data.length);
        checkRemaining(len.length() + len.intValue());
        len.dump(mBuffer, (mOffset + mLength), len.length());
        mLength += len.length();
        put(data);
    }

    public final void put(byte[] data) {
        checkRemaining(data.length);

        System.arraycopy(data, 0, mBuffer, (mOffset + mLength), data.length);
        mLength += data.length;
    }

    public final void put(byte[] data, int off, int len) {
        checkRemaining(len);

        System.arraycopy(data, off, mBuffer, (mOffset + mLength), len);
        mLength += len;
    }

    public final void put(ByteBuffer data) {
        int len = data.remaining();
        checkRemaining(len);
        // The source must be array-backed, because array() throws for other buffers. The source
        // buffer's position is not moved. A slice's position counts from its array offset.
        System.arraycopy(data.array(), data.arrayOffset() + data.position(), mBuffer, (mOffset + mLength), len);
        mLength += len;
    }

    /**
     * Appends the protobuf encoding; mLength advances only after writeTo returns, so a failed
     * write leaves the length unchanged.
     */
    public final void put(MessageLite msg) {
        int len = msg.getSerializedSize();
        checkRemaining(len);

        try {
            msg.writeTo(CodedOutputStream.newInstance(mBuffer, (mOffset + mLength), len));
        } catch (IOException e) {
            throw new RuntimeException("Cannot put data in the raw message", e);
        }
        mLength += len;
    }

    /**
     * With an array already present, copies the mLength bytes starting at mOffset into the target
     * and leaves this message unchanged. Otherwise the message takes the target slice as its own
     * array, sets mLength to the whole slice so offset-based puts in dump() pass checkBounds, then
     * writes each variable field in ascending key order from the variable area's start.
     */
    public final void dumpToBuffer(byte[] buffer, int offset, int length) {
        if (mBuffer != null) {
            // A target shorter than the written bytes throws OutOfMemoryError before anything is
            // copied.
            if (length < mLength) {
                throw new OutOfMemoryError();
            }
            System.arraycopy(mBuffer, mOffset, buffer, offset, mLength);
        } else {
            // From here the message is bound to the caller's array, and later getters and
            // toByteBuffer read from it.
            mBuffer = buffer;
            mOffset = offset;
            mLength = length;

            dump();

            // Variable fields go back to back, each advancing the offset by its own length(); a
            // field at its default value has length 0 and writes nothing. Example: if the area
            // starts at 1 and the first field's length() is 3, the second is written at offset +
            // 4.
            if (mVarFields != null) {
                offset += getVarFields().mOffset;
                for (VarField e : mVarFields.values()) {
                    e.dump(mBuffer, offset);
                    offset += e.length();
                }
            }
        }
    }

    /**
     * Runs inside dumpToBuffer once the target array is adopted and before the variable fields are
     * written.
     */
    protected void dump() {
        putByte(F_TYPE, (byte) (int) getType());
    }

    /**
     * Bytes needed by dumpToBuffer for this layout: the root fixed part plus every variable
     * field's length(), with default-valued fields adding 0.
     */
    protected int getRequiredLength() {
        return FIELDS.length() + getRequiredVarFieldsLength();
    }

    protected final int getRequiredVarFieldsLength() {
        int len = 0;
        if (mVarFields != null) {
            for (VarField e : mVarFields.values()) {
                len += e.length();
            }
        }
        return len;
    }

    /**
     * Reserves len bytes by advancing mLength without writing them.
     */
    public final void putEmpty(int len) {
        checkRemaining(len);
        mLength += len;
    }

    /**
     * Keeps at most 8 significant digits, dropping the rest toward zero, and packs the scale into
     * the top 5 bits and the unscaled value into the low 27. Example: 1.23456789 has precision 9
     * and scale 8, so n = 1 - 8 = -7; scaling by 10^7 gives 12345678.9, truncation gives 12345678,
     * and scale 7 decodes to 1.2345678.
     */
    private int convertToP8(BigDecimal value) {
        // Negative values are rejected because getP8 reads the low 27 bits as unsigned.
        if (value.signum() < 0) {
            throw new IllegalArgumentException(String.format("value %s < 0", value));
        }

        int scale = value.scale();

        // Eight decimal digits are at most 99999999, which fits in 27 bits (whose maximum is
        // 134217727).
        int n = value.precision() - 8;
        if (n > 0) {
            n -= scale;
            if (n != 0) {
                value = value.scaleByPowerOfTen(-n);
            }

            value = value.setScale(0, RoundingMode.DOWN);
            // Example for a large value: 123456789.5 has precision 10 and scale 1, so n = 2 - 1 =
            // 1; dividing by 10 and truncating gives 12345678 with scale -1, which decodes to
            // 123456780.
            scale = -n;
        }

        // Scales outside -16..15 do not fit in 5 signed bits and are rejected, for example 1E+20
        // with scale -20, or 0.0000000000000001 with scale 16.
        if (scale < 0) {
            if (scale < -16) {
                throw new IllegalArgumentException(String.format("value %s, scale %d < -16", value, scale));
            }
        } else {
            if (scale > 15) {
                throw new IllegalArgumentException(String.format("value %s, scale %d > 15", value, scale));
            }
        }

        // With a negative scale, scale << 27 sets the high bits, and a non-negative unscaled value
        // below 2^27 is added without carrying into them, so getP8's mask and shift recover both
        // parts.
        return (scale << 27) + value.unscaledValue().intValue();
    }

    /**
     * Same truncation as convertToP8 with 16 significant digits, but negative values are allowed:
     * 16 digits stay below 2^55, so the unscaled value fits 56-bit two's complement and getP16
     * restores its sign from bit 55.
     */
    private long convertToP16(BigDecimal value) {
        int scale = value.scale();

        int n = value.precision() - 16;
        if (n > 0) {
            n -= scale;
            if (n != 0) {
                value = value.scaleByPowerOfTen(-n);
            }

            value = value.setScale(0, RoundingMode.DOWN);
            scale = -n;
        }

        if (scale < 0) {
            if (scale < -128) {
                throw new IllegalArgumentException(String.format("value %s, scale %d < -128", value, scale));
            }
        } else {
            if (scale > 127) {
                throw new IllegalArgumentException(String.format("value %s, scale %d > 127", value, scale));
            }
        }

        // The unscaled value is masked to 56 bits so a negative value's sign bits do not overwrite
        // the scale byte. Example: -12.34 packs to 0x02FFFFFFFFFFFB2E.
        return (((long) scale) << 56) + (value.unscaledValue().longValue() & 0x00ffffffffffffffL);
    }

    // Dynamic fields.

    // Internal interfaces.

    private interface VarDataBuilder<T, D extends VarData<T>> {
        /**
         * build() gives an empty holder to load into when receiving; build(value) wraps a value
         * when sending.
         */
        D build();

        D build(T value);
    }

    /**
     * Holds one value of the variable area and its encoded form; length() must equal the bytes
     * dump writes and load consumes, because every caller advances its offset by it.
     */
    protected abstract static class VarData<T> {
        protected T mValue;

        VarData(T value) {
            mValue = value;
        }

        final T value() {
            return mValue;
        }

        /**
         * VarSimpleField omits a default value entirely, and the reader then gets the getter's
         * fallback.
         */
        abstract boolean isDefaultValue();

        abstract int length();

        /**
         * length is the count of bytes from offset to the end of the enclosing data, used to bound
         * prefix parsing and checks.
         */
        abstract void load(byte[] buffer, int offset, int length);

        abstract void dump(byte[] buffer, int offset);
    }

    /**
     * One byte per value; dump writes 1 or 0 and load treats any non-zero byte as true.
     */
    protected static class VarBooleanData extends VarData<Boolean> {
        VarBooleanData() {
            this(Boolean.FALSE);
        }

        VarBooleanData(Boolean value) {
            super(value);
        }

        @Override
        boolean isDefaultValue() {
            return (!mValue);
        }

        @Override
        int length() {
            return 1;
        }

        @Override
        void load(byte[] buffer, int offset, int length) {
            mValue = (buffer[offset] != 0);
        }

        @Override
        void dump(byte[] buffer, int offset) {
            buffer[offset] = ((byte) (mValue ? 1 : 0));
        }
    }

    /**
     * The value is encoded with VarInt32 at construction, so length() and dump use that cached
     * encoding; load replaces it with the encoding parsed from the bytes.
     */
    protected static class VarIntData extends VarData<Integer> {

        private VarInt32 mIntValue;

        VarIntData() {
            this(0);
        }

        VarIntData(Integer value) {
            super(value);
            mIntValue = new VarInt32(value);
        }

        @Override
        boolean isDefaultValue() {
            return mValue == 0;
        }

        @Override
        int length() {
            return mIntValue.length();
        }

        @Override
        void load(byte[] buffer, int offset, int length) {
            mIntValue = new VarInt32(buffer, offset, length);
            mValue = mIntValue.intValue();
        }

        @Override
        void dump(byte[] buffer, int offset) {
            mIntValue.dump(buffer, offset);
        }
    }

    /**
     * Same as VarIntData, with VarInt64 for longs.
     */
    protected static class VarLongData extends VarData<Long> {

        private VarInt64 mLongValue;

        VarLongData() {
            this(0L);
        }

        VarLongData(Long value) {
            super(value);
            mLongValue = new VarInt64(value);
        }

        @Override
        boolean isDefaultValue() {
            return mValue == 0;
        }

        @Override
        int length() {
            return mLongValue.length();
        }

        @Override
        void load(byte[] buffer, int offset, int length) {
            mLongValue = new VarInt64(buffer, offset, length);
            mValue = mLongValue.longValue();
        }

        @Override
        void dump(byte[] buffer, int offset) {
            mLongValue.dump(buffer, offset);
        }
    }

    /**
     * Stores the float's raw bit pattern as a VarInt32. isDefaultValue compares with 0.0f, which
     * is also true for -0.0f, so a negative zero is not written as a single field and reads back
     * as 0.0f.
     */
    protected static class VarFloatData extends VarData<Float> {

        private VarInt32 mIntValue;

        VarFloatData() {
            this(0.0f);
        }

        VarFloatData(Float value) {
            super(value);
            mIntValue = new VarInt32(Float.floatToIntBits(value));
        }

        @Override
        boolean isDefaultValue() {
            return mValue == 0.0f;
        }

        @Override
        int length() {
            return mIntValue.length();
        }

        @Override
        void load(byte[] buffer, int offset, int length) {
            mIntValue = new VarInt32(buffer, offset, length);
            mValue = Float.intBitsToFloat(mIntValue.intValue());
        }

        @Override
        void dump(byte[] buffer, int offset) {
            mIntValue.dump(buffer, offset);
        }
    }

    /**
     * Same as VarFloatData with the double's bits in a VarInt64; -0.0 also counts as default.
     */
    protected static class VarDoubleData extends VarData<Double> {

        private VarInt64 mLongValue;

        VarDoubleData() {
            this(0.0);
        }

        VarDoubleData(Double value) {
            super(value);
            mLongValue = new VarInt64(Double.doubleToLongBits(value));
        }

        @Override
        boolean isDefaultValue() {
            return mValue == 0.0;
        }

        @Override
        int length() {
            return mLongValue.length();
        }

        @Override
        void load(byte[] buffer, int offset, int length) {
            mLongValue = new VarInt64(buffer, offset, length);
            mValue = Double.longBitsToDouble(mLongValue.longValue());
        }

        @Override
        void dump(byte[] buffer, int offset) {
            mLongValue.dump(buffer, offset);
        }
    }

    /**
     * Encodes a VarInt32 scale, a VarInt32 byte count and the two's-complement unscaled bytes; any
     * zero, whatever its scale, is stored with scale 0 and no bytes, so 0.00 in an array reads
     * back as BigDecimal.ZERO.
     */
    protected static class VarDecimalData extends VarData<BigDecimal> {

        private VarInt32 mScale;
        private VarInt32 mUnscaledLength;
        private byte[] mUnscaledValue;

        VarDecimalData() {
            this(BigDecimal.ZERO);
        }

        VarDecimalData(BigDecimal value) {
            super(value);

            // Length 0 is reserved for zero, since toByteArray would otherwise give the one-byte
            // array {0}.
            if (value.signum() != 0) {
                mScale = new VarInt32(value.scale());

                mUnscaledValue = value.unscaledValue().toByteArray();
                mUnscaledLength = new VarInt32(mUnscaledValue.length);
            } else {
                mScale = new VarInt32(0);
                mUnscaledValue = new byte[0];
                mUnscaledLength = new VarInt32(0);
            }
        }

        @Override
        boolean isDefaultValue() {
            return mValue.signum() == 0;
        }

        @Override
        int length() {
            return mScale.length() + mUnscaledLength.length() + mUnscaledLength.intValue();
        }

        /**
         * Each step narrows length by what was consumed, so the byte count is checked only against
         * the bytes still left in the enclosing data.
         */
        @Override
        void load(byte[] buffer, int offset, int length) {
            mScale = new VarInt32(buffer, offset, length);
            offset += mScale.length();
            length -= mScale.length();

            mUnscaledLength = new VarInt32(buffer, offset, length);
            offset += mUnscaledLength.length();
            length -= mUnscaledLength.length();
            checkLength(mUnscaledLength.intValue(), length);

            mUnscaledValue = new byte[mUnscaledLength.intValue()];
            System.arraycopy(buffer, offset, mUnscaledValue, 0, mUnscaledValue.length);

            // A zero is written with no unscaled bytes.
            mValue = (mUnscaledValue.length > 0)
                    ? new BigDecimal(new BigInteger(mUnscaledValue), mScale.intValue()) : BigDecimal.ZERO;
        }

        @Override
        void dump(byte[] buffer, int offset) {
            mScale.dump(buffer, offset);
            offset += mScale.length();

            mUnscaledLength.dump(buffer, offset);
            offset += mUnscaledLength.length();

            System.arraycopy(mUnscaledValue, 0, buffer, offset, mUnscaledValue.length);
        }
    }

    /**
     * Encodes a VarInt32 byte count and the text in the platform default charset; null and "" are
     * both default with count 0, and loading count 0 yields "" rather than null.
     */
    protected static class VarStringData extends VarData<String> {
        private VarInt32 mCount;
        private byte[] mBytes;

        VarStringData() {
            this(null);
        }

        VarStringData(String value) {
            super(value);

            if (isDefaultValue()) {
                mCount = new VarInt32(0);
            } else {
                // The bytes are cached once so length() and dump agree on the same encoding.
                mBytes = value.getBytes();
                mCount = new VarInt32(mBytes.length);
            }
        }

        @Override
        boolean isDefaultValue() {
            return (mValue == null || mValue.isEmpty());
        }

        @Override
        int length() {
            return mCount.length() + mCount.intValue();
        }

        @Override
        void load(byte[] buffer, int offset, int length) {
            // On load, mBytes is re-encoded from the decoded string, so a later dump writes that
            // encoding, which differs from the received bytes when they were not valid in the
            // default charset.
            mCount = new VarInt32(buffer, offset, length);
            offset += mCount.length();
            checkLength(mCount.intValue(), length - mCount.length());

            if (mCount.intValue() > 0) {
                mValue = new String(buffer, offset, mCount.intValue());
                // 缓存字符串的byte[]
                mBytes = mValue.getBytes();
            } else {
                // String中不包含byte[]信息
                mValue = "";
            }
        }

        @Override
        void dump(byte[] buffer, int offset) {
            mCount.dump(buffer, offset);
            offset += mCount.length();

            if (mCount.intValue() > 0) {
                System.arraycopy(mBytes, 0, buffer, offset, mBytes.length);
            }
        }
    }

    /**
     * Embeds a nested message as a VarInt32 byte count followed by its dumped bytes; the count is
     * the nested message's getRequiredLength() taken at construction, so the nested value's size
     * is fixed from then on.
     */
    protected static class VarObjectData<T extends QRPCMessage> extends VarData<T> {
        private VarInt32 mCount;
        private final QRPCMessageFactory<T> mMessageFactory;

        VarObjectData(QRPCMessageFactory<T> messageFactory) {
            this(null, messageFactory);
        }

        VarObjectData(T value, QRPCMessageFactory<T> messageFactory) {
            super(value);

            mMessageFactory = messageFactory;

            if (isDefaultValue()) {
                mCount = new VarInt32(0);
            } else {
                mCount = new VarInt32(value.getRequiredLength());
            }
        }

        @Override
        boolean isDefaultValue() {
            return (mValue == null);
        }

        @Override
        int length() {
            return mCount.length() + mCount.intValue();
        }

        @Override
        void load(byte[] buffer, int offset, int length) {
            mCount = new VarInt32(buffer, offset, length);
            offset += mCount.length();
            checkLength(mCount.intValue(), length - mCount.length());

            // Hands the factory the outer array with the nested slice's offset and byte count.
            mValue = mMessageFactory.createMessage(buffer, offset, mCount.intValue());
        }

        @Override
        void dump(byte[] buffer, int offset) {
            mCount.dump(buffer, offset);
            offset += mCount.length();

            // The nested message writes into exactly mCount bytes of the outer array; with no
            // array of its own it adopts that slice, otherwise it copies its bytes there.
            mValue.dumpToBuffer(buffer, offset, mCount.intValue());
        }
    }

    /**
     * One keyed entry of the variable area: the key is written first, then the data. load starts
     * just after the key, which the caller has already parsed, and returns the absolute offset
     * just past the field.
     */
    protected abstract static class VarField<T> {
        protected final VarInt mKey;

        VarField(VarInt key) {
            mKey = key;
        }

        final int key() {
            return mKey.intValue();
        }

        /**
         * Writes the encoded key and returns the offset where the data begins.
         */
        final int dumpKey(byte[] buffer, int offset) {
            mKey.dump(buffer, offset, mKey.length());
            return offset + mKey.length();
        }

        /**
         * 对外提供获取value值
         */
        abstract T value();

        /**
         * 写数据于byte[]，计算所需的buffer长度
         */
        abstract int length();

        /**
         * 接收消息时使用，copy一份
         */
        abstract VarField<T> fork();

        /**
         * 接收消息时使用，从byte[]读取一条消息给外层使用
         */
        abstract int load(byte[] buffer, int offset, int length);

        /**
         * 写数据于byte[]，外层把buffer交给内层去装填数据
         */
        abstract void dump(byte[] buffer, int offset);
    }

    /**
     * Wraps one VarData and writes key plus data, or nothing at all when the data is at its
     * default.
     */
    protected abstract static class VarSimpleField<T, D extends VarData<T>> extends VarField<T> {
        protected final D mData;

        VarSimpleField(VarInt key, D data) {
            super(key);

            mData = data;
        }

        @Override
        final T value() {
            return mData.value();
        }

        @Override
        int length() {
            return (!mData.isDefaultValue()) ? (mKey.length() + mData.length()) : 0;
        }

        /**
         * The returned offset is where getVarField reads the next key.
         */
        @Override
        int load(byte[] buffer, int offset, int length) {
            mData.load(buffer, offset, length);
            return offset + mData.length();
        }

        @Override
        void dump(byte[] buffer, int offset) {
            if (!mData.isDefaultValue()) {
                offset = dumpKey(buffer, offset);
                mData.dump(buffer, offset);
            }
        }
    }

    /**
     * Encodes key, VarInt32 item count, then each item back to back; an array built from a null or
     * empty list is not written, so a reader gets null rather than an empty list.
     */
    protected abstract static class VarArrayField<T, D extends VarData<T>> extends VarField<List<T>> {

        protected final VarDataBuilder<T, D> mDataBuilder;
        protected final List<D> mItems;
        /**
         * Stays null when built from a null or empty list; load always sets it.
         */
        protected VarInt32 mCount;

        VarArrayField(VarInt key, List<T> items, VarDataBuilder<T, D> dataBuilder) {
            super(key);

            mItems = new ArrayList<D>();

            mDataBuilder = dataBuilder;
            if (items != null && !items.isEmpty()) {
                for (T e : items) {
                    mItems.add(dataBuilder.build(e));
                }
                mCount = new VarInt32(items.size());
            }
        }

        /**
         * Builds a new list on each call, so changing the returned list does not change the field.
         */
        @Override
        List<T> value() {
            List<T> list = new ArrayList<T>();
            for (D e : mItems) {
                list.add(e.value());
            }
            return list;
        }

        @Override
        final int length() {
            if (!mItems.isEmpty()) {
                int len = mKey.length() + mCount.length();

                for (D e : mItems) {
                    len += e.length();
                }

                return len;
            } else if (mCount != null) {
                // 即使array长度为零也要写数据
                return 1 + mCount.length();
            } else {
                return 0;
            }
        }

        /**
         * The count is checked against the bytes left, then each item is built empty and loaded
         * from the window up to end; the offset moves on by each item's own length().
         */
        @Override
        int load(byte[] buffer, int offset, int length) {
            int end = offset + length;
            mCount = new VarInt32(buffer, offset, length);
            offset += mCount.length();
            checkLength(mCount.intValue(), end - offset);

            for (int i = 0; i < mCount.intValue(); ++i) {
                D data = mDataBuilder.build();
                data.load(buffer, offset, end - offset);
                offset += data.length();

                mItems.add(data);
            }

            return offset;
        }

        @Override
        void dump(byte[] buffer, int offset) {
            if (!mItems.isEmpty()) {
                offset = dumpKey(buffer, offset);

                mCount.dump(buffer, offset);
                offset += mCount.length();

                for (D e : mItems) {
                    e.dump(buffer, offset);
                    offset += e.length();
                }
            }
        }
    }

    /**
     * Presence alone carries true: dump writes only the key, and load sets true without consuming
     * any byte and returns the offset unchanged. False is the default and is never written.
     */
    protected static class VarBooleanField extends VarSimpleField<Boolean, VarBooleanData> {

        VarBooleanField(VarInt key) {
            this(key, false);
        }

        VarBooleanField(VarInt key, Boolean value) {
            super(key, new VarBooleanData(value));
        }

        @Override
        int length() {
            return (!mData.isDefaultValue()) ? 2 : 0;
        }

        /**
         * Each fork creates a fresh, default-valued field with the same key, so loading fills the
         * copy and the descriptor held by VarFieldList stays untouched; the other field types fork
         * the same way.
         */
        @Override
        VarBooleanField fork() {
            return new VarBooleanField(mKey);
        }

        @Override
        int load(byte[] buffer, int offset, int length) {
            // 判断flag即可，要避免value的重复赋值
            mData.mValue = true;
            return offset;
        }

        @Override
        void dump(byte[] buffer, int offset) {
            if (!mData.isDefaultValue()) {
                dumpKey(buffer, offset);
            }
        }
    }

    /**
     * Unlike VarBooleanField, each item is a full one-byte VarBooleanData after the count, so
     * false items are kept.
     */
    protected static class VarBooleanArray extends VarArrayField<Boolean, VarBooleanData> {

        VarBooleanArray(VarInt key) {
            this(key, null);
        }

        VarBooleanArray(VarInt key, List<Boolean> items) {
            // The anonymous builder supplies empty holders for load and value holders for the list
            // constructor; the other array types follow the same pattern.
            super(key, items, new VarDataBuilder<Boolean, VarBooleanData>() {
                @Override
                public VarBooleanData build() {
                    return new VarBooleanData();
                }

                @Override
                public VarBooleanData build(Boolean value) {
                    return new VarBooleanData(value);
                }
            });
        }

        @Override
        VarBooleanArray fork() {
            return new VarBooleanArray(mKey);
        }
    }

    protected static class VarIntField extends VarSimpleField<Integer, VarIntData> {
        VarIntField(VarInt key) {
            super(key, new VarIntData());
        }

        VarIntField(VarInt key, Integer value) {
            super(key, new VarIntData(value));
        }

        @Override
        VarIntField fork() {
            return new VarIntField(mKey);
        }
    }

    protected static class VarIntArray extends VarArrayField<Integer, VarIntData> {

        VarIntArray(VarInt key) {
            this(key, null);
        }

        VarIntArray(VarInt key, List<Integer> items) {
            super(key, items, new VarDataBuilder<Integer, VarIntData>() {
                @Override
                public VarIntData build() {
                    return new VarIntData();
                }

                @Override
                public VarIntData build(Integer value) {
                    return new VarIntData(value);
                }
            });
        }

        @Override
        VarIntArray fork() {
            return new VarIntArray(mKey);
        }
    }

    protected static class VarLongField extends VarSimpleField<Long, VarLongData> {
        VarLongField(VarInt key) {
            super(key, new VarLongData());
        }

        VarLongField(VarInt key, Long value) {
            super(key, new VarLongData(value));
        }

        @Override
        VarLongField fork() {
            return new VarLongField(mKey);
        }
    }

    protected static class VarLongArray extends VarArrayField<Long, VarLongData> {

        VarLongArray(VarInt key) {
            this(key, null);
        }

        VarLongArray(VarInt key, List<Long> items) {
            super(key, items, new VarDataBuilder<Long, VarLongData>() {
                @Override
                public VarLongData build() {
                    return new VarLongData();
                }

                @Override
                public VarLongData build(Long value) {
                    return new VarLongData(value);
                }
            });
        }

        @Override
        VarLongArray fork() {
            return new VarLongArray(mKey);
        }
    }

    protected static class VarFloatField extends VarSimpleField<Float, VarFloatData> {
        VarFloatField(VarInt key) {
            super(key, new VarFloatData());
        }

        VarFloatField(VarInt key, Float value) {
            super(key, new VarFloatData(value));
        }

        @Override
        VarFloatField fork() {
            return new VarFloatField(mKey);
        }
    }

    protected static class VarFloatArray extends VarArrayField<Float, VarFloatData> {

        VarFloatArray(VarInt key) {
            this(key, null);
        }

        VarFloatArray(VarInt key, List<Float> items) {
            super(key, items, new VarDataBuilder<Float, VarFloatData>() {
                @Override
                public VarFloatData build() {
                    return new VarFloatData();
                }

                @Override
                public VarFloatData build(Float value) {
                    return new VarFloatData(value);
                }
            });
        }

        @Override
        VarFloatArray fork() {
            return new VarFloatArray(mKey);
        }
    }

    protected static class VarDoubleField extends VarSimpleField<Double, VarDoubleData> {
        VarDoubleField(VarInt key) {
            super(key, new VarDoubleData());
        }

        VarDoubleField(VarInt key, Double value) {
            super(key, new VarDoubleData(value));
        }

        @Override
        VarDoubleField fork() {
            return new VarDoubleField(mKey);
        }
    }

    protected static class VarDoubleArray extends VarArrayField<Double, VarDoubleData> {

        VarDoubleArray(VarInt key) {
            this(key, null);
        }

        VarDoubleArray(VarInt key, List<Double> items) {
            super(key, items, new VarDataBuilder<Double, VarDoubleData>() {
                @Override
                public VarDoubleData build() {
                    return new VarDoubleData();
                }

                @Override
                public VarDoubleData build(Double value) {
                    return new VarDoubleData(value);
                }
            });
        }

        @Override
        VarDoubleArray fork() {
            return new VarDoubleArray(mKey);
        }
    }

    protected static class VarDecimalField extends VarSimpleField<BigDecimal, VarDecimalData> {
        VarDecimalField(VarInt key) {
            super(key, new VarDecimalData());
        }

        VarDecimalField(VarInt key, BigDecimal value) {
            super(key, new VarDecimalData(value));
        }

        @Override
        VarDecimalField fork() {
            return new VarDecimalField(mKey);
        }
    }

    protected static class VarDecimalArray extends VarArrayField<BigDecimal, VarDecimalData> {

        VarDecimalArray(VarInt key) {
            this(key, null);
        }

        VarDecimalArray(VarInt key, List<BigDecimal> items) {
            super(key, items, new VarDataBuilder<BigDecimal, VarDecimalData>() {
                @Override
                public VarDecimalData build() {
                    return new VarDecimalData();
                }

                @Override
                public VarDecimalData build(BigDecimal value) {
                    return new VarDecimalData(value);
                }
            });
        }

        @Override
        VarDecimalArray fork() {
            return new VarDecimalArray(mKey);
        }
    }

    protected static class VarStringField extends VarSimpleField<String, VarStringData> {
        VarStringField(VarInt key) {
            super(key, new VarStringData());
        }

        VarStringField(VarInt key, String value) {
            super(key, new VarStringData(value));
        }

        @Override
        VarStringField fork() {
            return new VarStringField(mKey);
        }
    }

    protected static class VarStringArray extends VarArrayField<String, VarStringData> {

        VarStringArray(VarInt key) {
            this(key, null);
        }

        VarStringArray(VarInt key, List<String> items) {
            super(key, items, new VarDataBuilder<String, VarStringData>() {
                @Override
                public VarStringData build() {
                    return new VarStringData();
                }

                @Override
                public VarStringData build(String value) {
                    return new VarStringData(value);
                }
            });
        }

        @Override
        VarStringArray fork() {
            return new VarStringArray(mKey);
        }
    }

    /**
     * fork keeps the factory, which load needs to build the nested message; a field created by
     * putVarObject has a null factory and serves only for writing.
     */
    protected static class VarObjectField<T extends QRPCMessage> extends VarSimpleField<T, VarObjectData<T>> {
        VarObjectField(VarInt key, QRPCMessageFactory<T> factory) {
            super(key, new VarObjectData<T>(factory));
        }

        VarObjectField(VarInt key, T value, QRPCMessageFactory<T> factory) {
            super(key, new VarObjectData<T>(value, factory));
        }

        @Override
        VarObjectField<T> fork() {
            return new VarObjectField<T>(mKey, mData.mMessageFactory);
        }
    }

    /**
     * The factory is also kept in mFactory because the builder is anonymous and fork has to create
     * a new array with the same factory.
     */
    protected static class VarObjectArray<T extends QRPCMessage> extends VarArrayField<T, VarObjectData<T>> {

        private final QRPCMessageFactory<T> mFactory;

        VarObjectArray(VarInt key, QRPCMessageFactory<T> factory) {
            this(key, null, factory);
        }

        VarObjectArray(VarInt key, List<T> items, final QRPCMessageFactory<T> factory) {
            super(key, items, new VarDataBuilder<T, VarObjectData<T>>() {
                @Override
                public VarObjectData<T> build() {
                    return new VarObjectData<T>(factory);
                }

                @Override
                public VarObjectData<T> build(T value) {
                    return new VarObjectData<T>(value, factory);
                }
            });

            mFactory = factory;
        }

        @Override
        VarObjectArray<T> fork() {
            return new VarObjectArray<T>(mKey, mFactory);
        }
    }

    /**
     * Schema of the variable area: maps each key to an empty descriptor field that getVarField
     * forks when parsing, with the TreeMap keeping keys sorted.
     */
    protected static class VarFieldList {
        private final Map<Integer, VarField> mItems;
        private final int mDepth;
        private final int mOffset;

        public VarFieldList() {
            mItems = new TreeMap<Integer, VarField>();
            mDepth = 0;
            mOffset = 0;
        }

        /**
         * The variable area starts right after the parent's fixed fields, at parent.mEnd as it
         * stands at construction, one depth deeper than that list.
         */
        public VarFieldList(FieldList parent) {
            mItems = new TreeMap<Integer, VarField>();
            mDepth = parent.mDepth + 1;
            checkDepth(mDepth);
            mOffset = parent.mEnd;
        }

        /**
         * Inherits every key already declared by the parent and adds new ones one depth deeper, so
         * the same index gives a different key; the variable area keeps the parent's offset.
         */
        public VarFieldList(VarFieldList parent) {
            mItems = new TreeMap<Integer, VarField>(parent.mItems);
            mDepth = parent.mDepth + 1;
            checkDepth(mDepth);
            mOffset = parent.mOffset;
        }

        /**
         * Key = (depth << 8) + index. Example: depth 1, index 3 gives 259; depth 2, index 3 gives
         * 515.
         */
        private VarInt buildKey(int index) {
            checkIndex(index);

            return new VarInt((mDepth << 8) + index);
        }

        private VarField get(int key) {
            return mItems.get(key);
        }

        /**
         * Duplicate keys are rejected, including keys inherited from a parent list.
         */
        private int add(VarField e) {
            int key = e.key();
            if (mItems.containsKey(key)) {
                throw new IllegalStateException(String.format("key [%d] has already existed", key));
            }
            mItems.put(key, e);
            return key;
        }

        /**
         * Each add method returns the key to pass to the matching getVar and putVar methods of the
         * message.
         */
        public int addBoolean(int i) {
            return add(new VarBooleanField(buildKey(i)));
        }

        public int addBooleanArray(int i) {
            return add(new VarBooleanArray(buildKey(i)));
        }

        public int addInt(int i) {
            return add(new VarIntField(buildKey(i)));
        }

        public int addIntArray(int i) {
            return add(new VarIntArray(buildKey(i)));
        }

        public int addLong(int i) {
            return add(new VarLongField(buildKey(i)));
        }

        public int addLongArray(int i) {
            return add(new VarLongArray(buildKey(i)));
        }

        public int addFloat(int i) {
            return add(new VarFloatField(buildKey(i)));
        }

        public int addFloatArray(int i) {
            return add(new VarFloatArray(buildKey(i)));
        }

        public int addDouble(int i) {
            return add(new VarDoubleField(buildKey(i)));
        }

        public int addDoubleArray(int i) {
            return add(new VarDoubleArray(buildKey(i)));
        }

        public int addDecimal(int i) {
            return add(new VarDecimalField(buildKey(i)));
        }

        public int addDecimalArray(int i) {
            return add(new VarDecimalArray(buildKey(i)));
        }

        public int addString(int i) {
            return add(new VarStringField(buildKey(i)));
        }

        public int addStringArray(int i) {
            return add(new VarStringArray(buildKey(i)));
        }

        public <T extends QRPCMessage> int addObject(int i, QRPCMessageFactory<T> factory) {
            return add(new VarObjectField<T>(buildKey(i), factory));
        }

        public <T extends QRPCMessage> int addObjectArray(int i, QRPCMessageFactory<T> factory) {
            return add(new VarObjectArray<T>(buildKey(i), factory));
        }
    }

    /**
     * Must return the schema for getVarField to parse the variable area; with the default null,
     * getVarField throws.
     */
    protected VarFieldList getVarFields() {
        return null;
    }

    /**
     * Parsed fields on receipt, or fields added by putVar on send; null until the first of either,
     * and sorted by key so dumpToBuffer writes them in ascending order.
     */
    private Map<Integer, VarField> mVarFields;

    /**
     * Parses the whole variable area on the first call and caches it; later calls, and calls on a
     * message that already holds putVar values, only look up the map. An absent key returns
     * defaultValue.
     */
    @SuppressWarnings("unchecked")
    protected final <T> T getVarField(int key, T defaultValue) {
        if (mVarFields == null) {
            // 从byte[]读，赋值于Fields
            mVarFields = new TreeMap<Integer, VarField>();

            VarFieldList varFields = getVarFields();
            if (varFields == null) {
                throw new RuntimeException(String.format("Field [%d] is not defined", key));
            }

            // The area runs from the schema's offset to the message end; a key missing from the
            // schema throws, so the reader's schema must declare every key the writer may send.
            int offset = mOffset + varFields.mOffset;
            int maxOffset = mOffset + mLength;
            while (offset < maxOffset) {
                VarInt k = new VarInt(mBuffer, offset, (maxOffset - offset));
                offset += k.length();

                VarField fieldDesc = varFields.get(k.intValue());
                if (fieldDesc == null) {
                    throw new RuntimeException(String.format("Field [%d] is not defined", k.intValue()));
                }
                // The forked copy is loaded and returns the offset of the next key.
                VarField field = fieldDesc.fork();
                offset = field.load(mBuffer, offset, (maxOffset - offset));
                // A key that occurs twice in the bytes replaces the earlier entry.
                mVarFields.put(field.key(), field);
            }
        }

        VarField field = mVarFields.get(key);
        return (field != null) ? ((T) field.value()) : defaultValue;
    }

    /**
     * The map is created on first use, and adding the same key twice throws.
     */
    private void putVarField(VarField field) {
        if (mVarFields == null) {
            mVarFields = new TreeMap<Integer, VarField>();
        }

        if (mVarFields.put(field.key(), field) != null) {
            throw new IllegalStateException(String.format("Field [%d] has already existed", field.key()));
        }
    }

    // 以下这些方法都是接收消息时解析使用，必须同时添加到VarFieldList中

    protected final boolean getVarBoolean(int key) {
        // Each fallback matches its type's default, so a field omitted for holding its default
        // reads back the same value; a null string likewise reads back as "".
        return getVarField(key, false);
    }

    protected final int getVarInt(int key) {
        return getVarField(key, 0);
    }

    protected final long getVarLong(int key) {
        return getVarField(key, 0L);
    }

    protected final float getVarFloat(int key) {
        return getVarField(key, 0.0f);
    }

    protected final double getVarDouble(int key) {
        return getVarField(key, 0.0);
    }

    protected final BigDecimal getVarDecimal(int key) {
        return getVarField(key, BigDecimal.ZERO);
    }

    protected final String getVarString(int key) {
        return getVarField(key, "");
    }

    protected final QRPCMessage getVarObject(int key) {
        return getVarField(key, (QRPCMessage) null);
    }

    /**
     * Array getters return null, not an empty list, when the key is absent, which includes an
     * array sent empty.
     */
    protected final List<Boolean> getVarBooleanArray(int key) {
        return getVarField(key, (List<Boolean>) null);
    }

    protected final List<Integer> getVarIntArray(int key) {
        return getVarField(key, (List<Integer>) null);
    }

    protected final List<Long> getVarLongArray(int key) {
        return getVarField(key, (List<Long>) null);
    }

    protected final List<Float> getVarFloatArray(int key) {
        return getVarField(key, (List<Float>) null);
    }

    protected final List<Double> getVarDoubleArray(int key) {
        return getVarField(key, (List<Double>) null);
    }

    protected final List<BigDecimal> getVarDecimalArray(int key) {
        return getVarField(key, (List<BigDecimal>) null);
    }

    protected final List<String> getVarStringArray(int key) {
        return getVarField(key, (List<String>) null);
    }

    protected final <T> List<T> getVarObjectArray(int key) {
        return getVarField(key, (List<T>) null);
    }

    // 以下这些方法都是发送消息时使用

    protected final void putVarBoolean(int key, boolean value) {
        // Keys are wrapped as given, so they must be the values returned by the VarFieldList add
        // methods for a reader to find them.
        putVarField(new VarBooleanField(new VarInt(key), value));
    }

    protected final void putVarInt(int key, int value) {
        putVarField(new VarIntField(new VarInt(key), value));
    }

    protected final void putVarLong(int key, long value) {
        putVarField(new VarLongField(new VarInt(key), value));
    }

    protected final void putVarFloat(int key, float value) {
        putVarField(new VarFloatField(new VarInt(key), value));
    }

    protected final void putVarDouble(int key, double value) {
        putVarField(new VarDoubleField(new VarInt(key), value));
    }

    protected final void putVarDecimal(int key, BigDecimal value) {
        putVarField(new VarDecimalField(new VarInt(key), value));
    }

    protected final void putVarString(int key, String value) {
        putVarField(new VarStringField(new VarInt(key), value));
    }

    /**
     * The field gets a null factory, which writing through dump does not use.
     */
    protected <T extends QRPCMessage> void putVarObject(int key, T value) {
        putVarField(new VarObjectField<T>(new VarInt(key), value, null));
    }

    protected final void putVarBooleanArray(int key, List<Boolean> items) {
        putVarField(new VarBooleanArray(new VarInt(key), items));
    }

    protected final void putVarIntArray(int key, List<Integer> items) {
        putVarField(new VarIntArray(new VarInt(key), items));
    }

    protected final void putVarLongArray(int key, List<Long> items) {
        putVarField(new VarLongArray(new VarInt(key), items));
    }

    protected final void putVarFloatArray(int key, List<Float> items) {
        putVarField(new VarFloatArray(new VarInt(key), items));
    }

    protected final void putVarDoubleArray(int key, List<Double> items) {
        putVarField(new VarDoubleArray(new VarInt(key), items));
    }

    protected final void putVarDecimalArray(int key, List<BigDecimal> items) {
        putVarField(new VarDecimalArray(new VarInt(key), items));
    }

    protected final void putVarStringArray(int key, List<String> items) {
        putVarField(new VarStringArray(new VarInt(key), items));
    }

    protected final <T extends QRPCMessage> void putVarObjectArray(int key, List<T> items) {
        putVarField(new VarObjectArray<T>(new VarInt(key), items, null));
    }
}
