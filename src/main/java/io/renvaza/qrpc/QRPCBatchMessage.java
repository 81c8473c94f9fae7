/*
 * A request whose body is a 2-byte item count followed by items, each a VarInt length prefix and
 * then that many bytes of an encoded message. The sending side builds a batch with the (type,
 * capacity) constructor and add(). The receiving side wraps a received buffer together with a
 * factory and walks the items with the iterator, which always parses one item ahead. Field offsets
 * come from a FieldList that continues after QRPCRequest's fields.
 */
package io.renvaza.qrpc;

import java.util.Iterator;

public abstract class QRPCBatchMessage<M extends QRPCMessage, R> extends QRPCRequest<R>
        implements Iterable<M> {

	protected static final FieldList FIELDS = new FieldList(QRPCRequest.FIELDS);
	private static final Field F_ITEM_COUNT = FIELDS.add(2);  // short

    /**
     * The count is stored as a signed short, so it stops at 32767.
     */
    private static final int MAX_ITEM_COUNT = Short.MAX_VALUE;

    private final QRPCMessageFactory<M> mMessageFactory;

	protected QRPCBatchMessage(int type, int capacity) {
		super(type, capacity + FIELDS.length());
        mMessageFactory = null;
        // Reserves the item-count field, so the first item starts at itemGroupOffset().
        putEmpty(FIELDS.length());
	}

    protected QRPCBatchMessage(byte[] buffer, int offset, int length, QRPCMessageFactory<M> messageFactory) {
        super(buffer, offset, length);
        mMessageFactory = messageFactory;
    }

    protected int itemGroupOffset() {
        return F_ITEM_COUNT.end;
    }

	public final int getItemCount() {
		return getShort(F_ITEM_COUNT);
	}

    public final boolean isEmpty() {
        if (getItemCount() < 1) {
            return true;
        }

        return false;
    }

	public void clear() {
		putShort(F_ITEM_COUNT, (short) 0);
		// Drops all items by moving the length back to where the first item starts. The old bytes
		// stay in the buffer until later adds overwrite them.
		mLength = itemGroupOffset();
	}

	public int add(M message) {
		return add(message, false);
	}

	/**
	 * Appends the message as a VarInt length followed by its bytes, and returns the bytes left
	 * after it. If it doesn't fit, an empty batch or force=true grows the buffer by the shortfall
	 * and returns 0; otherwise OutOfMemoryError is thrown. Example: a 100-byte message needs 1 +
	 * 100 = 101 bytes, so with 50 remaining the shortfall is 51.
	 */
	public int add(M message, boolean force) {
		int itemCount = getItemCount();
		if (itemCount >= MAX_ITEM_COUNT) {
			throw new OutOfMemoryError();
		}

        int intLen = message.length();
        VarInt varIntLen = new VarInt(intLen);
		int requiredSize = varIntLen.length() + intLen;
		int remainingSize = remaining() - requiredSize;
		if (remainingSize < 0) {
			if (itemCount != 0 && !force) {
				throw new OutOfMemoryError();
			}

			expand(-remainingSize);
			remainingSize = 0;
		}

        putShort(F_ITEM_COUNT, (short) (itemCount + 1));
        checkRemaining(varIntLen.length());
        varIntLen.dump(mBuffer, mOffset + mLength, varIntLen.length());
        mLength += varIntLen.length();

        message.dumpToBuffer(mBuffer, mOffset + mLength, intLen);
        mLength += intLen;

		return remainingSize;
	}

    /**
     * Holds the next message already parsed: hasNext only tests it, and next returns it and then
     * parses the item after while mNextOffset is before length(). Past the end, next returns null
     * rather than throwing.
     */
    public class MessageIterator implements Iterator<M> {

        private M mNextMessage;
        private int mNextOffset;

        MessageIterator() {
            if (getItemCount() > 0) {
                // Reads the first item's length prefix, which starts right after the count field.
                VarInt len = new VarInt(mBuffer, mOffset + itemGroupOffset(), mLength - itemGroupOffset());
                checkItemLength(itemGroupOffset() + len.length(), len);
                mNextMessage = mMessageFactory.createMessage(buffer(),
                        mOffset + itemGroupOffset() + len.length(), len.intValue());
                mNextOffset = itemGroupOffset() + len.length() + len.intValue();
            }
        }

        @Override
        public boolean hasNext() {
            if (mNextMessage != null) {
                return true;
            }

            return false;
        }

        @Override
        public M next() {
            M nextMessage = mNextMessage;
            if (mNextOffset < length()) {
                VarInt len = new VarInt(mBuffer, mOffset + mNextOffset, mLength - mNextOffset);
                checkItemLength(mNextOffset + len.length(), len);
                mNextMessage = mMessageFactory.createMessage(buffer(),
                        mOffset + mNextOffset + len.length(), len.intValue());
                mNextOffset += len.length() + len.intValue();
            } else {
                mNextMessage = null;
            }

            return nextMessage;
        }

        /**
         * Rejects an item whose declared length runs past mLength, counted from the byte after its
         * prefix.
         */
        private void checkItemLength(int start, VarInt len) {
            if (len.intValue() > mLength - start) {
                throw new IndexOutOfBoundsException();
            }
        }

    }

    @Override
    public Iterator<M> iterator() {
        return new MessageIterator();
    }

}
