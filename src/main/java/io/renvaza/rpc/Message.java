package io.renvaza.rpc;

/**
 * Anything that travels between a client and a server. The type picks how it is read.
 */
public interface Message {

    Object getType();

}
