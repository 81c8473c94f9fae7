/*
 * Server that gives each accepted channel the same 4-byte length framing as the client, plus a
 * QRPCServerSession that handles its messages.
 */
package io.renvaza.qrpc;

import io.renvaza.rpc.Server;
import io.renvaza.rpc.ServerConfig;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

public class QRPCServer extends Server {

    public QRPCServer(ServerConfig config) {
        super(config);
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        ch.pipeline()
                .addLast("frameDecoder", new LengthFieldBasedFrameDecoder(getMaxFrameLength(), 0, 4, 0, 4))
                .addLast("frameEncoder", new LengthFieldPrepender(4))
                .addLast("session", new QRPCServerSession(this, ch));
    }

}
