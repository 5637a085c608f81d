/*
 * Records the scanning state that callers push in. setEnabled stores the on flag; update stores
 * the new interval and the active flag, and logs through ProdLog when the interval changes. Every
 * method synchronizes on the instance.
 */
package com.nokia.odnp.service.task;

import com.nokia.odnp.log.ProdLog;
import com.nokia.odnp.service.location.LocationServiceComponents;

/**
 * Keeps the scanning state reported by the location states: whether scanning is on (from the
 * first scan until the client halts or the provider is disabled), the current fix interval and
 * whether a location request is active. Interval changes are logged.
 */
public class ScanController {
    private boolean enabled;
    private long interval;
    private boolean active;

    /**
     * @param components service components
     * @param interval   fix interval in milliseconds at construction
     */
    public ScanController(LocationServiceComponents components, long interval) {
        // The interval keeps this value until the first update.
        this.interval = interval;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Called whenever a state sets the fix interval, with the interval before and after the call.
     */
    public synchronized void update(long oldInterval, long newInterval, boolean active) {
        // E.g. update(5000, 10000, true) logs "Fix interval 5000 -> 10000 ms"; equal values log
        // nothing but are still stored with active.
        if (oldInterval != newInterval) {
            ProdLog.svc("Fix interval " + oldInterval + " -> " + newInterval + " ms");
        }
        this.interval = newInterval;
        this.active = active;
    }
}
