/*
 * One-shot countdown that calls its listener back on the thread that called start. start stamps a
 * deadline and, if not already running, launches a worker thread that polls every 100 ms. The
 * worker posts the callback through a Handler once the deadline passes. Calling start while
 * running only moves the deadline. stop ends the run, and a generation counter makes any older
 * worker exit instead of firing.
 */
package com.gallavia.platform.tools;

import android.os.Handler;
import android.os.SystemClock;

public class EZTimer {

    public interface EZTimerListener {
        void onTimerExpired();
    }

    private volatile long mEndDate;
    private volatile boolean mStarted;
    /**
     * Each start that launches a worker increments it; a worker whose generation no longer matches
     * stops looping.
     */
    private volatile int mGeneration;
    private EZTimerListener mListener;

    private EZTimer() {}

    public EZTimer(EZTimerListener listener) {
        this();
        mListener = listener;
    }

    @Override
    protected void finalize() throws Throwable {
        mStarted = false;

        super.finalize();
    }

    public boolean isStarted() {
        return mStarted;
    }

    /*
    ** PUBLIC METHOD
     */

    // Start the timer
    public synchronized void start(long delay) {
        mEndDate = SystemClock.uptimeMillis() + delay;
        if (!mStarted) {
            // A Handler created here binds to the calling thread's Looper, so start must be called
            // from a thread that has one.
            final Handler mHandler = new Handler();
            final int generation = ++mGeneration;
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long currentDate;
                    while (mStarted && generation == mGeneration) {
                        currentDate = SystemClock.uptimeMillis();
                        if (expire(generation, currentDate)) {
                            notifyListener(mHandler);
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            });
            // Mark as started before the thread runs, so its loop does not exit at once
            mStarted = true;
            mThread.start();
        }
    }

    // Stop the timer
    public void stop() {
        // The worker notices within one poll interval; a callback already posted is still
        // delivered.
        mStarted = false;
    }

    /*
    ** PRIVATE METHOD
     */

    private synchronized boolean expire(int generation, long currentDate) {
        // Expiry clears mStarted under the same lock that start uses, so the worker fires once and
        // exits; polling makes the callback up to about 100 ms late.
        if (mStarted && generation == mGeneration && currentDate > mEndDate) {
            mStarted = false;
            return true;
        }
        return false;
    }

    private void notifyListener(Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null ) {
                    mListener.onTimerExpired();
                }
            }
        });

    }
}
