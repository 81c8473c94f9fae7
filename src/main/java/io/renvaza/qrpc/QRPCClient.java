/*
 * Client that frames each message with a 4-byte length prefix, gives each channel its own
 * QRPCClientSession, and hands out positive integer request ids.
 */
package io.renvaza.qrpc;

import io.renvaza.rpc.Client;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

public class QRPCClient extends Client {

    public QRPCClient(String serverHost, int serverPort) {
        super(serverHost, serverPort);
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        QRPCClientSession session = new QRPCClientSession(this, ch);
        // The decoder reads a 4-byte length at offset 0 and strips it (the last argument is 4).
        // The prepender writes the same header on the way out.
        ch.pipeline()
                .addLast("frameDecoder", new LengthFieldBasedFrameDecoder(getMaxFrameLength(), 0, 4, 0, 4))
                .addLast("frameEncoder", new LengthFieldPrepender(4))
                .addLast("session", session);
    }

    /**
     * Shared by all QRPCClient instances. After Integer.MAX_VALUE the increment wraps negative and
     * is reset to 1, so ids stay at 1 or above.
     */
    private static int sNextRequestId = 1;
    @Override
    protected Object nextRequestId() {
        Integer id = sNextRequestId;
        ++sNextRequestId;
        if (sNextRequestId < 1) {
            sNextRequestId = 1;
        }

        return id;
    }

}
