/*
 * Lets provider states reach and change the network location provider: its components, scan and
 * cell services, cache, worker and main threads, scheduling helpers, retry count, fix timeout,
 * request and current state. NetworkLocationProvider implements it with an anonymous adapter whose
 * methods read or write its fields or forward to its private methods.
 */
package com.nokia.odnp.service.location;

import android.location.Location;
import android.os.Bundle;

import com.nokia.odnp.cache2.LocationCache;
import com.nokia.odnp.cache2.LookupResult;
import com.nokia.odnp.cell.ServingCellMonitor;
import com.nokia.odnp.filter.FilterChain;
import com.nokia.odnp.filter.ScanModeFilter;
import com.nokia.odnp.xml.positioning.PositionResult.PositionType;
import com.nokia.odnp.service.location.state.LocationState;
import com.nokia.odnp.service.scan.WifiScanService;
import com.nokia.odnp.service.task.ScanController;
import com.nokia.odnp.service.task.ScanStateTracker;
import com.nokia.odnp.service.task.WakeLockHolder;
import com.nokia.odnp.service.task.WorkerThread;
import com.nokia.odnp.util.MainThreadRunner;
import com.nokia.odnp.util.ScanBatch;

/**
 * Access to the network location provider for its provider states.
 */
public interface LocationServiceHost {
    FilterChain getFilterChain();

    ScanModeFilter getRxFilter();

    LocationEngine getLocationEngine();

    void cancelTimer();

    /**
     * True while the retry count is above zero; each scheduleRetry call spends one.
     */
    boolean hasPendingCount();

    void onPause();

    void onResume();

    void onStop();

    boolean updateStatus(int status);

    /**
     * cached selects a CACHED rather than SERVER source marker, and any type other than Wifi is
     * marked as a cell fix.
     */
    void onLocationReady(Integer localRefId, Location loc, PositionType type, boolean cached);

    int getPositioningMode();

    void setFixTimeout(long timeout);

    long getFixTimeout();

    void setLastRequestTime(long sinceLastCache);

    void setLastState(int state);

    void postLookupResult(LookupResult req);

    void scheduleCachedFix();

    void scheduleRetry();

    void scheduleDefault();

    void scheduleAfterTimeout();

    void setPendingCount(int cnt);

    void applyProviderState(ScanBatch batch);

    WorkerThread getWorkerThread();

    ServingCellMonitor getCellEngine();

    LocationRequest getLocationRequest();

    MainThreadRunner getMainThread();

    WifiScanService getWifiScanService();

    Location getLastLocation();

    void setLocationRequest(LocationRequest request);

    ScanStateTracker getScanStateTracker();

    LocationCache getLocationCache();

    long getLastRequestTime();

    ScanController getScanController();

    LocationState getState();

    /**
     * Swaps in the given state and returns the one now current; passing the state that is already
     * current runs no enter or exit callbacks.
     */
    LocationState transitionTo(LocationState source);

    Bundle getExtras();

    WakeLockHolder getWakeLock();

    LocationServiceComponents getComponents();
}
