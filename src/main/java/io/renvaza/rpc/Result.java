package io.renvaza.rpc;

/**
 * A response that carries what the request asked for.
 */
public interface Result<K> extends Response<K> {
}
