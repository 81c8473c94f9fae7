package io.renvaza.rpc;

/**
 * Gets the answer to a request sent with sendAsync, on the Looper thread that sent it.
 */
public interface ResponseListener<R> {

    void onResponse(R response);

    void onFailure(Throwable cause);

}
