/*
 * Runs end-to-end calls against a real QRPCServer and QRPCClient on a fresh loopback port. Before
 * each test, setUp registers CallHandler under TYPE, starts the server and connects the client,
 * and tearDown closes both afterwards. The int carried in each CallRequest picks the handler's
 * branch, so a test chooses between a result, an error and no answer. One test builds its own
 * server with a tiny frame limit, and the last drives the encoder and decoder directly on bytes.
 */
package io.renvaza.qrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.Int32Value;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.renvaza.os.Looper;
import io.renvaza.rpc.ChecksumException;
import io.renvaza.rpc.Response;
import io.renvaza.rpc.ResponseListener;
import io.renvaza.rpc.ServerConfig;
import io.renvaza.rpc.TooShortFrameException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls through a real QRPCServer and QRPCClient on loopback.
 */
public class QRPCCallTest {

    static final int TYPE = 1;
    /**
     * Never registered, so the server cannot handle such a request and closes the connection.
     */
    static final int NO_HANDLER_TYPE = 2;

    /**
     * Carries one int. The handler answers 0 and up with that value plus one, -1 with an error
     * and -2 not at all.
     */
    static class CallRequest extends QRPCRequest<QRPCResult> {
        static final FieldList FIELDS = new FieldList(QRPCRequest.FIELDS);
        /**
         * Adds a 4-byte field after the inherited request fields; putInt in the first constructor
         * writes the value into it.
         */
        static final Field F_VALUE = FIELDS.add(4);

        CallRequest(int type, int value) {
            super(type, FIELDS.length());
            putInt(value);
        }

        /**
         * Rebuilds a request over received bytes; CallHandler.createMessage uses it.
         */
        CallRequest(byte[] buffer, int offset, int length) {
            super(buffer, offset, length);
        }
    }

    static class CallHandler implements QRPCMessageHandler<CallRequest> {
        @Override
        public CallRequest createMessage(byte[] buffer, int offset, int length) {
            return new CallRequest(buffer, offset, length);
        }

        @Override
        public Response<Integer> handleMessage(CallRequest request) {
            int value = request.getInt(CallRequest.F_VALUE);
            if (value == -1) {
                return new QRPCError(request, 7, "refused");
            }
            // For example 41 answers 42; -2 returns null, so ServerSession sends nothing back and
            // the caller keeps waiting.
            return (value == -2) ? null : new QRPCResult(request, Int32Value.of(value + 1));
        }
    }

    private QRPCServer mServer;
    private QRPCClient mClient;

    private static int freePort() throws Exception {
        // Port 0 lets the system choose an unused port; try-with-resources closes the socket again
        // so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        int port = freePort();
        mServer = new QRPCServer(new ServerConfig("127.0.0.1", port));
        mServer.registerMessageHandler(TYPE, new CallHandler());
        mServer.start();
        mClient = new QRPCClient("127.0.0.1", port);
        mClient.connect();
    }

    @After
    public void tearDown() {
        mClient.close();
        mServer.stop();
    }

    private static int valueOf(QRPCResult result) throws Exception {
        // The result payload holds an Int32Value encoding.
        return Int32Value.parseFrom(result.getPayload()).getValue();
    }

    @Test(timeout = 10000)
    public void sendReturnsTheHandlersResult() throws Throwable {
        CallRequest request = new CallRequest(TYPE, 41);
        QRPCResult result = request.send(mClient);
        assertEquals(42, valueOf(result));
        // Client.post assigned the id, and the server's result carries the same one.
        assertEquals(request.getRequestId(), result.getRequestId());
    }

    @Test(timeout = 10000)
    public void errorAnswerThrowsTheHandlersMessage() {
        // The QRPCError reaches the caller as the RuntimeException that decodeError builds,
        // carrying the handler's message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new CallRequest(TYPE, -1).send(mClient));
        assertEquals("refused", e.getMessage());
    }

    @Test(timeout = 10000)
    public void unansweredCallTimesOut() {
        // With no answer coming, the 300 ms task that Client.post schedules on the event loop
        // completes the request with TimeoutException.
        assertThrows(TimeoutException.class, () -> new CallRequest(TYPE, -2).send(mClient, 300));
    }

    @Test(timeout = 10000)
    public void sendAsyncAnswersOnTheLooperThreadAndNeedsALooper() throws Throwable {
        // Looper.prepare never runs on the test thread, so canBeAsync is false and sendAsync
        // refuses.
        assertThrows(IllegalStateException.class, () -> new CallRequest(TYPE, 1).sendAsync(mClient));

        AtomicReference<Object> answer = new AtomicReference<>();
        AtomicReference<Thread> answeredOn = new AtomicReference<>();
        Thread looperThread = new Thread(() -> {
            Looper.prepare();
            Looper looper = Looper.myLooper();
            CallRequest request = new CallRequest(TYPE, 9);
            request.setResponseListener(new ResponseListener<QRPCResult>() {
                @Override
                public void onResponse(QRPCResult result) {
                    // Recorded to check that the listener ran on the thread that called sendAsync.
                    answeredOn.set(Thread.currentThread());
                    answer.set(result);
                    // Quitting ends Looper.loop, so the thread exits and the join below returns.
                    looper.quit();
                }

                @Override
                public void onFailure(Throwable cause) {
                    answer.set(cause);
                    looper.quit();
                }
            });
            try {
                request.sendAsync(mClient, 5000);
                Looper.loop();
            } catch (Throwable e) {
                // Kept so the assertion message shows what went wrong.
                answer.set(e);
            }
        });
        looperThread.start();
        looperThread.join();

        assertTrue(String.valueOf(answer.get()), answer.get() instanceof QRPCResult);
        assertEquals(10, valueOf((QRPCResult) answer.get()));
        assertEquals(looperThread, answeredOn.get());
    }

    @Test(timeout = 10000)
    public void typeWithoutHandlerFailsTheCall() {
        assertThrows(ClosedChannelException.class, () -> new CallRequest(NO_HANDLER_TYPE, 1).send(mClient));
    }

    @Test(timeout = 10000)
    public void frameOverTheMaxLengthClosesTheConnection() throws Throwable {
        int port = freePort();
        // A frame of Checksum.LENGTH bytes is already too short to decode, so any request frame
        // exceeds this limit, and Session.exceptionCaught closes the connection.
        QRPCServer server = new QRPCServer(new ServerConfig("127.0.0.1", port, Checksum.LENGTH));
        server.registerMessageHandler(TYPE, new CallHandler());
        server.start();
        QRPCClient client = new QRPCClient("127.0.0.1", port);
        // This server and client belong to the test alone, so finally releases them even if the
        // assertion fails.
        try {
            client.connect();
            assertThrows(ClosedChannelException.class, () -> new CallRequest(TYPE, 1).send(client));
        } finally {
            client.close();
            server.stop();
        }
    }

    @Test
    public void decoderKeepsTheEncodedMessageAndRefusesAChangedOrShortFrame() throws Throwable {
        CallRequest request = new CallRequest(TYPE, 5);
        // No Client assigns an id here, so it is set by hand to check that it survives decoding.
        request.setRequestId(3);
        // mServer serves only as the Endpoint; the decoder reads the frame back through the
        // handler registered for TYPE.
        ByteBuf frame = (ByteBuf) new QRPCMessageEncoder(mServer).encode(request);
        byte[] bytes = new byte[frame.readableBytes()];
        // getBytes at index 0 copies the frame without moving its reader index, giving bytes that
        // can be altered and wrapped again.
        frame.getBytes(0, bytes);
        QRPCMessageDecoder decoder = new QRPCMessageDecoder(mServer);

        CallRequest decoded = (CallRequest) decoder.decode(Unpooled.wrappedBuffer(bytes));
        assertEquals(Integer.valueOf(3), decoded.getRequestId());
        assertEquals(5, decoded.getInt(CallRequest.F_VALUE));

        // Flips one bit in the last byte before the trailing digest, so the digest no longer
        // matches.
        bytes[bytes.length - Checksum.LENGTH - 1] ^= 1;
        assertThrows(ChecksumException.class, () -> decoder.decode(Unpooled.wrappedBuffer(bytes)));
        // A frame holding only a digest's worth of bytes has no room for a message.
        assertThrows(TooShortFrameException.class, () -> decoder.decode(Unpooled.wrappedBuffer(new byte[Checksum.LENGTH])));
    }

}
