/*
 * Serializes a QRPCMessage and appends the digest of its bytes, which gives the frame the decoder
 * checks. The 4-byte length prefix is added later by the pipeline's LengthFieldPrepender.
 */
package io.renvaza.qrpc;

import io.renvaza.rpc.Endpoint;
import io.renvaza.rpc.Message;
import io.renvaza.rpc.MessageEncoder;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QRPCMessageEncoder extends MessageEncoder {

    private final MessageDigest mMessageDigest;

    public QRPCMessageEncoder(Endpoint endpoint) {
        super(endpoint);

        try {
            mMessageDigest = MessageDigest.getInstance(Checksum.ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException();
        }
    }

    @Override
    public Object encode(Message message) {
        ByteBuffer data = ((QRPCMessage) message).toByteBuffer();
        int length = data.remaining();
        byte[] array = new byte[length + Checksum.LENGTH];
        // Copies from the backing array starting at the buffer's position, so the buffer must be
        // array-backed.
        System.arraycopy(data.array(), data.position(), array, 0, length);

        mMessageDigest.reset();
        mMessageDigest.update(array, 0, length);
        try {
            // Writes the digest straight into the 16 bytes reserved after the message.
            mMessageDigest.digest(array, length, Checksum.LENGTH);
        } catch (Throwable e) {
            throw new RuntimeException();
        }

        return Unpooled.wrappedBuffer(array);
    }

    private static final boolean DEBUG = false;

}
