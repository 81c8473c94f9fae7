/*
 * Success reply whose payload follows the request id and is one boolean, raw bytes or a serialized
 * protobuf message. Nothing in the bytes says which form was sent, so the reader must know:
 * getBoolean reads the first payload byte, and getPayload exposes all the remaining bytes.
 */
package io.renvaza.qrpc;

import com.google.protobuf.MessageLite;

import io.renvaza.rpc.Result;

import java.nio.ByteBuffer;

public class QRPCResult extends QRPCResponse implements Result<Integer> {

	/**
	 * The payload starts where the response header ends.
	 */
	private static final int F_PAYLOAD_OFFSET = QRPCResponse.FIELDS.end();

	public QRPCResult(int requestId, boolean result) {
		super(QRPCMessageType.RESULT, requestId, 1);

		putBoolean(result);
	}

	public QRPCResult(int requestId, byte[] payload) {
		super(QRPCMessageType.RESULT, requestId, payload.length);

		put(payload);
	}

	public QRPCResult(int requestId, MessageLite payload) {
		super(QRPCMessageType.RESULT, requestId, payload.getSerializedSize());

		put(payload);
	}

    public QRPCResult(QRPCRequest request, boolean result) {
        this(request.getRequestId(), result);
    }

    public QRPCResult(QRPCRequest request, byte[] payload) {
        this(request.getRequestId(), payload);
    }

    public QRPCResult(QRPCRequest request, MessageLite payload) {
        this(request.getRequestId(), payload);
    }

	protected QRPCResult(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	public static QRPCResult wrap(byte[] buffer, int offset, int length) {
		return new QRPCResult(buffer, offset, length);
	}

	public static QRPCResult wrap(byte[] buffer) {
		return new QRPCResult(buffer, 0, buffer.length);
	}

	public final boolean getBoolean() {
		return super.getBoolean(F_PAYLOAD_OFFSET);
	}

	public final ByteBuffer getPayload() {
		// Wraps the shared array without copying, so writes through the returned buffer change
		// this message.
		return ByteBuffer.wrap(buffer(), offset() + F_PAYLOAD_OFFSET, length() - F_PAYLOAD_OFFSET);
	}

}
