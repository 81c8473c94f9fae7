/*
 * Negative type bytes reserved for replies; the decoder treats every other type as a request.
 */
package io.renvaza.qrpc;

public class QRPCMessageType {

    public static final int RESULT = -1;
    public static final int ERROR = -2;

}
