/*
 * A message handler that can also build its own message type from received bytes.
 */
package io.renvaza.qrpc;

import io.renvaza.rpc.MessageHandler;

public interface QRPCMessageHandler<M extends QRPCMessage> extends MessageHandler<Integer, M> {

    M createMessage(byte[] buffer, int offset, int length);

}
