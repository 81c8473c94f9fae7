package io.renvaza.rpc;

/**
 * The answer to the request with the same id.
 */
public interface Response<K> extends Message {

    K getRequestId();

}
