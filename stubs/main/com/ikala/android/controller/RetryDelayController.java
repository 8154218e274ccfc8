// Stand-in for the maker's controller library (not to be had here): runs a Retriable now, or after
// a delay on the main looper while retries are left.
package com.ikala.android.controller;

import android.os.Handler;
import android.os.Looper;

public class RetryDelayController {

    private static final long DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retriable;
    private int maxCount;
    private int count;
    private boolean exponentialBackoff;

    public RetryDelayController(Retriable retriable) {
        this.retriable = retriable::retry;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void enableExponentialBackoff(boolean enable) {
        exponentialBackoff = enable;
    }

    public boolean canRetry() {
        return count < maxCount;
    }

    /** Runs now and spends no retry. */
    public void retryImmediately() {
        retriable.run();
    }

    /** Spends a retry and runs after 1 s, doubled for each retry spent before with backoff. */
    public void retry() {
        handler.postDelayed(retriable, exponentialBackoff ? DELAY_MILLIS << count : DELAY_MILLIS);
        count++;
    }

    public void stop() {
        handler.removeCallbacks(retriable);
        count = 0;
    }
}
