/*
 * Server-side session that gives one channel its own checksumming QRPC encoder and decoder.
 */
package io.renvaza.qrpc;

import io.renvaza.rpc.Server;
import io.renvaza.rpc.ServerSession;
import io.netty.channel.Channel;

public class QRPCServerSession extends ServerSession {

    public QRPCServerSession(Server server, Channel channel) {
        super(server, channel, new QRPCMessageEncoder(server), new QRPCMessageDecoder(server));
    }

}
