package io.renvaza.os;

/**
 * Runs the tasks of one thread's MessageQueue on that thread, until it is quit.
 */
public final class Looper {

    private static final ThreadLocal<Looper> sLooper = new ThreadLocal<>();

    private final MessageQueue mQueue = new MessageQueue();
    private boolean mQuitting;

    private Looper() {
    }

    /**
     * Gives the calling thread a Looper, unless it has one already.
     */
    public static void prepare() {
        if (sLooper.get() == null) {
            sLooper.set(new Looper());
        }
    }

    public static Looper myLooper() {
        return sLooper.get();
    }

    /**
     * The calling thread's queue, or null on a thread without a Looper.
     */
    public static MessageQueue myQueue() {
        Looper looper = sLooper.get();
        return (looper != null) ? looper.mQueue : null;
    }

    /**
     * Runs the calling thread's tasks until quit() is reached. prepare() must have run first.
     */
    public static void loop() throws InterruptedException {
        Looper looper = sLooper.get();
        looper.mQuitting = false;
        while (!looper.mQuitting) {
            looper.mQueue.next().run();
        }
    }

    /**
     * Ends loop() once the tasks enqueued before this call have run. Any thread may call it.
     */
    public void quit() {
        mQueue.enqueue(() -> mQuitting = true);
    }

}
