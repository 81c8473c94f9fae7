package io.renvaza.rpc;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * Accepts connections at the configured address and serves the registered handlers.
 */
public abstract class Server extends Endpoint {

    private final ServerConfig mConfig;
    private EventLoopGroup mGroup;
    private Channel mChannel;

    protected Server(ServerConfig config) {
        super(config.getMaxFrameLength());
        mConfig = config;
    }

    /**
     * Binds, and returns once the server listens.
     */
    public void start() throws InterruptedException {
        mGroup = new NioEventLoopGroup();
        mChannel = new ServerBootstrap()
                .group(mGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(this)
                .bind(mConfig.getHost(), mConfig.getPort())
                .sync()
                .channel();
    }

    /**
     * Closes the listening channel and every connection, and releases the event loops.
     */
    public void stop() {
        mChannel.close().syncUninterruptibly();
        mGroup.shutdownGracefully();
    }

}
