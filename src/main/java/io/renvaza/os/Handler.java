package io.renvaza.os;

/**
 * Posts tasks to a MessageQueue, so that they run on the thread that loops over it.
 */
public class Handler {

    private final MessageQueue mQueue;

    public Handler(MessageQueue queue) {
        mQueue = queue;
    }

    public void post(Runnable task) {
        mQueue.enqueue(task);
    }

}
