/*
 * Turns one length-stripped frame into a QRPC message. It first checks that the last 16 bytes are
 * the digest of everything before them, then chooses the message class from the first byte. RESULT
 * and ERROR are built directly; any other type goes to the handler the endpoint has registered for
 * that type. The frame is copied into a new array, so the returned message owns its bytes.
 */
package io.renvaza.qrpc;

import io.renvaza.rpc.ChecksumException;
import io.renvaza.rpc.Endpoint;
import io.renvaza.rpc.Message;
import io.renvaza.rpc.MessageDecoder;
import io.renvaza.rpc.TooShortFrameException;
import io.renvaza.rpc.UnknownMessageException;
import io.netty.buffer.ByteBuf;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QRPCMessageDecoder extends MessageDecoder {

    /**
     * One digest per decoder, reset before each frame. Each session builds its own decoder.
     */
    private final MessageDigest mMessageDigest;

    public QRPCMessageDecoder(Endpoint endpoint) {
        super(endpoint);

        try {
            mMessageDigest = MessageDigest.getInstance(Checksum.ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException();
        }
    }

    @Override
    public Message decode(Object msg) throws Throwable {
        ByteBuf buf = (ByteBuf) msg;
        int length = buf.readableBytes();
        // A frame needs at least one type byte plus the digest.
        if (length < 1 + Checksum.LENGTH) {
            throw new TooShortFrameException();
        }

        int msgLen = length - Checksum.LENGTH;
        byte[] bytes = new byte[length];
        // Copies the readable bytes without moving the reader index.
        buf.getBytes(buf.readerIndex(), bytes);
        mMessageDigest.reset();
        mMessageDigest.update(bytes, 0, msgLen);
        byte[] checksum = mMessageDigest.digest();
        // Compares the computed digest with the trailing bytes; any difference fails the frame.
        for (int m = 0, n = msgLen; m < Checksum.LENGTH; ++m, ++n) {
            if (checksum[m] != bytes[n]) {
                throw new ChecksumException();
            }
        }

        // The type byte is signed, so RESULT (-1) and ERROR (-2) arrive as 0xFF and 0xFE.
        int type = bytes[0];
        switch (type) {
            case QRPCMessageType.RESULT:
                return QRPCResult.wrap(bytes, 0, msgLen);

            case QRPCMessageType.ERROR:
                return QRPCError.wrap(bytes, 0, msgLen);

            default:
                // The handler registered under this type must be a QRPCMessageHandler, or the cast
                // throws.
                QRPCMessageHandler messageHandler = (QRPCMessageHandler) mEndpoint.getMessageHandler(type);
                if (messageHandler == null) {
                    throw new UnknownMessageException("type is " + type);
                }

                return messageHandler.createMessage(bytes, 0, msgLen);
        }
    }

    private static final boolean DEBUG = false;

}
