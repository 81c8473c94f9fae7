package io.renvaza.os;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The tasks waiting for one Looper, run in the order they were enqueued. Any thread may enqueue.
 */
public class MessageQueue {

    private final BlockingQueue<Runnable> mTasks = new LinkedBlockingQueue<>();

    public void enqueue(Runnable task) {
        mTasks.add(task);
    }

    /**
     * Blocks until a task is there.
     */
    Runnable next() throws InterruptedException {
        return mTasks.take();
    }

}
