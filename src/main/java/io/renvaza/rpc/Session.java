package io.renvaza.rpc;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

/**
 * The end of one channel's pipeline: decodes each frame into a message and encodes what it sends.
 */
public abstract class Session extends ChannelInboundHandlerAdapter {

    private final Channel mChannel;
    private final MessageEncoder mEncoder;
    private final MessageDecoder mDecoder;

    protected Session(Channel channel, MessageEncoder encoder, MessageDecoder decoder) {
        mChannel = channel;
        mEncoder = encoder;
        mDecoder = decoder;
    }

    /**
     * Synchronized, because the encoder is not thread-safe and any thread may send.
     */
    public synchronized ChannelFuture send(Message message) {
        return mChannel.writeAndFlush(mEncoder.encode(message));
    }

    protected abstract void onMessage(Message message) throws Throwable;

    /**
     * A frame that fails to decode, or a message whose handling fails, closes the connection.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        try {
            onMessage(mDecoder.decode(msg));
        } catch (Throwable e) {
            ctx.close();
        } finally {
            ReferenceCountUtil.release(msg);
        }
    }

    /**
     * A frame that the pipeline refuses before it reaches the session, such as one past the max
     * frame length, closes the connection too.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
    }

}
