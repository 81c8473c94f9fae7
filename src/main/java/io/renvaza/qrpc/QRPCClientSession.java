/*
 * Client-side session that gives one channel its own checksumming QRPC encoder and decoder.
 */
package io.renvaza.qrpc;

import io.renvaza.rpc.Client;
import io.renvaza.rpc.ClientSession;
import io.netty.channel.Channel;

public class QRPCClientSession extends ClientSession {

    public QRPCClientSession(Client client, Channel channel) {
        super(client, channel, new QRPCMessageEncoder(client), new QRPCMessageDecoder(client));
    }

}
