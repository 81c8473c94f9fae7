package io.renvaza.rpc;

/**
 * A frame too short to hold a message and its digest.
 */
public class TooShortFrameException extends Exception {
}
