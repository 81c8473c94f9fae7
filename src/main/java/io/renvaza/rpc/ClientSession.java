/*
 * Bridges one client channel to its Client: each decoded message goes to onResponse as a Response,
 * and the channel going inactive triggers onClosed.
 */
package io.renvaza.rpc;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

/**
 * Hands each response to the client, and tells it when the connection closes.
 */
public class ClientSession extends Session {

    private final Client mClient;

    public ClientSession(Client client, Channel channel, MessageEncoder encoder, MessageDecoder decoder) {
        super(channel, encoder, decoder);
        mClient = client;
    }

    @Override
    protected void onMessage(Message message) {
        mClient.onResponse((Response<?>) message);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Pending requests fail with ClosedChannelException here, before the parent handler runs.
        mClient.onClosed();
        super.channelInactive(ctx);
    }

}
