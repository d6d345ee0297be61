package com.welrivex;

import android.util.Log;
import android.util.Pair;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Turns callback-style work into a blocking Callable: call() starts run(), then waits until a
 * subclass calls countDown() once. The latch is single-use, so each instance serves one call().
 */
abstract class SyncCallable<T, Y> implements Callable<Pair<T, Y>> {
    private CountDownLatch mLatch;
    private Pair<T, Y> mResult = null;

    public SyncCallable() {
        mLatch = new CountDownLatch(1);
    }
    public SyncCallable(Pair<T, Y> result) {
        mResult = result;
        mLatch = new CountDownLatch(1);
    }
    public SyncCallable(T first, Y second) {
        mResult = new Pair(first, second);
        mLatch = new CountDownLatch(1);
    }

    protected void countDown() {
        mLatch.countDown();
    }

    /**
     * Must happen before countDown() for call() to return this pair.
     */
    protected void setResult(T first, Y second) {
        mResult = new Pair(first, second);
    }

    protected Pair<T, Y> getDefaultResult() {
        return mResult;
    }

    abstract public void run();

    @Override
    public Pair<T, Y> call() throws Exception {

        // Make worker start it's work
        run();

        try {
            // Wait until worker finishes it's work
            mLatch.await();
        } catch (InterruptedException e) {
            // On interrupt the wait ends early and whatever result is set so far, possibly the
            // constructor default or null, is returned; the interrupt stays set for the caller.
            Log.d("SyncCallable", "'shouldOverrideUrlLoading' failed");
            Thread.currentThread().interrupt();
        }

        return mResult;
    }
}
