package io.renvaza.os;

import java.util.concurrent.CountDownLatch;

/**
 * A value that one thread sets and others wait for.
 */
public class Future<T> {

    private final CountDownLatch mDone = new CountDownLatch(1);
    private volatile T mValue;

    public void set(T value) {
        mValue = value;
        mDone.countDown();
    }

    /**
     * Blocks until set() has run.
     */
    public T get() throws InterruptedException {
        mDone.await();
        return mValue;
    }

}
