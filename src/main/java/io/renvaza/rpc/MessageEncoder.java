package io.renvaza.rpc;

/**
 * Turns a message into the frame that a session writes.
 */
public abstract class MessageEncoder {

    protected final Endpoint mEndpoint;

    protected MessageEncoder(Endpoint endpoint) {
        mEndpoint = endpoint;
    }

    public abstract Object encode(Message message);

}
