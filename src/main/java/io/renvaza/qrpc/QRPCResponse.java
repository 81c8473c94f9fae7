/*
 * Base for replies: after the common message header it stores the 4-byte id of the request being
 * answered, written first by the building constructor.
 */
package io.renvaza.qrpc;

import io.renvaza.rpc.Response;

public abstract class QRPCResponse extends QRPCMessage implements Response<Integer> {

	protected static final FieldList FIELDS = new FieldList(QRPCMessage.FIELDS);
	private static final Field F_REQUEST_ID = FIELDS.add(4); // int

	protected QRPCResponse(int type, int requestId, int capacity) {
		super(type, capacity + FIELDS.length());

		putInt(requestId);
	}

	protected QRPCResponse(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	@Override
	public Integer getRequestId() {
		return getInt(F_REQUEST_ID);
	}

}
