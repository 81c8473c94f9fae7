/*
 * Builds a message that views length bytes of buffer starting at offset.
 */
package io.renvaza.qrpc;

public interface QRPCMessageFactory<M> {

	M createMessage(byte[] buffer, int offset, int length);

}
