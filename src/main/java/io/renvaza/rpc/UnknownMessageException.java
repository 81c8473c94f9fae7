package io.renvaza.rpc;

/**
 * A frame whose type has no handler.
 */
public class UnknownMessageException extends Exception {

    public UnknownMessageException(String message) {
        super(message);
    }

}
