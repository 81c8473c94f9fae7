package io.renvaza.rpc;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.nio.channels.ClosedChannelException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One connection to a server. Each request sent waits under its id until its response, a
 * timeout or the connection's close completes it.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class Client extends Endpoint {

    private final String mServerHost;
    private final int mServerPort;
    private final Map<Object, Request> mPendingRequests = new ConcurrentHashMap<>();
    private EventLoopGroup mGroup;
    private Channel mChannel;
    private ClientSession mSession;

    protected Client(String serverHost, int serverPort) {
        super(DEFAULT_MAX_FRAME_LENGTH);
        mServerHost = serverHost;
        mServerPort = serverPort;
    }

    public void connect() throws InterruptedException {
        mGroup = new NioEventLoopGroup(1);
        mChannel = new Bootstrap()
                .group(mGroup)
                .channel(NioSocketChannel.class)
                .handler(this)
                .connect(mServerHost, mServerPort)
                .sync()
                .channel();
        mSession = mChannel.pipeline().get(ClientSession.class);
    }

    public void close() {
        mChannel.close().syncUninterruptibly();
        mGroup.shutdownGracefully();
    }

    /**
     * The id of the next request. Each pending request must have its own.
     */
    protected abstract Object nextRequestId();

    /**
     * Blocks until the response: returns the result, or throws the request's decodeError of an
     * error.
     */
    public <R> R send(Request<?, R, ?, ?, ?> request) throws Throwable {
        return send(request, 0);
    }

    /**
     * As send(request), but throws TimeoutException once timeoutMillis pass; 0 waits forever.
     */
    public <R> R send(Request<?, R, ?, ?, ?> request, int timeoutMillis) throws Throwable {
        request.startSending();
        post(request, timeoutMillis);
        return request.getResponse();
    }

    public void sendAsync(Request<?, ?, ?, ?, ?> request) throws Throwable {
        sendAsync(request, 0);
    }

    /**
     * Returns at once. The response or the failure is posted to the Looper of the calling
     * thread, which must have one.
     */
    public void sendAsync(Request<?, ?, ?, ?, ?> request, int timeoutMillis) throws Throwable {
        if (!request.canBeAsync()) {
            throw new IllegalStateException("sendAsync needs a Looper on the calling thread");
        }
        post(request, timeoutMillis);
    }

    private void post(Request request, int timeoutMillis) {
        Object id = nextRequestId();
        request.setRequestId(id);
        mPendingRequests.put(id, request);
        if (timeoutMillis > 0) {
            request.setTimeoutHandler(() -> complete(id, request, new TimeoutException()));
            mChannel.eventLoop().schedule(request.getTimeoutHandler(), timeoutMillis, TimeUnit.MILLISECONDS);
        }
        mSession.send(request).addListener(future -> {
            if (!future.isSuccess()) {
                complete(id, request, future.cause());
            }
        });
    }

    void onResponse(Response<?> response) {
        Object id = response.getRequestId();
        Request request = mPendingRequests.get(id);
        if (request != null) {
            complete(id, request, (response instanceof Error) ? request.decodeError((Error) response) : response);
        }
    }

    void onClosed() {
        for (Map.Entry<Object, Request> e : mPendingRequests.entrySet()) {
            complete(e.getKey(), e.getValue(), new ClosedChannelException());
        }
    }

    /**
     * Only the first of the response, the timeout and the close completes a request.
     */
    private void complete(Object id, Request request, Object response) {
        if (mPendingRequests.remove(id, request)) {
            if (request.isAsync()) {
                request.postResponse(response);
            } else {
                request.setResponse(response);
            }
        }
    }

}
