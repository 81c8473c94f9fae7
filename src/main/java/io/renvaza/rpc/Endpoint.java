package io.renvaza.rpc;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One side of a connection: sets up each channel's pipeline and holds the handlers by message type.
 */
public abstract class Endpoint extends ChannelInitializer<SocketChannel> {

    public static final int DEFAULT_MAX_FRAME_LENGTH = 1024 * 1024;

    private final int mMaxFrameLength;
    private final Map<Object, MessageHandler<?, ?>> mMessageHandlers = new ConcurrentHashMap<>();

    protected Endpoint(int maxFrameLength) {
        mMaxFrameLength = maxFrameLength;
    }

    public int getMaxFrameLength() {
        return mMaxFrameLength;
    }

    /**
     * Messages of this type are read and handled by handler. A later call for the same type
     * replaces it.
     */
    public <K> void registerMessageHandler(K type, MessageHandler<K, ?> handler) {
        mMessageHandlers.put(type, handler);
    }

    /**
     * The handler registered for type, or null.
     */
    public MessageHandler<?, ?> getMessageHandler(Object type) {
        return mMessageHandlers.get(type);
    }

}
