package io.renvaza.rpc;

/**
 * The server's handler of one request type, registered with the Endpoint under that type.
 */
public interface MessageHandler<K, M extends Message> {

    /**
     * Returns the response to send back, or null to send none.
     */
    Response<K> handleMessage(M message) throws Throwable;

}
