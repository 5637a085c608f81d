package com.nokia.odnp.util;

import android.os.SystemClock;

public class Clock {

    /**
     * Get elapsed real time since system boot in milliseconds, including sleep.
     *
     * @return elapsed real time in milliseconds
     */
    public long elapsedRealtime() {
        // Monotonic and unaffected by wall-clock changes, so suited to measuring intervals.
        return SystemClock.elapsedRealtime();
    }

    /**
     * Get current time in milliseconds.
     *
     * @return milliseconds since unix epoch
     */
    public long currentTimeMillis() {
        // Wall-clock time; it may jump when the system time is changed.
        return System.currentTimeMillis();
    }

}
