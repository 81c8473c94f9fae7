/*
 * Names the digest algorithm and its output size in bytes.
 */
package io.renvaza.qrpc;

public class Checksum {
    static final String ALGORITHM = "MD5";
    static final int LENGTH = 16;
}
