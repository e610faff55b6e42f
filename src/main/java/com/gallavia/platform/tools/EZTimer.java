package com.gallavia.platform.tools;

import android.os.Handler;
import android.os.SystemClock;

/**
 * One-shot countdown checked by a background thread every 100 ms. The listener runs on the thread
 * that called start through a Handler made there, so start needs a thread with a Looper.
 */
public class EZTimer {

    public interface EZTimerListener {
        void onTimerExpired();
    }

    private long mEndDate;
    private boolean mStarted;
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
    public void start(long delay) {
        // Calling start while running only moves the end time, and no second thread is created.
        mEndDate = SystemClock.uptimeMillis() + delay;
        if (!mStarted) {
            final Handler mHandler = new Handler();
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long currentDate;
                    while (mStarted) {
                        currentDate = SystemClock.uptimeMillis();
                        // Expiry can be up to about 100 ms late because of the poll interval.
                        if (currentDate > mEndDate) {
                            notifyListener(mHandler);
                            mStarted = false;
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
        // The polling loop ends at its next check. A callback already posted still runs.
        mStarted = false;
    }

    /*
    ** PRIVATE METHOD
     */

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
