/*
 * Error reply: after the response header it holds a 4-byte code, a 2-byte message length and the
 * message bytes. The sender builds it from a request or request id; the decoder wraps the received
 * bytes.
 */
package io.renvaza.qrpc;

public class QRPCError extends QRPCResponse implements io.renvaza.rpc.Error<Integer> {

	protected static final FieldList FIELDS = new FieldList(QRPCResponse.FIELDS);
	private static final Field F_CODE = FIELDS.add(4); // int
	private static final Field F_MESSAGE_LENGTH = FIELDS.add(2); // short
    public static final int F_MESSAGE_OFFSET = F_MESSAGE_LENGTH.end;

	public QRPCError(int requestId, int code) {
		this(requestId, code, "");
	}

	public QRPCError(int requestId, int code, String message) {
		// The message is encoded with the platform default charset, and getMessage decodes it the
		// same way.
		super(QRPCMessageType.ERROR, requestId, FIELDS.length() + message.getBytes().length);

		byte[] messageBytes = message.getBytes();
		putInt(code);
		// A length above 32767 turns negative in this cast, but getMessage reads the field as
		// unsigned.
		putShort((short) messageBytes.length);
		put(messageBytes);
	}

    public QRPCError(QRPCRequest request, int code) {
        this(request.getRequestId(), code);
    }

    public QRPCError(QRPCRequest request, int code, String message) {
        this(request.getRequestId(), code, message);
    }

	protected QRPCError(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	public static QRPCError wrap(byte[] buffer, int offset, int length) {
		return new QRPCError(buffer, offset, length);
	}

	public static QRPCError wrap(byte[] buffer) {
		return new QRPCError(buffer, 0, buffer.length);
	}

	@Override
	public int getCode() {
		return getInt(F_CODE);
	}

	@Override
	public String getMessage() {
		int available = Math.max(0, length() - F_MESSAGE_OFFSET);
		// Reads the length as unsigned and clamps it to the bytes actually present. Example: a
		// length field of 200 with 50 bytes after the offset gives 50.
		int messageLength = Math.min(getShort(F_MESSAGE_LENGTH) & 0xFFFF, available);
		return new String(buffer(), offset() + F_MESSAGE_OFFSET, messageLength);
	}

}
