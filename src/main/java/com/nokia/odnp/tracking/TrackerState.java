/*
 * Each event method returns the next state, which may be the receiver itself.
 * FingerprintCollector.setState then calls onExit on the old state and onEnter on the new one.
 */
package com.nokia.odnp.tracking;

import android.location.Location;

import com.nokia.odnp.util.ScanBatch;

public interface TrackerState {
    TrackerState start();
    TrackerState reset();
    TrackerState onLocation(Location location);
    TrackerState onScan(ScanBatch scanBatch, boolean partial);
    TrackerState onScanUnavailable();
    TrackerState onScanBusy();
    TrackerState onScanTimeout();
    TrackerState toIdle();
    TrackerState toSearch();
    /**
     * previousState is null on the first transition.
     */
    void onEnter(TrackerState previousState);
    void onExit(TrackerState nextState);
}
