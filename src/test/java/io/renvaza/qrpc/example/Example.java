package io.renvaza.qrpc.example;

import com.google.protobuf.Int32Value;

import io.renvaza.os.Looper;
import io.renvaza.qrpc.QRPCClient;
import io.renvaza.qrpc.QRPCError;
import io.renvaza.qrpc.QRPCMessageHandler;
import io.renvaza.qrpc.QRPCRequest;
import io.renvaza.qrpc.QRPCResult;
import io.renvaza.qrpc.QRPCServer;
import io.renvaza.rpc.Response;
import io.renvaza.rpc.ResponseListener;
import io.renvaza.rpc.ServerConfig;

/**
 * A caller's part: one request type that adds two numbers, its handler, a server and a client
 * that calls it three ways. Usage: Example [port].
 */
public class Example {

    /**
     * Carries the two numbers to add, after the request id.
     */
    static class AddRequest extends QRPCRequest<QRPCResult> {
        static final int TYPE = 1;

        /**
         * Starts from the base request's field list, so F_A and F_B are added after the inherited
         * fields.
         */
        protected static final FieldList FIELDS = new FieldList(QRPCRequest.FIELDS);
        private static final Field F_A = FIELDS.add(4); // int
        private static final Field F_B = FIELDS.add(4); // int

        AddRequest(int a, int b) {
            // The putInt calls must come in the order a then b, because getA and getB read back
            // through F_A and F_B.
            super(TYPE, FIELDS.length());
            putInt(a);
            putInt(b);
        }

        /**
         * Wraps received bytes; the server reaches this through AddHandler.createMessage.
         */
        AddRequest(byte[] buffer, int offset, int length) {
            super(buffer, offset, length);
        }

        int getA() {
            return getInt(F_A);
        }

        int getB() {
            return getInt(F_B);
        }
    }

    /**
     * Answers with the sum, or with an error when the sum overflows an int.
     */
    static class AddHandler implements QRPCMessageHandler<AddRequest> {
        @Override
        public AddRequest createMessage(byte[] buffer, int offset, int length) {
            return new AddRequest(buffer, offset, length);
        }

        @Override
        public Response<Integer> handleMessage(AddRequest request) {
            try {
                // addExact throws on overflow: Integer.MAX_VALUE + 1, as sent by the third call in
                // main, becomes error code 1.
                int sum = Math.addExact(request.getA(), request.getB());
                return new QRPCResult(request, Int32Value.of(sum));
            } catch (ArithmeticException e) {
                return new QRPCError(request, 1, "the sum overflows an int");
            }
        }
    }

    /**
     * Expects the payload to be a serialized Int32Value, as AddHandler writes it; parseFrom throws
     * otherwise.
     */
    static int sum(QRPCResult result) throws Exception {
        return Int32Value.parseFrom(result.getPayload()).getValue();
    }

    public static void main(String[] args) throws Throwable {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 7400;
        QRPCServer server = new QRPCServer(new ServerConfig("127.0.0.1", port));
        server.registerMessageHandler(AddRequest.TYPE, new AddHandler());
        server.start();
        QRPCClient client = new QRPCClient("127.0.0.1", port);
        client.connect();
        try {
            System.out.println("send: 2 + 3 = " + sum(new AddRequest(2, 3).send(client)));

            // loop() below blocks this thread until the listener calls quit from onResponse or
            // onFailure.
            Looper.prepare();
            Looper looper = Looper.myLooper();
            AddRequest async = new AddRequest(40, 2);
            async.setResponseListener(new ResponseListener<QRPCResult>() {
                @Override
                public void onResponse(QRPCResult result) {
                    try {
                        System.out.println("sendAsync: 40 + 2 = " + sum(result));
                    } catch (Exception e) {
                        System.out.println("sendAsync: " + e);
                    }
                    looper.quit();
                }

                @Override
                public void onFailure(Throwable cause) {
                    System.out.println("sendAsync failed: " + cause);
                    looper.quit();
                }
            });
            async.sendAsync(client, 5000);
            Looper.loop();

            try {
                new AddRequest(Integer.MAX_VALUE, 1).send(client, 5000);
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        } finally {
            // Runs even when a call above throws, so the client is closed before the server stops.
            client.close();
            server.stop();
        }
    }

}
