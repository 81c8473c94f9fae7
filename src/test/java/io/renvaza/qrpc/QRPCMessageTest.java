/*
 * Checks the byte layouts of QRPC messages without a network, using small message classes declared
 * here. Fixed-field, variable-field, batch and wrapped messages are written and read back, often
 * from a copy that shifted() places at offset 3 inside a larger array, which proves that readers
 * honour offset and length. Other tests check the VarInt, VarInt32 and VarInt64 encodings at their
 * edges, the batch capacity rule, and results and errors read at an offset.
 */
package io.renvaza.qrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.StringValue;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The message jobs, through small message classes of the tests' own.
 */
public class QRPCMessageTest {

    static class FixedMessage extends QRPCMessage {
        /**
         * Extends the base message fields; each add reserves that many bytes after the previous
         * field, and puts without a field argument fill them in this order.
         */
        static final FieldList FIELDS = new FieldList(QRPCMessage.FIELDS);
        static final Field F_BYTE = FIELDS.add(1);
        static final Field F_SHORT = FIELDS.add(2);
        static final Field F_INT = FIELDS.add(4);
        static final Field F_LONG = FIELDS.add(8);
        static final Field F_DOUBLE = FIELDS.add(8);
        static final Field F_BOOLEAN = FIELDS.add(1);
        static final Field F_SHORT_STRING = FIELDS.add(6);
        static final Field F_STRING = FIELDS.add(8);
        static final Field F_DECIMAL = FIELDS.add(DECIMAL_LENGTH);
        static final Field F_P8 = FIELDS.add(P8_LENGTH);
        static final Field F_P16 = FIELDS.add(P16_LENGTH);

        FixedMessage() {
            // Type 1, sized to the whole field list, so length() ends at F_P16.end once every
            // field is written.
            super(1, FIELDS.length());
        }
    }

    static class VarMessage extends QRPCMessage {
        /**
         * Declared with keys 0 to 9; the test below writes K_OBJECT + 1, which this list lacks.
         */
        static final VarFieldList VARS = new VarFieldList(QRPCMessage.FIELDS);
        static final int K_BOOLEAN = VARS.addBoolean(0);
        static final int K_INT = VARS.addInt(1);
        static final int K_LONG = VARS.addLong(2);
        static final int K_DOUBLE = VARS.addDouble(3);
        static final int K_DECIMAL = VARS.addDecimal(4);
        static final int K_STRING = VARS.addString(5);
        static final int K_INT_ARRAY = VARS.addIntArray(6);
        static final int K_DECIMAL_ARRAY = VARS.addDecimalArray(7);
        static final int K_STRING_ARRAY = VARS.addStringArray(8);
        /**
         * VarMessage::new rebuilds a nested object from its bytes when it is read.
         */
        static final int K_OBJECT = VARS.addObject(9, VarMessage::new);

        VarMessage() {
        }

        VarMessage(byte[] buffer, int offset, int length) {
            super(buffer, offset, length);
        }

        /**
         * A received VarMessage resolves its keys through this list.
         */
        @Override
        protected VarFieldList getVarFields() {
            return VARS;
        }
    }

    static class Item extends QRPCMessage {
        Item(int value) {
            super(2, 4);
            // value() reads this int back at F_TYPE.end.
            putInt(value);
        }

        Item(byte[] buffer, int offset, int length) {
            super(buffer, offset, length);
        }

        int value() {
            return getInt(F_TYPE.end);
        }
    }

    static class ItemBatch extends QRPCBatchMessage<Item, QRPCResult> {
        ItemBatch(int capacity) {
            super(3, capacity);
        }

        ItemBatch(byte[] buffer, int offset, int length) {
            // Item::new rebuilds each item from the batch's bytes.
            super(buffer, offset, length, Item::new);
        }
    }

    static class BatchCarrier extends QRPCSingleMessage<ItemBatch, QRPCResult> {
        BatchCarrier(ItemBatch batch) {
            super(4, batch);
        }

        BatchCarrier(byte[] buffer, int offset, int length) {
            // ItemBatch::new rebuilds the carried batch when it is read.
            super(buffer, offset, length, ItemBatch::new);
        }
    }

    /**
     * The message's bytes at offset 3 of a larger array, as a received frame may hold them.
     */
    private static byte[] shifted(QRPCMessage message) {
        ByteBuffer data = message.toByteBuffer();
        // Three bytes before the data and two after; readers then pass offset 3 and length
        // buffer.length - 5. For 20 bytes of data the array holds 25.
        byte[] buffer = new byte[3 + data.remaining() + 2];
        data.get(buffer, 3, data.remaining());
        return buffer;
    }

    private static List<Integer> values(ItemBatch batch) {
        List<Integer> values = new ArrayList<>();
        batch.forEach(item -> values.add(item.value()));
        return values;
    }

    @Test
    public void fixedFieldsReadBackInFieldOrder() {
        FixedMessage m = new FixedMessage();
        m.putByte((byte) -5);
        m.putShort((short) -300);
        m.putInt(Integer.MIN_VALUE);
        m.putLong(Long.MAX_VALUE);
        // Skips the 8 bytes of F_DOUBLE, which is written next by field, so putBoolean lands in
        // F_BOOLEAN.
        m.putEmpty(8);
        m.putDouble(FixedMessage.F_DOUBLE, -2.5);
        m.putBoolean(true);
        m.putShortString("abcdefgh", FixedMessage.F_SHORT_STRING.length);
        m.putString("hello world", FixedMessage.F_STRING.length);
        m.putDecimal(new BigDecimal("1.5"));
        m.putP8(new BigDecimal("123456789.5"));
        m.putP16(new BigDecimal("-12.345"));

        assertEquals(FixedMessage.F_P16.end, m.length());
        assertEquals(-5, m.getByte(FixedMessage.F_BYTE));
        assertEquals(-300, m.getShort(FixedMessage.F_SHORT));
        assertEquals(Integer.MIN_VALUE, m.getInt(FixedMessage.F_INT));
        assertEquals(Long.MAX_VALUE, m.getLong(FixedMessage.F_LONG));
        assertEquals(-2.5, m.getDouble(FixedMessage.F_DOUBLE), 0);
        assertTrue(m.getBoolean(FixedMessage.F_BOOLEAN));
        // Of the eight characters given, the test expects five back from the 6-byte field.
        assertEquals("abcde", m.getShortString(FixedMessage.F_SHORT_STRING));
        // Likewise "hello world" in an 8-byte field reads back as six characters.
        assertEquals("hello ", m.getString(FixedMessage.F_STRING));
        assertEquals(new BigDecimal("1.5"), m.getDecimal(FixedMessage.F_DECIMAL));
        // P8 keeps fewer digits than given, so 123456789.5 reads back equal in value to 123456780;
        // compareTo ignores scale, where equals would not.
        assertEquals(0, new BigDecimal("123456780").compareTo(m.getP8(FixedMessage.F_P8)));
        assertEquals(new BigDecimal("-12.345"), m.getP16(FixedMessage.F_P16));

        FixedMessage copied = new FixedMessage();
        // slice(1, 2) holds the bytes 1 and 2; a short read where F_BYTE starts returns 0x0102,
        // that is 258, so put writes them at the start of the fields and reads are big-endian.
        copied.put(ByteBuffer.wrap(new byte[] {9, 1, 2}).slice(1, 2));
        assertEquals(0x0102, copied.getShort(FixedMessage.F_BYTE));

        // putP8 refuses a negative value.
        assertThrows(IllegalArgumentException.class, () -> m.putP8(FixedMessage.F_P8, new BigDecimal("-1")));
        // F_P16.end equals length(), so any read starting there is out of range.
        assertThrows(IndexOutOfBoundsException.class, () -> m.getInt(FixedMessage.F_P16.end));
    }

    @Test
    public void varFieldsReadBackFromTheirBytes() {
        VarMessage nested = new VarMessage();
        // Only K_STRING is set on the nested message.
        nested.putVarString(VarMessage.K_STRING, "inner");
        VarMessage m = new VarMessage();
        m.putVarBoolean(VarMessage.K_BOOLEAN, true);
        m.putVarInt(VarMessage.K_INT, -70);
        m.putVarLong(VarMessage.K_LONG, Long.MIN_VALUE);
        m.putVarDouble(VarMessage.K_DOUBLE, 0.25);
        m.putVarDecimal(VarMessage.K_DECIMAL, new BigDecimal("-3.75"));
        m.putVarIntArray(VarMessage.K_INT_ARRAY, Arrays.asList(1, -1, 1000));
        m.putVarDecimalArray(VarMessage.K_DECIMAL_ARRAY, Arrays.asList(new BigDecimal("1.5"), BigDecimal.ZERO));
        m.putVarStringArray(VarMessage.K_STRING_ARRAY, Arrays.asList("a", ""));
        m.putVarObject(VarMessage.K_OBJECT, nested);

        byte[] buffer = shifted(m);
        // The length leaves out the three leading and two trailing padding bytes.
        VarMessage read = new VarMessage(buffer, 3, buffer.length - 5);
        assertTrue(read.getVarBoolean(VarMessage.K_BOOLEAN));
        assertEquals(-70, read.getVarInt(VarMessage.K_INT));
        assertEquals(Long.MIN_VALUE, read.getVarLong(VarMessage.K_LONG));
        assertEquals(0.25, read.getVarDouble(VarMessage.K_DOUBLE), 0);
        assertEquals(new BigDecimal("-3.75"), read.getVarDecimal(VarMessage.K_DECIMAL));
        // K_STRING is set only on nested, so the unset string of m reads back empty.
        assertEquals("", read.getVarString(VarMessage.K_STRING));
        assertEquals(Arrays.asList(1, -1, 1000), read.getVarIntArray(VarMessage.K_INT_ARRAY));
        assertEquals(Arrays.asList(new BigDecimal("1.5"), BigDecimal.ZERO), read.getVarDecimalArray(VarMessage.K_DECIMAL_ARRAY));
        assertEquals(Arrays.asList("a", ""), read.getVarStringArray(VarMessage.K_STRING_ARRAY));
        // The nested object comes back through the VarMessage::new factory with its own string.
        assertEquals("inner", ((VarMessage) read.getVarObject(VarMessage.K_OBJECT)).getVarString(VarMessage.K_STRING));

        VarMessage undeclared = new VarMessage();
        // K_OBJECT + 1 is not declared in VARS, so reading this message fails even though only
        // K_INT is asked for.
        undeclared.putVarInt(VarMessage.K_OBJECT + 1, 5);
        // array() hands over the whole backing array, and the read takes all of it.
        byte[] bytes = undeclared.toByteBuffer().array();
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new VarMessage(bytes, 0, bytes.length).getVarInt(VarMessage.K_INT));
        assertTrue(e.getMessage().endsWith("is not defined"));
    }

    @Test
    public void varIntsKeepTheirEdgeValuesAndRefuseAnEndlessEncoding() {
        byte[] buffer = new byte[10];
        // VarInt takes non-negative values; each one round-trips through a 10-byte buffer.
        for (int v : new int[] {0, 127, 128, Integer.MAX_VALUE}) {
            new VarInt(v).dump(buffer, 0, buffer.length);
            assertEquals(v, new VarInt(buffer).intValue());
        }
        // VarInt32 also takes negatives, and the decoded length must match the encoded one.
        for (int v : new int[] {0, 63, 64, -1, -65, Integer.MIN_VALUE, Integer.MAX_VALUE}) {
            VarInt32 encoded = new VarInt32(v);
            encoded.dump(buffer, 0);
            VarInt32 decoded = new VarInt32(buffer);
            assertEquals(v, decoded.intValue());
            assertEquals(encoded.length(), decoded.length());
        }
        assertEquals(1, new VarInt32(63).length());
        // 63 still fits in one byte; 64 needs a second.
        assertEquals(2, new VarInt32(64).length());
        for (long v : new long[] {0, 63, 64, -1, Long.MIN_VALUE, Long.MAX_VALUE}) {
            VarInt64 encoded = new VarInt64(v);
            encoded.dump(buffer, 0);
            assertEquals(v, new VarInt64(buffer).longValue());
        }
        // Long.MIN_VALUE takes 10 bytes, exactly the size of the buffer.
        assertEquals(10, new VarInt64(Long.MIN_VALUE).length());

        byte[] endless = new byte[12];
        // The test treats this run of 0x80 bytes as an encoding with no end; each decoder must
        // throw NumberFormatException.
        Arrays.fill(endless, (byte) 0x80);
        assertThrows(NumberFormatException.class, () -> new VarInt(endless));
        assertThrows(NumberFormatException.class, () -> new VarInt32(endless));
        assertThrows(NumberFormatException.class, () -> new VarInt64(endless));
        // VarInt refuses a negative value.
        assertThrows(IllegalArgumentException.class, () -> new VarInt(-1));
    }

    @Test
    public void batchItemsIterateBackAndClearDropsThem() {
        // Capacity 64 holds both items; isEmpty is true before any add.
        ItemBatch batch = new ItemBatch(64);
        assertTrue(batch.isEmpty());
        batch.add(new Item(1));
        batch.add(new Item(2));
        byte[] buffer = shifted(batch);
        assertEquals(Arrays.asList(1, 2), values(new ItemBatch(buffer, 3, buffer.length - 5)));

        // clear drops the earlier items, so only item 3 is read back.
        batch.clear();
        batch.add(new Item(3));
        byte[] cleared = batch.toByteBuffer().array();
        // Only batch.length() bytes of the backing array are read.
        ItemBatch read = new ItemBatch(cleared, 0, batch.length());
        assertEquals(1, read.getItemCount());
        assertEquals(Arrays.asList(3), values(read));
    }

    @Test
    public void batchInsideASingleMessageKeepsItsItems() {
        ItemBatch batch = new ItemBatch(64);
        batch.add(new Item(11));
        batch.add(new Item(12));
        // The batch travels inside a BatchCarrier, and both layers are rebuilt at offset 3.
        byte[] buffer = shifted(new BatchCarrier(batch));
        BatchCarrier read = new BatchCarrier(buffer, 3, buffer.length - 5);
        assertEquals(Arrays.asList(11, 12), values(read.getMessage()));
    }

    @Test
    public void fullBatchRefusesAnItemUnlessForced() {
        Item item = new Item(1);
        // The capacity is one item's length plus one byte.
        ItemBatch batch = new ItemBatch(1 + item.length());
        assertEquals(0, batch.add(item));
        // A second item does not fit, so add throws OutOfMemoryError; the forced add below takes
        // it anyway, giving two items.
        assertThrows(OutOfMemoryError.class, () -> batch.add(new Item(2)));
        batch.add(new Item(2), true);
        assertEquals(2, batch.getItemCount());
    }

    @Test
    public void resultAndErrorReadBackAtAnOffset() throws Exception {
        // Each kind of result is written, shifted to offset 3 and read back with wrap: raw bytes,
        // a boolean, then a protobuf StringValue.
        byte[] buffer = shifted(new QRPCResult(8, new byte[] {9, 8, 7}));
        QRPCResult bytes = QRPCResult.wrap(buffer, 3, buffer.length - 5);
        assertEquals(Integer.valueOf(8), bytes.getRequestId());
        ByteBuffer payload = bytes.getPayload();
        byte[] read = new byte[payload.remaining()];
        payload.get(read);
        assertArrayEquals(new byte[] {9, 8, 7}, read);

        buffer = shifted(new QRPCResult(8, true));
        assertTrue(QRPCResult.wrap(buffer, 3, buffer.length - 5).getBoolean());

        buffer = shifted(new QRPCResult(8, StringValue.of("proto")));
        QRPCResult proto = QRPCResult.wrap(buffer, 3, buffer.length - 5);
        assertEquals("proto", StringValue.parseFrom(proto.getPayload()).getValue());

        // An error keeps its type, code 500 and message through the same round trip.
        buffer = shifted(new QRPCError(8, 500, "failed"));
        QRPCError error = QRPCError.wrap(buffer, 3, buffer.length - 5);
        assertEquals(QRPCMessageType.ERROR, (int) error.getType());
        assertEquals(500, error.getCode());
        assertEquals("failed", error.getMessage());
    }

}
