/*
 * Keeps the CPU running during background work through one partial wake lock that callers switch
 * on and off, with every call serialized on the holder.
 */
package com.nokia.odnp.service.task;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one partial wake lock. It is not reference counted: one release() ends any number of
 * acquire() calls, and a release() while not held does nothing.
 */
public class WakeLockHolder {
    private final PowerManager.WakeLock wakeLock;

    public WakeLockHolder(Context context) {
        final PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "odnp:lp");
        wakeLock.setReferenceCounted(false);
    }

    public synchronized void acquire() {
        // No timeout is given, so the lock lasts until release() is called.
        wakeLock.acquire();
    }

    public synchronized void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
