package io.renvaza.rpc;

/**
 * Turns a received frame back into a message. The endpoint's handlers tell which message types it
 * knows.
 */
public abstract class MessageDecoder {

    protected final Endpoint mEndpoint;

    protected MessageDecoder(Endpoint endpoint) {
        mEndpoint = endpoint;
    }

    public abstract Message decode(Object msg) throws Throwable;

}
