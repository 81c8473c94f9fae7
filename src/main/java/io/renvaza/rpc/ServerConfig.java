/*
 * Keeps a server's bind address and frame limit in final fields; the two-argument constructor
 * delegates with Endpoint.DEFAULT_MAX_FRAME_LENGTH, which is 1024 * 1024 bytes.
 */
package io.renvaza.rpc;

/**
 * Where a server listens, and the longest frame it takes.
 */
public class ServerConfig {

    private final String mHost;
    private final int mPort;
    private final int mMaxFrameLength;

    public ServerConfig(String host, int port) {
        this(host, port, Endpoint.DEFAULT_MAX_FRAME_LENGTH);
    }

    public ServerConfig(String host, int port, int maxFrameLength) {
        mHost = host;
        mPort = port;
        mMaxFrameLength = maxFrameLength;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Server hands this to Endpoint's constructor, where it becomes getMaxFrameLength().
     */
    public int getMaxFrameLength() {
        return mMaxFrameLength;
    }

}
