package io.renvaza.rpc;

/**
 * A response that tells why the request failed.
 */
public interface Error<K> extends Response<K> {

    int getCode();

    String getMessage();

}
