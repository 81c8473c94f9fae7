package io.renvaza.rpc;

/**
 * A message that a client sends and that waits for its response. R is what the caller gets back.
 */
public interface Request<K, R, RESULT extends Result<K>, ERROR extends Error<K>, CLIENT extends Client>
        extends Message {

    K getRequestId();

    void setRequestId(K v);

    R send(CLIENT client) throws Throwable;

    R send(CLIENT client, int timeout) throws Throwable;

    void sendAsync(CLIENT client) throws Throwable;

    void sendAsync(CLIENT client, int timeout) throws Throwable;

    /**
     * The Throwable that a call answered with this error throws.
     */
    Throwable decodeError(ERROR error);

    void startSending();

    void setResponse(Object response);

    R getResponse() throws Throwable;

    boolean canBeAsync();

    boolean isAsync();

    void postResponse(Object response);

    Runnable getTimeoutHandler();

    void setTimeoutHandler(Runnable v);

}
