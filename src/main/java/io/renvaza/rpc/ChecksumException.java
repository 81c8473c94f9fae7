package io.renvaza.rpc;

/**
 * The digest at the end of a frame does not match its bytes.
 */
public class ChecksumException extends Exception {
}
