/*
 * Base for requests. After the common message header it stores a 4-byte request id, and it keeps
 * per-send state outside the bytes: a timeout callback, a reply future, a listener and a thread
 * Handler. startSending must run before setResponse or getResponse, because both use the future it
 * creates. A synchronous caller blocks in getResponse until setResponse fills the future. An
 * asynchronous caller gets the reply through postResponse on the Handler captured by canBeAsync.
 */
package io.renvaza.qrpc;

import io.renvaza.os.Future;
import io.renvaza.os.Handler;
import io.renvaza.os.Looper;
import io.renvaza.os.MessageQueue;
import io.renvaza.rpc.Request;
import io.renvaza.rpc.ResponseListener;

public abstract class QRPCRequest<R> extends QRPCMessage implements Request<Integer, R, QRPCResult, QRPCError, QRPCClient> {

	protected static final FieldList FIELDS = new FieldList(QRPCMessage.FIELDS);
	private static final Field F_REQUEST_ID = FIELDS.add(4); // int

    private Runnable mTimeoutHandler;
    private Handler mHandler = null;
    private ResponseListener<R> mResponseListener;
    private Future<Object> mResponseFuture;

	protected QRPCRequest(int type, int capacity) {
		super(type, capacity + FIELDS.length());

        // Reserves the request-id field; setRequestId writes it later.
        putEmpty(FIELDS.length());
	}

	protected QRPCRequest(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

    @Override
    public final Integer getRequestId() {
        return getInt(F_REQUEST_ID);
    }

    @Override
    public final void setRequestId(Integer v) {
        putInt(F_REQUEST_ID, v);
    }

    public final Runnable getTimeoutHandler() {
        return mTimeoutHandler;
    }

    public final void setTimeoutHandler(Runnable v) {
        mTimeoutHandler = v;
    }

    /**
     * On first success, captures a Handler for the calling thread's message queue and keeps it, so
     * later replies are posted to that thread. Returns false on a thread that has no queue.
     */
    public final boolean canBeAsync() {
        if (mHandler != null) {
            return true;
        }

        MessageQueue mq = Looper.myQueue();
        if (mq != null) {
            mHandler = new Handler(mq);
            return true;
        }

        return false;
    }

    /**
     * Unlike canBeAsync, never creates a Handler.
     */
    public final boolean isAsync() {
        if (mHandler != null) {
            return true;
        }

        return false;
    }

    @Override
    public R send(QRPCClient client) throws Throwable {
        return client.send(this);
    }

    @Override
    public R send(QRPCClient client, int timeout) throws Throwable {
        return client.send(this, timeout);
    }

    @Override
    public void sendAsync(QRPCClient client) throws Throwable {
        client.sendAsync(this);
    }

    @Override
    public void sendAsync(QRPCClient client, int timeout) throws Throwable {
        client.sendAsync(this, timeout);
    }

    public final void startSending() {
        mResponseFuture = new Future<Object>();
    }

    /**
     * Blocks on the future. A Throwable stored as the response is rethrown instead of returned.
     */
    public R getResponse() throws Throwable {
        Object response = mResponseFuture.get();
        if (response instanceof Throwable) {
            throw (Throwable) response;
        }
        return (R) response;
    }

    public void setResponse(Object response) {
        mResponseFuture.set(response);
    }

    /**
     * Runs the listener on the captured handler's thread, so canBeAsync must have returned true
     * first. With no listener set, the reply is dropped.
     */
    public void postResponse(Object response) {
        mHandler.post(() -> {
            if (mResponseListener != null) {
                if (response instanceof Throwable) {
                    mResponseListener.onFailure((Throwable) response);
                } else {
                    mResponseListener.onResponse((R) response);
                }
            }
        });
    }

    public void setResponseListener(ResponseListener<R> listener) {
        mResponseListener = listener;
    }

    @Override
    public Throwable decodeError(QRPCError error) {
        // Keeps only the error's message text and drops its code.
        return new RuntimeException(error.getMessage());
    }

}
