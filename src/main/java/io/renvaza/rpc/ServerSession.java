package io.renvaza.rpc;

import io.netty.channel.Channel;

/**
 * Hands each request to the handler registered for its type and sends back what it returns.
 */
public class ServerSession extends Session {

    private final Server mServer;

    public ServerSession(Server server, Channel channel, MessageEncoder encoder, MessageDecoder decoder) {
        super(channel, encoder, decoder);
        mServer = server;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void onMessage(Message message) throws Throwable {
        MessageHandler handler = mServer.getMessageHandler(message.getType());
        Response<?> response = handler.handleMessage(message);
        if (response != null) {
            send(response);
        }
    }

}
