/*
 * Compares the MAC addresses of each scan with those of the previous one. On a difference it
 * stamps activeUntil 60000 ms ahead on the elapsedRealtime clock, and isActive compares the clock
 * with that stamp. All methods synchronize on the tracker, so they may be called from different
 * threads.
 */
package com.nokia.odnp.service.task;

import android.os.SystemClock;

import com.nokia.odnp.util.WifiAccessPoint;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks whether the set of visible access points changes between scans, which means the device
 * is moving. A change keeps the tracker active for 60000 ms.
 */
public class ScanStateTracker {
    private static final long ACTIVE_PERIOD = 60000L;

    /**
     * MAC addresses of the last scan, or null when none was seen since construction or reset.
     */
    private Set<String> lastAccessPoints;

    /**
     * elapsedRealtime at which the active period ends; 0 when there was no change.
     */
    private long activeUntil;

    public synchronized boolean isActive() {
        // After reset, activeUntil 0 keeps this false.
        return SystemClock.elapsedRealtime() < activeUntil;
    }

    /**
     * Compares the access points with those of the previous scan. Returns true, and starts a new
     * active period, when the set of MAC addresses differs. The first scan after construction or
     * reset only sets the reference. An empty list tells nothing and leaves the tracker unchanged.
     */
    public synchronized boolean update(List aps) {
        if (aps == null || aps.isEmpty()) {
            return false;
        }
        final Set<String> current = new HashSet<>();
        for (Object ap : aps) {
            // Entries must be WifiAccessPoint objects; a null MAC is left out, and repeated MACs
            // count once.
            final String mac = ((WifiAccessPoint) ap).getMacAddress();
            if (mac != null) {
                current.add(mac);
            }
        }
        // Set equality ignores order, e.g. {A, B} then {B, A} is no change, while {A, B} then {A,
        // C} is.
        final boolean changed = lastAccessPoints != null && !lastAccessPoints.equals(current);
        lastAccessPoints = current;
        if (changed) {
            // A change during an active period extends it to 60000 ms after this scan.
            activeUntil = SystemClock.elapsedRealtime() + ACTIVE_PERIOD;
        }
        return changed;
    }

    /**
     * Forgets the last scan and ends any active period.
     */
    public synchronized void reset() {
        lastAccessPoints = null;
        activeUntil = 0;
    }

    /**
     * End of the current active period on the elapsedRealtime clock: the time of the last change
     * plus 60000 ms, or 0 when there was none. getActiveUntil() - 60000 is thus the time of the last
     * change.
     */
    public synchronized long getActiveUntil() {
        return activeUntil;
    }
}
