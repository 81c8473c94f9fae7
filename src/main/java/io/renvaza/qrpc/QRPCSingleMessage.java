/*
 * Request that carries exactly one embedded message, stored right after the request id with no
 * length prefix, so the message runs to the end of the frame.
 */
package io.renvaza.qrpc;

public abstract class QRPCSingleMessage<M extends QRPCMessage, R> extends QRPCRequest<R> {

	public static final int F_ITEM_OFFSET = QRPCRequest.FIELDS.end();
	private final QRPCMessageFactory<M> mMessageFactory;

	public QRPCSingleMessage(int type, M message) {
		super(type, message.length());
        message.dumpToBuffer(mBuffer, mOffset + mLength, message.length());
        mLength += message.length();
        mMessageFactory = null;
	}

	public QRPCSingleMessage(byte[] buffer, int offset, int length, QRPCMessageFactory<M> messageFactory) {
		super(buffer, offset, length);
		mMessageFactory = messageFactory;
	}

    public M getMessage() {
        // Only wrapped instances have a factory. The item spans from F_ITEM_OFFSET to the end of
        // the message.
        return mMessageFactory.createMessage(mBuffer, mOffset + F_ITEM_OFFSET, mLength - F_ITEM_OFFSET);
    }

}
